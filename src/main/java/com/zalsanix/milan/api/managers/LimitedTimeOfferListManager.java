/*
 * Keeps the limited-time offer list in a lazily created process-wide instance, with hasList
 * tracking whether it holds any offers.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

public class LimitedTimeOfferListManager {

	private static LimitedTimeOfferListManager instance = null;
	private ArrayList<Offer> limitedTimeOfferList = null;
	private boolean hasList = false;

	private LimitedTimeOfferListManager() {}

	public static LimitedTimeOfferListManager getInstance() {
		if (instance == null) {
			instance = new LimitedTimeOfferListManager();
		}
		return instance;
	}

	public ArrayList<Offer> getLimitedTimeOfferList() {
		return limitedTimeOfferList;
	}

	public void setLimitedTimeOfferList(ArrayList<Offer> limitedTimeOfferList) {
		this.limitedTimeOfferList = limitedTimeOfferList;
		// The list must be non-null; setHasList can override this derived value later.
		hasList = !this.limitedTimeOfferList.isEmpty();
	}

	public boolean getHasList() {
		return hasList;
	}

	public void setHasList(boolean hasList) {
		this.hasList = hasList;
	}

	public void destroyList() {
		this.limitedTimeOfferList = null;
		hasList = false;
	}
	
	/**
	 * Works whether or not an instance exists; the next getInstance builds an empty one.
	 */
	public static void destroyInstance() {
		if (instance != null) {
			instance.limitedTimeOfferList = null;
			instance.hasList = false;
		}
		instance = null;
	}

}
