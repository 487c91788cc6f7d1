/*
 * Assembles the request URLs the app sends to its content server, plus a map-directions Uri, by
 * appending fixed paths and query parameters to a base URL that MilanApp supplies. Most builders
 * follow one pattern: read the LocationLoader singleton's current and real locations, append the
 * campaign id, the device UUID from DeviceUtil and the locale, then take lat/lng from the current
 * location when its latitude exceeds -999 and user_lat/user_lng from the real location when there
 * is one. The overloads that take an area string leave out radius and units and end with a
 * URL-encoded area parameter. The builders keep no state of their own, so calls need no particular
 * order, and most log the finished URL under TAG before returning it.
 */
package com.zalsanix.milan.api.utils;

import android.location.Location;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static builders for the server's request URLs. Each call reads the LocationLoader singleton at
 * that moment, so a URL holds the location as of its construction and is not refreshed if reused
 * later. Only the area and keyword parameters are URL-encoded; every other value is appended exactly as it
 * prints.
 */
public class UrlUtil {
	
	/**
	 * Log tag passed to every Log.d call in this class, so all builder output can be filtered
	 * under one name.
	 */
	protected static final String TAG = "UrlUtil";
	
	/**
	 * Formats the device clock at call time as date, a literal T, then hours in 24-hour form,
	 * minutes and seconds. The string carries no offset, so the zone has to travel separately, as
	 * getCurrentTimeZoneForServer provides.
	 */
	public static String getCurrentDateTimeForServer() {
		// Current local time, without time zone information
		return DateFormat.format("yyyy-MM-dd'T'kk:mm:ss", new Date()).toString();
	}
	
	/**
	 * Reads the default zone on each call rather than caching it, so a zone change on the device
	 * shows up in the next value returned.
	 */
	public static String getCurrentTimeZoneForServer () {
		return TimeZone.getDefault().getID();
	}
	

