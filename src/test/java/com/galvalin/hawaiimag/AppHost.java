package com.galvalin.hawaiimag;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import server.HttpStandIn;

/**
 * The host's part for the tests and the launcher: the HTTP stand-in, launching the activities the
 * app starts, and running the main looper while the app's background work finishes.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the HTTP stand-in and the app from its launcher entry, as the launcher does. */
    public static Activity startApp() {
        HttpStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Starts the app as a returning user who answered the push prompt with No, and returns Home. */
    public static HomeActivity home() {
        RuntimeEnvironment.getApplication().getSharedPreferences("register_token", 0).edit()
                .putBoolean("register_flag", true).commit();
        Activity splash = startApp();
        waitFor(splash::isFinishing);
        return (HomeActivity) next();
    }

    /** Creates, starts and resumes the activity the intent names. */
    public static Activity launch(Intent intent) {
        return controller(intent).get();
    }

    /** Creates, starts and resumes the activity the intent names, and returns its lifecycle's controller. */
    public static ActivityController<? extends Activity> controller(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the activity the app asked for last, or returns null when it asked for none. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity();
        return intent == null ? null : launch(intent);
    }

    /** Puts the device at a place, as its location provider reports it (the host's part), and returns the fix. */
    public static Location placeDevice(String provider, double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(provider, true);
        Location here = new Location(provider);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(provider, here);
        return here;
    }

    /** Runs the intent services the app has started, as the system would, until none is pending. */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class);
                shadowOf(Looper.getMainLooper()).idle();
                Robolectric.buildIntentService(type, intent).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Builds and prepares the activity's options menu as the window does when the menu key is pressed. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
