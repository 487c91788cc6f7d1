// Stand-in for the GCM client library's GCMBroadcastReceiver: the manifest receiver for the push
// service's REGISTRATION and RECEIVE broadcasts; it hands each one to the app's intent service.
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
        setResult(Activity.RESULT_OK, null, null);
    }

    /**
     * The intent service that handles the broadcasts: <app package>.GCMIntentService unless a
     * subclass names another.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
