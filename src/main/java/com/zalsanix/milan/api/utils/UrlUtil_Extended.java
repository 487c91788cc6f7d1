/*
 * Builds request URLs for a brand API as plain strings. Most methods start from the app's API URL,
 * add an endpoint path ending in .json or .xml, then build a query string from the campaign id,
 * device UUID, coordinates, radius, units, locale and paging values. Coordinates come from the
 * LocationLoader singleton: the current location fills lat/lng, and the real location, when
 * present, fills user_lat/user_lng, otherwise the current location is repeated there. Keywords and
 * areas are URL-encoded as UTF-8, while groups and category ids are appended exactly as given.
 * Every method logs the finished URL at debug level before returning it.
 */
package com.zalsanix.milan.api.utils;

import android.location.Location;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Adds brand-endpoint builders to UrlUtil; composeInitializeUrl calls the time helpers
 * getCurrentDateTimeForServer and getCurrentTimeZoneForServer unqualified, so they come from
 * UrlUtil.
 */
public class UrlUtil_Extended extends UrlUtil {
	
	/**
	 * Path segments that getGroupUrlKey chooses between for composeProductSearch; each one sits
	 * between "/api/brand/" and "/around".
	 */
	public static final String PRODUCT_URL_GROUP_DEFAULT = "offer_product_defaults";
	public static final String PRODUCT_URL_GROUP_FOOD = "offer_product_foods";
	public static final String PRODUCT_URL_GROUP_ONNA = "offer_product_onnas";
	public static final String PRODUCT_URL_GROUP_PSA = "offer_product_psas";
	public static final String PRODUCT_URL_GROUP_OTHER = "offer_products";
	
	/**
	 * Unlike the other builders, this one uses getBaseApiURL and getBaseCampaignID rather than
	 * getApiUrl and getCampaignId, always asks for XML, and sends the device's local time and
	 * zone. version and redirect_campaign_code are appended unencoded, and a null String is
	 * appended by StringBuffer as the text "null".
	 */
	public static String composeInitializeUrl(MilanApp app, String version, String redirect_campaign_code) {
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location currentLoc = locationLoader.getCurrentLocation();
		Location realLoc = locationLoader.getRealLocation();
		
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getBaseApiURL());
		sb.append("/api/brand/init.xml");
		sb.append("?cid=").append(app.getBaseCampaignID());
		sb.append("&localtime=").append(getCurrentDateTimeForServer());
		sb.append("&localzone=").append(getCurrentTimeZoneForServer());
		sb.append("&uid=").append(DeviceUtil.getUUID(app));
		
		// getCurrentLocation must return a non-null Location here, because getLatitude is called
		// on it with no check.
		sb.append("&lat=").append(currentLoc.getLatitude());
		sb.append("&lng=").append(currentLoc.getLongitude());
		// When there is no real location, the current location is sent a second time so that
		// user_lat and user_lng are always present in the query.
		if (realLoc != null) {
			sb.append("&user_lat=").append(realLoc.getLatitude());
			sb.append("&user_lng=").append(realLoc.getLongitude());
		} else {
			sb.append("&user_lat=").append(currentLoc.getLatitude());
			sb.append("&user_lng=").append(currentLoc.getLongitude());
		}
		sb.append("&locale=").append(locale);
		
		sb.append("&version=").append(version);
		sb.append("&redirect_campaign_code=").append(redirect_campaign_code);
		
