package com.galvalin.hawaiimag;

import server.HttpStandIn;

/** The app as the tests and the launcher run it: the HTTP stand-in is up before the app starts. */
public class TestHawaiiMag extends HawaiiMag {

    @Override
    public void onCreate() {
        HttpStandIn.start();
        super.onCreate();
    }
}
