/*
 * Keeps up to eight paged location lists in memory, each under a string key (a search key or a
 * parent-id~category-id pair), and drives their loading through MilanStoreLocationsHavingLoader.
 * The maps share keys: the add methods write the list, last page, page number and page count
 * together, and the remove methods clear every map for a key. A load call cancels any running load
 * for the key, asks for the page after the stored one, and on completion either starts a fresh
 * timestamped list for page 1 or appends a later page. It then forwards the callback to whichever
 * listener is registered for the key at that moment.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanStoreLocationsHavingLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class LocationsListsCacheManager {
	private static LocationsListsCacheManager instance = null;
	
	/**
	 * Cap on distinct cached keys; addLocationDataSet evicts the entry with the earliest timestamp
	 * once this many are held.
	 */
	private static final int NUMBER_OF_LIST_TO_CACHE = 8;
	
	private TreeMap<String, ArrayList<Loc>> locations;
	/**
	 * Only the most recent page for each key, kept apart from the accumulated list so callers can
	 * read just the rows the latest load added.
	 */
	private TreeMap<String, ArrayList<Loc>> lastLoadedPage;
	private TreeMap<String, Date> locationsDateStamp;
	/**
	 * Last page number loaded for each key, counting from 1; the next load asks for this plus one,
	 * and an absent key counts as 0.
	 */
	private TreeMap<String, Integer> locationsPageNum;
	/**
	 * Total page count reported by the loader for each key, compared against the page number in
	 * getHasMore.
	 */
	private TreeMap<String, Integer> locationsPages;
	/**
	 * Listener for each key; the loader callbacks look it up when they fire, so replacing or
	 * removing it redirects or silences a load already in flight.
	 */
	private TreeMap<String, LoadingDataInterfaces.LoadingStoreLocationsListener> listeners;
	
	
	private LocationsListsCacheManager(){
		locations = new TreeMap<String, ArrayList<Loc>>();
		lastLoadedPage = new TreeMap<String, ArrayList<Loc>>();
		locationsDateStamp = new TreeMap<String, Date>();
		locationsPageNum = new TreeMap<String, Integer>();
		locationsPages = new TreeMap<String, Integer>();
		listeners = new TreeMap<String, LoadingDataInterfaces.LoadingStoreLocationsListener>();
	}
	
	public static LocationsListsCacheManager getInstance(){
		if(instance ==null){
			instance = new LocationsListsCacheManager();
		}
		return instance;
	}
	
	public boolean isEmpty(){
		return locations.isEmpty();
	}
	
	public boolean containsKey(String key){
		boolean r = locations.containsKey(key) ;
		return r;
	}
	
	/**
	 * Appends a later page in place to the stored list, so the list object first stored for the
	 * key grows while its timestamp stays that of page 1; a key not yet cached just stores locs.
	 */
	public void addMoreToSet(String key, ArrayList<Loc> locs, Integer page, Integer pages){
		if(locations.containsKey(key)){
			locations.get(key).addAll(locs);
		}else{
			locations.put(key, locs);
		}
		lastLoadedPage.put(key, locs);
		locationsPageNum.put(key, page);
		locationsPages.put(key, pages);
	}
	
	public void addLocationDataSet(String key, ArrayList<Loc> locs, Date dateStamp, Integer page, Integer pages) {
		// Eviction runs before the put and counts keys without checking whether key is already
		// present, so with eight cached even a reload of a cached key removes one entry first.
		if(locations.size()>= NUMBER_OF_LIST_TO_CACHE){
			removeOldestList();
		}
		locations.put(key, locs);
		lastLoadedPage.put(key, locs);
		locationsDateStamp.put(key, dateStamp);
		locationsPageNum.put(key, page);
		locationsPages.put(key, pages);
	}
	
	public Integer getLocationListPageNumber(String key) {
		return locationsPageNum.containsKey(key) ? locationsPageNum.get(key).intValue() : 0;
	}
	
	public Integer getLocationListPages(String key) {
		return locationsPages.containsKey(key) ? locationsPages.get(key).intValue() : 0;
	}
	
	/**
	 * True only when the key is cached with a non-empty list; any exception during the check
	 * leaves the result false.
	 */
	public Boolean getHasLocationList(String key) {
		Boolean b = false;
		try{
			b = locations.containsKey(key) ? locations.get(key).isEmpty() ? false : true : false; 
		}catch(Exception e){
			// do nothing
		}
		return b;
	}
	
	/**
	 * More pages remain while the stored page is below the page count, e.g. page 2 of 5 gives true
	 * and page 5 of 5 gives false; unknown keys give false.
	 */
	public Boolean getHasMore(String key){
		if(locations.containsKey(key)){
			return getLocationListPageNumber(key) < getLocationListPages(key) ? true : false;
		} else{
			return false;
		}
	}
	
	public ArrayList<Loc> getLocationsList(String key){
		return locations.get(key);
	}
	
	public ArrayList<Loc> getLocationsLastLoadedList(String key){
		return lastLoadedPage.get(key);
	}
	
	public void removeLocationList(String key){
		cancelLoadingLocations(key);
		locations.remove(key);
		lastLoadedPage.remove(key);
		locationsDateStamp.remove(key);
		locationsPageNum.remove(key);
		locationsPages.remove(key);
		if(listeners.containsKey(key))listeners.remove(key);
	}
	
	public void removeAll(){
		// Keys are copied to an array first so each running load can be cancelled before the maps
		// are cleared.
		Object[] keys =  locations.keySet().toArray();
		for(int i=0; i< keys.length; i++){
			String strKey = keys[i].toString();
			cancelLoadingLocations(strKey);
		}
		locations.clear();
		lastLoadedPage.clear();
		locationsDateStamp.clear();
		locationsPageNum.clear();
		locationsPages.clear();
		listeners.clear();
	}
	
	/**
	 * Called only at capacity, so the map is non-empty. Scans for the earliest timestamp starting
	 * from the first key in sorted order; only a strictly earlier date replaces the candidate, so
	 * ties go to the first key, e.g. a=5, b=1, c=1 evicts b.
	 */
	private void removeOldestList(){
		Date earliestDate = locationsDateStamp.get(locations.firstKey());
		String objRemoveKey = locations.firstKey().toString();
		Object[] keys =  locations.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String strKey = keys[i].toString();
			if(locationsDateStamp.get(strKey).before(earliestDate)){
				earliestDate = locationsDateStamp.get(strKey);
				objRemoveKey = strKey;
			}
		}
		removeLocationList(objRemoveKey);
	}
	
	public void setLoadingListener(LoadingDataInterfaces.LoadingStoreLocationsListener listener, String key) {
		if(listener != null){
			listeners.put(key, listener);
		}
	}
	
	public void removeLoadingListener(String key){
		listeners.remove(key);
	}
	
	public void startLoadingLocationsHaving(LoadingDataInterfaces.LoadingStoreLocationsListener listener, String key, String keywords, int resultsPerPage) {
		if(listener != null){
			listeners.put(key, listener);
		}
		// Cancelling first keeps one load per key; the page asked for is the stored page plus one,
		// e.g. page 2 stored gives a request for page 3, an uncached key gives page 1.
		cancelLoadingLocations(key);
		int page = 0;
		if(locationsPageNum.containsKey(key)){
			page = locationsPageNum.get(key);
		}
		page++;
		MilanStoreLocationsHavingLoader.loadStoreLocationsHaving(key, page, keywords, new LoadingDataInterfaces.LoadingStoreLocationsListener() {
			@Override
			public void onStart(String key) {
				if( listeners.containsKey(key) && listeners.get(key) != null) listeners.get(key).onStart(key);
			}
			@Override
			public void onError(String msg, String key) {
				if( listeners.containsKey(key) && listeners.get(key) != null) listeners.get(key).onError(msg,key);
			}
			@Override
			public void onComplete(ArrayList<Loc> locs, Integer page, Integer pages, String key) {
				// A page above 1 is appended; page 1 replaces the entry through
				// addLocationDataSet, which stamps it with the current time and may evict another
				// key.
				if(page>1){
					addMoreToSet(key, locs, page, pages);
				}else{
					addLocationDataSet(key, locs, new Date(), page, pages);
				}
				if( listeners.containsKey(key) && listeners.get(key) != null)  listeners.get(key).onComplete(locs, page, pages, key);
			}
		});
	}
	
	public void startLoadingLocationsFromCategory(LoadingDataInterfaces.LoadingStoreLocationsListener listener, Category cat, int resultsPerPage) {
		// Category lists are keyed as parent id, a tilde, then id, e.g. parent 3 and id 17 give
		// 3~17; the callbacks below use the key the loader passes back.
		String key = cat.getParent_id() + "~" + cat.getId();
		if(listener != null){
			listeners.put(key, listener);
		}
		cancelLoadingLocations(key);
		int page = 0;
		if(locationsPageNum.containsKey(key)){
			page = locationsPageNum.get(key);
		}
		page++;
		
		MilanStoreLocationsHavingLoader.loadStoreLocationFromCategory(cat, page, new LoadingDataInterfaces.LoadingStoreLocationsListener() {
			@Override
			public void onStart(String key) {
				if( listeners.containsKey(key) && listeners.get(key) != null) listeners.get(key).onStart(key);
			}
			@Override
			public void onError(String msg, String key) {
				if( listeners.containsKey(key) && listeners.get(key) != null) listeners.get(key).onError(msg,key);
			}
			@Override
			public void onComplete(ArrayList<Loc> locs, Integer page, Integer pages, String key) {
				if(page>1){
					addMoreToSet(key, locs, page, pages);
				}else{
					addLocationDataSet(key, locs, new Date(), page, pages);
				}
				if( listeners.containsKey(key) && listeners.get(key) != null)  listeners.get(key).onComplete(locs, page, pages, key);
			}
		});
		
	}
	
	public boolean isLoadingLocations(String key){
		return MilanStoreLocationsHavingLoader.isLoading(key);
	}
	
	public void cancelLoadingLocations(String key){
		MilanStoreLocationsHavingLoader.cancelLoading(key);
	}
	
	/**
	 * Cancels every load and clears the maps before dropping the references; the next getInstance
	 * builds a fresh, empty cache.
	 */
	public static void destroyInstance(){
		if(instance != null){
			instance.removeAll();
			instance.locations =null;
			instance.lastLoadedPage = null;
			instance.locationsDateStamp = null;
			instance.locationsPageNum = null;
			instance.locationsPages = null;
			instance.listeners = null;
			instance = null;
		}
	}
}
