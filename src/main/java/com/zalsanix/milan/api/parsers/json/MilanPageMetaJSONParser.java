/*
 * Reads pagination counts from a response object into a Hashtable keyed by the PGN_ names, which
 * LocationsJSONParser.hasMorePages() uses to compare the current page with the total.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import java.util.Hashtable;

import org.json.JSONObject;

public class MilanPageMetaJSONParser {
	private static final String DBG_TAG = "Pagination JSON Parser";
	
	public static final String META = "meta";
	public static final String META_PAGINATION = "pagination";
	
	public static final String PGN_TOTAL_ENTRIES = "total_entries";
	public static final String PGN_TOTAL_PAGES = "total_pages";
	public static final String PGN_CURRENT_PAGE = "current_page";
	public static final String PGN_PER_PAGE = "per_page";
	
	public static Hashtable<String,Integer> parseMeta(JSONObject jdata){
		Hashtable<String,Integer> meta = new Hashtable<String,Integer>();
		
		try{
			// The "pagination" object is looked up directly on the given object; if it is absent,
			// an empty table is returned.
			JSONObject jpagination = jdata.getJSONObject(META_PAGINATION);
			
			// Each count is stored only if it reads as an int, so callers must expect any key to
			// be missing.
			try {
				meta.put(PGN_TOTAL_ENTRIES, jpagination.getInt(PGN_TOTAL_ENTRIES));
			} catch (Exception e) {
				Log.e(DBG_TAG, e.getMessage());
			}
			
			try{
				meta.put(PGN_TOTAL_PAGES, jpagination.getInt(PGN_TOTAL_PAGES));
			} catch (Exception e) {
				Log.e(DBG_TAG, e.getMessage());
			}
			
			try{
				meta.put(PGN_CURRENT_PAGE, jpagination.getInt(PGN_CURRENT_PAGE));
			} catch (Exception e) {
				Log.e(DBG_TAG, e.getMessage());
			}
			
			try{
				meta.put(PGN_PER_PAGE, jpagination.getInt(PGN_PER_PAGE));
			} catch (Exception e) {
				Log.e(DBG_TAG, e.getMessage());
			}
		} catch (Exception e){
			Log.e(DBG_TAG,e.getMessage());
		}
		
		return meta;
	}
}