	/**
	 * This path has no /api/brand/ prefix, unlike the other builders. cat is passed through
	 * unchecked.
	 */
	public static String composeBannerUrl(MilanApp app, int cat) {
		// loc is dereferenced below without a null check, so getCurrentLocation must return a
		// Location here; real_loc, by contrast, is checked for null before each use.
		LocationLoader loc_loader = LocationLoader.getInstance(app);
		Location loc = loc_loader.getCurrentLocation();
		Location real_loc = loc_loader.getRealLocation();
		StringBuffer sb = new StringBuffer();
		// offer_banners/loadup.xml
		sb.append(app.getApiUrl());
		// The path ends with "?", so the first parameter is written as "cid=" with no leading
		// ampersand; every later one starts with "&".
		sb.append("/offer_banners/loadup.xml?");
		sb.append("cid=");
		sb.append(app.getCampaignId());
		sb.append("&cat=");
		// cat is appended with Integer.toString, so a value of 2 gives "&cat=2"; no range is
		// enforced here.
		sb.append(cat);
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&target=");
		// The banner target from the app goes into the query as it prints, without URL encoding.
		sb.append(app.getBannerTarget());
		// lat/lng come from the current location unless its latitude is at or below -999, then
		// from the real location when there is one, else they are left out. Real
		// latitudes lie within -90..90, so any actual fix takes this branch; 45.0 > -999, for
		// example. Doubles print via Double.toString, so very small magnitudes use exponent form:
		// 0.0001 appears as 1.0E-4.
		if (loc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(loc.getLatitude());
			sb.append("&lng=");
			sb.append(loc.getLongitude());

		} else if (real_loc != null) {

			sb.append("&lat=");
			sb.append(real_loc.getLatitude());
			sb.append("&lng=");
			sb.append(real_loc.getLongitude());

		}
		
		// use the user's real location when known
		if (real_loc != null) {
		    sb.append("&user_lat=");
		    sb.append(real_loc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(real_loc.getLongitude());
		} else {
		    // Without a real location, user_lat/user_lng repeat the current location, even when
		    // its latitude is at or below -999 and lat/lng were therefore left out above, so that
		    // value is sent unchanged.
		    sb.append("&user_lat=");
            sb.append(loc.getLatitude());
            sb.append("&user_lng=");
            sb.append(loc.getLongitude());
		}
	
		// The whole URL, device UUID included, goes to the debug log before it is returned.
		Log.d(TAG, "@ composeBannerUrl "
				+ sb.toString());
		return sb.toString();
	}

	/**
	 * Banner request with no area: besides the shared location parameters it sends locale, the
	 * loader's radius and a distance unit. Compared with the area overload below, it adds radius
	 * and units and omits area.
	 */
	public static String composeOfferBannersUrl(MilanApp app) {
		LocationLoader loc_loader = LocationLoader.getInstance(app);
		Location loc = loc_loader.getCurrentLocation();
		Location real_loc = loc_loader.getRealLocation();
		// The locale is read once and reused for both the locale and the units parameters, so the
		// two always agree within one URL.
		String locale = app.getAppLocaleString();
		StringBuilder sb = new StringBuilder("");
		// offer_banners:
		sb.append(app.getApiUrl());
		sb.append("/api/brand/offer_banners.xml?");
		sb.append("cid=");
		sb.append(app.getCampaignId());
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		
		if (loc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(loc.getLatitude());
			sb.append("&lng=");
			sb.append(loc.getLongitude());

		} else if (real_loc != null) {
			sb.append("&lat=");
			sb.append(real_loc.getLatitude());
			sb.append("&lng=");
			sb.append(real_loc.getLongitude());
		}
		
		// use the user's real location when known
		if (real_loc != null) {
		    sb.append("&user_lat=");
		    sb.append(real_loc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(real_loc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(loc.getLatitude());
            sb.append("&user_lng=");
            sb.append(loc.getLongitude());
		}

		sb.append("&locale=");
		sb.append(locale);

		sb.append("&radius=");
		sb.append(loc_loader.getRadius());
		sb.append("&units=");
		// contentEquals needs an exact match, so only the locale string "en" yields "mi"; "en_US"
		// or "fr" yields "km".
		sb.append(locale.contentEquals("en")? "mi":"km");
		
		Log.d(TAG, "@ composeOfferBannersUrl "
				+ sb.toString());
		return sb.toString();
	}
	
	/**
	 * offer_banners?area=
	 */
	public static String composeOfferBannersUrl(MilanApp app, String location) {
	    // Area overload: same path and location handling as the method above, but without radius
	    // or units, and with the area appended last.
	    LocationLoader loc_loader = LocationLoader.getInstance(app);
	    Location loc = loc_loader.getCurrentLocation();
	    Location real_loc = loc_loader.getRealLocation();
	    String locale = app.getAppLocaleString();
	    StringBuilder sb = new StringBuilder("");
	    // offer_banners:
	    sb.append(app.getApiUrl());
	    sb.append("/api/brand/offer_banners.xml?");
	    sb.append("cid=");
	    sb.append(app.getCampaignId());
	    sb.append("&uid=");
	    sb.append(DeviceUtil.getUUID(app));
	    
	    if (loc.getLatitude() > -999) {
	        sb.append("&lat=");
	        sb.append(loc.getLatitude());
	        sb.append("&lng=");
	        sb.append(loc.getLongitude());
	        
	    } else if (real_loc != null) {
	        sb.append("&lat=");
	        sb.append(real_loc.getLatitude());
	        sb.append("&lng=");
	        sb.append(real_loc.getLongitude());
	    }
	    
	    // use the user's real location when known
	    if (real_loc != null) {
	        sb.append("&user_lat=");
	        sb.append(real_loc.getLatitude());
	        sb.append("&user_lng=");
	        sb.append(real_loc.getLongitude());
	    } else {
	        sb.append("&user_lat=");
	        sb.append(loc.getLatitude());
	        sb.append("&user_lng=");
	        sb.append(loc.getLongitude());
	    }
	    
	    sb.append("&locale=");
	    sb.append(locale);
	    	    
		// URLEncoder turns spaces into "+" and escapes reserved characters, so "Milan Centre"
		// becomes "Milan+Centre". UTF-8 support is required on every Java platform, so the catch
		// does not run in practice; if it did, "&area=" would remain with an empty value.
		try {
			sb.append("&area=");
			sb.append(URLEncoder.encode(location,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
	    Log.d(TAG, "@ composeOfferBannersUrl "
	            + sb.toString());
	    return sb.toString();
	}


	/**
	 * Slides request without an area; radius is read from the loader up front and appended after
	 * the location block, followed by locale and units.
	 */
	public static String composeOfferSlidesUrl(MilanApp app) {
		LocationLoader loc_loader = LocationLoader.getInstance(app);
		
		Location loc = loc_loader.getCurrentLocation();
		Location real_loc = loc_loader.getRealLocation();
		String locale = app.getAppLocaleString();
		int radius = loc_loader.getRadius();
		StringBuilder sb = new StringBuilder("");
		// offer_slides:
		
		sb.append(app.getApiUrl());
		// The path is built in two appends, giving ".../api/brand/offer_slides.xml?", and the
		// query then starts with "cid=" and no ampersand.
		sb.append("/api/brand/");
        sb.append("offer_slides.xml?");
		sb.append("cid=");
		sb.append(app.getCampaignId());
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		
		if (loc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(loc.getLatitude());
			sb.append("&lng=");
			sb.append(loc.getLongitude());

		} else if (real_loc != null) {
			sb.append("&lat=");
			sb.append(real_loc.getLatitude());
			sb.append("&lng=");
			sb.append(real_loc.getLongitude());
		}
		
		// use the user's real location when known
		if (real_loc != null) {
		    sb.append("&user_lat=");
		    sb.append(real_loc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(real_loc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(loc.getLatitude());
            sb.append("&user_lng=");
            sb.append(loc.getLongitude());
		}
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&locale=");
		sb.append(locale);
		sb.append("&units=");
		// Unit choice is the same exact "en" test as the other builders: "en" gives "mi", any
		// other locale string gives "km".
		sb.append(locale.contentEquals("en")? "mi":"km");
		Log.d(TAG, "@ composeOfferSlidesUrl "
				+ sb.toString());
		return sb.toString();
	}

	
	/**
	 * offer slide with area
	 */
	public static String composeOfferSlidesUrl(MilanApp app, String location) {
		// Slides overload with an area: locale comes right after uid and before the location
		// parameters here, and neither radius nor units is sent.
		LocationLoader loc_loader = LocationLoader.getInstance(app);
		Location loc = loc_loader.getCurrentLocation();
		Location real_loc = loc_loader.getRealLocation();
		String locale = app.getAppLocaleString();
		StringBuilder sb = new StringBuilder("");
		// offer_slides with area:
		
		sb.append(app.getApiUrl());
		sb.append("/api/brand/");
        sb.append("offer_slides.xml");
        
		// Because the path above has no trailing "?", this parameter supplies it itself.
		sb.append("?cid=");
		sb.append(app.getCampaignId());
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&locale=");
		sb.append(locale);
		
		if (loc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(loc.getLatitude());
			sb.append("&lng=");
			sb.append(loc.getLongitude());

		} else if (real_loc != null) {
			sb.append("&lat=");
			sb.append(real_loc.getLatitude());
			sb.append("&lng=");
			sb.append(real_loc.getLongitude());

		}
		
		// use the user's real location when known
		if (real_loc != null) {
		    sb.append("&user_lat=");
		    sb.append(real_loc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(real_loc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(loc.getLatitude());
            sb.append("&user_lng=");
            sb.append(loc.getLongitude());
		}
		
		// Area is URL-encoded with UTF-8 and always placed last in the query, after user_lng.
		try {
			sb.append("&area=");
		    sb.append( URLEncoder.encode(location,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "@ composeOfferSlidesUrl "
				+ sb.toString());
		return sb.toString();
	}

	
	/**
	 * Paged guides list: the response format follows app.useJSON() rather than a parameter, page
	 * is the caller's value and per_page is fixed at 10.
	 */
	public static String composeLocationGuidesUrl(MilanApp app, int mCurrentPage) {
		LocationLoader loc_loader = LocationLoader.getInstance(app);
		Location loc = loc_loader.getCurrentLocation();
		Location real_loc = loc_loader.getRealLocation();
		String locale = app.getAppLocaleString();
		int radius = loc_loader.getRadius();
		StringBuilder sb = new StringBuilder("");
		// location_guides?
		
		sb.append(app.getApiUrl());
		sb.append("/api/brand/");
        sb.append("location_guides.");
        // With useJSON() true the path ends "location_guides.json", otherwise
        // "location_guides.xml"; the query then starts with "?cid=".
        sb.append(app.useJSON()? "json":"xml");
        
		sb.append("?cid=");
		sb.append(app.getCampaignId());
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		
		if (loc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(loc.getLatitude());
			sb.append("&lng=");
			sb.append(loc.getLongitude());

		} else if (real_loc != null) {
			sb.append("&lat=");
			sb.append(real_loc.getLatitude());
			sb.append("&lng=");
			sb.append(real_loc.getLongitude());
		}
		
		// use the user's real location when known
		if (real_loc != null) {
		    sb.append("&user_lat=");
		    sb.append(real_loc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(real_loc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(loc.getLatitude());
            sb.append("&user_lng=");
            sb.append(loc.getLongitude());
		}
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&locale=");
		sb.append(locale);
		sb.append("&units=");
		sb.append(locale.contentEquals("en")? "mi":"km");
		sb.append("&page=");
		// mCurrentPage is appended without any check, so page=3 together with per_page=10 is sent
		// exactly as "&page=3&per_page=10".
		sb.append(mCurrentPage);
		sb.append("&per_page=");
		sb.append(10);
		// version=2 is sent on this overload only; the area overload below does not include it.
		sb.append("&version=2");
		Log.d(TAG, "@ composeLocationGuidesUrl "
				+ sb.toString());
		return sb.toString();
	}
	
	/**
	 * Area variant: requests the format app.useJSON() gives, as the loaders parse it, and omits
	 * radius, units and version.
	 */
	public static String composeLocationGuidesUrl(MilanApp app, int mCurrentPage, String location) {
		LocationLoader loc_loader = LocationLoader.getInstance(app);
		Location loc = loc_loader.getCurrentLocation();
		Location real_loc = loc_loader.getRealLocation();
		String locale = app.getAppLocaleString();
		StringBuilder sb = new StringBuilder("");
		// location_guides?
		
		sb.append(app.getApiUrl());
		sb.append("/api/brand/");
        // The extension is chosen inline, with the same useJSON() result as the other guides
        // builder.
        sb.append(app.useJSON() ? "location_guides.json" : "location_guides.xml");
        
		sb.append("?cid=");
		sb.append(app.getCampaignId());
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		
		if (loc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(loc.getLatitude());
			sb.append("&lng=");
			sb.append(loc.getLongitude());

		} else if (real_loc != null) {
			sb.append("&lat=");
			sb.append(real_loc.getLatitude());
			sb.append("&lng=");
			sb.append(real_loc.getLongitude());
		}
		
		// use the user's real location when known
		if (real_loc != null) {
		    sb.append("&user_lat=");
		    sb.append(real_loc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(real_loc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(loc.getLatitude());
            sb.append("&user_lng=");
            sb.append(loc.getLongitude());
		}

		sb.append("&locale=");
		sb.append(locale);
		// Paging matches the overload above: the caller's page number and a fixed page size of 10.
		sb.append("&page=");
		sb.append(mCurrentPage);
		sb.append("&per_page=");
		sb.append(10);
		
		// The area goes last, encoded with UTF-8 so that spaces become "+".
		try {
			sb.append("&area=");
			sb.append(URLEncoder.encode(location,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "@ composeLocationGuidesUrl "
				+ sb.toString());
		return sb.toString();
	}
	
	/**
	 * News and events are served from the offer_activities path and always requested as XML,
	 * whatever useJSON() returns.
	 */
	public static String composeNewsEventsUrl(MilanApp app) {
		LocationLoader loc_loader = LocationLoader.getInstance(app);
		Location loc = loc_loader.getCurrentLocation();
		Location real_loc = loc_loader.getRealLocation();
		String locale = app.getAppLocaleString();
		int radius = loc_loader.getRadius();
		StringBuilder sb = new StringBuilder("");
		// offer_activities?
		
		sb.append(app.getApiUrl());
		sb.append("/api/brand/");
        // No "?" here; the next append supplies it with "?cid=".
        sb.append("offer_activities.xml");
        
		sb.append("?cid=");
		sb.append(app.getCampaignId());
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		
		if (loc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(loc.getLatitude());
			sb.append("&lng=");
			sb.append(loc.getLongitude());

		} else if (real_loc != null) {

			sb.append("&lat=");
			sb.append(real_loc.getLatitude());
			sb.append("&lng=");
			sb.append(real_loc.getLongitude());

		}

		// use the user's real location when known
		if (real_loc != null) {
		    sb.append("&user_lat=");
		    sb.append(real_loc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(real_loc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(loc.getLatitude());
            sb.append("&user_lng=");
            sb.append(loc.getLongitude());
		}

		sb.append("&radius=");
		sb.append(radius);
		sb.append("&locale=");
		sb.append(locale);
		sb.append("&units=");
		// Units follow the locale: "en" gives "mi", every other value gives "km".
		sb.append(locale.contentEquals("en")? "mi":"km");
		
		Log.d(TAG, "@ composeNewsEventsUrl "
				+ sb.toString());
		return sb.toString();
	}
	
	/**
	 * Area variant of the activities request: no radius or units, area appended last.
	 */
	public static String composeNewsEventsUrl(MilanApp app, String location) {
		LocationLoader loc_loader = LocationLoader.getInstance(app);
		Location loc = loc_loader.getCurrentLocation();
		Location real_loc = loc_loader.getRealLocation();
		String locale = app.getAppLocaleString();
		StringBuilder sb = new StringBuilder("");
		// offer_activities?
		
		sb.append(app.getApiUrl());
		sb.append("/api/brand/");
        // The "?" is part of this path string, so the first parameter that follows has no
        // ampersand.
        sb.append("offer_activities.xml?");
        
		sb.append("cid=");
		sb.append(app.getCampaignId());
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));

		if (loc.getLatitude() > -999) {
            sb.append("&lat=");
            sb.append(loc.getLatitude());
            sb.append("&lng=");
            sb.append(loc.getLongitude());

        } else if (real_loc != null) {
            sb.append("&lat=");
            sb.append(real_loc.getLatitude());
            sb.append("&lng=");
            sb.append(real_loc.getLongitude());
        }

        // use the user's real location when known
        if (real_loc != null) {
            sb.append("&user_lat=");
            sb.append(real_loc.getLatitude());
            sb.append("&user_lng=");
            sb.append(real_loc.getLongitude());
        } else {
            sb.append("&user_lat=");
            sb.append(loc.getLatitude());
            sb.append("&user_lng=");
            sb.append(loc.getLongitude());
        }
        
		sb.append("&locale=");
		sb.append(locale);

		try {
			sb.append("&area=");
			sb.append(URLEncoder.encode(location,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "@ composeNewsEventsUrl "
				+ sb.toString());
		return sb.toString();
	}

	/**
	 * Categories request with the format chosen by the caller's flag rather than app.useJSON();
	 * campaign, radius, locale and units are placed before the location parameters, and no uid is
	 * sent.
	 */
	public static String composeCategoriesUrl(MilanApp app, boolean useJSON) {
		LocationLoader locloader = LocationLoader.getInstance(app);
		Location loc = locloader.getCurrentLocation();
		Location r_loc = locloader.getRealLocation();
		int radius = locloader.getRadius();
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		// categories.format
		sb.append(app.getApiUrl());
		sb.append(useJSON? "/api/brand/categories.json" : "/api/brand/categories.xml" );
		// String concatenation puts "?cid=" and the campaign id into one append; the result is the
		// same as two separate appends.
		sb.append("?cid=" + app.getCampaignId());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&locale=");
		sb.append(locale);
		sb.append("&units=");
		sb.append(locale.contentEquals("en")? "mi":"km");
		
		// Unlike the builders above, lat/lng are always written here: when the current latitude is
		// at or below -999 they come from r_loc, which this branch reads directly, so a caller
		// reaching it needs a real location.
		if (loc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(loc.getLatitude());
			sb.append("&lng=");
			sb.append(loc.getLongitude());

		} else {
			sb.append("&lat=");
			sb.append(r_loc.getLatitude());
			sb.append("&lng=");
			sb.append(r_loc.getLongitude());

		}

		// use the user's real location when known
		if (r_loc != null) {
		    sb.append("&user_lat=");
		    sb.append(r_loc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(r_loc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(loc.getLatitude());
            sb.append("&user_lng=");
            sb.append(loc.getLongitude());
		}
		// version=2 closes this URL; the area overload below leaves it out.
		sb.append("&version=2");
		Log.d(TAG, "@ composeCategoriesUrl "
				+ sb.toString());
		return sb.toString();
	}
	
	/**
	 * Area variant: in the format app.useJSON() gives, with no uid, radius, units or version.
	 */
	public static String composeCategoriesUrl(MilanApp app, String location) {
		// The area form reads the format from app.useJSON() instead of taking a flag, and it
		// writes locale before the location parameters.
		LocationLoader locloader = LocationLoader.getInstance(app);
		Location loc = locloader.getCurrentLocation();
		Location r_loc = locloader.getRealLocation();
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		// categories.xml
		sb.append(app.getApiUrl());
		sb.append(app.useJSON() ? "/api/brand/categories.json" : "/api/brand/categories.xml");
		sb.append("?cid=");
		sb.append(app.getCampaignId());
		sb.append("&locale=");
		sb.append(locale);
		
		// The same unconditional lat/lng choice as the overload above: the current location when
		// its latitude exceeds -999, otherwise r_loc.
		if (loc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(loc.getLatitude());
			sb.append("&lng=");
			sb.append(loc.getLongitude());

		} else {
			sb.append("&lat=");
			sb.append(r_loc.getLatitude());
			sb.append("&lng=");
			sb.append(r_loc.getLongitude());

		}

		// use the user's real location when known
		if (r_loc != null) {
		    sb.append("&user_lat=");
		    sb.append(r_loc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(r_loc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(loc.getLatitude());
            sb.append("&user_lng=");
            sb.append(loc.getLongitude());
		}

		// The area is appended last and URL-encoded with UTF-8.
		try {
			sb.append("&area=");
			sb.append(URLEncoder.encode(location,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "@ composeCategoriesUrl "
				+ sb.toString());
		return sb.toString();
	}


	/**
	 * Time-limited deals use a fixed cat of 1, ask for no details and page in groups of 20; the
	 * categories flag is read once and sent as both with_offer_categories and with_categories.
	 */
	public static String composeTimeLimitedDealsUrl(MilanApp app,
			int mCurrentPage, boolean useJSON) {
		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();
		int radius = loc.getRadius();
		String locale = app.getAppLocaleString();
		boolean doTseUseCategories = app.getUsesOfferCategories();
		
		StringBuffer sb = new StringBuffer();
		// Time Sensitive Deals:
		sb.append(app.getApiUrl());
		// The path string already ends in "?cat=", so the 1 appended next becomes the cat value:
		// "...time_limited.json?cat=1".
		sb.append( useJSON? "/api/brand/offer_coupons/time_limited.json?cat=" : "/api/brand/offer_coupons/time_limited.xml?cat=");
		sb.append(1);
		sb.append("&cid=");
		sb.append(app.getCampaignId());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&includedetails=");
		sb.append("false");
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&locale=");
		sb.append(locale);

		// When the current latitude is at or below -999 the else branch reads realLoc without a
		// null check, so a real location must be available in that case.
		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());

		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		sb.append("&units=");
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		sb.append("&with_offer_categories=");
		sb.append(doTseUseCategories? "true": "false");
		sb.append("&with_categories=");
		sb.append(doTseUseCategories? "true": "false");
		// version comes before paging here; for example page 2 ends the URL with
		// "&version=2&page=2&per_page=20".
		sb.append("&version=2");
		sb.append("&page=");
		sb.append(mCurrentPage);
		sb.append("&per_page=");
		sb.append(20);

		Log.d(TAG, "@ composeTimeLimitedDealsUrl "
				+ sb.toString());
		return sb.toString();
	}
	
	/**
	 * Area variant of time-limited deals: the format comes from app.useJSON(), and radius, units,
	 * version and both category flags are dropped, while cat=1, the page size of 20 and
	 * includedetails=false stay.
	 */
	public static String composeTimeLimitedDealsUrl(MilanApp app, int mCurrentPage, String location) {
		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();
		String locale = app.getAppLocaleString();
		
		StringBuffer sb = new StringBuffer();
		// Time Sensitive Deals:
		sb.append(app.getApiUrl());
		sb.append(app.useJSON() ? "/api/brand/offer_coupons/time_limited.json?cat=" : "/api/brand/offer_coupons/time_limited.xml?cat=");
		sb.append(1);
		sb.append("&cid=");
		sb.append(app.getCampaignId());
		sb.append("&includedetails=");
		sb.append("false");
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&locale=");
		sb.append(locale);
		
		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());

		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		sb.append("&page=");
		sb.append(mCurrentPage);
		sb.append("&per_page=");
		sb.append(20);
		
		// The area is encoded with UTF-8 and placed after per_page, so it is always the final
		// parameter.
		try {
			sb.append("&area=");
			sb.append(URLEncoder.encode(location,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "@ composeTimeLimitedDealsUrl "
				+ sb.toString());
		return sb.toString();
	}

	/**
	 * Offer list: cat is fixed at 0, details are requested and pages hold 10 items;
	 * getUsesOfferCategories is called separately for each of the two category flags.
	 */
	public static String composeOffersUrl(MilanApp app, int mCurrentPage,
			boolean useJSON) {
		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();
		int radius = loc.getRadius();
		String locale = app.getAppLocaleString();

		StringBuffer sb = new StringBuffer();
		// composeUrlOfferPlaces:
		sb.append(app.getApiUrl());
		// As with time-limited deals, the path ends in "?cat=", and the 0 appended next completes
		// that parameter.
		sb.append( useJSON? "/api/brand/offer_coupons.json?cat=" : "/api/brand/offer_coupons.xml?cat=");
		sb.append(0);
		sb.append("&cid=");
		sb.append(app.getCampaignId());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&includedetails=");
		sb.append("true");
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&locale=");
		sb.append(locale);

		// The else branch uses realLoc without checking it, so it relies on a real location
		// whenever the current latitude is at or below -999.
		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());

		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}


		sb.append("&units=");
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		sb.append("&with_offer_categories=");
		sb.append(app.getUsesOfferCategories()? "true": "false");
		sb.append("&with_categories=");
		sb.append(app.getUsesOfferCategories()? "true": "false");
		sb.append("&version=2");
		sb.append("&page=");
		sb.append(mCurrentPage);
		sb.append("&per_page=");
		// The page size is 10 here, against 20 for time-limited deals; page is the caller's value
		// as given.
		sb.append(10);

		Log.d(TAG, "@ composeOffersUrl " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Area variant of the offer list: the format comes from app.useJSON(), and radius, units,
	 * version and the category flags are omitted, with area appended last.
	 */
	public static String composeOffersUrl(MilanApp app, int mCurrentPage, String location) {
		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();
		String locale = app.getAppLocaleString();
		
		StringBuffer sb = new StringBuffer();
		// composeUrlOfferPlaces:
		sb.append(app.getApiUrl());
		sb.append(app.useJSON() ? "/api/brand/offer_coupons.json?cat=" : "/api/brand/offer_coupons.xml?cat=");
		sb.append(0);
		sb.append("&cid=");
		sb.append(app.getCampaignId());
		sb.append("&includedetails=");
		sb.append("true");
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&locale=");
		sb.append(locale);
		
		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());

		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		sb.append("&page=");
		sb.append(mCurrentPage);
		sb.append("&per_page=");
		sb.append(10);
		
		try {
			sb.append("&area=");
			sb.append(URLEncoder.encode(location,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "@ composeOffersUrl "
				+ sb.toString());
		return sb.toString();
	}

	/**
	 * Single-offer request. The cid argument only selects the base URL: exactly "jp" picks
	 * getBaseApiURL_JP(), while null, "JP" or anything else picks getApiUrl(). The cid query value
	 * always comes from app.getCampaignId().
	 */
	public static String composeOfferUrl(MilanApp app, String offerid,
			String lid, String cid, boolean useJSON) {

		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();

		String locale = app.getAppLocaleString();
		// The flag is held as a Boolean and unboxed by the ternaries below that write the two
		// category parameters.
		Boolean doOfUseCategories = app.getUsesOfferCategories();
		
		StringBuffer sb = new StringBuffer();

		if (cid != null && cid.contentEquals("jp"))
			sb.append(app.getBaseApiURL_JP());
		else
			sb.append(app.getApiUrl());
		
		sb.append("/api/brand/offer_coupons/");
		// offerid is placed into the path as given, without encoding, so an id of 42 with JSON
		// gives ".../offer_coupons/42.json".
		sb.append(offerid);
		sb.append(useJSON ? ".json" : ".xml");
		sb.append("?cid=");
		sb.append(app.getCampaignId());
		// location_id is written only when lid is non-null; an empty string still produces
		// "&location_id=" with no value.
		if (lid != null) {
			sb.append("&location_id=");
			sb.append(lid);
		}

		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&includedetails=");
		sb.append("true");
		sb.append("&timed=");
		// timed=1, includedetails=true, locale, units and radius all come before the location
		// parameters in this builder.
		sb.append(1);
		sb.append("&locale=");
		sb.append(locale);
		sb.append("&units=");
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		sb.append("&radius=");
		sb.append(loc.getRadius());
		
		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			// In the else branch realLoc is read without a null check, so a real location is
			// needed whenever the current latitude is at or below -999.
			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());
		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		sb.append("&with_offer_categories=");
		sb.append(doOfUseCategories? "true": "false");
		sb.append("&with_categories=");
		sb.append(doOfUseCategories? "true": "false");
		sb.append("&version=2");

		Log.d(TAG, "@ composeOfferUrl " + sb.toString());
		return sb.toString();
	}

	/**
	 * Single-product request built like composeOfferUrl, but under the offer_products path; the
	 * same "jp" rule picks the base URL, and the query cid is still app.getCampaignId().
	 */
	public static String composeProductUrl(MilanApp app, String productid,
			String lid, String cid, Boolean useJSON) {

		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();
		String locale = app.getAppLocaleString();
		Boolean doOfUseCategories = app.getUsesOfferCategories();
		
		StringBuffer sb = new StringBuffer();

		if (cid != null && cid.contentEquals("jp"))
			sb.append(app.getBaseApiURL_JP());
		else
			sb.append(app.getApiUrl());
		
		sb.append("/api/brand/offer_products/");
		sb.append(productid);
		// useJSON is a Boolean here, unboxed by the ternary; TRUE gives ".json" and FALSE gives
		// ".xml".
		sb.append( useJSON ? ".json" : ".xml");
		sb.append("?cid=");
		sb.append(app.getCampaignId());
		// The location_id parameter is added only for a non-null lid.
		if (lid != null) {
			sb.append("&location_id=");
			sb.append(lid);
		}

		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&includedetails=");
		sb.append("true");
		sb.append("&timed=");
		sb.append(1);
		sb.append("&locale=");
		sb.append(locale);
		sb.append("&units=");
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		sb.append("&radius=");
		sb.append(loc.getRadius());
		
		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			// This fallback reads realLoc directly, so it depends on a real location existing when
			// the current latitude is at or below -999.
			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());
		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		sb.append("&with_offer_categories=");
		sb.append(doOfUseCategories? "true": "false");
		sb.append("&with_categories=");
		sb.append(doOfUseCategories? "true": "false");
		sb.append("&version=2");

		Log.d(TAG, "@ composeProductUrl " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Single store request: the int loc_id goes into the path, then cat=0, details, radius, the
	 * price and the device data; only with_offer_categories is sent, with no with_categories.
	 */
	public static String composeLocationUrl(MilanApp app, int loc_id, float price, boolean useJSON) {

		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();
		
		int radius = loc.getRadius();
		String locale = app.getAppLocaleString();
		Boolean doOfUseCategories = app.getUsesOfferCategories();
		
		
		StringBuffer sb = new StringBuffer();

		sb.append(app.getApiUrl());
		
		sb.append("/api/brand/location_stores/");
		sb.append(loc_id);
		sb.append(useJSON ? ".json" : ".xml");
		sb.append("?cat=");
		sb.append(0);
		sb.append("&cid=");
		sb.append(app.getCampaignId());
		sb.append("&includedetails=");
		sb.append("true");
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&price=");
		// The float is written with Float.toString, so 9.5f appears as "9.5" and 10f as "10.0".
		sb.append(price);
		
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&timed=");
		sb.append(1);
		sb.append("&units=");
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		sb.append("&locale=");
		sb.append(locale);

		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			// As in the other builders that have no null guard here, realLoc must be present when
			// the current latitude is at or below -999.
			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());
		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		
		sb.append("&with_offer_categories=");
		sb.append(doOfUseCategories? "true": "false");
		sb.append("&version=2");

		Log.d(TAG, "@ composeLocationUrl " + sb.toString());
		return sb.toString();
	}

	/**
	 * Paged store list for the caller's category: the format comes from the flag, details are
	 * requested as "1" rather than "true", and pages hold 10 items.
	 */
	public static String composeLocationsUrl(MilanApp app, int cat,
			int mCurrentPage, boolean useJSON) {
		
		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();
		int radius = loc.getRadius();
		String locale = app.getAppLocaleString();
		Boolean doOfUseCategories = app.getUsesOfferCategories();
		
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		// With useJSON true the path is ".../location_stores.json" and the query opens with
		// "?cat="; false gives the XML path.
		sb.append( useJSON? "/api/brand/location_stores.json" : "/api/brand/location_stores.xml");
		sb.append("?cat=");
		sb.append(cat);
		sb.append("&cid=");
		sb.append(app.getCampaignId());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&includedetails=");
		sb.append("1");
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		
		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());

		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		sb.append("&units=");
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		sb.append("&locale=");
		sb.append(locale);

		sb.append("&page=");
		sb.append(mCurrentPage);
		sb.append("&per_page=");
		// A fixed page size of 10; cat and page are appended as the caller passes them.
		sb.append(10);
		sb.append("&with_offer_categories=");
		sb.append(doOfUseCategories? "true": "false");
		sb.append("&version=2");

		// The log line carries the composeLocationUrl label, the same label used by the other
		// store builders, so logs from several builders share it.
		Log.d(TAG, "@ composeLocationUrl " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Area variant of the store list: always XML, with no radius, units or version, while the
	 * category flag is kept and area is appended last.
	 */
	public static String composeLocationsUrl(MilanApp app, int cat, int mCurrentPage, String location) {
		
		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();
		String locale = app.getAppLocaleString();
		Boolean doOfUseCategories = app.getUsesOfferCategories();
		
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		// The XML path includes the "?", so the query's first parameter, cat, has no leading
		// ampersand.
		sb.append("/api/brand/location_stores.xml?");
		sb.append("cat=");
		sb.append(cat);
		sb.append("&cid=");
		sb.append(app.getCampaignId());
		sb.append("&includedetails=");
        sb.append("true");
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&locale=");
		sb.append(locale);

		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());

		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		
		sb.append("&page=");
		sb.append(mCurrentPage);
		sb.append("&per_page=");
		sb.append(10);
		sb.append("&with_offer_categories=");
		sb.append(doOfUseCategories? "true": "false");
		
		// The area is UTF-8 encoded after with_offer_categories, making it the final parameter.
		try {
			sb.append("&area=");
			sb.append(URLEncoder.encode(location,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "@ composeLocationUrl " + sb.toString());
		return sb.toString();
	}

	/**
	 * Favourite stores looked up by id: the cid comes from getBaseCampaignID rather than
	 * getCampaignId, and the ids are joined with underscores.
	 */
	public static String composeLocationsUrl(MilanApp app, String[] location, boolean useJSON) {

		LocationLoader loc = LocationLoader.getInstance(app);
        Location currLoc = loc.getCurrentLocation();
        Location realLoc = loc.getRealLocation();
        String locale = app.getAppLocaleString();
        Boolean doOfUseCategories = app.getUsesOfferCategories();
        
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append( useJSON? "/api/brand/location_stores/favorites.json" : "/api/brand/location_stores/favorites.xml");
		sb.append("?uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&cid=");
		// getBaseCampaignID is used by all of the favourites store builders, while the other
		// builders send getCampaignId.
		sb.append(app.getBaseCampaignID());
		
		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());

		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}

		sb.append("&ids=");
		// Every id but the last is followed by "_", so {"12","34","56"} gives "12_34_56"; an empty
		// array leaves "&ids=" with no value, and the ids are not URL-encoded.
		for(int i=0; i<location.length; ++i){
			if(i==location.length-1){
				sb.append(location[i]);
			}
			else{
				sb.append(location[i]+"_");	
			}
		}
		sb.append("&units=");
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		sb.append("&locale=");
		sb.append(locale);
		sb.append("&with_offer_categories=");
		sb.append(doOfUseCategories? "true": "false");
		sb.append("&version=2");

		Log.d(TAG, "@ composeLocationUrl " + sb.toString());

		return sb.toString();
	}

	/**
	 * Saved stores list: the same URL as the id-based favourites builder above, but with no ids
	 * parameter.
	 */
	public static String composeGetSavedLocationsUrl(MilanApp app, boolean useJSON) {

		LocationLoader loc = LocationLoader.getInstance(app);
        Location currLoc = loc.getCurrentLocation();
        Location realLoc = loc.getRealLocation();
        String locale = app.getAppLocaleString();
        Boolean doOfUseCategories = app.getUsesOfferCategories();
        
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append( useJSON? "/api/brand/location_stores/favorites.json" : "/api/brand/location_stores/favorites.xml");
		sb.append("?uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&cid=");
		sb.append(app.getBaseCampaignID());

		// The else branch reads realLoc without a guard and therefore relies on a real location
		// whenever the current latitude is at or below -999.
		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());

		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		sb.append("&units=");
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		sb.append("&locale=");
		sb.append(locale);
		sb.append("&with_offer_categories=");
		sb.append(doOfUseCategories? "true": "false");
		sb.append("&version=2");

		Log.d(TAG, "@ composeLocationUrl " + sb.toString());
		return sb.toString();
	}

	/**
	 * Builds the favourites URL that carries the whole set of saved ids; the ids come first in the
	 * query, followed only by uid, cid and the location pairs, with no locale or units.
	 */
	public static String composeUpdateSavedLocationsUrl(MilanApp app,
			Object[] loc_ids) {

		StringBuffer sb = new StringBuffer();
		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();

		sb.append(app.getApiUrl());
		sb.append("/api/brand/location_stores/favorites.xml?ids=");
		// Each element is turned to text by string conversion and joined with "_", so {7, 9} gives
		// "ids=7_9"; an empty array leaves "?ids=&uid=...".
		for (int i = 0; i < loc_ids.length; i++) {
			if (i == loc_ids.length - 1)
				sb.append(loc_ids[i]);
			else
				sb.append(loc_ids[i] + "_");
		}

		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&cid=");
		sb.append(app.getBaseCampaignID());

		if (currLoc.getLatitude() > -999) {

			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			// This fallback uses realLoc directly, so it needs a real location when the current
			// latitude is at or below -999.
			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());

		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		Log.d(TAG, "@ composAddeLocations Url " + sb.toString());
		return sb.toString();
	}

	/**
	 * For a given loc_id this builds the same string as composeAddSavedLocationUrl; the two differ
	 * only in their log label, and neither reads any location data.
	 */
	public static String composeRemoveSavedLocationsUrl(MilanApp app,
			String loc_id) {

		StringBuffer sb = new StringBuffer();

		sb.append(app.getApiUrl());
		sb.append("/api/brand/location_stores/favorites.xml");
		sb.append("?id=");
		// loc_id is appended as given, without encoding.
		sb.append(loc_id);
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&cid=");
		sb.append(app.getBaseCampaignID());

		Log.d(TAG, "@ composeRemoveLocation Url " + sb.toString());
		return sb.toString();
	}

	/**
	 * This produces the id, uid and base campaign id on the favourites XML path, exactly as the
	 * remove builder above does.
	 */
	public static String composeAddSavedLocationUrl(MilanApp app, String loc_id) {

		StringBuffer sb = new StringBuffer();

		sb.append(app.getApiUrl());
		sb.append("/api/brand/location_stores/favorites.xml");
		sb.append("?id=");
		sb.append(loc_id);
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&cid=");
		sb.append(app.getBaseCampaignID());

		Log.d(TAG, "@ composeAddLocation Url " + sb.toString());
		return sb.toString();
	}

	/**
	 * place is appended as keyword, URL-encoded. cat is fixed at 3.
	 */
	public static String composeLocalBuzzUrl(MilanApp app, String place,
			int mCurrentPage, boolean useJSON) {

		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();
		int radius = loc.getRadius();
		String locale = app.getAppLocaleString();
		Boolean doOfUseCategories = app.getUsesOfferCategories();

		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		// Local buzz is served from the location_stores path, with the format chosen by the
		// caller's flag.
		sb.append( useJSON? "/api/brand/location_stores/local_buzz.json" : "/api/brand/location_stores/local_buzz.xml");
		sb.append("?cid=");
		sb.append(app.getCampaignId());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&keyword=");
		// Uri.encode writes spaces as "%20" instead of URLEncoder's "+", so "coffee shop" becomes
		// "coffee%20shop".
		sb.append(Uri.encode(place));
		sb.append("&cat=");
		sb.append(3);
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(app));
		sb.append("&includedetails=");
		sb.append("true");

		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			// When the current latitude is at or below -999, realLoc is read here without a guard,
			// so a real location must exist then.
			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());

		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		sb.append("&units=");
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		sb.append("&version=2");
		sb.append("&page=");
		sb.append(mCurrentPage);
		sb.append("&per_page=");
		sb.append(10);
		sb.append("&with_offer_categories=");
		sb.append(doOfUseCategories? "true": "false");

		Log.d(TAG, "@ composeLocalBuzzUrl " + sb.toString());
		return sb.toString();
	}

	/**
	 * Favourite offers: the ids, the device UUID and the location come first, then cid, locale,
	 * paging with the caller's page size and both category flags.
	 */
	public static String composeFavoriteOffersUrl(MilanApp app,
			Object[] offer_ids, int mCurrentPage, int rowsPerPk, boolean useJSON) {

		StringBuffer sb = new StringBuffer();
		LocationLoader loc = LocationLoader.getInstance(app);
		Location currLoc = loc.getCurrentLocation();
		Location realLoc = loc.getRealLocation();
		String locale = app.getAppLocaleString();
		Boolean doOfUseCategories = app.getUsesOfferCategories();

		sb.append(app.getApiUrl());
		sb.append( useJSON? "/api/brand/offer_coupons/favorites.json" : "/api/brand/offer_coupons/favorites.xml");
		sb.append("?");

		// An empty id array skips the ids parameter entirely, so the query then starts directly
		// with "uid=".
		if (offer_ids.length > 0) {
			sb.append("ids=");
			for (int i = 0; i < offer_ids.length; i++) {
				// The last id is followed by "&" rather than "_", so that the "uid=" appended next
				// joins the query correctly: {5, 7} gives "ids=5_7&uid=...".
				if (i == offer_ids.length - 1)
					sb.append(offer_ids[i] + "&");
				else
					sb.append(offer_ids[i] + "_");
			}

		}
		sb.append("uid=");
		sb.append(DeviceUtil.getUUID(app));
		
		if (currLoc.getLatitude() > -999) {
			sb.append("&lat=");
			sb.append(currLoc.getLatitude());
			sb.append("&lng=");
			sb.append(currLoc.getLongitude());

		} else {

			// This branch reads realLoc without a null check and so needs a real location whenever
			// the current latitude is at or below -999.
			sb.append("&lat=");
			sb.append(realLoc.getLatitude());
			sb.append("&lng=");
			sb.append(realLoc.getLongitude());

		}
		// use the user's real location when known
		if (realLoc != null) {
		    sb.append("&user_lat=");
		    sb.append(realLoc.getLatitude());
		    sb.append("&user_lng=");
		    sb.append(realLoc.getLongitude());
		} else {
		    sb.append("&user_lat=");
            sb.append(currLoc.getLatitude());
            sb.append("&user_lng=");
            sb.append(currLoc.getLongitude());
		}
		
		sb.append("&cid=");
		sb.append(app.getCampaignId());
		sb.append("&locale=");
		sb.append(locale);
		sb.append("&version=2");
		sb.append("&page=");
		sb.append(mCurrentPage);
		sb.append("&per_page=");
		// rowsPerPk sets per_page directly, unlike the fixed sizes in the other list builders.
		sb.append(rowsPerPk);
		sb.append("&with_offer_categories=");
		sb.append(doOfUseCategories? "true": "false");
		sb.append("&with_categories=");
		sb.append(doOfUseCategories? "true": "false");
		
		Log.d(TAG, "@ composeFavoriteOffersUrl " + sb.toString());
		return sb.toString();
	}

	/**
	 * Bare endpoint: the base URL plus "/ratings.xml", with no /api/brand prefix and no query or
	 * location data.
	 */
	public static String composeOfferRatingsUrl(MilanApp app) {
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append("/ratings.xml");
		return sb.toString();
	}

	/**
	 * Returns the base URL plus "/feedbacks.xml", with no parameters.
	 */
	public static String composeFeedbackUrl(MilanApp app) {
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append("/feedbacks.xml");
		return sb.toString();

	}

	/**
	 * Returns the base URL plus "/offer_shares.xml", with no query string.
	 */
	public static String composeOfferSharesUrl(MilanApp app) {
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append("/offer_shares.xml");
		return sb.toString();
	}

	/**
	 * The same shares path as above, with the app locale as the only parameter.
	 */
	public static String composeOfferShareRegistrationUrl(MilanApp app) {
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append("/offer_shares.xml?");
		sb.append("locale=");
		sb.append(app.getAppLocaleString());
		return sb.toString();
	}

	/**
	 * Directions link: the source is the real location when known, otherwise the current location,
	 * which reverses the priority used for lat/lng in the builders above; the current location's
	 * latitude is not tested against -999 here.
	 */
	public static Uri composeMapDirectionsUrl(MilanApp app,
			double destinationLatitude, double destinationLongitude)
			throws URISyntaxException {
		LocationLoader ll = LocationLoader.getInstance(app);
		Location l = ll.getRealLocation();
		double sourceLatitude;
		double sourceLongitud;

		if (l != null) {
			sourceLatitude = l.getLatitude();
			sourceLongitud = l.getLongitude();
		} else {
			l = ll.getCurrentLocation();
			sourceLatitude = l.getLatitude();
			sourceLongitud = l.getLongitude();
		}
		
		StringBuffer sb = new StringBuffer();
		// Source 45.0, 9.0 and destination 45.5, 9.2 give "saddr=45.0,9.0&daddr=45.5,9.2" on a
		// Google Maps URL; each number is printed with Double.toString.
		sb.append("http://maps.google.com/maps?");
		sb.append("saddr=");
		sb.append(sourceLatitude);
		sb.append(',');
		sb.append(sourceLongitud);
		sb.append("&daddr=");
		sb.append(destinationLatitude);
		sb.append(',');
		sb.append(destinationLongitude);
		Log.d(TAG, "@ composeMapDirectionsUrl: " + sb.toString());
		// Uri.parse wraps the finished string for use as an Android Uri, for example in an intent.
		Uri uri = Uri.parse(sb.toString());
		return uri;
	}
}
