/*
 * Holds two location lists in one process-wide instance: the full list and the last page loaded.
 * Each list has its own flag and reset. detroyAllList clears both, and destroyInstance does the
 * same before dropping the instance.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;

public class LocationsListManager {
	
	private static LocationsListManager instance = null;
	private ArrayList<Loc> locationList;
	private ArrayList<Loc> lastPageLoaded;
	private boolean hasList = false;
	private boolean hasTempList = false;
	
	private LocationsListManager() {
	}

	public static LocationsListManager getInstance() {
		if (instance == null) {
			instance = new LocationsListManager();
		}
		return instance;
	}
	
	public ArrayList<Loc> getLocationList() {
		return locationList;
	}

	public void setLocationList(ArrayList<Loc> locationList) {
		this.locationList = locationList;
		// Accepts null, which, like an empty list, leaves hasList false.
		hasList = (locationList != null && locationList.size() > 0);
	}
	
	public ArrayList<Loc> getLastPageLoaded() {
		return lastPageLoaded;
	}
	
	public void setLastPageLoaded(ArrayList<Loc> lastPageLoaded) {
		this.lastPageLoaded = lastPageLoaded;
		// Unlike setLocationList, this turns the flag true for any argument, even null or empty.
		hasTempList = true;
	}
	
	public boolean getHasList() {
		return hasList;
	}

	public void setHasList(boolean hasList) {
		this.hasList = hasList;
	}
	
	/**
	 * Reports only whether a page was set since the last reset, not whether it holds entries.
	 */
	public boolean getHasTempList() {
		return hasTempList;
	}

	public void setHasTempList(boolean hasTempList) {
		this.hasTempList = hasTempList;
	}

	public void destroyList() {
		this.locationList = null;
		hasList = false;
	}
	
	public void destroyTempList() {
		this.lastPageLoaded = null;
		hasTempList = false;
	}
	
	public void detroyAllList() {
		this.locationList = null;
		this.lastPageLoaded = null;
		hasList = false;
		hasTempList = false;
	}

	public static void destroyInstance() {
		if (instance != null) {
			instance.hasList = false;
			instance.hasTempList = false;
			instance.locationList = null;
			instance.lastPageLoaded = null;
		}
		instance = null;
	}
	
}
