package com.zalsanix.milan.api.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsanix.milan.api.utils.ResourceUtils;

/**
 * This class will handle the persisting of the preferred radius for a location
 * based search.
 */
public class RadiusSettingsPersistor {

	/**
	 * The radius has its own preferences file, separate from the location settings.
	 */
	private static final String MILAN_LIB_RADIUS_KEY = "MILAN_LIB_RADIUS_KEY";
	private static final String MILAN_LIB_RADIUS = "MILAN_LIB_RADIUS";

	/**
	 * Saves the specified radius.
	 * 
	 * @param context
	 * @param radiusInMiles
	 * 			Integer
	 * @return
	 * 			Committed
	 */
	public static boolean saveRadius(Context context, int radiusInMiles) {
		
		SharedPreferences milanPrefs = context.getSharedPreferences(MILAN_LIB_RADIUS_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = milanPrefs.edit();
		
		editor.putInt(MILAN_LIB_RADIUS, radiusInMiles);
		
		return editor.commit();
	}

	/**
	 * Retrieve saved Radius.
	 * 
	 * @param context
	 * @return
	 * 			The saved radius as an int. Returns default radius set in Resources. If missing 50.
	 */
	public static int restoreRadius(Context context) {
		// The default is 50 miles, replaced by the app's "default_radius" string resource when
		// found, and the value returned by getInt takes precedence over both.
		String str_radius = "";
		Class<?> rClass = null;
		int defaultRadiusInMiles = 50;

		try {
			// Finds the host app's R$string class by its package name, so the library reads the
			// app's resources without compiling against them.
			rClass = Class.forName(context.getPackageName() + ".R$string");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if(rClass != null)
			str_radius = context.getString(ResourceUtils.getResourceByName(rClass, "default_radius"));

		// The resource must hold a whole number, e.g. "25".
		if(str_radius.length()>0)
			defaultRadiusInMiles = Integer.parseInt(str_radius);

		SharedPreferences settings = obtainSharedPreferences(context);

		return settings.getInt(MILAN_LIB_RADIUS, defaultRadiusInMiles);
	}

	/**
	 * Simple static method to obtain the radius shared preferences.
	 * 
	 * @param context
	 * @return
	 * 			Shared Preferences
	 */
	private static SharedPreferences obtainSharedPreferences(Context context) {
		SharedPreferences settings;
			settings = context.getSharedPreferences(MILAN_LIB_RADIUS_KEY, Context.MODE_PRIVATE);
		return settings;
	}
}
