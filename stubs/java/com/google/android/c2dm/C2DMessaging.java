// Stand-in for the C2DM client helper C2DMessaging: register() makes a registration id and
// unregister() clears it at once, as the push service's answer would; the id and the time of its
// last change are kept in SharedPreferences.
package com.google.android.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {

    private static final String PREFERENCE = "com.google.android.c2dm";
    private static final String REGISTRATION_ID = "dm_registration";
    private static final String LAST_REGISTRATION_CHANGE = "last_registration_change";

    public static void register(Context context, String senderId) {
        setRegistrationId(context, UUID.randomUUID().toString());
    }

    public static void unregister(Context context) {
        setRegistrationId(context, "");
    }

    /**
     * The stored registration id, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(REGISTRATION_ID, "");
    }

    /**
     * When the id last changed (System.currentTimeMillis), or 0 if it never did.
     */
    public static long getLastRegistrationChange(Context context) {
        return getPreferences(context).getLong(LAST_REGISTRATION_CHANGE, 0);
    }

    private static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit()
                .putString(REGISTRATION_ID, registrationId)
                .putLong(LAST_REGISTRATION_CHANGE, System.currentTimeMillis())
                .commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }
}
