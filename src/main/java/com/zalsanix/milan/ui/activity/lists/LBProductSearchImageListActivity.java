/*
 * Searches store locations by keyword, either across all stores or within one group, and shows
 * each location as a horizontally scrolling row of product cards inside a vertical scroll list.
 * Each group's keyword is saved in shared preferences, and the groups form a stack: a new intent
 * pushes a group, and Back pops it and restores the one below along with its scroll positions.
 * Loading goes through the locations cache manager, whose listener lays the list out when a page
 * completes, and scrolling to the bottom asks for the next page. Card images are attached lazily
 * by a background pass over the rows and by a per-row scroll handler, which add ImageViews to
 * visible cards and recycle the bitmaps of cards that are off screen. Special-offer and one-day
 * banners load on resume when string resources switch them on.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.ProductDetailsShowActivity;
import com.zalsanix.milan.ui.objects.ObservableHorizontalScrollView;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Relies on fields of ListAndBannerActivity such as milanapp, svList, lyList, list, txtSearch,
 * btnSearch, searchPref, imm, inflater and tvHeaderText, all used here without being declared in
 * this class.
 */
public class LBProductSearchImageListActivity extends ListAndBannerActivity {
	//Task variables
	private MilanTaskRunnerManager taskRunnerManager;
	/**
	 * Singleton managers fetched in onCreate; the locations cache manager keeps, per group_name,
	 * the location list, its page counters, the last loaded page and the loading state.
	 */
	private OffersNearListManager offersNearManager;
	private LimitedTimeOfferListManager timeLimitedManager;
	private LocationsListsCacheManager locationsListCacheManager;
	
	/**
	 * The image-layout pass now in progress; a new one is created from onScrollChanged and
	 * layoutList, and onPause, onBackPressed and refresh cancel it.
	 */
	private LayoutCachedImageTask layoutCachedImages;
	/**
	 * True between onResume and onPause; onComplete only lays out the list while it is set, and
	 * the image task stops as soon as it turns false.
	 */
	private boolean isActive;

	//Special Offers Banner View Elements
	private RelativeLayout lySpecialOffers;	
	
	//Time Limited Offer Banner View Elements
	private RelativeLayout lyOneDayOnly;
	
	private final String MY_DEBUG_TAG = "LB_ProductSearchImageList";
	public static final String GROUP_NAME =	"group_name_tag";
	//Specific Activity Data
	private String group_name;
	/**
	 * Preference key for the saved keyword: "milan_search_store_keyword_<group>" when a group
	 * extra is passed (group "food" gives "milan_search_store_keyword_food"), else
	 * "milan_search_keyword".
	 */
	private String search_keyword_key;
	
	/**
	 * Product ids already reported to TrackUtil as viewed, so rows built later only report new
	 * ids; refresh empties it.
	 */
	private ArrayList<String> viewedIds;
	/**
	 * Stack of group names with the current group on top; onNewIntent moves a reopened group to
	 * the top, and onBackPressed pops it.
	 */
	private ArrayList<String> group_names;
	/**
	 * Per group, maps a row tag such as "hly_3" to that row's last horizontal scroll offset, so
	 * rebuilt rows can be scrolled back.
	 */
	private Hashtable<String, Hashtable<String, Integer>> lastScrollX;
	/**
	 * Per group, the last vertical offset of svList, restored after every layoutList.
	 */
	private Hashtable<String, Integer> lastScrollY;
	
