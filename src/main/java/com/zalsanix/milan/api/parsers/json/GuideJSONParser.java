/*
 * Turns a JSON feed's locations array into a list of GuideLocation objects. parse fetches the
 * data, walks the array and hands each object to parseGuideLocation. That method copies every
 * known field into a new GuideLocation and collects the photo URLs from its location_pictures
 * entries. Each field read is wrapped separately, so a missing or mistyped key leaves only that
 * field unset. The list is created once in the constructor, so each parse call adds to what
 * earlier calls returned.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.BaseFeedParser;
import com.zalsanix.milan.api.pojo.GuideLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideJSONParser extends BaseFeedParser {
	private static final String LOCATIONS = "locations";
	
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String FORMATTED_PHONE_NUMBER = "formatted_phone_number";
	private static final String ADDRESS1 = "address1";
	private static final String ADDRESS2 = "address2";
	private static final String CITY = "city";
	private static final String STATE = "state";
	private static final String ZIP = "zip";
	private static final String COUNTRY = "country";
	private static final String DISTANCE = "distance";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String URL = "url";
	private static final String LOCATION_PHOTO_URL = "location_photo_url";
	private static final String UPDATED_AT = "updated_at";

	private static final String LOCATION_PICTURES = "location_pictures";
	private static final String ICON_URL = "icon_url";
	private static final String DBG_TAG = "Guide Locations JSON Parser";
	
	private ArrayList<GuideLocation> guideLocations = null;
	private JSONObject jObj = null;
	
	public GuideJSONParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
		guideLocations = new ArrayList<GuideLocation>();
	}
	
	public ArrayList<GuideLocation> parse() {
		try {
			jObj = getJSONData();
			JSONArray jLocations = null;
			// When locations is missing, the error is logged here and jLocations stays null. The
			// outer catch then ends the parse when the loop reads it, leaving the list unchanged.
			try {
				jLocations = jObj.getJSONArray(LOCATIONS);
			} catch (JSONException e){
				Log.e(DBG_TAG, e.getMessage());
			}

			for (int i = 0; i < jLocations.length(); i++) {
				JSONObject listing = jLocations.getJSONObject(i);
				guideLocations.add(parseGuideLocation(listing));
			}
			// An empty list is logged but still returned, so callers see no locations rather than
			// an error.
			if(guideLocations.size() == 0){
				Log.e(DBG_TAG, "Store Locations JSON Parser Failed to Find Locations!");
			}
		} catch (Exception e) {
			Log.e(DBG_TAG, e.getMessage());
		}
		return guideLocations;
	}
	
	/**
	 * A bad field never makes this method throw, because each read has its own catch. The result
	 * may therefore have any subset of its fields set.
	 */
	public GuideLocation parseGuideLocation(JSONObject listing){
		GuideLocation currentLoc = new GuideLocation();
		try {
			currentLoc.set_id(String.valueOf(listing.getInt(ID)));
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			// getString returns the text null for a JSON null value, so this check skips nulls and
			// leaves the field at its default. A real string reading null is skipped the same way.
			if (!listing.getString(NAME).contentEquals("null")) {
				currentLoc.set_name(listing.getString(NAME));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			if (!listing.getString(DESCRIPTION).contentEquals("null")) {
				currentLoc.set_description(listing.getString(DESCRIPTION));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			if (!listing.getString(FORMATTED_PHONE_NUMBER).contentEquals("null")) {
				currentLoc.set_phone_number(listing.getString(FORMATTED_PHONE_NUMBER));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			if (!listing.getString(ICON_URL).contentEquals("null")) {
				currentLoc.set_icon_url(listing.getString(ICON_URL));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		// Coordinates are read as doubles, so a numeric string converts. A null or non-numeric
		// value is logged and the coordinate stays unset.
		try {
			currentLoc.set_lat(listing.getDouble(LAT));
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			currentLoc.set_lng(listing.getDouble(LNG));
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			if (!listing.getString(URL).contentEquals("null")) {
				currentLoc.set_url(listing.getString(URL));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			if (!listing.getString(ADDRESS1).contentEquals("null")) {
				currentLoc.set_address1(listing.getString(ADDRESS1));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			if (!listing.getString(ADDRESS2).contentEquals("null")) {
				currentLoc.set_address2(listing.getString(ADDRESS2));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			if (!listing.getString(CITY).contentEquals("null")) {
				currentLoc.set_city(listing.getString(CITY));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			if (!listing.getString(STATE).contentEquals("null")) {
				currentLoc.set_state(listing.getString(STATE));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			if (!listing.getString(ZIP).contentEquals("null")) {
				currentLoc.set_zip(listing.getString(ZIP));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			if (!listing.getString(COUNTRY).contentEquals("null")) {
				currentLoc.set_country(listing.getString(COUNTRY));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}


		try {
			// Distance is stored as text, so a number such as 1.5 is kept as the string 1.5.
			if (!listing.getString(DISTANCE).contentEquals("null")) {
				currentLoc.setDistance(listing.getString(DISTANCE));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage());
		}

		try {
			currentLoc.set_updated_at(listing.getString(UPDATED_AT));
		} catch (JSONException e) {
			//This may or may not be present
			Log.d(DBG_TAG, e.getMessage());
		} catch (Exception e) {
			Log.d(DBG_TAG, e.getMessage());
		}
		
		

		// Images collect into a fresh list that is set even when location_pictures is absent, so
		// such a location gets an empty list.
		try {
			ArrayList<String> currentLocImages = new ArrayList<String>();
			try {
				JSONArray imgs = listing.getJSONArray(LOCATION_PICTURES);
				
				for (int i = 0; i < imgs.length(); i++) {
					JSONObject loc_pic = imgs.getJSONObject(i);
					// Each picture is checked on its own, so one bad or null entry is skipped
					// while the rest are kept. For example, entries with URLs a, null and b yield
					// a list of a and b.
					try{
						if(!loc_pic.getString(LOCATION_PHOTO_URL).contentEquals("null")){
							currentLocImages.add(loc_pic.getString(LOCATION_PHOTO_URL));
						}
					}catch (JSONException e) {
						//This may or may not be present
						Log.d(DBG_TAG, e.getMessage());
					} catch (Exception e) {
						Log.d(DBG_TAG, e.getMessage());
					}
				}
			} catch (JSONException e){
				Log.d(DBG_TAG, e.getMessage());
			}
			
			currentLoc.set_location_images(currentLocImages);
		} catch (Exception e) {
			Log.d(DBG_TAG, e.getMessage());
		}
		return currentLoc;
	}
}
