// Stand-in for the Google Maps v1 add-on's Overlay: something a MapView holds in its overlay list.
// It draws nothing; a tap on the map reaches it through onTap(GeoPoint, MapView).
package com.google.android.maps;

public abstract class Overlay {

    /**
     * Handles a tap at the given point of the map; returns true when the tap was used.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
