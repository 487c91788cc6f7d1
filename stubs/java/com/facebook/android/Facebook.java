// Stand-in for the old Facebook Android SDK's Facebook object (sign-in and feed dialog). It asks
// no server: authorize() signs in at once with a made-up token and dialog() posts with a made-up
// post id, each answering its listener on the main thread as the service's dialog would.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Facebook {

    public static final int FORCE_DIALOG_AUTH = -1;

    /** A new token lasts 60 days. */
    private static final long EXPIRES_IN_SECONDS = 60L * 24 * 60 * 60;

    private final String appId;
    private String accessToken = null;
    private long accessExpires = 0;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /**
     * Expiry time in milliseconds since the epoch; 0 means the token does not expire.
     */
    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return getAccessToken() != null
                && (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
    }

    /**
     * Signs in: sets a new token and its expiry, then calls onComplete with "access_token" and
     * "expires_in" (seconds).
     */
    public void authorize(Activity activity, String[] permissions, int activityCode,
            final DialogListener listener) {
        setAccessToken(appId + "|" + UUID.randomUUID().toString().replace("-", ""));
        setAccessExpires(System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000);
        final Bundle values = new Bundle();
        values.putString("access_token", getAccessToken());
        values.putString("expires_in", Long.toString(EXPIRES_IN_SECONDS));
        answer(listener, values);
    }

    /**
     * Shows the dialog for the action (such as "stream.publish") with the given parameters: the
     * post is made and onComplete gets its "post_id".
     */
    public void dialog(Context context, String action, Bundle parameters,
            final DialogListener listener) {
        final Bundle values = new Bundle();
        values.putString("post_id", UUID.randomUUID().toString());
        answer(listener, values);
    }

    private static void answer(final DialogListener listener, final Bundle values) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /**
     * Receives the outcome of a dialog.
     */
    public interface DialogListener {

        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
