package com.galvalin.hawaiimag.providers;

import android.content.Context;
import android.location.LocationManager;

// Provider of location information from the network provider. Unlike GPSLocationProvider it has
// no shared instance: each one listens from construction until destroy().
public class NetworkLocationProvider extends GPSLocationProvider {

    public NetworkLocationProvider(Context context) {
        super(context, LocationManager.NETWORK_PROVIDER);
    }
}
