package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalsanix.milan.api.utils.APNServerRegistrar;

import static com.google.android.gcm.CommonUtilities.TAG;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        // The new id goes on to the app server.
        APNServerRegistrar.registerOnAPNServer(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        APNServerRegistrar.unregisterOnAPNServer(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        // The message extras (title, body, mid, offer_id, location_id, offer_group) go to the
        // screens as they are.
        CommonUtilities.displayMessage(context, intent.getExtras());
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }
}
