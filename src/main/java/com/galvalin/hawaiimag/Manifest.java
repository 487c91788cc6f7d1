/*
 * Holds the app's custom C2DM message permission name as a constant.
 */
package com.galvalin.hawaiimag;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.galvalin.hawaiimag.permission.C2D_MESSAGE"; 
    } 
}
