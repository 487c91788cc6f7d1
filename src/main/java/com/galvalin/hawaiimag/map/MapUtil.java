package com.galvalin.hawaiimag.map;

import android.content.Context;
import android.location.Location;

import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.LocationUtil;

/**
 * Location helpers shared by the map screens and the guide rows.
 */
public class MapUtil {

	/**
	 * The location the library has saved for the user (the address and coordinates HawaiiMag or
	 * the location screen stored), or null while none is saved.
	 */
	public static Location restoreCurrentLocation(Context context) {
		if (!LocationSettingsPersistor.hasFixedLocation(context)) {
			return null;
		}
		// Named after the saved address, as LocationLoader names a fixed location.
		Location location = new Location(LocationSettingsPersistor.restoreAddress(context));
		location.setLatitude(LocationSettingsPersistor.restoreLatitude(context));
		location.setLongitude(LocationSettingsPersistor.restoreLongitude(context));
		return location;
	}

	/**
	 * Degrees to the microdegrees GeoPoint takes; 21.3157026 becomes 21315702.
	 */
	public static int toMicroDegrees(double degrees) {
		return (int) (degrees * 1E6);
	}

	/**
	 * Distance between the two points in miles, rounded to two decimals, e.g. 3.14159 gives 3.14.
	 */
	public static double obtainDistance(double lat1, double lng1, double lat2, double lng2) {
		Location start = new Location("start");
		start.setLatitude(lat1);
		start.setLongitude(lng1);
		Location end = new Location("end");
		end.setLatitude(lat2);
		end.setLongitude(lng2);
		return Math.round(LocationUtil.getDistanceInMilesToPoint(start, end) * 100) / 100.0;
	}
}
