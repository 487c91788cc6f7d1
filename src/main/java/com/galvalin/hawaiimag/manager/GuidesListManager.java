/*
 * Keeps the current list of guide locations in a lazily created singleton, with a presence flag
 * that callers set separately from the list itself. Assigning the list also fills parallel
 * latitude and longitude arrays in list order, so position i in either array belongs to location
 * i. destroy resets the flag and list and discards the instance, so the next getInstance returns a
 * new manager.
 */
package com.galvalin.hawaiimag.manager;

import com.galvalin.hawaiimag.guides.models.LocationModel;

import java.util.List;

public class GuidesListManager {
	
	private static GuidesListManager instance = null;
	private boolean hasList = false;
	private List<LocationModel> locationList = null;
	
	private double[] latitudeArray = null;
	private double[] longitudeArray = null;
	
	private GuidesListManager(){}
	
	public static GuidesListManager getInstance(){
		if (instance == null){
			instance = new GuidesListManager();
		}
		return instance;
	}

	public boolean isHasList() {
		return hasList;
	}

	public void setHasList(boolean hasList) {
		this.hasList = hasList;
	}

	public List<LocationModel> getLocationList() {
		return locationList;
	}

	public void setLocationList(List<LocationModel> locationList) {
		this.locationList = locationList;

		// A null list is stored as given, but the coordinate arrays keep whatever the previous
		// non-null list produced.
		if (this.locationList != null){
			this.latitudeArray = new double[this.locationList.size()];
			this.longitudeArray = new double[this.locationList.size()];

			for (int i=0; i < this.locationList.size(); i++){
				this.latitudeArray[i] = this.locationList.get(i).getLatitude();
				this.longitudeArray[i] = this.locationList.get(i).getLongitude();
			}
		}
	}

	public void destroy() {
		this.hasList = false;
		this.locationList = null;
		instance = null;
	}

	public double[] getLatitudeArray() {
		return latitudeArray;
	}

	public double[] getLongitudeArray() {
		return longitudeArray;
	}

}