		Log.d("UrlUtil(Extended)", "@ composeInitializeUrl" + "\n" + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Takes only the path, with no query string and no location lookup, so it can be called before
	 * any location is known.
	 */
	public static String composeAllCategoriesUrl(MilanApp app, boolean json) {
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append(json?"/api/brand/categories/total_tree.json":"/api/brand/categories/total_tree.xml");
		
		Log.d("UrlUtil(Extended)", "@ composeAllCategoriesUrl" + "\n" + sb.toString());
		
		return sb.toString();
	}
	
	/**
	 * Searches products around the current location. group must be non-null, because
	 * getGroupUrlKey calls equalsIgnoreCase on it. For example, group "Food" with json true gives
	 * ".../api/brand/offer_product_foods/around.json?cid=...". This builder sends no version
	 * parameter.
	 */
	public static String composeProductSearch(MilanApp app
			, String keyword, String group, int per_page, int page, boolean json) {
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location currentLoc = locationLoader.getCurrentLocation();
		Location realLoc = locationLoader.getRealLocation();
		
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append("/api/brand/");
		sb.append(getGroupUrlKey(group));
		sb.append("/around.").append(json?"json":"xml");
		sb.append("?cid=").append(app.getCampaignId());
		sb.append("&uid=").append(DeviceUtil.getUUID(app));

		sb.append("&lat=").append(currentLoc.getLatitude());
		sb.append("&lng=").append(currentLoc.getLongitude());
		if (realLoc != null) {
			sb.append("&user_lat=").append(realLoc.getLatitude());
			sb.append("&user_lng=").append(realLoc.getLongitude());
		} else {
			sb.append("&user_lat=").append(currentLoc.getLatitude());
			sb.append("&user_lng=").append(currentLoc.getLongitude());
		}
		
		sb.append("&radius=").append(locationLoader.getRadius());
		// contentEquals is an exact match, so only the locale string "en" gives miles; "en_US" or
		// "fr" gives "km".
		sb.append("&units=").append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale=").append(locale);
		sb.append("&includedetails=true");
		// A null or empty keyword leaves the parameter out. Otherwise the keyword is form-encoded,
		// so "red shoes" becomes "red+shoes". UTF-8 is a charset that every Java platform must
		// support.
		if (keyword != null && keyword.length() > 0) {
			try {
				sb.append(String.format("&keyword=%s", URLEncoder.encode(keyword, "UTF-8")));
			} catch (UnsupportedEncodingException ue) {
				ue.printStackTrace();
			}
		}
		// per_page and page are appended as passed, with no range check.
		sb.append("&per_page=").append(per_page);
		sb.append("&page=").append(page);

		Log.d("UrlUtil(Extended)", "@ composeProductSearch" + "\n" + sb.toString());
		
		return sb.toString();
	}

	
	/**
	 * Offers near the current location, with "version=2" as the first query parameter. Compared
	 * with composeProductSearch, it adds with_offer_categories and an optional group_is filter.
	 */
	public static String composeOffersNearUrl(MilanApp app
			, int per_page, int page, String keyword, String group, boolean json) {
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location currentLoc = locationLoader.getCurrentLocation();
		Location realLoc = locationLoader.getRealLocation();
		
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append(json?"/api/brand/offer_coupons/around.json":"/api/brand/offer_coupons/around.xml");
		sb.append("?version=2");
		sb.append("&cid=").append(app.getCampaignId());
		sb.append("&uid=").append(DeviceUtil.getUUID(app));

		sb.append("&lat=").append(currentLoc.getLatitude());
		sb.append("&lng=").append(currentLoc.getLongitude());
		if (realLoc != null) {
			sb.append("&user_lat=").append(realLoc.getLatitude());
			sb.append("&user_lng=").append(realLoc.getLongitude());
		} else {
			sb.append("&user_lat=").append(currentLoc.getLatitude());
			sb.append("&user_lng=").append(currentLoc.getLongitude());
		}
		
		sb.append("&radius=").append(locationLoader.getRadius());
		sb.append("&units=").append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale=").append(locale);
		sb.append("&includedetails=true");
		
		// The app flag is written out as the literal "true" or "false".
		sb.append("&with_offer_categories=").append(app.getUsesOfferCategories()?"true":"false");
		
		if (keyword != null && keyword.length() > 0) {
			try {
				sb.append(String.format("&keyword=%s", URLEncoder.encode(keyword, "UTF-8")));
			} catch (UnsupportedEncodingException ue) {
				ue.printStackTrace();
			}
		}
		// group is appended without encoding, so it must already be URL-safe; a null or empty
		// group leaves group_is out.
		if (group != null && group.length() > 0) {
			sb.append(String.format("&group_is=%s", group));
		}
		
		sb.append("&per_page=").append(per_page);
		sb.append("&page=").append(page);

		Log.d("UrlUtil(Extended)", "@ composeOffersNearUrl" + "\n" + sb.toString());
		
		return sb.toString();		
	}
	
	/**
	 * This overload requests the format app.useJSON() gives, sends no version parameter, and adds
	 * an encoded area.
	 */
	public static String composeOffersNearUrl(MilanApp app
			, int per_page, int page, String area, String keyword, String group) {
		// Fills the query in the same order as the versioned overload, except that there is no
		// version parameter and area is appended last, after paging.
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location currentLoc = locationLoader.getCurrentLocation();
		Location realLoc = locationLoader.getRealLocation();
		
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append(app.useJSON() ? "/api/brand/offer_coupons/around.json" : "/api/brand/offer_coupons/around.xml");
		sb.append("?cid=").append(app.getCampaignId());
		sb.append("&uid=").append(DeviceUtil.getUUID(app));
		
		sb.append("&lat=").append(currentLoc.getLatitude());
		sb.append("&lng=").append(currentLoc.getLongitude());
		if (realLoc != null) {
			sb.append("&user_lat=").append(realLoc.getLatitude());
			sb.append("&user_lng=").append(realLoc.getLongitude());
		} else {
			sb.append("&user_lat=").append(currentLoc.getLatitude());
			sb.append("&user_lng=").append(currentLoc.getLongitude());
		}

		sb.append("&radius=").append(locationLoader.getRadius());
		sb.append("&units=").append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale=").append(locale);
		sb.append("&includedetails=true");
		
		sb.append("&with_offer_categories=").append(app.getUsesOfferCategories()?"true":"false");
		
		if (keyword != null && keyword.length() > 0) {
			try {
				sb.append(String.format("&keyword=%s", URLEncoder.encode(keyword, "UTF-8")));
			} catch (UnsupportedEncodingException ue) {
				ue.printStackTrace();
			}
		}
		if (group != null && group.length() > 0) {
			sb.append(String.format("&group_is=%s", group));
		}
		sb.append("&per_page=").append(per_page);
		sb.append("&page=").append(page);
		
		// area is always encoded and appended. URLEncoder.encode throws NullPointerException on
		// null, so callers must pass a non-null area, even an empty one.
		try {
			sb.append("&area=").append(URLEncoder.encode(area, "UTF-8"));
		} catch (UnsupportedEncodingException ue) {
			ue.printStackTrace();
		}
		
		Log.d("UrlUtil(Extended)", "@ composeOffersNearUrl" + "\n" + sb.toString());
		
		return sb.toString();		
	}

	
	/**
	 * Plain store search near the current location: version 2, no keyword, no category filter and
	 * no area.
	 */
	public static String composeLocationsNearUrl(MilanApp app, int per_page, int page, boolean json) {
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location currentLoc = locationLoader.getCurrentLocation();
		Location realLoc = locationLoader.getRealLocation();
		
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append(json?"/api/brand/location_stores/around.json":"/api/brand/location_stores/around.xml");
		sb.append("?version=2");
		sb.append("&cid=").append(app.getCampaignId());
		sb.append("&uid=").append(DeviceUtil.getUUID(app));

		sb.append("&lat=").append(currentLoc.getLatitude());
		sb.append("&lng=").append(currentLoc.getLongitude());
		if (realLoc != null) {
			sb.append("&user_lat=").append(realLoc.getLatitude());
			sb.append("&user_lng=").append(realLoc.getLongitude());
		} else {
			sb.append("&user_lat=").append(currentLoc.getLatitude());
			sb.append("&user_lng=").append(currentLoc.getLongitude());
		}

		sb.append("&radius=").append(locationLoader.getRadius());
		sb.append("&units=").append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale=").append(locale);
		sb.append("&includedetails=true");

		sb.append("&with_offer_categories=").append(app.getUsesOfferCategories()?"true":"false");
		
		sb.append("&per_page=").append(per_page);
		sb.append("&page=").append(page);
		
		Log.d("UrlUtil(Extended)", "@ composeLocationsNearUrl" + "\n" + sb.toString());
		
		return sb.toString();		
	}
	
	/**
	 * Same store search with an optional keyword and category filter. Each category element is
	 * turned into text with %s or append, so Integer ids print as digits and a null element prints
	 * as "null".
	 */
	public static String composeLocationsNearUrl(MilanApp app
			, Object[] categories, String keyword, int per_page, int page, boolean json) {
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location currentLoc = locationLoader.getCurrentLocation();
		Location realLoc = locationLoader.getRealLocation();
		
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append(json?"/api/brand/location_stores/around.json":"/api/brand/location_stores/around.xml");
		sb.append("?version=2");
		sb.append("&cid=").append(app.getCampaignId());
		sb.append("&uid=").append(DeviceUtil.getUUID(app));

		sb.append("&lat=").append(currentLoc.getLatitude());
		sb.append("&lng=").append(currentLoc.getLongitude());
		if (realLoc != null) {
			sb.append("&user_lat=").append(realLoc.getLatitude());
			sb.append("&user_lng=").append(realLoc.getLongitude());
		} else {
			sb.append("&user_lat=").append(currentLoc.getLatitude());
			sb.append("&user_lng=").append(currentLoc.getLongitude());
		}

		sb.append("&radius=").append(locationLoader.getRadius());
		sb.append("&units=").append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale=").append(locale);
		sb.append("&includedetails=true");
		
		sb.append("&with_offer_categories=").append(app.getUsesOfferCategories()?"true":"false");

		if (keyword != null && keyword.length() > 0) {
			try {
				sb.append(String.format("&keyword=%s", URLEncoder.encode(keyword, "UTF-8")));
			} catch (UnsupportedEncodingException ue) {
				ue.printStackTrace();
			}
		}
		// Joins the ids with commas and no trailing comma: {3, 7, 12} gives
		// "&category_ids=3,7,12". A null or empty array leaves the parameter out. The ids are not
		// encoded.
		if (categories != null && categories.length > 0) {
			sb.append("&category_ids=");
			for (int i = 0; i < categories.length; i++) {
				if (i == categories.length - 1) {
					sb.append(categories[i]);
				} else {
					sb.append(String.format("%s,", categories[i]));
				}
			}
		}
		sb.append("&per_page=").append(per_page);
		sb.append("&page=").append(page);
		
		Log.d("UrlUtil(Extended)", "@ composeLocationsNearUrl" + "\n" + sb.toString());
		
		return sb.toString();		
	}
	
	/**
	 * Requests the format app.useJSON() gives and sends no version parameter. area must be
	 * non-null.
	 */
	public static String composeLocationsNearUrl(MilanApp app
			, int per_page, int page, String area) {
		// The location lookup and the fallback from real to current coordinates work the same way
		// as in the other builders.
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location currentLoc = locationLoader.getCurrentLocation();
		Location realLoc = locationLoader.getRealLocation();
		
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append(app.useJSON() ? "/api/brand/location_stores/around.json" : "/api/brand/location_stores/around.xml");
		sb.append("?cid=").append(app.getCampaignId());
		sb.append("&uid=").append(DeviceUtil.getUUID(app));

		sb.append("&lat=").append(currentLoc.getLatitude());
		sb.append("&lng=").append(currentLoc.getLongitude());
		if (realLoc != null) {
			sb.append("&user_lat=").append(realLoc.getLatitude());
			sb.append("&user_lng=").append(realLoc.getLongitude());
		} else {
			sb.append("&user_lat=").append(currentLoc.getLatitude());
			sb.append("&user_lng=").append(currentLoc.getLongitude());
		}

		sb.append("&radius=").append(locationLoader.getRadius());
		sb.append("&units=").append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale=").append(locale);
		sb.append("&includedetails=true");

		sb.append("&per_page=").append(per_page);
		sb.append("&page=").append(page);
		
		// Here with_offer_categories comes after paging rather than before it, so the query string
		// differs in order from the versioned overloads.
		sb.append("&with_offer_categories=").append(app.getUsesOfferCategories()?"true":"false");
		
		// The area is appended last and form-encoded, so spaces become "+" and reserved characters
		// become %XX escapes.
		try {
			sb.append("&area=").append(URLEncoder.encode(area, "UTF-8"));
		} catch (UnsupportedEncodingException ue) {
			ue.printStackTrace();
		}
		
		Log.d("UrlUtil(Extended)", "@ composeLocationsNearUrl" + "\n" + sb.toString());
		
		return sb.toString();		
	}
	
	
	/**
	 * Queries the "having" store endpoint rather than "around". The keyword goes out as
	 * offers_keyword, and groupType is sent through with_offers.
	 */
	public static String composeLocationsHavingUrl(MilanApp app
			, String keyword, String groupType, int per_page, int page, boolean json) {
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location currentLoc = locationLoader.getCurrentLocation();
		Location realLoc = locationLoader.getRealLocation();
		
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append("/api/brand/location_stores/having.");
		sb.append(json?"json":"xml");
		sb.append("?version=2");
		sb.append("&cid=").append(app.getCampaignId());
		sb.append("&uid=").append(DeviceUtil.getUUID(app));

		sb.append("&lat=").append(currentLoc.getLatitude());
		sb.append("&lng=").append(currentLoc.getLongitude());
		if (realLoc != null) {
			sb.append("&user_lat=").append(realLoc.getLatitude());
			sb.append("&user_lng=").append(realLoc.getLongitude());
		} else {
			sb.append("&user_lat=").append(currentLoc.getLatitude());
			sb.append("&user_lng=").append(currentLoc.getLongitude());
		}

		sb.append("&radius=").append(locationLoader.getRadius());
		sb.append("&units=").append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale=").append(locale);
		sb.append("&includedetails=true");
		
		sb.append("&with_offer_categories=").append(app.getUsesOfferCategories()?"true":"false");
		
		// Same encoding rule as the other builders, but under the name offers_keyword. A null or
		// empty keyword leaves it out.
		if (keyword != null && keyword.length() > 0) {
			try {
				sb.append(String.format("&offers_keyword=%s", URLEncoder.encode(keyword, "UTF-8")));
			} catch (UnsupportedEncodingException ue) {
				ue.printStackTrace();
			}
		}
		
		// with_offers is always sent: groupType "food" gives "&with_offers=food", while a null or
		// empty groupType gives "&with_offers=false". groupType is not encoded.
		if (groupType != null && groupType.length() > 0) {
			sb.append(String.format("&with_offers=%s", groupType));
		} else {
			sb.append("&with_offers=false");
		}
		
		sb.append("&per_page=").append(per_page);
		sb.append("&page=").append(page);

		Log.d("UrlUtil(Extended)", "@ composeLocationsHavingUrl" + "\n" + sb.toString());
		
		return sb.toString();		
	}
	
	/**
	 * Compares without regard to case and tests the values in a fixed order: "PSA" gives
	 * offer_product_psas, and an unmatched value such as "drinks" gives offer_products. A null
	 * groupType throws NullPointerException.
	 */
	private static String getGroupUrlKey(String groupType) {
		return groupType.equalsIgnoreCase("default") ? PRODUCT_URL_GROUP_DEFAULT
				: groupType.equalsIgnoreCase("food") ? PRODUCT_URL_GROUP_FOOD
						: groupType.equalsIgnoreCase("onna") ? PRODUCT_URL_GROUP_ONNA
								: groupType.equalsIgnoreCase("psa") ? PRODUCT_URL_GROUP_PSA
										: PRODUCT_URL_GROUP_OTHER;
	}
}
