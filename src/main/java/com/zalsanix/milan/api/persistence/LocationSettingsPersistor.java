package com.zalsanix.milan.api.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class will handle the persisting of preferences such as latitude and
 * longitude based on user location based on City, State, or Zip.
 */
public class LocationSettingsPersistor {

	/**
	 * Every location setting lives in this one preferences file, and obtainSharedPreferences opens
	 * the same file. Renaming any key constant leaves values already saved under the old name
	 * unread.
	 */
	private static final String MILAN_LIB_LOCATION_KEY = "MILAN_LIB_LOCATION_KEY";
	private static final String MILAN_LIB_LATITUDE = "MILAN_LIB_LATITUDE";
	private static final String MILAN_LIB_LONGITUDE = "MILAN_LIB_LONGITUDE";
	private static final String MILAN_LIB_ADDRESS = "MILAN_LIB_ADDRESS";
	private static final String MILAN_LIB_STATE = "MILAN_LIB_STATE";
	private static final String MILAN_LIB_CITY = "MILAN_LIB_CITY";
	private static final String MILAN_LIB_CITIES = "MILAN_LIB_CITIES";
	private static final String MILAN_LIB_AREA = "MILAN_LIB_AREA";
	private static final String MILAN_LIB_USE_AREA = "UseArea";
	
	/**
	 * Saves the specified latitude and longitude.
	 * 
	 * @param context
	 * @param lat
	 * @param lng
	 * @return
	 * 			Committed
	 */
	public static boolean saveLatitudeAndLongitude(Context context, double lat, double lng) {
		
		SharedPreferences milanPrefs = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = milanPrefs.edit();
		
		// Coordinates are stored as strings. String.valueOf keeps the double's digits, e.g.
		// 40.7128 becomes "40.7128", and Double.valueOf reads them back.
		String latitude = String.valueOf(lat);
		String longitude = String.valueOf(lng);
		
		// Both coordinates go into one commit, so they are written together. commit writes
		// synchronously and returns whether the write succeeded, and every save method here
		// returns that result.
		editor.putString(MILAN_LIB_LATITUDE, latitude);
		editor.putString(MILAN_LIB_LONGITUDE, longitude);
		
		return editor.commit();
	}
	
	/**
	 * Saves the specified latitude.
	 * 
	 * @param context
	 * @param lat
	 * @return
	 * 			Committed
	 */
	public static boolean saveLatitude(Context context, double lat) {

		SharedPreferences milanPrefs = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = milanPrefs.edit();
		
		String latitude = String.valueOf(lat);
		editor.putString(MILAN_LIB_LATITUDE, latitude);
		
		return editor.commit();
	}
	
	/**
	 * Saves the specified longitude.
	 * 
	 * @param context
	 * @param lng
	 * @return
	 * 			Committed
	 */
	public static boolean saveLongitude(Context context, double lng) {
		
		SharedPreferences milanPrefs = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = milanPrefs.edit();
		
		String longitude = String.valueOf(lng);
		editor.putString(MILAN_LIB_LONGITUDE, longitude);
		
		return editor.commit();
	}
	
	/**
	 * Saves the specified address.
	 *  
	 * @param context
	 * @param addy
	 * @return
	 * 			Committed
	 */
	public static boolean saveAddress(Context context, String addy) {
		
		SharedPreferences milanPrefs = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = milanPrefs.edit();
		
		editor.putString(MILAN_LIB_ADDRESS, addy);

		return editor.commit();
	}
	
	/**
	 * Saves the specified state.
	 *  
	 * @param context
	 * @param state
	 * @return
	 * 			Committed
	 */
	public static boolean saveState(Context context, String state) {
		
		SharedPreferences milanPrefs = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = milanPrefs.edit();
		
		editor.putString(MILAN_LIB_STATE, state);
		
		return editor.commit();
	}
	
	/**
	 * Saves the specified area.
	 *  
	 * @param context
	 * @param area
	 * @return
	 * 			Committed
	 */
	public static boolean saveArea(Context context, String area) {
		
		SharedPreferences milanPrefs = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = milanPrefs.edit();
		
		editor.putString(MILAN_LIB_AREA, area);
		
		return editor.commit();
	}
	
	/**
	 * Saves the specified city.
	 *  
	 * @param context
	 * @param city
	 * @return
	 * 			Committed
	 */
	public static boolean saveCity(Context context, String city) {
		
		SharedPreferences milanPrefs = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = milanPrefs.edit();
		
		editor.putString(MILAN_LIB_CITY, city);
		
		return editor.commit();
	}
	
