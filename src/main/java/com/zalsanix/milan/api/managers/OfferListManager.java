/*
 * Singleton holding the current offer list together with a flag saying whether one has been set.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

public class OfferListManager {
	private static OfferListManager instance = null;
	private ArrayList<Offer> offerList;
	private boolean hasList = false;
	
	private OfferListManager(){
		
	}
	
	public static OfferListManager getInstance(){
		if(instance == null){
			instance = new OfferListManager();
		}
		return instance;
	}

	public ArrayList<Offer> getOfferList() {
		return offerList;
	}

	public void setOfferList(ArrayList<Offer> offerList) {
		this.offerList = offerList;
		// Any call sets the flag, even with an empty or null list, so getHasList means a list was
		// set, not that it has rows.
		hasList = true;
	}
	
	public void destroyList(){
		offerList = null;
		hasList = false;
	}
	
	public boolean getHasList(){
		return hasList;
	}

	public void setHasList(boolean hasList) {
		this.hasList = hasList;
	}
	
	public static void destroyInstance(){

		if(instance != null){
			instance.offerList = null;
			instance.hasList = false;
			
			instance = null;
		}
	}
}
