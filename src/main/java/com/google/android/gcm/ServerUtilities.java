/*
 * Registers or unregisters the device's push token with the app's server by posting an XML device
 * record to a single register endpoint. Both public methods build the same URL from the server
 * address, the cid and the device UUID. They differ only in the token and alert flag they send,
 * and both hand the request to post_alt, which lets the library's register parser make the call
 * and report success.
 */
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.RegisterXMLParser;
import com.zalsanix.milan.api.utils.DeviceUtil;

import java.io.IOException;

/**
 * Helper class used to communicate with the registration server.
 */
public final class ServerUtilities {

    /**
     * Register this account/device pair within the server.
     */
    public static Boolean register(final Context context,
            final String regId, final String serverUrlString, final String username, final String passwordStr, final String cid_Str) {

        final String TAG = "GCM";
        Log.i(TAG, "registering device (regId = " + regId + ")");
         String message = "<device><device_type>2</device_type><notification_token>" + regId + "</notification_token><receive_alerts>1</receive_alerts></device>";

		// Starts false, so any exception while building or posting reports failure.
		Boolean done=false;
        try {
            // For example, server S and cid 7 give
            // S/api/brand/devices/register.xml?cid=7&device_token= followed by the device UUID.
            String str_post_url = String.format("%s/api/brand/devices/register.xml?cid=%s&device_token=%s", serverUrlString, cid_Str, DeviceUtil.getUUID(context));
            done = post_alt(str_post_url,username,passwordStr,message);
        }
        catch(Exception e ){
            Log.e(TAG, "Error Registering Notifications on Server: " + e.getMessage() ,e );

        }

        return done;
    }

    public static  Boolean unregister(final Context context,
            final String regId, final String serverUrlString, final String username, final String passwordStr, final String cid_Str) {

        final String TAG = "GCM";

        // Starts true, so if building the URL throws before post_alt runs, the call still returns
        // true; otherwise post_alt's result decides.
        Boolean done=true;
        // Unregistering posts the same record shape to the same endpoint, with no token and
        // receive_alerts set to 0.
        String message = "<device><device_type>2</device_type><notification_token>" + "" + "</notification_token><receive_alerts>0</receive_alerts></device>";

        try {
            String str_post = String.format("%s/api/brand/devices/register.xml?cid=%s&device_token=%s", serverUrlString, cid_Str, DeviceUtil.getUUID(context));
            done = post_alt(str_post,username,passwordStr,message);
        }
        catch(Exception e ){
            Log.e(TAG, "Error Un-Registering Notifications on Server: " + e.getMessage() ,e );
        }
        return done;
    }




    /**
     * Every exception from building or parsing is logged and turned into false, so the declared
     * IOException never reaches callers.
     */
    private static Boolean post_alt(String url, String username, String password, String body) throws IOException {

    	// Executes the request and returns a response
        RegisterXMLParser r;
        Boolean done= false;
        try {
            r = new RegisterXMLParser(url, MilanApp.getInstance(), body);
            done = r.parse();

        }
        catch (Exception e){
            done = false;
            Log.e("GCM POST Error!!",e.getMessage());
        }
        return done;
    }


}
