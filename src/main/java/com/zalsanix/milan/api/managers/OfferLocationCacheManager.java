/*
 * Singleton map from an integer key to a location, kept sorted by key; adding an existing key
 * replaces its location.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.TreeMap;

public class OfferLocationCacheManager {
private static OfferLocationCacheManager instance;
	
	private TreeMap<Integer, Loc> _offerLocations;
	
	private OfferLocationCacheManager(){
		_offerLocations = new TreeMap<Integer, Loc>();
	}
	
	public static OfferLocationCacheManager getInstance(){
		if(instance == null){
			instance = new OfferLocationCacheManager();
		}
		return instance;
	}
	
	public boolean hasData(){
		return !_offerLocations.isEmpty();
	}
	
	public void addLocation(int key, Loc value){
		_offerLocations.put(key, value);
	}
	
	public void removeLocation(int key){
		_offerLocations.remove(key);
	}
	
	/**
	 * Returns the live map, so changes made by callers change the cache itself.
	 */
	public TreeMap<Integer, Loc> getOfferLocations(){
		return _offerLocations;
	}
	
	/**
	 * Empties the map but keeps it, whereas destroyInstance drops it along with the singleton.
	 */
	public void destroyList(){
		_offerLocations.clear();
	}
	
	public static void destroyInstance(){
		if(instance != null){
			instance._offerLocations = null;
			instance = null;
		}
	}
}