	//Scroll Listeners
	ObservableHorizontalScrollView.ScrollViewListener hscrollListener = new ObservableHorizontalScrollView.ScrollViewListener() {
		
		@Override
		public void onHorizontalScrollChanged(HorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
			// Saves x under the row's tag in the current group's map, which must already exist;
			// onPostCreate, onNewIntent and onBackPressed create it.
			lastScrollX.get(group_name).put(scrollView.getTag().toString(), x);
			final HorizontalScrollView hscrollView = scrollView;
			// The image pass is posted, not run directly, so it sees the row after the new scroll
			// offset has been applied.
			scrollView.post(new Runnable() {
				@Override
				public void run() {					
					layoutImagesForRow(hscrollView);
				}
			});
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Initialize Task Managers
		taskRunnerManager = MilanTaskRunnerManager.getInstance(milanapp);
		// Managers must exist before onPostCreate and onResume, which query the locations cache
		// manager for group_name.
		offersNearManager = OffersNearListManager.getInstance(milanapp);
		timeLimitedManager = LimitedTimeOfferListManager.getInstance();
		locationsListCacheManager = LocationsListsCacheManager.getInstance();
		//initialize search ids storage
		viewedIds = new ArrayList<String>();
		group_names = new ArrayList<String>();
		
		//Get Passed in Group Name from Intent
		String new_group_name = getIntent().getExtras().getString(GROUP_NAME);
		if(new_group_name != null) //Search Store By keyword from where we have group name extra passed in
			search_keyword_key = String.format("%s_%s", "milan_search_store_keyword", new_group_name);
		else {//Search All Stores, group name is this search specific activity is FORCED to all.
			search_keyword_key = "milan_search_keyword";
			new_group_name = "";
		}
		
		//Add to Group_Names List
		group_names.add(new_group_name);
		
		group_name = (new_group_name != null)? new_group_name : "";
		
		//Set Displayed Title
		String title;
		// "default", "food", "psa" and "onna" get their own titles; any other group, including the
		// empty all-stores group, uses the generic product search title.
		if (group_name.contentEquals("default")){
			title = getString(R.string.title_product_search_default);
		}else if(group_name.contentEquals("food")){
			title = getString(R.string.title_product_search_food);
		}else if(group_name.contentEquals("psa")){
			title = getString(R.string.title_product_search_psa);
		}else if(group_name.contentEquals("onna")){
			title = getString(R.string.title_product_search_onna);
		}else{
			title = getString(R.string.title_product_search);
		}
		
		// The header shows the app name, while the title set by setTitle is used later for the
		// map's tracker view name.
		tvHeaderText.setText(getString(R.string.app_name));
		findViewById(R.id.header_home_container).setVisibility(View.GONE);
		setTitle(title);
		
		//Setup Data Containers
		lastScrollX = new Hashtable<String, Hashtable<String,Integer>>();
		lastScrollY = new Hashtable<String, Integer>();
		
		//Setup Refresh Button
		btnRefresh = (Button) findViewById(R.id.header_button_refresh);
		// Refresh also reloads the banners, besides clearing and reloading the locations.
		findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				refresh();
			}
		});
		
		findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
		
		//Setup Map Button
		findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
		findViewById(R.id.mapBttn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map opens only once the current group has a location list, which is passed
				// as a parcelable list extra; the tracker view name is the title plus " Map".
				if (locationsListCacheManager.getHasLocationList(group_name)) {
					Intent intent = new Intent(LBProductSearchImageListActivity.this, LocationsMapActivity.class);
					intent.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", 
						locationsListCacheManager.getLocationsList(group_name));
					intent.putExtra("trackerViewName", 
						String.format("%s %s", getTitle().toString(), "Map"));
					startActivity(intent);
				}
			}
		});
		
		// Keeps the soft keyboard hidden on entry; focus moves to the search bar so the text field
		// does not take it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		lySearchBar.setVisibility(View.VISIBLE);
		txtSearch.clearFocus();
		lySearchBar.requestFocus();
		
		btnSearch.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The keyword is committed synchronously before refresh, because refresh reads it
				// back from searchPref under the same key.
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0, result);
				SharedPreferences.Editor edit = searchPref.edit();
				edit.putString(search_keyword_key, txtSearch.getText().toString());
				edit.commit();
				
				refresh();
			}
		});

		//Setup Text Search Key Listener
		txtSearch.setText(searchPref.getString(search_keyword_key, ""));
		txtSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				
				// Only the ACTION_DOWN of Enter runs the search, so the matching key-up does not
				// search a second time; returning true consumes that event.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
					(keyCode == KeyEvent.KEYCODE_ENTER)){
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0, result);
					SharedPreferences.Editor edit = searchPref.edit();
					edit.putString(search_keyword_key, txtSearch.getText().toString());
					edit.commit();
					
					refresh();
					
					handled = true;
				}
				return handled;
			}
		});		
		
		// Switches the inherited layout from the list view to svList, with lyList holding one
		// child per location row and both filling the screen height.
		lyList.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		svList.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		list.setVisibility(View.GONE);
		svList.setVisibility(View.VISIBLE);
		lyList.setVisibility(View.VISIBLE);
		lyList.setOrientation(LinearLayout.VERTICAL);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so group_name is already set; this creates the group's scroll state
		// before any layout or scroll callback reads it.
		lastScrollY.put(group_name, 0);
		lastScrollX.put(group_name, new Hashtable<String, Integer>());
		// Three cases: a load already running only gets this listener reattached; no cached list
		// starts a fresh load; a cached list is laid out at once.
		if (locationsListCacheManager.isLoadingLocations(group_name)) {
			locationsListCacheManager.setLoadingListener(loadingStoreLocations, group_name); 
			showLoadingCategories();
		} else if (!locationsListCacheManager.getHasLocationList(group_name)) {
			showLoadingCategories();
			locationsListCacheManager.removeLocationList(group_name);
			locationsListCacheManager.startLoadingLocationsHaving(loadingStoreLocations, group_name, 
				searchPref.getString(search_keyword_key, ""), 4);
		} else {
			layoutList();
		}
	}
	
	/*
	 * Update Search Specific Data
	 */
	@Override
    protected void onNewIntent(Intent intent) {
    	// Same setup as onCreate, but for the group in the new intent, pushed onto the group stack
    	// and keeping any saved state for that group.
    	super.onNewIntent(intent);
    	
    	//Get Passed in Group Name from Intent
		String new_group_name = intent.getExtras().getString(GROUP_NAME);
		if(new_group_name != null){//New Group Search Specific Display
			search_keyword_key = String.format("%s_%s", "milan_search_store_keyword", new_group_name);
		}else{//Search All Stores, group name is this search specific activity is FORCED to all.
			search_keyword_key = "milan_search_keyword";
			new_group_name = "";
		}
		//Set Search Box on New Search
		txtSearch.setText(searchPref.getString(search_keyword_key, ""));
		
		//Update Group Name Search Stack
		if(group_names.contains(new_group_name))
			group_names.remove(new_group_name);
		group_names.add(new_group_name);
		group_name = (new_group_name != null)? new_group_name : "";
		
		//Change Search Results Display on New Search
		String title;
		if (group_name.contentEquals("default")){
			title = getString(R.string.title_product_search_default);
		}else if(group_name.contentEquals("food")){
			title = getString(R.string.title_product_search_food);
		}else if(group_name.contentEquals("psa")){
			title = getString(R.string.title_product_search_psa);
		}else if(group_name.contentEquals("onna")){
			title = getString(R.string.title_product_search_onna);
		}else{
			title = getString(R.string.title_product_search);
		}

		tvHeaderText.setText(getString(R.string.app_name));
		setTitle(title);
		
		//Check Child Overlay Information Views and Data Containers
		if(!lastScrollY.containsKey(group_name))
			lastScrollY.put(group_name, 0);
		if(!lastScrollX.containsKey(group_name))
			lastScrollX.put(group_name, new Hashtable<String, Integer>());
		
		//Show Items dependent of Stored Data
		if (locationsListCacheManager.isLoadingLocations(group_name)) {
			locationsListCacheManager.setLoadingListener(loadingStoreLocations, group_name); 
			showLoadingCategories();
		} else if (!locationsListCacheManager.getHasLocationList(group_name)) {
			showLoadingCategories();
			locationsListCacheManager.removeLocationList(group_name);
			locationsListCacheManager.startLoadingLocationsHaving(loadingStoreLocations, group_name, 
				searchPref.getString(search_keyword_key, ""), 4);
		} else {
			layoutList();
		}
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		// Set before any layout so onComplete and the image task treat the activity as visible.
		isActive = true;
		
		// onPause removed every row, so after a pause the list is rebuilt either when no list is
		// cached (layoutList then shows the empty state) or when a list exists but lyList has no
		// rows.
		if (locationsListCacheManager.isLoadingLocations(group_name)) {
			locationsListCacheManager.setLoadingListener(loadingStoreLocations, group_name); 
			showLoadingCategories();
		} else if ((!locationsListCacheManager.isLoadingLocations(group_name) && !locationsListCacheManager.getHasLocationList(group_name))||
				(!locationsListCacheManager.isLoadingLocations(group_name) && locationsListCacheManager.getHasLocationList(group_name)
				&& lyList.getChildCount() == 0)) {
			layoutList();
		}
		
		loadBanners();
	}
	
	@Override
	protected void onPause() {		
		// Cleared first so an image task that is still running exits its loops before the rows
		// below are removed.
		isActive = false;
		if(layoutCachedImages != null
				&& layoutCachedImages.getStatus() == AsyncTask.Status.RUNNING)
			layoutCachedImages.cancel(true);
		// The scroll listener is detached before scrolling to the top, so that reset does not pass
		// through onScrollChanged and overwrite the saved lastScrollY.
		svList.setScrollViewListener(null);
		svList.scrollTo(0, 0);
		// All rows are dropped while paused; onResume sees zero children and rebuilds them from
		// the cached list.
		lyList.removeAllViews();
		super.onPause();	
		System.gc();
	}
	
	@Override
	public void onBackPressed() {
		// Pops the current group and drops its rows, scroll state, saved keyword and cached list;
		// if other groups remain, the new top is shown the same way onNewIntent shows a group,
		// otherwise the default Back behaviour runs.
		if(layoutCachedImages != null
				&& layoutCachedImages.getStatus() == AsyncTask.Status.RUNNING)
			layoutCachedImages.cancel(true);
		svList.setScrollViewListener(null);
		svList.scrollTo(0, 0);
		lyList.removeAllViews();
		
		//Remove Top Group from Group Names List
		group_names.remove(group_name);
		lastScrollY.remove(group_name);
		lastScrollX.remove(group_name);
		
		//Clear Search Keyword Data
		searchPref.edit().putString(search_keyword_key, "").commit();
		locationsListCacheManager.removeLocationList(group_name);
		// Detaches this activity's listener from the popped group's load; a loading status bar
		// still shown for it is hidden below.
		locationsListCacheManager.removeLoadingListener(group_name);
		if(locationsListCacheManager.isLoadingLocations(group_name))
			hideLoadingStatusBar();
		
		Thread gc = new Thread(new Runnable() {			
			@Override
			public void run() {
				System.gc();
			}
		});
		
		//If Finishing Group Search that leaves Default;
		if(group_names.size() > 0){
			//Move on to Next Group Search in Stack
			group_name = group_names.get(group_names.size() - 1); //Grab from Top of Stack
			
			//Set Search Keyword Key for the Group			
			if(group_name != null){ //Search Store By keyword for the group
				search_keyword_key = String.format("%s_%s", "milan_search_store_keyword", group_name);
			}else{//Search All Stores, group name is this search specific activity is FORCED to all.
				search_keyword_key = "milan_search_keyword";
				group_name = "";
			}
			
			//Set Search Box to last search
			txtSearch.setText(searchPref.getString(search_keyword_key, ""));
			
			//Update Group Name
			String title;
			if (group_name.contentEquals("default")){
				title = getString(R.string.title_product_search_default);
			}else if(group_name.contentEquals("food")){
				title = getString(R.string.title_product_search_food);
			}else if(group_name.contentEquals("psa")){
				title = getString(R.string.title_product_search_psa);
			}else if(group_name.contentEquals("onna")){
				title = getString(R.string.title_product_search_onna);
			}else{
				title = getString(R.string.title_product_search);
			}			

			tvHeaderText.setText(getString(R.string.app_name));
			setTitle(title);
			
			//Check Child Overlay Information Views and Data Containers
			if(!lastScrollY.containsKey(group_name))
				lastScrollY.put(group_name, 0);
			if(!lastScrollX.containsKey(group_name))
				lastScrollX.put(group_name, new Hashtable<String, Integer>());
			
			//Show items Dependent of Stored Data
			if (locationsListCacheManager.isLoadingLocations(group_name)) {
				locationsListCacheManager.setLoadingListener(loadingStoreLocations, group_name); 
				showLoadingCategories();
			} else if (!locationsListCacheManager.getHasLocationList(group_name)) {
				showLoadingCategories();
				locationsListCacheManager.removeLocationList(group_name);
				locationsListCacheManager.startLoadingLocationsHaving(loadingStoreLocations, group_name, 
					searchPref.getString(search_keyword_key, ""), 4);
			} else {
				layoutList();
			}
		} else { //No More Group Searches in Stack Leave Search Specific Items to Default
			super.onBackPressed();
		}
		// The collection thread is started whether the activity goes on showing another group or
		// leaves via super.onBackPressed.
		gc.start();
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	//Data loading Methods
	LoadingDataInterfaces.LoadingDataListener loadingSpecialOffers = new LoadingDataInterfaces.LoadingDataListener() {		
		@Override
		public void onProgressUpdate(String values) {
			//Do nothing, no progress for hasOffersNearList
		}
		
		@Override
		public void onPreExecute() {
			//Do nothing, nothing to communicate for hasOffersNearList
		}
		
		@Override
		public void onPostExecute() {
			showSpecialOffersBanner(offersNearManager.getHasList());
		}
	};
	
	/**
	 * Shows or hides the one-day banner when a limited-offers load finishes, depending on whether
	 * the limited-time manager has a list.
	 */
	LoadingDataInterfaces.LoadingDataListener loadingOneDayListener = new LoadingDataInterfaces.LoadingDataListener() {		
		@Override
		public void onProgressUpdate(String values) {
			//Do nothing, no progress time limited offers
		}
		
		@Override
		public void onPreExecute() {
			//Do nothing, nothing to update time limited offers
		}
		
		@Override
		public void onPostExecute() {
			showOneDayOnlyBanner(timeLimitedManager.getHasList());
		}
	};
	
	/**
	 * Listener for every location load started here; it reads the activity's current group_name
	 * field, not the key or group passed to it.
	 */
	LoadingDataInterfaces.LoadingStoreLocationsListener loadingStoreLocations = new LoadingDataInterfaces.LoadingStoreLocationsListener() {		
		@Override
		public void onStart(String key) {
			// With no page count yet the status shows only the retrieving text; otherwise it shows
			// the next page number over the total, so page number 1 of 3 shows "2/3".
			if (locationsListCacheManager.getLocationListPages(group_name) == 0) {
				showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));	
			} else {
				showLoadingStatusBar(String.format("%s %s/%s", getString(R.string.progress_text_retrieving_data), 
					locationsListCacheManager.getLocationListPageNumber(group_name) + 1, locationsListCacheManager.getLocationListPages(group_name)));
			}
			// The radius, map and refresh buttons stay hidden while a page loads, so no new load
			// or map launch can start mid-load. onComplete and onError show them again.
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
			findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
		}
		
		@Override
		public void onError(String error, String group_name) {
			// On error the header buttons come back and the message is shown in an alert; the rows
			// already laid out are kept.
			hideLoadingStatusBar();
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
			showAlert(getString(R.string.error), error, null);
		}
		
		@Override
		public void onComplete(ArrayList<Loc> locations, Integer page, Integer pages, String group_name) {
			hideLoadingStatusBar();
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
			// When inactive the result is only cached; onResume finds zero rows and lays the list
			// out then.
			if (isActive)
				layoutList();
		}
	};
	
	@Override
	protected void showNoResutls(int value) {
		// Set Search Results Empty Annotation
		if(value != -1){
			if(group_name.contentEquals("default")){
				super.showNoResutls(NO_PRODUCTS);
			}else if(group_name.contentEquals("food")){
				super.showNoResutls(NO_MENU);
			}else if(group_name.contentEquals("psa")){
				super.showNoResutls(NO_SERVICES);
			}else if(group_name.contentEquals("onna")){
				super.showNoResutls(NO_PRODUCTS);
			}else{
				super.showNoResutls(NO_ITEMS);
			}
		}else
			super.showNoResutls(value);
	}
	
	@Override
	protected void refresh() {
		// Full reset for the current group: cancel image loading, zero both scroll states, drop
		// the rows and viewed ids, delete cached images, then reload from the first page.
		if(layoutCachedImages != null && layoutCachedImages.getStatus() == AsyncTask.Status.RUNNING)
			layoutCachedImages.cancel(true);
		lastScrollY.put(group_name, 0);
		lastScrollX.get(group_name).clear();
		svList.setScrollViewListener(null);
		svList.scrollTo(0, 0);
		lyList.removeAllViews();
		viewedIds.clear();
		// Must run before removeLocationList, since it reads the current list to find which image
		// files to delete.
		clearCachedImages();
		locationsListCacheManager.removeLocationList(group_name);
		locationsListCacheManager.startLoadingLocationsHaving(loadingStoreLocations, group_name,
			searchPref.getString(search_keyword_key, ""), 4);
		
		// The special-offers reload always uses the all-stores keyword "milan_search_keyword", not
		// the group's key.
		if(getString(R.string.uses_special_offers_banner).contentEquals("true")) {
			offersNearManager.destroyList();
			offersNearManager.startLoadingOffersNear(loadingSpecialOffers, 10, 
					searchPref.getString("milan_search_keyword", ""), "");
		}
		if (getString(R.string.uses_oneday_only_banner).contentEquals("true")) {
			taskRunnerManager.startLoadLimitedOffers(loadingOneDayListener, 0);
		}
	}
	
	private void loadNextPage() {
		// Requires both more pages and no load in progress, so repeated bottom-of-list scroll
		// events do not start overlapping loads.
		if (locationsListCacheManager.getHasMore(group_name) && !locationsListCacheManager.isLoadingLocations(group_name)) {
			locationsListCacheManager.startLoadingLocationsHaving(loadingStoreLocations, group_name,
				searchPref.getString(search_keyword_key, ""), 4);
		}
	}
	
	//Setup Banners
	private void loadBanners() {
		//Load Special Offers Banner
		if(getString(R.string.uses_special_offers_banner).contentEquals("true")) {
			// Each enabled banner gets its click handler and its loading listener reattached, then
			// is shown at once when a list is cached and no load runs, or else loaded.
			lySpecialOffers = (RelativeLayout)findViewById(R.id.lySpecialOffers);
			lySpecialOffers.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicks only open the full list once the manager has one; before that the
					// banner click does nothing.
					if (offersNearManager.getHasList()){
						Intent intent = new Intent(milanapp, OfferSearchImagesListActivity.class);
						intent.putExtra("trackerViewName", getString(R.string.title_special_offers));
						startActivity(intent);
					}
				}
			});
			offersNearManager.setLoadingListener(loadingSpecialOffers);
			if(offersNearManager.getHasList() &&
					!offersNearManager.isLoadingOffersNear()){
				showSpecialOffersBanner(true);
			}else{
				offersNearManager.startLoadingOffersNear(loadingSpecialOffers, 10,
					searchPref.getString("milan_search_keyword", ""), "");
			}
		}
		
		//Load One Day Only Banner
		if(getString(R.string.uses_oneday_only_banner).contentEquals("true")) {
			lyOneDayOnly = (RelativeLayout)findViewById(R.id.lyOneDayOnly);
			lyOneDayOnly.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					if (timeLimitedManager.getHasList()){
						Intent intent = new Intent(milanapp, LimitedTimeOfferListActivity.class);
						intent.putExtra("trackerViewName", getString(R.string.title_time_limited_offers));
						startActivity(intent);
					}
				}
			});
			taskRunnerManager.setLimitedOffersListener(loadingOneDayListener);
			// Same rule as the special-offers banner, with loading state coming from the task
			// runner manager instead of the offers manager.
			if(timeLimitedManager.getHasList() &&
				!taskRunnerManager.isLoadingLimitedOffers()){
				showOneDayOnlyBanner(true);
			}else{
				taskRunnerManager.startLoadLimitedOffers(loadingOneDayListener, 0);
			}
		}
	}
	
	public String getGroupName(){
		// Returns the group on top of the stack; the empty string means the all-stores search.
		return group_name;
	}
	
	//Banners Utils
	private void showSpecialOffersBanner(Boolean show) { 
		if(show) {
			lySpecialOffers.setVisibility(View.VISIBLE);
			// A string resource picks the image variant or the content variant of the banner;
			// hiding clears both variants.
			if(getString(R.string.uses_special_offers_banner_image).contentEquals("true")) 
				lySpecialOffers.findViewById(R.id.iv_special_offers_banner).setVisibility(View.VISIBLE);
			else lySpecialOffers.findViewById(R.id.lySpecialOffersContent).setVisibility(View.VISIBLE);
			lySpecialOffers.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
			 android.R.anim.fade_in));
		} else {
			lySpecialOffers.findViewById(R.id.lySpecialOffersContent).setVisibility(View.GONE);
			lySpecialOffers.findViewById(R.id.iv_special_offers_banner).setVisibility(View.GONE);
			lySpecialOffers.setVisibility(View.GONE);
		}
	}
	
	private void showOneDayOnlyBanner(Boolean show) {
		if (show) {
			lyOneDayOnly.setVisibility(View.VISIBLE);
			if(getString(R.string.uses_oneday_only_banner_image).contentEquals("true")) 
				lyOneDayOnly.findViewById(R.id.iv_oneday_only_banner).setVisibility(View.VISIBLE);
			else lyOneDayOnly.findViewById(R.id.lyOneDayOnlyContent).setVisibility(View.VISIBLE);
			// The banner fades in each time it is shown, also when it was already visible.
			lyOneDayOnly.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
			 android.R.anim.fade_in));
		} else {
			lyOneDayOnly.findViewById(R.id.iv_oneday_only_banner).setVisibility(View.GONE);
			lyOneDayOnly.findViewById(R.id.lyOneDayOnlyContent).setVisibility(View.GONE);
			lyOneDayOnly.setVisibility(View.GONE);		
		}
	}
	
	//List Construction classes
	private void layoutList(){
		// Builds one ObservableHorizontalScrollView row per location into lyList, restores saved
		// scroll offsets, records newly viewed products and queues an image pass; any exception is
		// logged and leaves the rows as they are.
		try{
		//Determine if has Locations List
		if (locationsListCacheManager.getHasLocationList(group_name)) {
			//Set Search Results Are Present
			showNoResutls(-1);
			
			//Build Containers for Offers
			ArrayList<String> newViewedIds = new ArrayList<String>();
			int width,height;
			// Screen size in pixels sets the card widths; getSize needs API 13, and older devices
			// use the deprecated getters.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
			} else {
				Display display = getWindowManager().getDefaultDisplay();
				width = display.getWidth();
				height = display.getHeight();
			}
			
			//Get to Be Parsed Data
			ArrayList<Loc> locations = new ArrayList<Loc>();
			// Page number 1 means a first page, so the rows are rebuilt from the whole list; later
			// pages append only the last loaded page unless lyList is empty (after onPause), when
			// the whole list is rebuilt.
			if (locationsListCacheManager.getLocationListPageNumber(group_name) == 1){
				//First Call to Get Next Page remove all views
				svList.setScrollViewListener(null);
				svList.scrollTo(0, 0);
				lyList.removeAllViews();
				locations.addAll(locationsListCacheManager.getLocationsList(group_name));
			} else{ //Update done by API get Last Loaded List
				if(lyList.getChildCount() == 0)
					locations.addAll(locationsListCacheManager.getLocationsList(group_name));
				else
					locations.addAll(locationsListCacheManager.getLocationsLastLoadedList(group_name));
			}
			
			//Parse Data to Layout View
			for (Loc loc : locations) {
				// The tag uses the location's index in the full list, so rows are tagged "hly_0",
				// "hly_1" and so on; LayoutCachedImageTask finds row i by this tag, and
				// lastScrollX is keyed by it.
				String loc_index = String.valueOf(locationsListCacheManager.getLocationsList(group_name).indexOf(loc));
				ObservableHorizontalScrollView sv_loc = new ObservableHorizontalScrollView(milanapp);
				sv_loc.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
				sv_loc.setScrollViewListener(hscrollListener);
				sv_loc.setTag(String.format("hly_%s", loc_index));
				sv_loc.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
				sv_loc.setScrollbarFadingEnabled(false);
				LinearLayout lyLoc = new LinearLayout(milanapp);
				lyLoc.setOrientation(LinearLayout.HORIZONTAL);
				// The inner horizontal layout is tagged with the location id.
				lyLoc.setTag(String.valueOf(loc.getId()));
				
				//Add Location Scroll View Container
				lyList.addView(sv_loc, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				//Add Location Layout Container
				ArrayList<Offer> products = loc.getProducts();
				// A single product spans the full width; otherwise each card is half the width, so
				// with width 1080 and 3 products each card is 540 and the row is 1620 wide.
				sv_loc.addView(lyLoc, 
						new ViewGroup.LayoutParams((products.size() == 1)? (width): (width / 2) * products.size() 
						, LayoutParams.MATCH_PARENT));
				
				//Populate Location LinearLayout with Built Offer Specific View Items
				for (Offer prod : products) {
					// The height argument is always half the screen width, so cards stay square
					// whatever the screen height.
					View view = buildImageItem(prod,
							(products.size() == 1)? (width): (width / 2), width/2);
					lyLoc.addView(view, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					view.startAnimation(AnimationUtils.loadAnimation(this,
	        	      android.R.anim.fade_in));
					String str_id = String.valueOf(prod.getId());
					// Only ids not already in viewedIds are collected for the analytics call
					// below.
					if (!viewedIds.contains(str_id)) {
						newViewedIds.add(str_id);
					}
					viewedIds.addAll(newViewedIds);
				}
				
				//Restore Horizontal Location Scroll Position
				if(lastScrollX.get(group_name).containsKey(sv_loc.getTag())) {
					final ObservableHorizontalScrollView svLoc = sv_loc;
					sv_loc.post(new Runnable() {				
						@Override
						public void run() {
							svLoc.scrollTo(lastScrollX.get(group_name).get(svLoc.getTag()), 0);
						}
					});
				}
			}
			
			//Restore Vertical List View Scroll Position			
			svList.post(new Runnable() {				
				@Override
				public void run() {
					svList.scrollTo(0, lastScrollY.get(group_name));
				}
			});

			// The vertical listener is attached only after the rows are built and the scroll
			// restore is queued, so building the list does not record offsets.
			svList.setScrollViewListener(this);
			
			//Record offers view for analytics
			TrackUtil.GetInstance().recordOffersViewed(newViewedIds, "0", milanapp);
			
			//Prepare to layout cached images for offer view's
			lyList.post(new Runnable() {				
				@Override
				public void run() {
					layoutCachedImages = new LayoutCachedImageTask(); 
					if(Build.VERSION.SDK_INT >= 11){
						layoutCachedImages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else{
						layoutCachedImages.execute();
					}
				}
			});
		}else{
			// With no cached list the empty state is shown and any old rows are cleared.
			showNoResutls(NO_ITEMS);
			svList.scrollTo(0, 0);
			lyList.removeAllViews();
		}
		}catch(Exception e){
			e.printStackTrace();
			Log.e(MY_DEBUG_TAG + " LayoutList", e.getMessage());
		}
	}

	private View buildImageItem(Offer item, int width, int height) {
		try{
		Resources rec = getResources();
		float density = rec.getDisplayMetrics().density;
		
		// Card sizes subtract 6dp of margin; at density 2 with width and height 540, bodySize is
		// 528, tbHeight round(528/4) is 132 and the image area is 396, so 3/4 image over 1/4 text.
		int bodySize = Math.round(width - (density * 6)); 
		int tbHeight = Math.round((height - (density * 6)) / 4);
		int ivHeight = Math.round(tbHeight * 3);
		
		// Inflated against lyList for its layout params but not attached to it; layoutList adds it
		// to the row.
		LinearLayout v_body = (LinearLayout) inflater.inflate(R.layout.milan_lib_ui_image_list_item, lyList, false);
		v_body.setLayoutParams(new LinearLayout.LayoutParams(bodySize, bodySize));
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			v_body.setGravity(Gravity.LEFT);
		else
			v_body.setGravity(Gravity.START);
		// 0xffffff has zero alpha, so the card background is transparent until touched.
		v_body.setBackgroundColor(0xffffff);
		// The Offer is kept as the tag; the click handler and both image passes read it back.
		v_body.setTag(item);
		
		RelativeLayout ly_image = (RelativeLayout) v_body.findViewById(R.id.ly_image);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(bodySize, ivHeight);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ly_image.setLayoutParams(rlp);
		
		// Hidden at first; the image passes skip reloading a card while this progress bar is
		// visible.
		ProgressBar pbLoader = (ProgressBar) ly_image.findViewById(R.id.pb_image);
		pbLoader.setVisibility(View.GONE);
		
		LinearLayout v_text = (LinearLayout) v_body.findViewById(R.id.v_text);
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(bodySize, tbHeight);
		rlp1.addRule(RelativeLayout.BELOW, R.id.ly_image);
		v_text.setLayoutParams(rlp1);
		
		TextView tv_title = (TextView) v_text.findViewById(R.id.tv_title);
		TextView tv_subtitle = (TextView) v_text.findViewById(R.id.tv_subtitle);
		TextView tv_tagline = (TextView) v_text.findViewById(R.id.tv_tagline);
                
		LinearLayout v_like_count = (LinearLayout) v_text.findViewById(R.id.v_like_count);

		tv_title.setText(item.getHeadline());
		tv_subtitle.setText(item.getLocation_name());
		
		if (item.getUrl() != null && item.getUrl().length() > 0) {
			v_body.findViewById(R.id.iv_url_tag).setVisibility(View.VISIBLE);
		}
		
		// Text priority: a tagline if present, else a like count if above zero, else only a
		// smaller title.
		if (item.getTagline() != null && item.getTagline().length() > 0){
			tv_tagline.setVisibility(View.VISIBLE);
			tv_tagline.setText(item.getTagline());
		}else if (item.getLike_count() > 0) {
			v_like_count.setVisibility(View.VISIBLE);
			ImageView iv_like_count = (ImageView) v_like_count.findViewById(R.id.iv_like_count);
			// Food and onna offers use the heart icon, others the rating icon; the icon is shown
			// selected when the "Offer_Rate" preference stored for the offer id equals 2.
			if(item.getGroup_name() != null && 
	            		(item.getGroup_name().contentEquals("food") || item.getGroup_name().contentEquals("onna")))
			iv_like_count.setImageResource(R.drawable.draw_like_heart_icon);
			else
			iv_like_count.setImageResource(R.drawable.milan_lib_ui_rating_good);
			SharedPreferences sp_rate = milanapp.getSharedPreferences("Offer_Rate", 0);
			if (sp_rate.getInt(String.valueOf(item.getId()), 0) == 2)
				iv_like_count.setSelected(true);
			else
				iv_like_count.setSelected(false);
			TextView tv_like_count = (TextView) v_like_count.findViewById(R.id.tv_like_count);
			tv_like_count.setText(String.format("%s %s", String.valueOf(item.getLike_count()),
					getString(R.string.people)));
		}else{
			tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
			tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		}
		
		// The view id is the offer id.
		v_body.setId(item.getId());
		
		v_body.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Offer offer = (Offer) v.getTag();
				viewProduct(offer);
			}
		});
		v_body.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN tints the card with semi-transparent white and any other action
				// clears it; returning false lets the click listener still get the touch.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.setBackgroundColor(0x99ffffff);
					break;
				}

				default: {
					v.setBackgroundColor(0xffffff);
					break;
				}
				}
				return false;
			}
		});
		
		return v_body;
		}catch(Exception e){
			e.printStackTrace();
			Log.e("product Search List buildImageItem()", e.getMessage());
			// Returns null when building fails, after logging the exception.
			return null;
		}
	}

	private void viewProduct(Offer item) {
		Bundle bundle = new Bundle();
		// The whole Offer is passed as a Serializable under this key, and the click is tracked
		// after the details screen is started.
		bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", item);
		Intent intent = new Intent(this, ProductDetailsShowActivity.class);
		intent.putExtra("trackerViewName", item.getLocation_name() + " Product Viewed: " + item.getHeadline());
		intent.putExtras(bundle);
		startActivity(intent);
		TrackUtil.GetInstance().trackOfferClick(item, milanapp);
	}
	
	// Show Override DisplayRadiusSelector
	@Override
	protected void launchRadiusSelectActivity() {
		Intent radiusSelectIntent = new Intent(this, milanapp.getLocationSelectClass());
		// Request code 1 is matched in onActivityResult below.
		startActivityForResult(radiusSelectIntent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 ){
			// A RESULT_OK from the radius selector is passed on as this activity's own result.
			if(resultCode == RESULT_OK)
				setResult(RESULT_OK);
		}
	}
	
	//Image Related Methods
	private void clearCachedImages() {
		try{
		// Gathers the image file names of every product in the current group's list and deletes
		// those temp images; products without an image URL are skipped, and any exception, such as
		// having no list, is logged.
		ArrayList<Loc> locations = locationsListCacheManager.getLocationsList(group_name);
		ArrayList<Offer> products = new ArrayList<Offer>();
		for (Loc location : locations)
			products.addAll(location.getProducts());
		if (products != null) {
			ArrayList<String> fileNames = new ArrayList<String>();
			for (Offer product : products) {
				if (product.getImageurl() != null
						&& product.getImageurl().length() > 0) {
					fileNames.add(ImageLoaderUtil.getFileNameFromUrl(product.getImageurl()));
				}
			}
			if (fileNames.size() > 0) {
				ImageLoaderUtil.deleteAllTempImages(milanapp, fileNames);
			}
		}
		}catch(Exception e){
			Log.e("Product Search", "Null in ClearCachedImages");
		}
	}
	
	@Override
	public void onScrollChanged(ScrollView scrollView, int x, int y, 
			int oldx, int oldy) {
		super.onScrollChanged(scrollView, x, y, oldx, oldy);
		
		// Every vertical scroll is saved for the current group, so layoutList can restore it.
		lastScrollY.put(group_name, y);
		
		// maxScrollY is content height minus viewport height; reaching it requests the next page.
		// Image loading also starts unless a task is already running.
		int maxScrollY = scrollView.getChildAt(0).getMeasuredHeight()
				- scrollView.getMeasuredHeight();
		
		if (y >= maxScrollY) {
			loadNextPage();
		}
		// A new image pass starts only when the tracked task is absent or not running, so a burst
		// of scroll events does not create a pass per event.
		if(layoutCachedImages == null
				|| layoutCachedImages.getStatus() != AsyncTask.Status.RUNNING) {
			layoutCachedImages = new LayoutCachedImageTask();
			if(Build.VERSION.SDK_INT >= 11){
				layoutCachedImages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				layoutCachedImages.execute();
			}
		}
		
		Log.d("Product Search onScroll", 
				String.format("Max Scroll=%s, Current Scroll=%s", 
					String.valueOf(maxScrollY),
					String.valueOf(y)));
	}
	
	/**
	 * Background pass over all rows: rows visible in svList get ImageViews created and images
	 * requested for their visible cards, while rows outside it have their ImageViews removed and
	 * bitmaps recycled; all view changes are posted to the UI thread.
	 */
	private class LayoutCachedImageTask extends AsyncTask<Void, Void, Void> {
		View currentView = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Row i is found by its "hly_i" tag, which only works while row tags match their
			// positions in lyList.
			for (int i = 0; i < lyList.getChildCount(); i++) {
				// Cancellation and pausing are checked at every loop level so the pass stops
				// quickly on onPause, refresh or Back.
				if(isCancelled() || !isActive) return null;	
				try{
				final ObservableHorizontalScrollView scroll_container = (ObservableHorizontalScrollView) lyList
						.findViewWithTag(String.format("hly_%s",
								String.valueOf(i)));
				final LinearLayout container = (LinearLayout) scroll_container
						.getChildAt(0);

				// getLocalVisibleRect overwrites the rectangle and returns true when any part of
				// the row is visible.
				Rect scrollBounds = new Rect();
				svList.getHitRect(scrollBounds);
				if (scroll_container.getLocalVisibleRect(scrollBounds)) {
					for (int j = 0; j < container.getChildCount(); j++) {
						if(isCancelled() || !isActive) return null;
						try{
						currentView = container.getChildAt(j);
						Offer item = (Offer) currentView.getTag();
						ProgressBar pb = (ProgressBar) currentView
								.findViewById(R.id.pb_image);
						ImageView iv = null;
						RelativeLayout lyImage = (RelativeLayout) currentView
								.findViewById(R.id.ly_image);
						int childCount = lyImage.getChildCount();
						for (int k = 0; k < childCount; k++) {
							if(isCancelled() || !isActive) return null;
							// Exact class comparison, so only plain ImageView children count,
							// which is the type these passes add.
							if (lyImage.getChildAt(k).getClass() == ImageView.class) {
								iv = (ImageView) lyImage.getChildAt(k);
								break;
							}
						}
						if (item != null && iv == null) {
							Rect h_scrollBounds = new Rect();
							scroll_container.getHitRect(h_scrollBounds);
							if (currentView
									.getLocalVisibleRect(h_scrollBounds)) {
								// Views may only be added on the UI thread, so creation is posted
								// there and this thread then waits for the new child.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ImageView iv = new ImageView(
												LBProductSearchImageListActivity.this);
										LayoutParams lyparams = new LayoutParams(
												LayoutParams.MATCH_PARENT,
												LayoutParams.MATCH_PARENT);
										lyparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
										iv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
										iv.setAdjustViewBounds(true);
										iv.setScaleType(ScaleType.FIT_CENTER);
										iv.setVisibility(View.GONE);
										((RelativeLayout) currentView
												.findViewById(R.id.ly_image))
												.addView(iv, lyparams);
									}
								});
								// Wait until the UI thread has added the ImageView
								while (iv == null) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
									}
									// After each 50 ms sleep ly_image is scanned again; a cancel
									// or pause returns from the task instead of waiting on.
									int childCount1 = lyImage.getChildCount();
									for (int k = 0; k < childCount1; k++) {
										if(isCancelled() || !isActive) return null;
										if (lyImage.getChildAt(k).getClass() == ImageView.class) {
											iv = (ImageView) lyImage.getChildAt(k);
											break;
										}
									}
								}
								// The current size of ly_image is passed as the target size of the
								// image.
								String url = item.getImageurl();
								ImageLoaderUtil.setImageToImageView(iv, pb, url, 
										lyImage.getWidth(), lyImage.getHeight());
							}
						} else if (item != null && iv.getDrawable() == null
								&& pb.getVisibility() != View.VISIBLE) {
							Rect h_scrollBounds = new Rect();
							scroll_container.getHitRect(h_scrollBounds);
							if (currentView
									.getLocalVisibleRect(h_scrollBounds)) {
								String url = item.getImageurl();
								ImageLoaderUtil.setImageToImageView(iv, pb, url, lyImage.getWidth(), lyImage.getHeight());
							}
						}
						}catch(Exception e){
							Log.e("LB_ProductSearchImageList:LayoutCachedImage Loop Add ImageView", (e.getMessage() != null)? e.getMessage() : "Null Exception");
						}
					}
				} else {// Remove All ImageViews from inner hly scrollView;
					// For a row outside the list viewport each card's ImageView holding a drawable
					// is removed on the UI thread and its bitmap recycled after it is detached.
					for (int j = 0; j < container.getChildCount(); j++) {
						if(isCancelled() || !isActive) return null;
						try{
						final View view = container.getChildAt(j);
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								RelativeLayout lyImage = (RelativeLayout) view.findViewById(R.id.ly_image);
								int childCount = lyImage.getChildCount();
								for(int k = 0; k < childCount; k++){
									if (lyImage.getChildAt(k).getClass() == ImageView.class){
										ImageView iv = (ImageView) lyImage.getChildAt(k);
										if(iv.getDrawable() != null){
											// The cast expects the image loader to have set a
											// BitmapDrawable.
											Bitmap bm = ((BitmapDrawable)iv.getDrawable()).getBitmap();
											iv.setImageResource(0);
											iv.setImageDrawable(null);
											lyImage.removeView(iv);
											if(bm != null) bm.recycle();
										}
										break;
									}
								}
							}
						});
						}catch(Exception e){
							Log.e("LB_ProductSearchImageList:LayoutCachedImage Loop Remove ImageView", (e.getMessage() != null)? e.getMessage() : "Null Exception");
						}
					}
				}
				}catch(Exception e){
					Log.e("LB_ProductSearchImageList:LayoutCachedImage Loop Containers", (e.getMessage() != null)? e.getMessage() : "Null Exception");
				}				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (layoutCachedImages != null) {
				layoutCachedImages.cancel(true);
			}
		}

		@Override
		protected void onCancelled(Void result) {
			// Clearing the field lets the next scroll or layout start a fresh pass.
			layoutCachedImages = null;
			Log.e("LoadImagesTask", "Canceled Task");
		}
	}
	
	/**
	 * Guard set while layoutImagesForRow runs, so a scroll event arriving during a pass is dropped
	 * instead of nesting.
	 */
	private boolean isLayoutOutRow;
	/**
	 * Runs on the UI thread for one row after a horizontal scroll: visible cards get an ImageView
	 * or a retried image load, and hidden cards with a drawable lose their ImageView and bitmap.
	 */
	private void layoutImagesForRow(HorizontalScrollView scrollView) {
		if(isLayoutOutRow) return;
		isLayoutOutRow = true;
		try{
			final LinearLayout container = (LinearLayout) scrollView.getChildAt(0);
			for (int j = 0; j < container.getChildCount(); j++) {
				View currentView = container.getChildAt(j);
				Offer item = (Offer) currentView.getTag();
				ImageView iv = null; final ProgressBar pb = (ProgressBar) currentView.findViewById(R.id.pb_image);
				RelativeLayout lyImage = (RelativeLayout) currentView.findViewById(R.id.ly_image);
				int childCount = lyImage.getChildCount();
				for (int k = 0; k < childCount; k++) {
					if (lyImage.getChildAt(k).getClass() == ImageView.class) {
						iv = (ImageView) lyImage.getChildAt(k);
						break;
					}
				}

				// The row's hit rectangle is passed to getLocalVisibleRect, which overwrites it,
				// so it is read again for each card.
				Rect scrollBounds = new Rect();
				scrollView.getHitRect(scrollBounds);
				if(iv == null){
					// Hidden cards without an ImageView are left as they are; one is only added
					// once the card is visible.
					if (currentView.getLocalVisibleRect(scrollBounds)) {
						final ImageView iv1 = new ImageView(this);
						LayoutParams lyparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						lyparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						iv1.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
						iv1.setAdjustViewBounds(true);
						iv1.setScaleType(ScaleType.FIT_CENTER);
						iv1.setVisibility(View.GONE);
						lyImage.addView(iv1, lyparams);
						lyImage.invalidate();
						if (item != null) {
							String url = item.getImageurl();
							ImageLoaderUtil.setImageToImageView(iv1, pb, url, 
									lyImage.getWidth(), lyImage.getHeight());
						}
					}
				}else { 
					if (currentView.getLocalVisibleRect(scrollBounds)) {
						if (item != null && iv.getDrawable() == null
							&& pb.getVisibility() != View.VISIBLE) {
							String url = item.getImageurl();
							ImageLoaderUtil.setImageToImageView(iv, pb, url, lyImage.getWidth(), lyImage.getHeight());
						}
					}else if( iv != null && iv.getDrawable() != null){ 
						// Remove ImageView
						Bitmap bm = ((BitmapDrawable)iv.getDrawable()).getBitmap();
						iv.setImageResource(0);
						iv.setImageDrawable(null);
						lyImage.removeView(iv);
						if(bm != null) bm.recycle();
					}
				}
			}
		}catch(Exception e){
			Log.e("LB_ProductSearchImageList:LayoutImagesForRow", (e.getMessage() != null)? e.getMessage() : "Null in layout images row");
		}
		// Reset after the try/catch so a failed pass does not leave the guard set and block later
		// passes.
		isLayoutOutRow = false;
	}}
