/*
 * Wraps the system LocationManager for one provider name (GPS unless a subclass passes another)
 * and caches the newest fix it is told about. Construction registers this object as a listener, so
 * onLocationChanged stores each fix in a field that getLocation returns. obtainLastKnownLocation
 * asks the manager directly, and isAvailable checks the enabled-provider list. getInstance keeps
 * one lazily built shared object in a static field, and destroy must be called to stop the
 * updates, since nothing else unregisters.
 */
package com.galvalin.hawaiimag.providers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

// Singleton provider of location information.
public class GPSLocationProvider implements LocationListener {

    /**
     * Built on the first getInstance call; contexts passed to later calls are ignored.
     */
    private static GPSLocationProvider _instance = null;

    private LocationManager lm;
    /**
     * Null until the first fix arrives after registration.
     */
    private Location location;
    private String provider;

    public GPSLocationProvider(Context context) {
        this(context, LocationManager.GPS_PROVIDER);
    }

    protected GPSLocationProvider(Context context, String provider) {
        this.provider = provider;
        lm = (LocationManager) context
            .getSystemService(Context.LOCATION_SERVICE);

        // Registers for updates with a minimum time and distance of 0, so every fix reaches
        // onLocationChanged until destroy() unregisters this listener.
        lm.requestLocationUpdates(provider, 0, 0, this);
    }

    public static GPSLocationProvider getInstance(Context context) {
        if (_instance == null) {
            _instance = new GPSLocationProvider(context);
        }

        return _instance;
    }

    /**
     * Reads the manager's cached fix for this provider, separately from the field that
     * onLocationChanged updates.
     */
    public Location obtainLastKnownLocation() {
        return lm.getLastKnownLocation(provider);
    }
 
    /**
     * True only while the provider is among the currently enabled providers.
     */
    public boolean isAvailable() {

        List<String> providers = lm.getProviders(true);

        for (String p : providers) {
            if (p.equals(provider)) {
                return true;
            }
        }

        return false;
    }

    public void destroy() {
        lm.removeUpdates(this);
    }

    public void onLocationChanged(Location location) {
        this.location = location;
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public Location getLocation() {
        return this.location;
    }
}