	/**
	 * Saves the specified cities as one underscore-separated string.
	 * 
	 * @param context
	 * @param cities
	 * 			String id's of Cities to be saved
	 * @return
	 * 			Committed
	 */
	public static boolean saveCities(Context context, String[] cities) {
		
		SharedPreferences milanPrefs = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = milanPrefs.edit();
		
		// Example: {"12","7","30"} is stored as "12_7_30", and an empty array is stored as "". An
		// id that contains "_" would come back as several ids.
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<cities.length; i++) {
			if(i == cities.length-1) {
				sb.append(cities[i]);
			} else {
				sb.append(cities[i]+"_");
			}
		}
		editor.putString(MILAN_LIB_CITIES, sb.toString());
		
		return editor.commit();
	}
	
	/**
	 * Saves whether an area should be used.
	 *  
	 * @param context
	 * @param useArea
	 * @return
	 * 			Committed
	 */
	public static boolean shouldUseArea(Context context, boolean useArea) {
		
		// This two-argument overload writes the flag. The one-argument overload reads it.
		SharedPreferences milanPrefs = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = milanPrefs.edit();
		
		editor.putBoolean(MILAN_LIB_USE_AREA, useArea);
		
		return editor.commit();
	}

	/**
	 * Retrieve saved Latitude.
	 * 
	 * @param context
	 * @return
	 * 			The saved latitude as a double. -999 if nothing to return.
	 */
	public static double restoreLatitude(Context context) {
		double latitude;
		SharedPreferences settings = obtainSharedPreferences(context);
		// When nothing is saved, the -999 default is returned. A stored value always comes from
		// String.valueOf(double), so it parses.
		latitude = Double.valueOf(settings.getString(MILAN_LIB_LATITUDE, "-999"));
		
		return latitude;
	}
	
	/**
	 * Retrieve saved Longitude.
	 * 
	 * @param context
	 * @return
	 * 			The saved longitude as a double. -999 if nothing to return.
	 */
	public static double restoreLongitude(Context context) {
		double longitude;
		SharedPreferences settings = obtainSharedPreferences(context);
		longitude = Double.valueOf(settings.getString(MILAN_LIB_LONGITUDE, "-999"));
		
		return longitude;
	}
	
	/**
	 * Retrieve saved Address.
	 * 
	 * @param context
	 * @return
	 * 			The saved address as a String.
	 */
	public static String restoreAddress(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		
		// A setting that was never saved comes back as "".
		return settings.getString(MILAN_LIB_ADDRESS, "");
	}
	
	/**
	 * Retrieve saved State.
	 * 
	 * @param context
	 * @return
	 * 			The saved state as a String.
	 */
	public static String restoreState(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		
		return settings.getString(MILAN_LIB_STATE, "");
	}
	
	/**
	 * Retrieve saved Area.
	 * 
	 * @param context
	 * @return
	 * 			The saved area as a String.
	 */
	public static String restoreArea(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		
		return settings.getString(MILAN_LIB_AREA, "");
	}
	
	/**
	 * Retrieve saved City.
	 * 
	 * @param context
	 * @return
	 * 			The saved city as a String.
	 */
	public static String restoreCity(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		
		return settings.getString(MILAN_LIB_CITY, "");
	}
	
	/**
	 * Retrieve saved Cities.
	 * 
	 * @param context
	 * @return
	 * 			The saved cities as a String array.
	 */
	public static String[] restoreCities(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		
		String cities = settings.getString(MILAN_LIB_CITIES, "");
		
		// With nothing saved, "".split("_") returns a one-element array holding "", so this never
		// returns an empty array. split also drops trailing empty pieces, e.g. "12_" gives {"12"}.
		String[] cityList = cities.split("_");
		
		return cityList;
	}
	
	/**
	 * Simple check to determine whether or not both a Latitude and a Longitude are already available.
	 * 
	 * @param context
	 * @return
	 */
	public static Boolean hasFixedLocation(Context context) {
		
		// Both values must differ from the -999 default. Real coordinates never reach -999, since
		// latitude stays within ±90 and longitude within ±180.
		return !(restoreLatitude(context) == -999.00 || restoreLongitude(context) == -999.00);
	}
	
	/**
	 * Flag to determine whether or not to use an Area for filtering searches.
	 * 
	 * @param context
	 * @return
	 * 			true of false
	 */
	public static boolean shouldUseArea(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		
		// Defaults to false until the flag is saved.
		return settings.getBoolean(MILAN_LIB_USE_AREA, false);
	}
	
	/**
	 * Simple static method to obtain the location shared preferences.
	 * 
	 * @param context
	 * @return
	 * 			Shared Preferences
	 */
	public static SharedPreferences obtainSharedPreferences(Context context) {
		SharedPreferences settings;
			settings = context.getSharedPreferences(MILAN_LIB_LOCATION_KEY, Context.MODE_PRIVATE);
		return settings;
	}
}
