package com.galvalin.hawaiimag;

import com.zalsanix.milan.api.location.LocationLoader;

import server.HttpStandIn;

/**
 * The app as the tests and the launcher run it, each test a new process: the HTTP stand-in is up
 * before the app starts, and no location loader of an earlier test's app is left.
 */
public class TestHawaiiMag extends HawaiiMag {

    @Override
    public void onCreate() {
        HttpStandIn.start();
        LocationLoader.destroyInstance();
        super.onCreate();
    }
}
