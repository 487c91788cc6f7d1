package com.galvalin.hawaiimag;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
