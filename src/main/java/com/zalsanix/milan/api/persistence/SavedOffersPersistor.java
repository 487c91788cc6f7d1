package com.zalsanix.milan.api.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * This class will handle the persisting of a collection of special offers,
 * otherwise known as the ''Coupon Book''.
 */
public class SavedOffersPersistor {

	/**
	 * Offer ids are stored as keys in this file. Renaming the constant leaves an existing coupon
	 * book unread.
	 */
	private static final String MILAN_COUPON_BOOK = "MilanFavoriteOffers";
	
	/**
	 * 
	 * @param context
	 * @return
	 * 			All offer ID's saved in Milan shared preferences
	 */
	public static ArrayList<String> getAllIds(Context context) {
		SharedPreferences mOffers = context.getSharedPreferences(MILAN_COUPON_BOOK, Context.MODE_PRIVATE);
	    ArrayList<String> offers = new ArrayList<String>(mOffers.getAll().keySet());
	    
	    return offers;
	}
	
	/**
	 * 
	 * @param context
	 * @param offerId
	 * 			Offer ID to add
	 * @param ids
	 * 			Value stored under the ID
	 */
	public static boolean addId(Context context, String offerId, String ids) {
		SharedPreferences mOffers = context.getSharedPreferences(MILAN_COUPON_BOOK, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = mOffers.edit();
	    // Adding an id that is already saved replaces its value, so the book never holds an id
	    // twice.
	    editor.putString(offerId, ids);
	    
	    return editor.commit();
	}
	
	/**
	 * All ids are written in one commit. An id repeated in the list is stored once.
	 */
	public static boolean addIds(Context context, ArrayList<String> ids) {
		SharedPreferences mOffers = context.getSharedPreferences(MILAN_COUPON_BOOK, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = mOffers.edit();
	    
	    for(String offerId : ids) {
	    	editor.putString(offerId, offerId);
	    }
	    
	    return editor.commit();
	}
	
	/**
	 * Removes a single ID from the coupon book list.
	 * 
	 * @param context
	 * @param offerId
	 * 			Offer ID to remove 
	 */
	public static boolean removeId(Context context, String offerId) {
		
		SharedPreferences mOffers = context.getSharedPreferences(MILAN_COUPON_BOOK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mOffers.edit();
		
		editor.remove(offerId);
		
		return editor.commit();
	}
	
	/**
	 * Removes one or more ID's from the coupon book list.
	 * 
	 * @param context
	 * @param ids
	 * 			Offer ID's to remove
	 */
	public static boolean removeIds(Context context, ArrayList<String> ids) {
		
		SharedPreferences mOffers = context.getSharedPreferences(MILAN_COUPON_BOOK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mOffers.edit();
		
		// Ids that are not in the book are skipped, and all removals are written in one commit.
		for(String id : ids) {
			editor.remove(id);
		}
		return editor.commit();
	}
	
	/**
	 * Removes all ID's from the coupon book list.
	 * 
	 * @param context
	 */
	public static boolean removeAllIds(Context context) {
		
		SharedPreferences mOffers = context.getSharedPreferences(MILAN_COUPON_BOOK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mOffers.edit();
		
		editor.clear();
		
		return editor.commit();
	}
	
}
