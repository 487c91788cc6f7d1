package com.google.android.gcm;

import android.content.Context;

public class GCMBroadcastReceiverExtended extends GCMBroadcastReceiver  { 
    /* Points GCM at the intent service in this package */
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
  	  // Replaces the default lookup by the app's package name, since the service class lives in
  	  // this package.
  	  return GCMIntentService.class.getName();  
    }
}
