/*
 * Builds a map of categories from a JSON feed's categories array in one of two ways. parse treats
 * entries with parent id 0 as top-level and keys them by display order. Afterwards it attaches
 * every other entry to the top-level category whose id equals its parent id. parseFullTree instead
 * reads each entry's own nested sub_categories array and keys entries by id. Both methods fill the
 * same categories field, which is never cleared, so a second call on one parser adds to the map
 * left by the first.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.BaseFeedParser;
import com.zalsanix.milan.api.pojo.Category;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesJSONParser extends BaseFeedParser {
	private static final String CATEGORIES = "categories";
	private static final String ID = "id";
	private static final String PARENT_ID= "parent_id";
	private static final String NAME = "name";
	private static final String CAT_ICON = "category_icon_url";
	private static final String SUBCATEGORIES = "sub_categories";
	private static final String DISPLAY_ORDER = "display_order";
	
	private static final String DBG_TAG = "Category JSON Parser";
	
	private TreeMap<Integer, Category> categories = null;
	/**
	 * These are scratch lists for parse only: non-root entries, and the display-order keys of root
	 * entries. Both are emptied before parse returns.
	 */
	private ArrayList<Category> sub_categories;
	private ArrayList<Integer> parent_order_ids;
	
	public CategoriesJSONParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
		categories = new TreeMap<Integer, Category>();
		sub_categories = new ArrayList<Category>();
		parent_order_ids = new ArrayList<Integer>();
	}
	
	public TreeMap<Integer, Category> parse() {
		try {
			JSONObject jObj = getJSONData();
			JSONArray json_array = jObj.getJSONArray(CATEGORIES);
			
			for (int i = 0; i < json_array.length(); i++) {
				Category currentCategory = new Category();
				JSONObject listing = json_array.getJSONObject(i);
				
				
				// Each field is read in its own try, so a missing or mistyped key leaves only that
				// property unset instead of dropping the whole category.
				try {
					currentCategory.setId(Integer.valueOf(listing.getInt("id")));
				} catch (JSONException e) {
					Log.d(DBG_TAG, e.getMessage());
				}
				
				try {
						currentCategory.setParent_id(listing.getString(PARENT_ID));
				} catch (JSONException e) {
					Log.d(DBG_TAG, e.getMessage());
				}
				
				try {
					currentCategory.setName(listing.getString(NAME));
				} catch (JSONException e) {
					Log.d(DBG_TAG, e.getMessage());
				}
				
				try {
					currentCategory.setCategory_icon_url(listing.getString(CAT_ICON));
				} catch (JSONException e) {
					Log.d(DBG_TAG, e.getMessage());
				}
				try {
					currentCategory.setDisplay_order(Integer.valueOf(listing.getInt(DISPLAY_ORDER)));
				} catch (JSONException e) {
					Log.d(DBG_TAG, e.getMessage());
				}
				
				// Root categories are keyed by display order so the TreeMap iterates them in that
				// order.
				if(currentCategory.getParent_id() == 0){
					int id = currentCategory.getDisplay_order();
					// A collision moves the entry to the next free key. With two roots at display
					// order 3, the first takes 3 and the second takes 4, or 5 if 4 is already
					// used, and its stored display order is updated to match.
					while(categories.containsKey(id)){
						//if this happens you have invalid display_orders in the Back-End!
						//You got duplicate Categories with the same display_order and they parent ID = 0
						id++;
					}
					currentCategory.setDisplay_order(id);
					categories.put(id, currentCategory);
					parent_order_ids.add(id);
				}else{
					sub_categories.add(currentCategory);
				}
			}
			// Children are linked only after the whole array is read, because a subcategory can
			// come before its parent. Entries whose parent id matches no root are left out of the
			// map.
			for(Integer parent_order_id:parent_order_ids){
				for(Category sub_category:sub_categories){
					if(categories.get(parent_order_id).getId() == sub_category.getParent_id()){
						categories.get(parent_order_id).getChildren().add(sub_category);
					}
				}
			}
		} catch (Exception e) {
			Log.e("Categories JSON Parser", String.valueOf(e.getMessage()));
		}
		// These are cleared even after an error, so the next call starts with empty scratch lists.
		sub_categories.clear();
		parent_order_ids.clear();
		return categories;
	}
	
	public TreeMap<Integer, Category> parseFullTree() {
		try {
			JSONObject jObj = getJSONData();
			JSONArray json_array = jObj.getJSONArray(CATEGORIES);

			for (int i = 0; i < json_array.length(); i++) {
				Category currentCategory = new Category();
				JSONObject listing = json_array.getJSONObject(i);
				
				try {
					currentCategory.setId(Integer.valueOf(listing.getInt("id")));
				} catch (JSONException e) {
					Log.d(DBG_TAG, e.getMessage());
				}
				
				try {
						currentCategory.setParent_id(listing.getString(PARENT_ID));
				} catch (JSONException e) {
					Log.d(DBG_TAG, e.getMessage());
				}
				
				try {
					currentCategory.setName(listing.getString(NAME));
				} catch (JSONException e) {
					Log.d(DBG_TAG, e.getMessage());
				}
				
				try {
					currentCategory.setCategory_icon_url(listing.getString(CAT_ICON));
				} catch (JSONException e) {
					Log.d(DBG_TAG, e.getMessage());
				}
				try {
					currentCategory.setDisplay_order(Integer.valueOf(listing.getInt(DISPLAY_ORDER)));
				} catch (JSONException e) {
					Log.d(DBG_TAG, e.getMessage());
				}
				
				// If sub_categories is absent, getJSONArray throws and the catch below logs it.
				// setChildren is then skipped for that entry, but the entry is still added to the
				// map.
				ArrayList<Category> subCategories = new ArrayList<Category>();
				try {
					JSONArray subObjArray = null;
					subObjArray = listing.getJSONArray(SUBCATEGORIES);
					if(subObjArray != null){
						for(int j=0; j < subObjArray.length(); j++){
							Category subCategory = new Category();
							JSONObject sub_listing = subObjArray.getJSONObject(j);
							 try {
								 subCategory.setId(sub_listing.getInt(ID));
								} catch (JSONException e) {
									Log.d(DBG_TAG, e.getMessage());
								}
							 
							 try {
								 subCategory.setParent_id(sub_listing.getString(PARENT_ID));
								} catch (JSONException e) {
									Log.d(DBG_TAG, e.getMessage());
								}
							 
							 try {
								 subCategory.setName(sub_listing.getString(NAME));
								} catch (JSONException e) {
									Log.d(DBG_TAG, e.getMessage());
								}
							 
							 try {
								 subCategory.setCategory_icon_url(sub_listing.getString(CAT_ICON));
								} catch (JSONException e) {
									Log.d(DBG_TAG, e.getMessage());
								}
							 try {
								 subCategory.setDisplay_order(sub_listing.getInt(DISPLAY_ORDER));
								} catch (JSONException e) {
									Log.d(DBG_TAG, e.getMessage());
								}
							 subCategories.add(subCategory);
						}
					}
					currentCategory.setChildren(subCategories);
				}catch (Exception e) {
					Log.d(DBG_TAG, e.getMessage());
				}
				// The map is keyed by id, so a later entry with the same id replaces an earlier
				// one.
				categories.put(Integer.valueOf(currentCategory.getId()), currentCategory);
			}
		} catch (Exception e) {
			Log.e("Categories JSON Parser", String.valueOf(e.getMessage()));
		}
		return categories;
	}
}
