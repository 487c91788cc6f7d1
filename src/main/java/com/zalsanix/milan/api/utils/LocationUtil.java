/*
 * Converts coordinates to microdegree GeoPoints and measures straight-line distance with
 * Location.distanceTo, which returns meters. The overloads that take the app start from
 * LocationLoader's current location and fall back to its real location when that is null.
 */
package com.zalsanix.milan.api.utils;

import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;

public class LocationUtil {
	public static GeoPoint convertLatLngToGeoPoint(double latCoord, double lngCoord) {
		// GeoPoint takes microdegrees as ints: 45.123456789 becomes 45123456.789, and intValue
		// truncates it toward zero to 45123456.
		Double lat = latCoord * 1E6;
		Double lng = lngCoord * 1E6;
		GeoPoint point = new GeoPoint(lat.intValue(), lng.intValue());
		return point;
	}

	public static float getDistanceInKilometersToPoint(double endLat, double endLng, MilanApp app) {
		Location start = LocationLoader.getInstance(app).getCurrentLocation();
		if (start == null) {
			start = LocationLoader.getInstance(app).getRealLocation();
		}
		Location end = new Location("destination");
		end.setLatitude(endLat);
		end.setLongitude(endLng);
		// If the fallback location is also null, this call throws a NullPointerException.
		float dist = start.distanceTo(end);
		// Meters to kilometers: 1500 m becomes 1.5.
		return (float) (dist * 0.001);
	}

	public static float getDistanceInMilesToPoint(Location start, Location end) {

		float dist = start.distanceTo(end);
		// An international mile is 1609.344 m, so 3218.688 m becomes 2.0.
		return (float) (dist / 1609.344);
	}

	public static float getDistanceInMilesToPoint(double endLat, double endLng, MilanApp app) {
		Location start = LocationLoader.getInstance(app).getCurrentLocation();
		if (start == null) {
			start = LocationLoader.getInstance(app).getRealLocation();
		}
		Location end = new Location("destination");
		end.setLatitude(endLat);
		end.setLongitude(endLng);
		float dist = start.distanceTo(end);
		return (float) (dist / 1609.344);
	}
}
