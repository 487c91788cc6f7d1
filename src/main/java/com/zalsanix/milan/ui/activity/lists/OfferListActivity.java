/*
 * Shows the top-ranked offers in a pull-to-refresh list backed by the OfferListManager singleton,
 * with loading run through the shared MilanTaskRunnerManager. onResume registers listeners and
 * then does one of three things: it attaches to a top-ten load already running, starts a load when
 * the manager has a list flag but no offers, or renders what is already held. Each load's
 * onPostExecute posts returnRes, which rebuilds the adapter from a clone of the manager's list,
 * restores the scroll position and starts loading offer locations. Tapping an item opens its store
 * from the location cache or through LoadLocationTask. The add-to-list button toggles the offer id
 * in SavedOffersPersistor and reloads favorites.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

public class OfferListActivity extends ListAndBannerActivity{

	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";

	OfferAdapter offerAdapter;
	MilanOfferLocationTask loadOfferLocationsTask;
	LocationLoader locationLoader;
	/**
	 * Chooses the adapter constructor in returnRes and whether list dividers are removed; set once
	 * in onCreate from a string resource.
	 */
	boolean _use_supermarket_offer_list_item;
	MilanTaskRunnerManager milanTaskManager;
	/**
	 * Holds the last tapped offer; it is not cleared after the store is opened or loaded.
	 */
	private Offer mClickedOffer;

	//Offer list manager for top 10 offer list
	private OfferListManager top10OffersListManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		
		top10OffersListManager = OfferListManager.getInstance();
		locationLoader = LocationLoader.getInstance(milanapp);
		milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);
		// Location updates are switched on only when no fixed location exists; onDestroy switches
		// them off again.
		if(locationLoader.getFixedLocation()==null)
			locationLoader.enableLocationManager(true);
		
		
		// Any resource value other than exactly "true" gives false.
		_use_supermarket_offer_list_item = (getString(R.string.use_supermarket_offer_list_item).contentEquals("true")) ? true : false;
		tvHeaderText.setText(R.string.title_top_ranked_deals);
		setTitle(getString(R.string.title_top_ranked_deals));
		
		// Refreshing goes through the pull gesture (onRefresh calls refresh) rather than the
		// header refresh container.
		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
		
		try {
			getWindow().setBackgroundDrawableResource(R.color.color_white);
			list.setCacheColorHint(0);
			list.setOnItemClickListener(OICL);
			list.setLockScrollWhileRefreshing(true);		
			list.setShowLastUpdatedText(true);

			list.bringToFront();	
			
			list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

				public void onRefresh() {
					refresh();
				}
			});
			
			if(_use_supermarket_offer_list_item){
				list.setDividerHeight(0);
			}		
			// If a category load is already running at creation, the radius and map headers stay
			// hidden until returnRes makes them visible.
			if(milanTaskManager.isLoadCategoriesRunning()){
				showLoadingCategories();
				findViewById(R.id.header_radius_container).setVisibility(View.GONE);
				findViewById(R.id.header_map_container).setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			TextView tv = new TextView(this);
			tv.setText(getString(R.string.error)+": "+e.getMessage());
			Log.e(MY_DEBUG_TAG, "MilanMarketPlaceOfferLoadingError", e);
			e.printStackTrace();
		}	
	}

	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
			
			// The row id, not the position, is cast to int and used as the adapter index, which
			// relies on the adapter's ids matching its item positions; -1 rows are ignored.
			if(id!=-1){
				mClickedOffer = offerAdapter.getItem((int)id);	
				if(mClickedOffer!=null){
					// A cache hit opens the store at once; a miss fetches the location by location
					// id and category id.
					if (offerLocationCacheManager.getOfferLocations().containsKey(mClickedOffer.getLocation_id())){
						viewStore((Loc) offerLocationCacheManager.getOfferLocations().get(mClickedOffer.getLocation_id()));						
					} else {
						new LoadLocationTask().execute(mClickedOffer.getLocation_id(),mClickedOffer.getCategory_id());
					}
				}
			}
		}
	};

	private View.OnClickListener _onAddToListClick = new View.OnClickListener(){
		public void onClick(View v) {
			boolean has_id=false;
			// The offer id comes from the tapped view's tag; String.valueOf turns a null tag into
			// "null".
			String offer_id = String.valueOf(v.getTag());
			Object[] savedOffers = SavedOffersPersistor.getAllIds(milanapp).toArray();
			// Linear scan over every saved id comparing string forms; has_id decides whether this
			// click adds or removes.
			for(Object f:savedOffers){
				if (String.valueOf(f).contentEquals(offer_id)){
					has_id = true;
				}
			}
			// On add, the id is stored as both key and value, then favorites reload over the full
			// range, e.g. with 3 saved ids afterwards startLoadingFavoriteOffers(ids, 1, 3).
			if(!has_id){
				SavedOffersPersistor.addId(milanapp,offer_id,offer_id);
				savedOffers = SavedOffersPersistor.getAllIds(milanapp).toArray();				
				FavoriteOffersListManager.getInstance(null, null).startLoadingFavoriteOffers(savedOffers, 1, savedOffers.length);
				offerAdapter.notifyDataSetChanged();
			} else {				
				// On removal a toast confirms it; favorites reload from the reduced id list.
				SavedOffersPersistor.removeId(milanapp,offer_id);
				savedOffers = SavedOffersPersistor.getAllIds(milanapp).toArray();
				FavoriteOffersListManager.getInstance(milanapp,null).startLoadingFavoriteOffers(savedOffers, 1, savedOffers.length);
				Toast.makeText(getApplicationContext(),
						R.string.coupon_removed_offer, Toast.LENGTH_SHORT)
						.show();
				// Redraws rows so the button reflects the new saved state.
				offerAdapter.notifyDataSetChanged();				
			}
		}
	};

	@Override
	public void onBackPressed(){
		
		// Listeners are detached before leaving so running tasks stop calling back into this
		// activity.
		milanTaskManager.removeCategoryListener();
		milanTaskManager.removeTopTenOffersListener();
		
		// When categories have been updated the activity calls finish() directly instead of the
		// default back handling.
		if(!milanTaskManager.hasCategoriesUpdated()){
			super.onBackPressed();
		}else{
			finish();
		}	
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The category listener is set on every resume and removed only in onBackPressed.
		milanTaskManager.setCategoryListener(loadCategoriesListener);
		
		if(milanTaskManager.isLoadingTopTenOffers()){
			milanTaskManager.setTopTenOffersListener(loadOffersListener);
			showLoadingCategories();
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
		}else if(top10OffersListManager.getHasList() && top10OffersListManager.getOfferList().size() < 1){
			showLoadingCategories();
			milanTaskManager.startLoadTopTenOffers(loadOffersListener,0);
		}else{
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			// Called on the UI thread, so the list is rebuilt from the manager's current offers
			// right away.
			runOnUiThread(returnRes);
			
			if(milanTaskManager.isLoadCategoriesRunning() || milanTaskManager.isLoadingTopTenOffers()){
				showLoadingCategories();
			}
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Marks the activity as hidden for the parent class.
		this.isHidden = true;		
	}	

	@Override
	public void onDestroy() {
		locationLoader.enableLocationManager(false);
		// The adapter is detached before the parent's teardown runs.
		list.setAdapter(null);
		super.onDestroy();
	}
	
	@Override
	protected void refresh(){
		// Only one load at a time: if categories or top-ten offers are loading, the user gets a
		// wait message instead.
		if(!milanTaskManager.isLoadCategoriesRunning() && !milanTaskManager.isLoadingTopTenOffers()){
			milanTaskManager.startLoadTopTenOffers(loadOffersListener,0);
		}else{
			Toast.makeText(this, getString(R.string.progress_text_please_wait)+", "+getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
		}
	}
	
	private Runnable returnRes = new Runnable() { 
		public void run() {
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			hideLoadingStatusBar();
			
			int index;
	        int top;

	        // Remember the scroll position so it can be restored after the adapter is replaced
	        index = list.getFirstVisiblePosition();
	        // Pixel offset of the first visible row, 0 when the list has no children; e.g. index 4
	        // and top -30 put row 4 back 30 pixels above the list's top edge.
	        View v = list.getChildAt(0);
	        top = (v == null) ? 0 : v.getTop();

	        // Clearing only empties the old adapter's own clone; the manager's list stays intact.
	        if(offerAdapter!=null){
	        	offerAdapter.clear();
	        	offerAdapter.notifyDataSetChanged(); 
	        }
			// No list, or an empty one, shows the NO_OFFERS message and ends the refresh
			// animation.
			if(!top10OffersListManager.getHasList() || top10OffersListManager.getOfferList().size() < 1){
				showNoResutls(NO_OFFERS);
				list.onRefreshComplete();
			} else {				
				// Passing -1 instead of a message code hides the no-results message.
				showNoResutls(-1);
				if(_use_supermarket_offer_list_item){					
					// The adapter gets a clone so its clear() on the next rebuild cannot empty the
					// manager's list.
					offerAdapter = new OfferAdapter(OfferListActivity.this, R.layout.milan_lib_ui_list_item_offer, (ArrayList<Offer>)top10OffersListManager.getOfferList().clone(), false, false, null, _onAddToListClick);
				} else {
					offerAdapter = new	OfferAdapter(OfferListActivity.this, R.layout.milan_lib_ui_list_item_offer, (ArrayList<Offer>)top10OffersListManager.getOfferList().clone(), false, null);						
				}
				list.setAdapter(offerAdapter);
				findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);	
				list.onRefreshComplete();
				// Locations are loaded for the manager's list, not the adapter's copy.
				startLoadingOfferLocations();				
			}	
			// Scroll restore runs in both branches, after the adapter swap.
			list.setSelectionFromTop(index, top);
		}
	};
	
	private LoadingDataInterfaces.LoadingDataListener loadCategoriesListener = new LoadingDataInterfaces.LoadingDataListener(){
		public void onProgressUpdate(String result) {
			// Errors are detected by substring, either "Error:" or the localized error word plus a
			// colon; an error shows an alert and cancels the category load.
			if(result.contains("Error:") || result.contains(getString(R.string.error)+":")){
				showAlert(getString(R.string.error), result, null);
				milanTaskManager.cancelLoadCategories();
			}
			else {
				showLoadingStatusBar(result);
				findViewById(R.id.header_map_container).setVisibility(View.GONE);	
			}
		}
		public void onPreExecute() {
			showLoadingCategories();
			((ProgressBar)findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
		}
		public void onPostExecute() {
			hideLoadingStatusBar();
			runOnUiThread(returnRes);			
		}
	};
	
	LoadingDataInterfaces.LoadingDataListener loadOffersListener = new LoadingDataInterfaces.LoadingDataListener(){
		// Progress text from the offers load is ignored.
		public void onProgressUpdate(String result) {
		}
		public void onPreExecute() {
			showLoadingCategories();
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
		}
		public void onPostExecute() {
			hideLoadingStatusBar();
			runOnUiThread(returnRes);					
		}
	};
	
	private void startLoadingOfferLocations(){
		loadOfferLocationsTask = MilanOfferLocationTask.getNewInstance(milanapp, null);
		// A new task instance is created for every call, with null as its second argument.
		loadOfferLocationsTask.execute(top10OffersListManager.getOfferList().toArray());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No item is handled here; every selection goes to the superclass.
		switch (item.getItemId()) {	
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from request code 1 is passed on as this activity's own result.
		if(requestCode == 1){			
			if(resultCode==Activity.RESULT_OK){
				setResult(Activity.RESULT_OK);
			}
		}
	}	
	
	public void onClickMap(View v){
		try{
			
			// With an empty list nothing happens; otherwise the map gets the offers, the title and
			// a tracker view name of the title plus " Map".
			if(!OfferListManager.getInstance().getOfferList().isEmpty()){
				
				Intent intent = new Intent(OfferListActivity.this, LocationsMapActivity.class);			
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", 
						OfferListManager.getInstance().getOfferList());
				String title = getString(R.string.title_top_ranked_deals);
				intent.putExtra("MapTitle", title);
				intent.putExtra("trackerViewName", title+" Map");
				startActivity(intent);

			}
		}catch(Exception e){
			// Any failure while building or starting the map intent is shown as an error alert
			// with the exception message.
			showAlert(getString(R.string.error), e.getMessage(),null);
		}
		
	}
	
}
