/*
 * Shows a pull-to-refresh list of locations near the user, loaded page by page through the
 * LocationsNearListManager instance. onResume registers a loading listener and starts the first
 * load when the manager is neither loading nor holding a list. The listener hides the header
 * controls while loading, then posts returnRes when a page arrives. returnRes rebuilds the adapter
 * from a copy of the manager's full list on page 1 and appends only the last loaded page after
 * that, and the scroll listener asks for the next page once the end is visible and hasMore is set.
 * When the app enables the search bar, the keyword is stored in shared preferences and read back
 * into every load.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.LocationsListAdapter;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

public class LocationsNearListActivity extends ListAndBannerActivity
{
	private final String MY_DEBUG_TAG="MilanMarketplaceDebugTag";
	private Category currentCategory;
	/**
	 * Copied from the manager after each load; the scroll listener only requests another page
	 * while this is true.
	 */
	private boolean hasMore = false;
	/**
	 * Set when a load starts (scroll, refresh or onPreExecute) and cleared in onPostExecute, so
	 * scroll callbacks cannot start a second load while one is running.
	 */
	private boolean isLoading = false;
	private LocationsListAdapter locationAdapter = null;
	/**
	 * Holds the manager's own list reference, not a copy; it is what the map button hands to the
	 * map screen.
	 */
	private ArrayList<Loc> locationsList;
	OfferBannersManager offerBannersManager;
	LocationsListManager localBuzzListManager;	
	LocationsListsCacheManager locationsListsCacheManager;
	LocationsNearListManager locationListManager;
	LocationLoader locationLoader;
	
	
	/**
	 * Posted to the UI thread after a load finishes: restores the header buttons, ends the
	 * pull-to-refresh state and shows the manager's data, fetching the manager again if the field
	 * is null.
	 */
	private Runnable returnRes = new Runnable(){
		 public void run()
		 {
			 hideLoadingStatusBar();
			 findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			 findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);			 
			 findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
			 list.onRefreshComplete();
			 if (locationListManager == null)
			 {
				 locationListManager = LocationsNearListManager.getInstance((MilanApp) getApplication());
			 }
				 
			 
			 if(locationAdapter!=null)
			 {
				 // Page 1 means a fresh load: rebuild the adapter; later pages are appended
				 if(locationListManager.getPageNum()==1)
				 {
					 locationAdapter.clear();
					 locationAdapter.notifyDataSetChanged();
					 if(locationListManager.getHasList())
					  {
					  // -1 is passed here and in onPreExecute when results are about to show,
					  // while NO_LOCATIONS is passed when the list is empty.
					  showNoResutls(-1);
					  // The adapter gets a clone of the manager's ArrayList, so later changes to
					  // either list object do not change the other's membership.
					  locationAdapter = new LocationsListAdapter(LocationsNearListActivity.this, R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) locationListManager.getLocationList().clone());
					  list.setAdapter(locationAdapter);
					  findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
					  // The scroll listener is attached only once a list exists; refresh detaches
					  // it, so paging cannot run against a list being rebuilt.
					  list.setOnScrollListener(onscroll);
					  }
					  else
					  {
					      showNoResutls(NO_LOCATIONS);
					  }
				  }
				  else 
					  locationAdapter.addAllLocations(locationListManager.getLastPageLoadedList());
			 }
				
			 else
			 {
				 // First display with no adapter yet: same build as the page-1 case, without
				 // clearing anything.
				 if(locationListManager.getHasList())
				  {
				  locationAdapter = new LocationsListAdapter(LocationsNearListActivity.this, R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) locationListManager.getLocationList().clone());
				  list.setAdapter(locationAdapter);
				  findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
				  list.setOnScrollListener(onscroll);
				  }
				  else
				  {
				      showNoResutls(NO_LOCATIONS);
				  }
			 }
				 
		 }
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The managers come from getInstance, and onPostCreate reads whatever list the near-list
		// manager already holds.
		locationsListsCacheManager = LocationsListsCacheManager.getInstance();
		localBuzzListManager = LocationsListManager.getInstance();	
		locationLoader = LocationLoader.getInstance(milanapp);
		locationListManager = LocationsNearListManager.getInstance(milanapp);
		getWindow().setBackgroundDrawableResource(R.color.color_white);
		// A category with id and parent id -1 stands for this screen; its id is only used as the
		// category string when recording viewed locations.
		currentCategory = new Category();
		currentCategory.setId(-1);
		currentCategory.setParent_id(-1);
		currentCategory.setName(getString(R.string.title_locations_near));
		list.setVisibility(View.VISIBLE);
		svList.setVisibility(View.GONE);
		lyList.setVisibility(View.GONE);
		tvHeaderText = (HeaderTextView)findViewById(R.id.titleBarTitle);
		tvHeaderText.setText(R.string.title_locations_near);
		
		findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
		Button btnMap = (Button) findViewById(R.id.mapBttn);
		btnMap.setOnClickListener(OnButtonClickListener);

		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
		
		// Search bar wiring, used only when the app enables it; both the button and the Enter key
		// save the keyword and then reload.
		if (milanapp.usesLocationsNearSearchBar())
		  {
			
			getWindow().setSoftInputMode(2);
			lySearchBar.setVisibility(View.VISIBLE);
			txtSearch.clearFocus();
			lySearchBar.requestFocus();
			
			btnSearch.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(),0,result);
					// The keyword must be committed before refresh, because every load reads it
					// back from searchPref.
					SharedPreferences.Editor edit = searchPref.edit();
				    edit.putString("milan_search_store_keyword", txtSearch.getText().toString());
				    edit.commit();
					refresh();
					
				}
    						 
			  });
			
			// Restores the last saved keyword so the box matches what loads will search for.
			txtSearch.setText(searchPref.getString("milan_search_store_keyword", ""));
			txtSearch.setOnKeyListener(new View.OnKeyListener(){
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					boolean ret = false;
					// Only the key-down of Enter is handled, so the matching key-up does not
					// trigger a second refresh; returning true consumes the event.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						if(keyCode == KeyEvent.KEYCODE_ENTER)
						{
							imm.hideSoftInputFromWindow(v.getWindowToken(),0,result);
							SharedPreferences.Editor edit = searchPref.edit();
						    edit.putString("milan_search_store_keyword", txtSearch.getText().toString());
						    edit.commit();
							refresh();
							ret = true;
							
						}
						
												
					}
					return ret;
				}
			});
		  }
		
    	// Any exception while configuring the list is logged under MY_DEBUG_TAG and the activity
    	// carries on.
    	try
    	{
    	getWindow().setBackgroundDrawableResource(R.color.color_white);
    	list.setCacheColorHint(0);
    	list.setOnItemClickListener(OICL);
		// Scrolling is locked while a pull-to-refresh is running, and a pull calls refresh like
		// the menu item does.
		list.setLockScrollWhileRefreshing(true);
		list.setShowLastUpdatedText(true);
		list.bringToFront();
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refresh();
			}
		});

    	}
    	catch (Exception ex)
    	{
    		TextView tv = new TextView(this);
    		tv.setText(getString(R.string.error) + ": " + ex.getMessage());
    		Log.e(MY_DEBUG_TAG,"MilanMarketPlaceOfferLoadingError",ex);
    		ex.printStackTrace();
    	}
    	
		isBuzz = false;
		

	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		
			// When the manager already has a list, it is shown at once without a new load, the
			// view is recorded for tracking, and hasMore is taken from the manager.
			locationsList =  locationListManager.getLocationList();
			if (locationsList != null)
			{ 
			  if(locationListManager.getHasList())
			  {
				 list.onRefreshComplete();
				 this.runOnUiThread(returnRes); 
			  
				 TrackUtil.GetInstance().recordLocationsViewed(locationListManager.getLocationList(), String.valueOf(currentCategory.getId()), (MilanApp)getApplication());
				 hasMore = locationListManager.getHasMore();
			  }
			  
			 
			}
		
	}
	
	
	@Override
	public void onBackPressed() {
		// Both branches call super; only when the info panel is hidden is the loading listener
		// cleared so the manager stops calling back.
		if( svBuzzInfo.getVisibility() != View.VISIBLE )
		{
			super.onBackPressed();
			locationListManager.setLoadingListener(null);
			return;
		}
		super.onBackPressed();
	}
	
	LoadingDataInterfaces.LoadingDataListener  loadingLocationsListerner = new LoadingDataInterfaces.LoadingDataListener() {
		
		public void onPreExecute() {
			// The radius and map buttons are hidden during a load, so the map cannot open on a
			// partly loaded list.
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
			findViewById(R.id.header_map_container).setVisibility(View.GONE);	
			if( !isLoading )
			{
				isLoading = true;
			    showLoadingCategories();
			    showNoResutls(-1);
    		}else
    		{    			
    			showLoadingCategories();
    		}
		}
		
		public void onProgressUpdate(String status) {
		}
		
		// Takes the manager again, copies hasMore and clears isLoading before posting returnRes,
		// so the next end-of-list scroll can request another page; any exception opens the retry
		// dialog.
		public void onPostExecute() {
			try
			{
				locationListManager = LocationsNearListManager.getInstance(milanapp);
				hasMore = locationListManager.getHasMore();
				if (locationListManager.getHasList() )
				{
				  locationsList = locationListManager.getLocationList();
				}
				else
				{
     				showNoResutls(NO_LOCATIONS);
				}

				dismissLoadingDialog();
				hideLoadingStatusBar();
				list.onRefreshComplete();
				isLoading = false;

				
				LocationsNearListActivity.this.runOnUiThread(returnRes);
			} catch (Exception e)
			{
				showAlertDialog( getString(R.string.error) ,  getString(R.string.warning_try_again_or_cancel_message) );
			}
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			
		}
	};
	

	
	AdapterView.OnItemClickListener OICL =new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	    {
			// Rows reporting id -1 are ignored; other rows open the store for the adapter item at
			// that position.
			if (id != -1L)
			{
				Loc clickedLocation = locationAdapter.getItem(position);
				if (clickedLocation != null)
				{
					viewStore(clickedLocation);
				}
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Location updates are switched off while the screen is paused.
		locationLoader.enableLocationManager(false);
	};
	
	@Override
	protected void onDestroy() {
		// The listener is cleared before destruction so the manager does not call back into a
		// finished activity.
		locationListManager.setLoadingListener(null);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
				
		// Registered on every resume. Three cases follow: nothing loaded and nothing loading
		// starts a load, a load in progress shows the loading state, otherwise the header buttons
		// are shown.
		locationListManager.setLoadingListener(loadingLocationsListerner);
		
		
		if( !locationListManager.isLoadingLocations() && !locationListManager.getHasList() )
		{
			if(milanapp.usesLocationsNearSearchBar())
			{
				
				locationListManager.startLoadingLocationsNear(loadingLocationsListerner, 10, searchPref.getString("milan_search_store_keyword",""));
				
			}
			else
			{
			
			locationListManager.startLoadingLocationsNear(loadingLocationsListerner,10);
			}
			showLoadingCategories();
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
		}	
		else if (locationListManager.isLoadingLocations())
		    
		{
			showLoadingCategories();
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
		}
		else
		{				
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// For request code 1 with RESULT_OK, cached location lists are dropped, the loading
			// state shown, and RESULT_OK passed on to this screen's caller.
			case 1:
				if (resultCode == RESULT_OK) {
					LocationsListsCacheManager.getInstance().removeAll();
				    showLoadingCategories();
				    setResult(RESULT_OK);
				}
				break;
    	}
	}	
	View.OnClickListener OnButtonClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (v.getId() == R.id.mapBttn)
			{										
				Intent i = new Intent(LocationsNearListActivity.this, LocationsMapActivity.class);
				// Passes the same list reference the screen shows; it stays null if no load has
				// finished yet.
				i.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", locationsList);
                i.putExtra("trackerViewName", "Merchants Near Map");
				startActivity(i);
			}
		}
		
	};
	

	
	AbsListView.OnScrollListener onscroll = new AbsListView.OnScrollListener()
	{
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
	     
			// The keyboard is hidden on every scroll callback, including ones not caused by the
			// user.
			imm.hideSoftInputFromWindow(txtSearch.getWindowToken(),0,result);
			// Load the next page once the end of the list is reached
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& !isLoading)
			{
				// No more pages: just clear the status bar.
				if (hasMore == false)
				{
					hideLoadingStatusBar();
				} else
				{
					if ( !isLoading )
    				{
						isLoading = true;
					    
						if(milanapp.usesLocationsNearSearchBar())
						{
							locationListManager.startLoadingLocationsNear(loadingLocationsListerner, 10, searchPref.getString("milan_search_store_keyword",""));	
						}
						else
						{
						    locationListManager.startLoadingLocationsNear(loadingLocationsListerner, 10);
						}
    				}
				}
			}

		}
	};
	
	/**
	 * Swaps the button image while pressed and back on any other action; returning false lets the
	 * click still be handled.
	 */
	View.OnTouchListener OnButtonTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					((ImageButton)v)
							.setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
					break;
				default:
					((ImageButton)v)
							.setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
					break;
			}
			return false;
		}
	};
	
	@Override
	public void onClickMenu(View v) {
		this.openOptionsMenu();
	}
	
	private void showAlertDialog(String title, String message)
	{ 
		// The positive response code 1111 reloads the list and 3333 closes the screen; other codes
		// do nothing.
		showConfirmationDialog(getString(R.string.error), getString(R.string.warning_try_again_or_cancel_message), getString(R.string.menu_retry), getString(R.string.cancel), new DialogResponseListener() {
			public void onDialogPositiveResponse(int responseCode) {
				switch(responseCode)
				{
				  case 1111:
				  {
					  refresh();
					  break;
				  }
				  case 3333:
				  {
					  finish();
					  break;
				  }
				}
			}
		});
		
	};
	
	
	/**
	 * Handles item selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// This menu item reloads the list; all other items go to the base class.
		if (item.getItemId() == R.id.menu_app_locations_near)
		{
			refresh();
			handled = true;
		} else
			handled = super.onOptionsItemSelected(item);

		return handled;
	}
	
	
	

	@Override
	protected void refresh()
	{
		// Discards the current list, detaches paging, scrolls to the top and starts a fresh first
		// page unless a load is already running, in which case a wait message is shown instead.
		locationListManager.destroyList();
		if (locationListManager == null)
		{
			locationListManager = LocationsNearListManager.getInstance((MilanApp)getApplication());
		}

			locationListManager.destroyList();
			list.setOnScrollListener(null);
			list.scrollTo(0, 0);
			if (!locationListManager.isLoadingLocations())
			{
				// Marked as loading before the call so scroll events during the reload cannot
				// queue another page.
				isLoading = true;
				if(milanapp.usesLocationsNearSearchBar())
				{
					locationListManager.startLoadingLocationsNear(loadingLocationsListerner, 10, searchPref.getString("milan_search_store_keyword",""));	
				}
				else
				{
				  locationListManager.startLoadingLocationsNear(loadingLocationsListerner, 10);
				}
			} else {
				Toast.makeText(
						this,
						getString(R.string.progress_text_please_wait) + ", "
								+ getString(R.string.warning_updating_list),
						Toast.LENGTH_LONG).show();
			}}
	
}
