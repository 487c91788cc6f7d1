/*
 * Turns a JSON feed of offers into a list of NewsEvent objects, each carrying its own list of
 * BasicLocation entries. parse fetches the JSON through the inherited getJSONData, walks the
 * "offers" array and hands each element to parseNewsEvent, which copies the listing fields and
 * then its "locations" array. Every field is read in its own try block, so a missing or mistyped
 * key is only logged at debug level and leaves that field unset rather than dropping the whole
 * record.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.BaseFeedParser;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsEventsJSONParser extends BaseFeedParser {

	private static final String DBG_TAG = "News Events Locations JSON Parser";

	/**
	 * Created once in the constructor and only appended to by parse, so calling parse twice on one
	 * instance returns the earlier events followed by the new ones.
	 */
	private ArrayList<NewsEvent> newsEvents;
	private JSONObject jObj;

	private static final String OFFERS = "offers";

	private static final String ID = "id";
	private static final String HEADLINE = "headline";
	private static final String SUBHEADING = "subheading";
	private static final String DETAILS = "details";
	private static final String URL = "url";
	private static final String ACTIVE_START_DATE = "active_start_date";
	private static final String ACTIVE_END_DATE = "active_end_date";
	private static final String IMAGE_URL = "image_url";
	private static final String CLICK_PRICE = "click_price";
	private static final String OFFER_CODE = "offer_code";
	private static final String UPDATED_AT = "updated_at";

	private static final String LOCATIONS = "locations";

	private static final String LOCATION_ID = "location_id";
	private static final String LOCATION_NAME = "name";
	private static final String ADDRESS1 ="address1";
	private static final String ADDRESS2 ="address2";
	private static final String CITY="city";
	private static final String STATE = "state";
	private static final String ZIP = "zip";
	private static final String COUNTRY = "country";
	private static final String PHONE_NUMBER = "formatted_phone_number";
	private static final String TZ_VALUE = "tz_value";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String DISTANCE = "distance";

	public NewsEventsJSONParser(String feedUrl, MilanApp application) {
		super(feedUrl, application);
		newsEvents = new ArrayList<NewsEvent>();
		jObj = null;
	}

	/**
	 * Returns the shared newsEvents list; any exception while fetching or walking the array is
	 * logged and ends the loop, so the caller gets whatever events were added before the failure,
	 * possibly none.
	 */
	public ArrayList<NewsEvent> parse() {

		try{
			jObj = getJSONData();
			JSONArray jNewsEvents = null;

			try{
				// If "offers" is absent or not an array, jNewsEvents stays null and the loop below
				// fails, which the outer catch turns into an empty result.
				jNewsEvents = jObj.getJSONArray(OFFERS);
			} catch (JSONException jE2) {
				Log.e(DBG_TAG, jE2.getMessage());
			}

			for (int i = 0; i < jNewsEvents.length(); i++) {

				JSONObject listing = jNewsEvents.getJSONObject(i);

				NewsEvent ne = parseNewsEvent(listing);
				newsEvents.add(ne);
			}

			// An empty list is only logged here, not reported to the caller, so callers must check
			// size themselves.
			if(newsEvents.size() == 0) {
				Log.e(DBG_TAG, "News/Events JSON Parser Failed to Find Data!");
			}
		} catch (Exception e) {
			Log.e(DBG_TAG, e.getMessage());
		}

		return newsEvents;
	}

	/**
	 * Parses a single news/event listing, including its locations.
	 *
	 * @param listing
	 * @return
	 * 			NewsEvent
	 */
	public NewsEvent parseNewsEvent( JSONObject listing ) {

		NewsEvent ne = new NewsEvent();

		try{
			// The id is read as an int and turned into text, e.g. 42 becomes "42"; a value that
			// cannot be read as a number throws, is logged, and leaves the id unset.
			ne.set_id(String.valueOf(listing.getInt(ID)));
		} catch(JSONException jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		try{
			// org.json returns the text "null" for a JSON null, so this check keeps a null
			// headline from being stored as the literal word; the same pattern guards most fields
			// below.
			if(!listing.getString(HEADLINE).contentEquals("null")){
				ne.set_headline(listing.getString(HEADLINE));
			}
		} catch(JSONException jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		try{
			if(!listing.getString(SUBHEADING).contentEquals("null")){
				ne.set_subheading(listing.getString(SUBHEADING));
			}
		} catch(Exception jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		try{
			if(!listing.getString(DETAILS).contentEquals("null")){
				ne.set_details(listing.getString(DETAILS));
			}
		} catch(Exception jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		try{
			if(!listing.getString(URL).contentEquals("null")){
				ne.set_url(listing.getString(URL));
			}
		} catch(Exception jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		try{
			// Unlike the other string fields, both active dates have no "null" check, so a JSON
			// null here is stored as the text "null".
			ne.set_active_start_date(listing.getString(ACTIVE_START_DATE));
		} catch(Exception jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		try{
			ne.set_active_end_date(listing.getString(ACTIVE_END_DATE));
		} catch(Exception jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		try{
			if(!listing.getString(IMAGE_URL).contentEquals("null")){
				ne.set_image_url(listing.getString(IMAGE_URL));
			}
		} catch(Exception jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		try{
			if(!listing.getString(CLICK_PRICE).contentEquals("null")){
				ne.set_click_price(listing.getString(CLICK_PRICE));
			}
		} catch(Exception jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		try{
			if(!listing.getString(OFFER_CODE).contentEquals("null")){
				ne.set_offer_code(listing.getString(OFFER_CODE));
			}
		} catch(Exception jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		try{
			if(!listing.getString(UPDATED_AT).contentEquals("null")){
				ne.set_updated_at(listing.getString(UPDATED_AT));
			}
		} catch(Exception jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		JSONArray ne_locs;
		JSONObject ne_loc;
		BasicLocation currentLoc;
		// Built even when "locations" is missing, so every NewsEvent gets a non-null list, empty
		// in that case.
		ArrayList<BasicLocation> locs = new ArrayList<BasicLocation>();

		try{

			// A failure reading the array or one of its elements jumps to the outer catch, keeping
			// the locations already added and skipping the rest.
			ne_locs = listing.getJSONArray(LOCATIONS);

			for(int i=0; i < ne_locs.length(); i++) {
				currentLoc = new BasicLocation();
				ne_loc = ne_locs.getJSONObject(i);

				try{
					if(!ne_loc.getString(LOCATION_ID).contentEquals("null")){
						// The "null" test reads the value as text first, but the stored id comes
						// from getInt, so a non-numeric id is logged and left unset.
						currentLoc.set_id(String.valueOf(ne_loc.getInt(LOCATION_ID)));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					if(!ne_loc.getString(LOCATION_NAME).contentEquals("null")){
						currentLoc.set_name(ne_loc.getString(LOCATION_NAME));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					if(!ne_loc.getString(ADDRESS1).contentEquals("null")){
						currentLoc.set_address1(ne_loc.getString(ADDRESS1));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					if(!ne_loc.getString(ADDRESS2).contentEquals("null")){
						currentLoc.set_address2(ne_loc.getString(ADDRESS2));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					if(!ne_loc.getString(CITY).contentEquals("null")){
						currentLoc.set_city(ne_loc.getString(CITY));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					if(!ne_loc.getString(STATE).contentEquals("null")){
						currentLoc.set_state(ne_loc.getString(STATE));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					if(!ne_loc.getString(ZIP).contentEquals("null")){
						currentLoc.set_zip(ne_loc.getString(ZIP));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					if(!ne_loc.getString(COUNTRY).contentEquals("null")){
						currentLoc.set_country(ne_loc.getString(COUNTRY));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					if(!ne_loc.getString(PHONE_NUMBER).contentEquals("null")){
						currentLoc.set_phone_number(ne_loc.getString(PHONE_NUMBER));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					if(!ne_loc.getString(TZ_VALUE).contentEquals("null")){
						currentLoc.set_tz_value(ne_loc.getString(TZ_VALUE));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					// The text check screens out JSON null before getDouble, which also accepts a
					// numeric string such as "41.9" and converts it.
					if(!ne_loc.getString(LAT).contentEquals("null")){
						currentLoc.set_lat(ne_loc.getDouble(LAT));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					if(!ne_loc.getString(LNG).contentEquals("null")){
						currentLoc.set_lng(ne_loc.getDouble(LNG));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				try{
					if(!ne_loc.getString(DISTANCE).contentEquals("null")){
						currentLoc.set_distance(ne_loc.getString(DISTANCE));
					}
				} catch(Exception jE) {
					Log.d(DBG_TAG, jE.getMessage());
				}

				// Added even when every field failed, so each element of the array yields one
				// location, possibly with no fields set.
				locs.add(currentLoc);
			}

		} catch(Exception jE) {
			Log.d(DBG_TAG, jE.getMessage());
		}

		// Locations are attached after all scalar fields, so a problem in the locations block
		// never affects the fields already copied.
		ne.set_locations(locs);

		return ne;
	}
}
