/*
 * Builds a list of Loc objects from the JSON document returned by getJSONData(), filling each Loc
 * field by field from one location object, along with its images, category, offers and products.
 * parse() fetches the document once, keeps it in jObj and passes every location object to
 * parseLocation(). hasMorePages() later reads pagination data from that same stored jObj, so it
 * can only return true after parse() has run. Every field is read in its own try block, so a
 * missing or malformed key is logged and skipped instead of stopping the whole location. Offers
 * and products are added in a shuffled order built from random indices.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.BaseFeedParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsJSONParser extends BaseFeedParser{
	private static final String DBG_TAG = "Locations JSON Parser";

	private static final String LOCATIONS = "locations";
	private static final String LOCATION_STORES = "location_stores";

	private static final String LOCATION = "location";
	
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String TAGLINE = "tagline";
	private static final String FORMATTED_PHONE_NUMBER = "formatted_phone_number";
	private static final String ICON_URL = "icon_url";
	private static final String PHOTO_URL = "photo_url";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String URL = "url";
	private static final String ADDRESS1 = "address1";
	private static final String ADDRESS2 = "address2";
	private static final String CITY = "city";
	private static final String STATE = "state";
	private static final String ZIP = "zip";
	private static final String COUNTRY = "country";
	private static final String GROUP = "group";
	private static final String HOURS_OF_OPERATION = "hours_of_operation";
	private static final String PAYMENT_TYPES = "payment_types";
	private static final String CLICK_PRICE = "click_price";
	private static final String UPDATED_AT = "updated_at";
	private static final String DISTANCE = "distance";
	private static final String CATEGORY_LIST = "category_list";
	private static final String CATEGORIES = "categories";
	private static final String CAT_ID = "id";
	private static final String IMAGES = "imgs";
	private static final String VIDEO_URL = "video_url";
	private static final String VIDEO = "video";
	
	
	/**
	 * Results build up here and are never cleared, so calling parse() twice on one instance
	 * appends the second batch after the first and returns the same list object.
	 */
	private ArrayList<Loc> locations = new ArrayList<Loc>();
	/**
	 * Set by parse() and read later by hasMorePages(); while it stays null, hasMorePages() returns
	 * false.
	 */
	private JSONObject jObj = null;
	
	public LocationsJSONParser(String urlStr, MilanApp app) {
		super(urlStr, app);
	}

	/**
	 * Accepts three layouts: a "locations" array, else a "location_stores" array, else a single
	 * "location" object. Failures are logged and the Locs collected so far are returned, so the
	 * result may be empty but is never null.
	 */
	public ArrayList<Loc> parse(){
		try{
			// If the fetch yields null, the getJSONArray call below throws a NullPointerException.
			// The inner try catches only JSONException, so the outer catch handles it and an empty
			// list is returned.
			jObj = this.getJSONData(); 
			JSONArray jLocations = null;
			
			try{
				jLocations = jObj.getJSONArray(LOCATIONS);
			} catch (JSONException e){
				Log.e(DBG_TAG+":Parse()", e.getMessage()!=null?e.getMessage():"");
			} 
			
			if (jLocations==null){
				try{
					jLocations = jObj.getJSONArray(LOCATION_STORES);
				} catch (JSONException e){
					Log.e(DBG_TAG+":Parse()", e.getMessage()!=null?e.getMessage():"");
				} 
			}
			
			if (jLocations!=null){
				// A JSONException from getJSONObject here is not caught per item. It escapes to
				// the outer catch, which ends the loop and keeps only the locations parsed before
				// the bad entry.
				for(int i=0;i<jLocations.length();i++){
		    		JSONObject j_location = jLocations.getJSONObject(i);
		    		
		    		locations.add(parseLocation(j_location));
		    	}
			} else {
				try{
					JSONObject j_location = jObj.getJSONObject(LOCATION);
		    		
		    		locations.add(parseLocation(j_location));
				} catch (JSONException e){
					Log.e(DBG_TAG+":Parse()", e.getMessage()!=null?e.getMessage():"");
				}
			}
			
			if (locations.size()==0){
				Log.e(DBG_TAG+":Parse()", "Store Locations JSON Parser Failed to Find Locations!");
			}
		} catch (Exception e){
			Log.e(DBG_TAG+":Parse()", e.getMessage()!=null?e.getMessage():"");
		}
		Log.e(DBG_TAG,"Returning Locations:"+locations.size());
		return locations;
	}
	
	/**
	 * Every key is optional: a missing, null or unparsable value leaves that field at whatever the
	 * Loc constructor set. The order matters, because the id, name, lat and lng read early are
	 * copied into offers and products near the end.
	 */
	public Loc parseLocation(JSONObject j_location){
		Loc currentLoc = new Loc();
		
		try{
			
			currentLoc.setId(j_location.getInt(ID)); 
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		} catch (NumberFormatException e) {
			Log.e(DBG_TAG+":Location ID",e.getMessage()!=null?e.getMessage():"");
		}
		try{
			// getString returns the text "null" for a JSON null, so that literal is checked to
			// keep the field unset instead of storing the word. The same guard repeats for each
			// string field below.
			if (!j_location.getString(NAME).contentEquals("null")){
				currentLoc.setName(j_location.getString(NAME));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(DESCRIPTION).contentEquals("null")){
				currentLoc.setDescription(j_location.getString(DESCRIPTION));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(TAGLINE).contentEquals("null")){
				currentLoc.setTagline(j_location.getString(TAGLINE));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(FORMATTED_PHONE_NUMBER).contentEquals("null")){
				currentLoc.setFormatted_phone_number(j_location.getString(FORMATTED_PHONE_NUMBER));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(ICON_URL).contentEquals("null")){
				currentLoc.setIcon(j_location.getString(ICON_URL));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(PHOTO_URL).contentEquals("null")){
				currentLoc.setPhoto(j_location.getString(PHOTO_URL));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		
		/* VIDEOS */
		try{
			if (!j_location.getString(VIDEO_URL).contentEquals("null")){
				currentLoc.setVideoUrl(j_location.getString(VIDEO_URL));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		
		// "video_url" takes priority, and "video" is read only when that left the URL null or
		// empty; for example {"video_url":null,"video":"v.mp4"} ends with v.mp4.
		if ((currentLoc.getVideoUrl()==null) 
				|| (currentLoc.getVideoUrl().length() == 0)){
			try{
				if (!j_location.getString(VIDEO).contentEquals("null")){
					currentLoc.setVideoUrl(j_location.getString(VIDEO));
				}
			} catch (JSONException e) {
				Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
			}
		}
		/* END VIDEOS */
		
		try{
			// Lat and lng are read before the offers below, because offers without their own
			// coordinates copy them from this Loc.
			currentLoc.setLat(j_location.getDouble(LAT));
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		} catch (NumberFormatException e){
			Log.d(DBG_TAG+":Set Lat", e.getMessage()!=null?e.getMessage():"");
		}
		
		try{
			currentLoc.setLng(j_location.getDouble(LNG));
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		} catch (NumberFormatException e){
			Log.d(DBG_TAG+":Set Lng", e.getMessage()!=null?e.getMessage():"");
		}
		
		try{
			if (!j_location.getString(CLICK_PRICE).contentEquals("null")){
				currentLoc.setClick_price(j_location.getString(CLICK_PRICE));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(URL).contentEquals("null")){
				currentLoc.setUrl(j_location.getString(URL));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(ADDRESS1).contentEquals("null")){
				currentLoc.setAddress1(j_location.getString(ADDRESS1));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(ADDRESS2).contentEquals("null")){
				currentLoc.setAddress2(j_location.getString(ADDRESS2));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(CITY).contentEquals("null")){
				currentLoc.setCity(j_location.getString(CITY));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(STATE).contentEquals("null")){
				currentLoc.setState(j_location.getString(STATE));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(ZIP).contentEquals("null")){
				currentLoc.setZip(j_location.getString(ZIP));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(COUNTRY).contentEquals("null")){
				currentLoc.setCountry(j_location.getString(COUNTRY));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(GROUP).contentEquals("null")){
				currentLoc.setGroup(j_location.getString(GROUP));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(HOURS_OF_OPERATION).contentEquals("null")){
				currentLoc.setHours_of_operation(j_location.getString(HOURS_OF_OPERATION));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(PAYMENT_TYPES).contentEquals("null")){
				currentLoc.setPayment_types(j_location.getString(PAYMENT_TYPES));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			// The timestamp text must match DateTimeFormatterUtil.DATE_TIME_DB_FORMAT. A parse
			// failure is caught by the general Exception handler and leaves updated_at unset.
			currentLoc.setUpdated_at(DateTimeFormatterUtil.DATE_TIME_DB_FORMAT.parse(j_location.getString(UPDATED_AT)));
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		} catch (Exception e) {
			Log.e(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		try{
			if (!j_location.getString(DISTANCE).contentEquals("null")){
				currentLoc.setDistance(j_location.getString(DISTANCE));
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		// Only the first category is kept: "12,7" gives "12", "12 7" gives "12", "12" gives "12",
		// and an empty or "null" value sets nothing. Commas are checked before spaces, so "12, 7"
		// also gives "12". A NumberFormatException or other runtime error raised while setting the
		// id is logged and skipped.
		try{
			if (!j_location.getString(CATEGORY_LIST).contentEquals("null")){
				String str_cat_list = j_location.getString(CATEGORY_LIST).trim();
				if (str_cat_list.contains(",")){
					String[] cat_list = str_cat_list.split(",");
					if (cat_list.length>0){
						currentLoc.setCategoryId(cat_list[0]);
					}
				} else if (str_cat_list.contains(" ")){
					String[] cat_list = str_cat_list.split(" ");
					if (cat_list.length>0){
						currentLoc.setCategoryId(cat_list[0]);
					}
				} else {
					if (str_cat_list.length() > 0){
						currentLoc.setCategoryId(str_cat_list);
					}
				}
			}
		} catch (JSONException e) {
			Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		} catch (NumberFormatException e){
			Log.e(DBG_TAG+":Category List", e.getMessage()!=null?e.getMessage():"");
		} catch (RuntimeException e) {
			Log.e(DBG_TAG+":Category List",e.getMessage()!=null?e.getMessage():"");
		}
		
		try{
			// The list is set even when "imgs" is absent, so a Loc without images gets an empty
			// list.
			ArrayList<String> currentLocImages = new ArrayList<String>();
			
			try{
				JSONArray imgs = j_location.getJSONArray(IMAGES);
				for(int k=0;k < imgs.length(); k++){
					currentLocImages.add(imgs.getString(k));
				}
			} catch(JSONException e){
				Log.e(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
			}
			
			currentLoc.setImages(currentLocImages);
		} catch (Exception e){
			Log.e(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		

		// When the category id still equals -99 after the category_list step, the "categories"
		// array is scanned instead. The first entry whose "id" reads as an int is used, and
		// entries without one are skipped.
		if (currentLoc.getCategoryId()==-99){
			try{
				JSONArray cats = j_location.getJSONArray(CATEGORIES);
				
				for(int k=0;k<cats.length();k++){
					JSONObject cat = cats.getJSONObject(k);
					
					try{
						currentLoc.setCategoryId(cat.getInt(CAT_ID));
						break;
					} catch (JSONException e) {
						Log.d(DBG_TAG+":Category ID", e.getMessage()!=null?e.getMessage():"");
					} catch (NumberFormatException e){
						Log.d(DBG_TAG+":Category ID",e.getMessage()!=null?e.getMessage():"");
					}
				}
			} catch (JSONException e) {
				Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
			}
		}
		
		/* Get Offers */
		
		JSONArray offer_listings = null;
		
		// Offers come from "offers", or from "offer_coupons" when the first key is absent or not
		// an array. With neither key, the Loc gets an empty offer list.
		try{
			try{
				offer_listings = j_location.getJSONArray("offers");
			} catch (JSONException e){
				Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
			} catch (Exception e) {
				Log.e(DBG_TAG+":Offers getJSONArray()", e.getMessage()!=null?e.getMessage():"");
			}
			
			if (offer_listings==null){
				try{
					offer_listings = j_location.getJSONArray("offer_coupons");
				} catch (JSONException e){
					Log.d(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
				} catch (Exception e) {
					Log.e(DBG_TAG+":Offers getJSONArray()", e.getMessage()!=null?e.getMessage():"");
				}
			}
			
			Integer add_index = 0;
			ArrayList<Integer> addedIndex = new ArrayList<Integer>();
			ArrayList<Offer> offers = new ArrayList<Offer>();
			
			if (offer_listings!=null){
				// The loop runs once per listing, and each pass draws random indices until it
				// finds one not yet in addedIndex, so after all passes every index has been used
				// exactly once. For example, with 3 offers the draws might give 2, then 2 again
				// (drawn again), then 0, then 1.
				for(int k=0;k<offer_listings.length();k++){
					try{
						// Pick a random Offer to add
						/*
	                	 * We pick an index at random from 0 to length-1 and
	                	 * store the used values in a list, so offers are
	                	 * added in a random order.
	                	 * 
	                	 *  Note: We keep re-picking if we encounter the same number
	                	 * 
	                	 */
						do {
							Random rand = new Random();
							
							add_index = rand.nextInt(offer_listings.length());
						} while (addedIndex.contains(add_index) && (add_index<offer_listings.length())); 
						
						// The index is recorded before parsing, so a listing that fails to parse
						// is still used up and never retried.
						addedIndex.add(add_index);
						
						JSONObject offer_listing = offer_listings.getJSONObject(add_index);
						
						Offer currentOffer = new Offer();
						
						currentOffer = OffersJSONParser.parseOffer(offer_listing);
						
						// -1, null and -999.0 are the values compared here to spot an offer
						// without its own location data. Those fields are filled from this Loc, so
						// its id, name, lat and lng must already be set.
						if (currentOffer.getLocation_id()==-1){
	        				currentOffer.setLocation_id(currentLoc.getId());
	        			}
	        			if (currentOffer.getLocation_name()==null){
	        				currentOffer.setLocation_name(currentLoc.getName());
	        			}
	        			if (currentOffer.getLocation_lat()==-999.0){
	        				currentOffer.setLocation_lat(currentLoc.getLat());
	        			}
	        			if (currentOffer.getLocation_lng()==-999.0){
	        				currentOffer.setLocation_lng(currentLoc.getLng());
	        			}
						
						offers.add(currentOffer);
					} catch (Exception e) {
						Log.e(DBG_TAG+":Offers loop Parse()", e.getMessage()!=null?e.getMessage():"");
					}
				}
			}
			
			currentLoc.setOffers(offers);
		} catch (Exception e) {
			Log.e(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		
		JSONArray product_listings = null;
		
		try{
			try{
				// Products come only from "offer_products"; if it is absent, the error is logged
				// and the product list ends up empty.
				product_listings = j_location.getJSONArray("offer_products");
			} catch (JSONException e){
				Log.e(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
			} catch (Exception e) {
				Log.e(DBG_TAG+":Offers getJSONArray()", e.getMessage()!=null?e.getMessage():"");
			}
			
			Integer add_index = 0;
			ArrayList<Integer> addedIndex = new ArrayList<Integer>();
			ArrayList<Offer> products = new ArrayList<Offer>();
			ArrayList<Offer> special_products = new ArrayList<Offer>();
			ArrayList<Offer> all_products = new ArrayList<Offer>();
			
			if (product_listings!=null){
				for(int k=0;k<product_listings.length();k++){
					try{
						// Pick a random Offer to add
						/*
	                	 * We pick an index at random from 0 to length-1 and
	                	 * store the used values in a list, so products are
	                	 * added in a random order.
	                	 * 
	                	 *  Note: We keep re-picking if we encounter the same number
	                	 * 
	                	 */
						do {
							Random rand = new Random();
							
							add_index = rand.nextInt(product_listings.length());
						} while (addedIndex.contains(add_index) && (add_index<product_listings.length())); 
						
						addedIndex.add(add_index);
						
						JSONObject offer_listing = product_listings.getJSONObject(add_index);
						
						Offer product = new Offer();
						
						product = OffersJSONParser.parseOffer(offer_listing);
						
						if (product.getLocation_id()==-1){
	        				product.setLocation_id(currentLoc.getId());
	        			}
	        			if (product.getLocation_name()==null){
	        				product.setLocation_name(currentLoc.getName());
	        			}
	        			if (product.getLocation_lat()==-999.0){
	        				product.setLocation_lat(currentLoc.getLat());
	        			}
	        			if (product.getLocation_lng()==-999.0){
	        				product.setLocation_lng(currentLoc.getLng());
	        			}
	        			
	        			// Products with a non-empty url go to special_products and the rest to
	        			// products. Both are joined below with the specials first, each group
	        			// keeping its shuffled order; for example, shuffled [A, B(url), C] becomes
	        			// [B, A, C].
	        			if ((product.getUrl()!=null) && (product.getUrl().length()>0)){
	        				special_products.add(product);
	        			} else {
	        				products.add(product);
	        			}
					} catch (Exception e) {
						Log.e(DBG_TAG+":Products loop Parse()", e.getMessage()!=null?e.getMessage():"");
					}
				}
			}
	        /* Concat the special products to the beginning of the list */
			all_products.addAll(special_products);
			all_products.addAll(products);
			
			currentLoc.setProducts(all_products);
		} catch (Exception e) {
			Log.e(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		
		return currentLoc;
	}

	@Override
	public boolean hasMorePages() {
		try{
			if (jObj!=null){
				Hashtable<String,Integer> meta = MilanPageMetaJSONParser.parseMeta(jObj);
				
				// Compares pagination counts from the stored response: current_page 2 with
				// total_pages 5 gives true, and 5 of 5 gives false. If either count is missing,
				// unboxing the null from the table throws, and the catch returns false.
				return (meta.get(MilanPageMetaJSONParser.PGN_CURRENT_PAGE) < meta.get(MilanPageMetaJSONParser.PGN_TOTAL_PAGES));
			}
		} catch (Exception e){
			Log.e(DBG_TAG, e.getMessage()!=null?e.getMessage():"");
		}
		return false;
	}

}
