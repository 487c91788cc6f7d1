// Stand-in for the GCM client library's GCMRegistrar. It plays the push service's part too:
// register() makes a registration id and hands it to the app as the service does, in a
// com.google.android.c2dm.intent.REGISTRATION broadcast (extra "registration_id") to the app's
// GCMBroadcastReceiver, which passes it to the app's GCMIntentService; unregister() sends the
// same broadcast with the extra "unregistered". The ids and the on-server flag are kept in
// SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Nothing to check: the stand-in service is always present.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Nothing to check: the manifest's receiver is found when the broadcast is delivered.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * Asks for a registration id. The answer comes later, as the service's REGISTRATION
     * broadcast; an app already registered gets its id again.
     */
    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.length() == 0) {
            regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
        }
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        context.sendBroadcast(intent);
    }

    /**
     * Asks to unregister; the answer comes later, as a REGISTRATION broadcast with "unregistered".
     */
    public static void unregister(Context context) {
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The stored registration id, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /**
     * Clears the stored id and returns the old one.
     */
    static String clearRegistrationId(Context context) {
        String oldRegId = getRegistrationId(context);
        setRegistrationId(context, "");
        return oldRegId;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
