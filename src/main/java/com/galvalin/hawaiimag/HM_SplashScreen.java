/*
 * Shows a splash layout for about 1.3 seconds, then on the UI thread decides whether to ask about
 * push notifications before opening HomeActivity. Two flags, isWarned and isNotificationsOn, are
 * restored from two private SharedPreferences files at that point and written back once the user
 * answers; the answer also registers or unregisters with C2DM. A recorded C2DM registration change
 * or a saved "on" flag skips the question, as does an API level below 8 or an earlier answer.
 */
package com.galvalin.hawaiimag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;

public class HM_SplashScreen extends Activity {

    // Warn only once,so optional should no longer be disable
    private boolean isWarned = false;
    /**
     * Restored from preferences in beginApp and written back by saveNotificationsPreference.
     */
    private boolean isNotificationsOn = false;

    /**
     * Each KEY names its own private preferences file, and each FLAG is the boolean stored in that
     * file.
     */
    private static final String NOTIFICATIONS_KEY = "notifications_token";
    private static final String NOTIFICATIONS_FLAG = "notifications_flag";
    private static final String REGISTER_KEY = "register_token";
    private static final String REGISTER_FLAG = "register_flag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.milan_lib_ui_splash_screen_layout);

        // Sleeps in 100 ms steps until 1300 ms have passed, 13 sleeps; the finally block starts
        // the next step even if the thread is interrupted early.
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                        while (waited < 1300) {
                            sleep(100);
                            waited += 100;
                        }
                    } catch (InterruptedException e) {
                        // do nothing
                } finally {
                        // beginApp may show a dialog, so it is posted to the UI thread.
                        runOnUiThread(initNextSequence);
                }
            }
        };

        splashThread.start();
    }

    private Runnable initNextSequence = new Runnable() {
        @Override
        public void run() {
            beginApp();
        }
    };

    private void beginApp() {

        restoreNotificationsPreference();
        restoreRegisterPreference();

        // A positive last-registration-change value or a saved "on" flag goes straight to home,
        // without asking.
        if(C2DMessaging.getLastRegistrationChange(getApplicationContext()) > 0 || isNotificationsOn){
            //goes to home if the phone has been registered for push notifications or they are turned on
            startHomeActivity();
        }else {
            // API level 8 is the first Android level with C2DM, so older devices go straight to
            // home.
            if (android.os.Build.VERSION.SDK_INT >= 8) {
                // Registers once the user answers "Yes". Choosing "No" unregisters.
                if (!isWarned) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Back or a touch outside leaves isWarned false, so home starts and the
                    // question is asked again at the next start; the "No" button also calls
                    // cancel, but by then isWarned is true, so home is not started a second time
                    // from here.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Back or a touch outside leaves the question for the next start
                            if (!isWarned) {
                                startHomeActivity();
                            }
                        }
                    });
                    builder.setTitle(getString(R.string.notification_title));
                    builder.setMessage(getString(R.string.notification_message_first_boot))
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    isWarned = true;
                                    isNotificationsOn = true;
                                    // The flags are set before the saves so the stored values
                                    // record the answer.
                                    register();
                                    saveRegisterPreference();
                                    saveNotificationsPreference();
                                    startHomeActivity();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    isWarned = true;
                                    isNotificationsOn = false;
                                    // Fires the cancel listener above, which does nothing here
                                    // because isWarned is already true.
                                    dialog.cancel();
                                    saveRegisterPreference();
                                    saveNotificationsPreference();
                                    unregister();
                                    startHomeActivity();
                                }
                            });
                    // If the dialog cannot be shown, its exception message appears as a toast.
                    try {
                        builder.show();
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }else{
                    startHomeActivity();
                }
            } else {
                startHomeActivity();
            }
            // Runs as soon as the dialog is shown, before any answer; in this branch
            // isNotificationsOn is false, so false is written.
            saveNotificationsPreference();
        }
    }

    // Call this method to go to the Home page
    private void startHomeActivity() {
        // Finishing first keeps the splash out of the back stack; the startActivity after it still
        // runs.
        finish();
        Intent i = new Intent(this, HomeActivity.class);
        startActivity(i);
    }

    /**
     * Registers only when no registration id is stored, using the sender account from the
     * c2dm_reg_email resource.
     */
    public void register() {
        Log.e("Super", "Starting registration");
        String id = C2DMessaging.getRegistrationId(this);
        Log.d("id", "registration id length " + id.length());
        if (id.length() == 0) {
            String regEmail = getString(R.string.c2dm_reg_email);
            C2DMessaging.register(this, regEmail);
        }
    }

    /**
     * Unregisters only when a registration id is stored.
     */
    public void unregister(){
        Log.e("Super", "Starting unregister");
        String id = C2DMessaging.getRegistrationId(this);
        Log.d("id", "registration id length " + id.length());
        if (id.length() != 0) {
            Log.d("inside if", "unregistering");
            C2DMessaging.unregister(this);
        }
    }

    public boolean saveNotificationsPreference() { // Saves whether notifications are on
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(
                NOTIFICATIONS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously and returns whether it succeeded; the callers here ignore
        // the result.
        editor.putBoolean(NOTIFICATIONS_FLAG, isNotificationsOn);
        // remember to call commit to save the data
        boolean ret = editor.commit();
        return ret;
    }

    public boolean restoreNotificationsPreference() { // Loads user preference
        boolean ret = false;
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(
                NOTIFICATIONS_KEY, Context.MODE_PRIVATE);

        // A missing value reads as false, so a first start counts as notifications off.
        isNotificationsOn = preferences.getBoolean(NOTIFICATIONS_FLAG, false);
        // Returns true on every call; the flag is the real result.
        ret = true;
        return ret;
    }

    public boolean saveRegisterPreference() { // Saves user preference (if he does not
        // want to be warned anymore)
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(
                REGISTER_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(REGISTER_FLAG, isWarned);
        // remember to call commit to save the data
        boolean ret = editor.commit();
        return ret;
    }

    public boolean restoreRegisterPreference() { // Loads user preference
        boolean ret = false;
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(
                REGISTER_KEY, Context.MODE_PRIVATE);

        // A missing value reads as false, so the question is asked on a first start.
        isWarned = preferences.getBoolean(REGISTER_FLAG, false);
        ret = true;
        return ret;
    }
}
