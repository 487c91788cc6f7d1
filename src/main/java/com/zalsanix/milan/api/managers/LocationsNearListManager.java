/*
 * Holds a single paged list of locations near the user and starts MilanLocationsNearLoader tasks
 * to fetch it page by page. The page counter is raised before each load, set to 1 when a first
 * page is stored with setLocationList and reset to 0 by destroyList, while addLocationList appends
 * later pages. Whether more pages exist is judged from the size of the last page, since no page
 * count is kept.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanLocationsNearLoader;

import java.util.ArrayList;

public class LocationsNearListManager {
		private static LocationsNearListManager instance;
		private ArrayList<Loc> locationList;
		private ArrayList<Loc> locationListPageLoaded;
		private boolean hasList = false;
		/**
		 * Starts true, and destroyList sets it back to true, so an empty manager reports that more
		 * can be loaded.
		 */
		private boolean hasMore = true;
		
		MilanLocationsNearLoader locationsNearLoader;
	
		int page = 0;
		
		LoadingDataInterfaces.LoadingDataListener _listener;
		
		MilanApp _app;
		
		private LocationsNearListManager(MilanApp app){
			_app = app;
			locationList = new ArrayList<Loc>();
			locationListPageLoaded = new ArrayList<Loc>();
		}
		
		public static LocationsNearListManager getInstance(MilanApp app){
			if(instance == null){
				instance = new LocationsNearListManager(app);
			}
			return instance;
		}

		public ArrayList<Loc> getLocationList() {
			
			return locationList;
		}
		
		public ArrayList<Loc> getLastPageLoadedList() {
			return locationListPageLoaded;
		}

		/**
		 * The given list becomes both the full list and the last page, so later addLocationList
		 * calls grow it in place; a page of 10 or more rows means more may follow, e.g. 10 gives
		 * true, 7 gives false.
		 */
		public void setLocationList(ArrayList<Loc> locationList) {
			this.locationList = locationList;
			locationListPageLoaded = locationList;
			hasList = !this.locationList.isEmpty();
			hasMore = locationList.size() >= 10 ? true : false ;
			page = 1;
		}
		
		public void addLocationList(ArrayList<Loc> locationList) {
			this.locationList.addAll(locationList);
			locationListPageLoaded = locationList;
			hasList = !this.locationList.isEmpty();
			// Judged on the new page alone, e.g. 25 rows in total with a last page of 5 gives
			// false.
			hasMore = locationListPageLoaded.size() >= 10 ? true : false ;
		}
		
		public void destroyList(){
			locationList.clear();
			// The last page becomes null here, so getLastPageLoadedList returns null until the
			// next setLocationList or addLocationList.
			locationListPageLoaded = null;
			hasList = false;
			hasMore = true;
			page = 0;
		}

		public boolean getHasList() {
			return hasList;
		}

		public void setHasList(boolean hasList) {
			this.hasList = hasList;
		}
		
		public boolean getHasMore() {
			return hasMore;
		}
		
		public int getPageNum(){
			return page;
		}
		
		public void setLoadingListener(LoadingDataInterfaces.LoadingDataListener listener){
			_listener = listener;
			// Also hands the listener to a loader already created, so a running load reports to
			// the new one.
			if(locationsNearLoader != null) locationsNearLoader.setListener(_listener);
		}
		
		public void startLoadingLocationsNear(LoadingDataInterfaces.LoadingDataListener listener, int resultsPerPage) {
			_listener = listener;
			// Only a RUNNING task is cancelled before a new one takes its place; page is raised
			// first, so from 0 the request is for page 1.
			if(locationsNearLoader != null && locationsNearLoader.getStatus() == AsyncTask.Status.RUNNING){
				locationsNearLoader.cancel(true);
			}
			page++;
			locationsNearLoader = new MilanLocationsNearLoader(_app, _listener);
			locationsNearLoader.execute(page, resultsPerPage);
		}
		
		public void startLoadingLocationsNear(LoadingDataInterfaces.LoadingDataListener listener, int resultsPerPage, String keywords) {
			// Unlike the other overload, a null listener keeps the previous one.
			if(listener != null){
				_listener = listener;
			}
			if(locationsNearLoader != null && locationsNearLoader.getStatus() == AsyncTask.Status.RUNNING){
				locationsNearLoader.cancel(true);
			}
			
			Object[] category_ids = null;
			// When the app's search group is food, the search is limited to every subcategory id
			// under the food and drink category; otherwise category_ids stays null.
			String group = _app.getLocationSearchGroupName();
			if(group != null && group.contentEquals("food")){
				CategoryListManager cList = CategoryListManager.getInstance();
				category_ids = cList.getAllSubCategortIds(CategoryListManager.FOOD_DRINK_CATEGORY_ID).toArray();
			}
			
			page++;
			locationsNearLoader = new MilanLocationsNearLoader(_app, _listener, keywords, category_ids);
			locationsNearLoader.execute(page, resultsPerPage);
		}
		
		public boolean isLoadingLocations(){
			// Only RUNNING counts, so a finished or cancelled task reports false.
			return locationsNearLoader != null && locationsNearLoader.getStatus() == AsyncTask.Status.RUNNING;
		}
		
		public void cancelLoadingLocationsNear(){
			if(locationsNearLoader != null){
				locationsNearLoader.cancelLoading();
			}
		}
		
		/**
		 * Drops the lists and the singleton without stopping a loader that is still running.
		 */
		public static void destroyInstance(){
			if(instance != null){
				instance.locationList = null;
				instance.locationListPageLoaded = null;
				instance.hasList = false;
				instance.page = 0;
				instance = null;
			}
		}
}
