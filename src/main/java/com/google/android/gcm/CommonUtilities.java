package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Helper constants and methods for GCM.
 */
public final class CommonUtilities {

    /**
     * Registration server url.
     */
    public static final String TEST_SERVER_URL = "http://www.registry.example";

    /**
     * Google API project id registered to use GCM.
     */
    public static final String TEST_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.zalsanix.android.gcm.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */

    public static final String EXTRA_MESSAGE = "message";




    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCM";

    /**
     * Broadcasts a received message to the UI.
     */
    public static void displayMessage(Context context, Bundle message) {
        // The action string is what receivers must filter on; it is unrelated to this class's
        // package.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        // The whole Bundle goes under EXTRA_MESSAGE, so receivers must read it with
        // getBundleExtra; getStringExtra returns null for it.
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
