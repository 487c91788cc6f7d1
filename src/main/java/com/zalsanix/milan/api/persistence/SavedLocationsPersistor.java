package com.zalsanix.milan.api.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

/**
 * Saved store ids are the keys of a dedicated preferences file. getAllIds returns only the keys
 * and never reads their values.
 */
public class SavedLocationsPersistor {

	private static final String MILAN_SAVED_LOCATIONS = "MilanSavedLocations";

	/**
	 * 
	 * @param context
	 * @return
	 * 			All store ID's saved in Milan shared preferences
	 */
	public static ArrayList<String> getAllIds(Context context) {
		
	    ArrayList<String> svdLoc = new ArrayList<String>();
	    
	    try{
			SharedPreferences mSavedLocations = context.getSharedPreferences(MILAN_SAVED_LOCATIONS, Context.MODE_PRIVATE);
		    
		    // The ids come in the order of the map's key set, which the preferences API does not
		    // define.
		    svdLoc = new ArrayList<String>(mSavedLocations.getAll().keySet());
		} catch(NullPointerException npE) {
			// If a NullPointerException is thrown, the empty list created above is returned.
			npE.printStackTrace();
			Log.e("Saved Locations Persistor", npE.getMessage());
		}
		
	    return svdLoc;
	}
	
	/**
	 * 
	 * @param context
	 * @param locId
	 * 			Store ID to add
	 * @param ids
	 * 			Value stored under the ID
	 */
	public static boolean addId(Context context, String locId, String ids) {
		
		SharedPreferences mSavedLocations = context.getSharedPreferences(MILAN_SAVED_LOCATIONS, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = mSavedLocations.edit();
	    editor.putString(locId, ids);
	    
	    return editor.commit();
	}
	
	/**
	 * Each id is stored with itself as its value. Duplicates collapse into one key, and the whole
	 * list is written in a single commit.
	 */
	public static boolean addIds(Context context, ArrayList<String> ids) {
		
		SharedPreferences mSavedLocations = context.getSharedPreferences(MILAN_SAVED_LOCATIONS, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = mSavedLocations.edit();
	    
	    for(String locId : ids) {
	    	editor.putString(locId, locId);
	    }
	    
	    return editor.commit();
	}
	
	/**
	 * Removes a single ID from the saved Location list.
	 * 
	 * @param context
	 * @param locId
	 * 			Store ID to remove 
	 */
	public static boolean removeId(Context context, String locId) {
		
		SharedPreferences mSavedLocations = context.getSharedPreferences(MILAN_SAVED_LOCATIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSavedLocations.edit();
		
		// Removing an id that is not saved changes nothing.
		editor.remove(locId);
		
		return editor.commit();
	}
	
	/**
	 * Removes one or more ID's from the saved location list.
	 * 
	 * @param context
	 * @param locIds
	 * 			Store ID's to remove
	 */
	public static boolean removeIds(Context context, ArrayList<String> locIds) {
		
		SharedPreferences mSavedLocations = context.getSharedPreferences(MILAN_SAVED_LOCATIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSavedLocations.edit();
		
		for(String locId : locIds) {
			editor.remove(locId);
		}
		return editor.commit();
	}
	
	/**
	 * Removes all ID's from the saved location list.
	 * 
	 * @param context
	 */
	public static boolean removeAllIds(Context context) {
		
		SharedPreferences mSavedLocations = context.getSharedPreferences(MILAN_SAVED_LOCATIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSavedLocations.edit();
		
		// Clears only this file. Location and radius settings are kept separately.
		editor.clear();
		
		return editor.commit();
	}
	
}
