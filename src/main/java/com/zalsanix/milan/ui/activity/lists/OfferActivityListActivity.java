/*
 * Shows a pull-to-refresh list of NewsEvent items that a background task fills through two shared
 * singletons: MilanTaskRunnerManager runs the load and NewsEventsListManager holds the result.
 * onPostCreate chooses one of three paths: start a load, show progress for a load already running,
 * or render the list the manager already holds. onResume registers loadingNewsEventslistener with
 * the task runner again, and onDestroy and onBackPressed remove it. When a load finishes, the
 * listener copies the manager's list into _offerActivitiesList and runs returnRes, which rebuilds
 * the adapter. Tapping a row opens the event's detail screen, and the map button opens a map of
 * every event's locations.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferActivityShowActivity;
import com.zalsanix.milan.ui.adapters.OfferActivitiesAdapter;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.text.DateFormat;
import java.util.ArrayList;

public class OfferActivityListActivity extends ListAndBannerActivity{
	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";
	protected LinearLayout refresh_container;
    protected LinearLayout map_container;
    /**
     * Holds the manager's list as last read after a load or on resume; onMapClick walks this
     * reference rather than the adapter's copy.
     */
    protected ArrayList<NewsEvent> _offerActivitiesList;
	private OfferActivitiesAdapter offerActivityAdapter;

    protected MilanTaskRunnerManager taskManager;
    protected DateFormat df;
    protected NewsEventsListManager offerActivities;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Long-style date format built from the app's own locale instead of the device default.
        df = DateFormat.getDateInstance(DateFormat.LONG, ((MilanApp)getApplication()).getAppLocale());
        // Both managers are process-wide instances, so a load started from another screen is still
        // seen here through isLoadingNewsEvents().
        taskManager = MilanTaskRunnerManager.getInstance(milanapp);
        offerActivities = NewsEventsListManager.getInstance();

        /**
         * Set Views
         */
        list.setVisibility(View.VISIBLE);
        // Of the three list views the base screen offers, only the pull-to-refresh list stays
        // visible.
        svList.setVisibility(View.GONE);
        lyList.setVisibility(View.GONE);

        map_container = (LinearLayout) findViewById(R.id.header_map_container);
        
        HeaderTextView title = (HeaderTextView) findViewById(R.id.titleBarTitle);
        title.setText(R.string.title_news_events);

        ImageButton ib = (ImageButton)findViewById(R.id.header_button_home); 
        ib.setImageResource(R.drawable.header_button_radius);
       
        findViewById(R.id.mapBttn).setOnClickListener(onMapClick);

        /**
         * Set the Background Color
         */
        try{
        	getWindow().setBackgroundDrawableResource(R.color.color_white);
            // A transparent cache color hint keeps the list from painting a solid color behind
            // rows while it scrolls over the white window background.
            list.setCacheColorHint(0);

            /**
             * Set the OnItemClickListener for the list
             */
            list.setOnItemClickListener(OICL);
            list.setLockScrollWhileRefreshing(true);
            list.setShowLastUpdatedText(true);
            list.bringToFront();

            // The pull gesture goes through refresh(), so pulling while a load is already running
            // starts nothing new.
            list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refresh();
				}
			});
        	
        }catch (Exception e) {
        	TextView tv = new TextView(this);
        	tv.setText(getString(R.string.error) + ": " + e.getMessage());
			Log.e(MY_DEBUG_TAG, "MilanMarketPlaceOfferLoadingError", e);
			e.printStackTrace();
		}
        
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);

    	/**
    	 * When nothing has been loaded do the initial load. 
    	 */
    	if(!taskManager.isLoadingNewsEvents() && ! offerActivities.getHasList()){
    	 
    		// An initial load starts only if none is running and the manager has no list yet; a
    		// list that is already held is rendered without fetching again.
    		taskManager.startloadingNewsEvents(loadingNewsEventslistener);
    	}
    	/*
    	 * While a load is running show its progress.
    	 * */
    	else if(taskManager.isLoadingNewsEvents()){
    		showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
    	}
    	/**
    	 * Handle Returned data.
    	 */
    	else{
			_offerActivitiesList = offerActivities.getNewsEventsList();
			// On the main thread runOnUiThread runs the Runnable at once, so the adapter is
			// rebuilt before the refresh header is reset.
			runOnUiThread(returnRes);
			list.onRefreshComplete();
			hideLoadingStatusBar();
			offerActivities.isUpdated();
    	}
    	
    }


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the listener so the task runner no longer calls back into this destroyed
		// activity's views.
		taskManager.removeNewsEventsListener();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		/*
		 * addListener
		 * */
		taskManager.setNewsEventsListener(loadingNewsEventslistener);
		/*
		 * When Resuming use updated list.
		 * */
		if(offerActivities.isUpdated()){
			// The screen is redrawn only when the manager reports an update; otherwise the adapter
			// keeps the rows it already shows.
			_offerActivitiesList = offerActivities.getNewsEventsList();
			runOnUiThread(returnRes);
			list.onRefreshComplete();
			hideLoadingStatusBar();
		}
		/*
		 * When Resuming while a load is running show the loading state.
		 * */
		else if(taskManager.isLoadingNewsEvents()){
			showLoadingCategories();
		}
		
	}

	@Override
	protected void refresh() {
		/*
		 * Start load if a load process has not been started.
		 * */
		if(!taskManager.isLoadingNewsEvents()){
    		// This guard keeps to one load at a time, even when a pull or a dialog retry comes in
    		// during a running load.
    		taskManager.startloadingNewsEvents(loadingNewsEventslistener);
    	}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        /**
         * Remove Listener when the activity falls off of the stack
         */
        taskManager.removeNewsEventsListener();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Asks the user to retry the load or to leave the screen.
	 */
	private void showAlertDialog(String title, String message){
		showConfirmationDialog(	getString(R.string.error), getString(R.string.warning_try_again_or_cancel_message),
								getString(R.string.menu_retry), getString(R.string.cancel), new DialogResponseListener() {
									
									@Override
									public void onDialogPositiveResponse(int responseCode) {
										// Code 1111 retries through refresh() and 3333 closes the
										// screen; any other code does nothing.
										switch (responseCode) {
									     case 1111: {
									    	 refresh();
									         break;
									     }
									     case 3333: {
									         finish();
									     }
									     }
										
									}
								} );
	}
	
	/**
	 * Rebuilds the list from the manager's data. The old adapter is cleared and notified first, so
	 * stale rows vanish even when the new result is empty.
	 */
	protected Runnable returnRes = new Runnable() {
        
        @Override
        public void run() {
        		hideLoadingStatusBar();
        		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
        		// Fetches the singleton again in case this Runnable runs while the field is still
        		// unset.
        		if (offerActivities == null)offerActivities =  NewsEventsListManager.getInstance();
        		if(offerActivityAdapter != null)
	            {
        			offerActivityAdapter.clear();
	                offerActivityAdapter.notifyDataSetChanged();
	            }
        		
	            if(offerActivities.getHasList()){
	            	showNoResutls(-1);
	            		
	            	// The adapter gets a shallow clone, so later adds or removes on the manager's
	            	// list do not change the rows on screen until returnRes runs again.
	            	offerActivityAdapter = new OfferActivitiesAdapter(OfferActivityListActivity.this, R.layout.milan_lib_ui_list_item_news_event, (ArrayList<NewsEvent>) offerActivities.getNewsEventsList().clone());
	            	list.setAdapter(offerActivityAdapter);
	            	
	            	findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
	            }
	        	else{
	        		// With no list held, the empty state is shown instead, and the map header
	        		// stays hidden.
	        		showNoResutls(NO_OFFERS);
	        	}
        		
        }
    };
    
    protected AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        	// Rows whose id is -1 are ignored; for other rows, position is passed straight to the
        	// adapter's getItem.
        	if(id != -1){
        		final NewsEvent clickedOfferActivity = offerActivityAdapter.getItem(position);

        		if(clickedOfferActivity!= null){
	            	loadNewsEvent(clickedOfferActivity);
        		}
        	}
        }
    };
    

    protected View.OnClickListener onMapClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Flattens every event's locations into one list in list order. For example, events
			// with two and zero locations give a two-entry list, and a result of zero entries
			// opens no map.
			ArrayList<BasicLocation> locList = new ArrayList<BasicLocation>();
			for(NewsEvent evt : _offerActivitiesList){
				for(BasicLocation loc : evt.get_locations()){
					locList.add(loc);
				}
			}

			if(!locList.isEmpty()){
				Intent intent = new Intent(OfferActivityListActivity.this, LocationsMapActivity.class);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_basic_locs", locList);
				intent.putExtra("trackerViewName", getString(R.string.title_news_events) + " Map");
		        startActivity(intent);
			}
		}
	};
	
	protected LoadingDataInterfaces.LoadingDataListener loadingNewsEventslistener = new LoadingDataInterfaces.LoadingDataListener() {
		
		@Override
		public void onProgressUpdate(String update) {
			// A message counts as an error if it contains the literal "Error:" or the localized
			// error word followed by a colon; errors open the retry dialog, and anything else is
			// shown as progress text.
			if(update.contains("Error:") || update.contains(getString(R.string.error)+":")){
				showAlertDialog(getString(R.string.error), update);
			}else{
				showLoadingStatusBar(update);
			}
		}
		
		@Override
		public void onPreExecute() {
			// Hides the map, radius and refresh headers and the empty message while loading; the
			// progress bar is shown only when isHidden is false.
			map_container.setVisibility(View.GONE);
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
			showNoResutls(-1);
			findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
			if(!isHidden)	showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
		}
		
		@Override
		public void onPostExecute() {
			// The radius header comes back whatever the outcome, but the map header only returns
			// through returnRes.
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			/*
			 * Get the list from the list manager.
			 * */
			_offerActivitiesList = offerActivities.getNewsEventsList();
			list.onRefreshComplete();
			
			// Rows are rebuilt only when the manager both holds a list and reports it as updated;
			// every other case ends in the empty state.
			if(offerActivities.getHasList() && offerActivities.isUpdated()){
				runOnUiThread(returnRes);
			}
			else{
				showNoResutls(NO_OFFERS);
			}
			hideLoadingStatusBar();
		}
		

		
	};

    /**
     * Passes the whole event to the detail screen under its NEWS_EVENT_OBJ key, together with a
     * tracker name made from "Event: " and the headline.
     */
    protected void loadNewsEvent(NewsEvent obj){
        Intent intent = new Intent(OfferActivityListActivity.this, OfferActivityShowActivity.class);
        intent.putExtra(OfferActivityShowActivity.NEWS_EVENT_OBJ, obj);
        intent.putExtra("trackerViewName", "Event: " + obj.get_headline());
        startActivity(intent);
    }
}
