/*
 * Removes cached offer locations from OfferLocationCacheManager on a background thread. It gathers
 * the offers held by the top-10, limited-time and favourite managers and keeps only the cached
 * locations some of those offers refer to by location id. With clearAll set, no location counts as
 * referenced, so every cached location is removed.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.os.Process;

import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;
import java.util.TreeMap;

public class MilanLocationCacheCleaner extends AsyncTask<Void, String, Void> {

	/**
	 * True drops every cached location; false keeps the ones still used by a held offer.
	 */
	private boolean clearAll = false;
	
	public MilanLocationCacheCleaner(Boolean clear) {
		
		clearAll = clear;
		
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		Process.setThreadPriority(9);
		
		OfferLocationCacheManager offerManager = OfferLocationCacheManager.getInstance();
		OfferListManager top10OfferManager = OfferListManager.getInstance();
		LimitedTimeOfferListManager limitedOffersManager = LimitedTimeOfferListManager.getInstance();
		FavoriteOffersListManager favoriteOffersManager = FavoriteOffersListManager.getInstance(null, null);
		
		// Iterating over a copy lets removeLocation change the live map without disturbing this
		// loop.
		TreeMap<Integer, Loc> cachedLocations = (TreeMap<Integer, Loc>)offerManager.getOfferLocations().clone();
		ArrayList<Offer> totalOffers = new ArrayList<Offer>();
		
		// A manager's offers are gathered only when it reports a non-empty list.
		if (top10OfferManager.getHasList()) { 
			if (!top10OfferManager.getOfferList().isEmpty()) {
				totalOffers.addAll(top10OfferManager.getOfferList()); 
			}
		}
		
		if (limitedOffersManager.getHasList()) {
			if (!limitedOffersManager.getLimitedTimeOfferList().isEmpty()) {
				totalOffers.addAll(limitedOffersManager.getLimitedTimeOfferList());
			}
		}
		
		if (favoriteOffersManager.getHasList()) {
			if (!favoriteOffersManager.getOfferList().isEmpty()) {
				totalOffers.addAll(favoriteOffersManager.getOfferList());
			}
		}
		
		// Example: cached ids 5 and 7, with held offers pointing only at location 5: location 7 is
		// removed and 5 kept; with clearAll both go.
		for (Loc loc: cachedLocations.values()) {
		
			boolean hasId = false;
			
			for (Offer o: totalOffers) {
				
				if (loc.getId() == o.getLocation_id() && !clearAll) { hasId = true; }
				
			}
			
			if (!hasId) {
				offerManager.removeLocation(loc.getId());
			}
			
		}
		
		return null;
		
	}

}
