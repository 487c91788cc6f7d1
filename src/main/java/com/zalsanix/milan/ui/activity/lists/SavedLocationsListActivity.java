/*
 * Shows the user's saved locations in a pull-to-refresh list, with an edit mode for selecting and
 * deleting entries and a button that opens them on a map. SavedLocationsListManager loads the
 * locations and reports progress through loadingDataListener. When that listener's onPostExecute
 * gets action 1, populateList copies the manager's list into LocationsListAdapter and rewrites the
 * ids kept by SavedLocationsPersistor to match. onResume attaches the listener and starts a server
 * load if no list is held, and onBackPressed and onDestroy detach it again. Deleting removes the
 * selected ids from the persistor first, then asks the manager to push the saved list to the
 * server.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.milan.api.persistence.SavedLocationsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanLocationCacheCleaner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.LocationsListAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

public class SavedLocationsListActivity extends ListAndBannerActivity {

	private LocationsListAdapter locationsAdapter;
	private SavedLocationsListManager savedLocationsManager;
	private Button btnEdit, btnDeleteSelected;
	private RelativeLayout lyEditControls;
	private CheckBox ckbSelectAll;
	
	/**
	 * Set on the first populateList call, so TrackUtil records the viewed locations once per
	 * activity instance even though every reload repopulates the list.
	 */
	private boolean _recordedLocationsViewed;
	private final String MY_DEBUG_TAG = "SavedLocationsListActivity";
	
	// onClickListener for edit Controls
	View.OnClickListener editControlClick = new View.OnClickListener() {

		public void onClick(View v) {
			int viewId = v.getId();
			if( viewId == R.id.header_button_edit_offers ) {
				// The edit button's tag string is the edit-mode flag: "0" means off and "1" means
				// on. onCreate sets "0" so the tag is never null on the first click.
				if( btnEdit.getTag().toString().contentEquals("0") ){
					btnEdit.setTag("1");
					btnEdit.setText("X");
					btnEdit.setTypeface(Typeface.DEFAULT_BOLD);
					lyEditControls.setVisibility(View.VISIBLE);
					// While editing, the banner and the refresh and map header items are hidden,
					// so only the edit controls act on the list.
					bannerView.setVisibility(View.GONE);
					findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
					findViewById(R.id.header_map_container).setVisibility(View.GONE);
					locationsAdapter.setEditMode(true);
				} else{
					btnEdit.setTag("0");
					btnEdit.setText("");
					lyEditControls.setVisibility(View.GONE);
					// Leaving edit mode brings the banner back through refreshBanner and shows the
					// map button again.
					refreshBanner();
					findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
					locationsAdapter.setEditMode(false);
				}
			} else if( viewId == R.id.btn_delete_selected ) {
				// The delete button only opens a confirmation dialog; nothing is removed unless
				// the dialog returns a positive response.
				showDeleteConfirmation(v.getId());
			}
		}
	};
	
	// onCheckedChangeListener for edit Controls
	CompoundButton.OnCheckedChangeListener selectAllChanged = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking or unchecking select-all applies to every row through the adapter.
			// checkSelectAll detaches this listener when the checkbox has to change without
			// affecting the rows.
			locationsAdapter.setAllLocationsSelected(isChecked);
		}
	};
	
	// OnItemClickListener for the list
	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Loc location = locationsAdapter.getItem(position);
			if( location != null ){
				// The visibility of the edit controls decides what a tap does. In normal mode it
				// opens the store; in edit mode it flips that row's selection by id, using the
				// inverse of the row checkbox's current state.
				if( lyEditControls.getVisibility() == View.GONE ){
					viewStore(location);
				} else{
					CheckBox ckbSelected = (CheckBox) view.findViewById(R.id.ckbSelected);
					locationsAdapter.setLocationSelected(
							String.valueOf(locationsAdapter.getItem(position).getId()),
							!ckbSelected.isChecked());
				}
			}
		}
	};
	
	// loading locations delegate
	SavedLocationsListManager.LoadingSavedLocationsListener loadingDataListener = new SavedLocationsListManager.LoadingSavedLocationsListener() {
		@Override
		public void onProgressUpdate(String value) {
			showLoadingStatusBar(value);
		}
		@Override
		public void onPreExecute(int action) {
			// Action 0 empties the adapter before loading, while action 1 leaves the current rows
			// visible and only shows the status bar.
			switch( action ) {
				case 0:
					// clear the list and show the status update bar
					if( locationsAdapter != null )
						locationsAdapter.clear();
					showLoadingStatusBar(getString(R.string.warning_updating_list));
					break;
					
				case 1:
					// here we only show the status update bar
					showLoadingStatusBar(getString(R.string.warning_updating_list));
					break;
			}
		}
		@Override
		public void onPostExecute(int action) {
			// Completing action 0 calls refresh(), which starts a server update unless one is
			// already running. Completing action 1 hides the bar, ends the pull-to-refresh
			// animation and rebuilds the rows.
			switch( action ) {
				case 0:
					refresh();
					break;
					
				case 1:
					hideLoadingStatusBar();
					list.onRefreshComplete();
					populateList();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);		
		setTitle(getString(R.string.title_favorite_offers));
		
		// The manager comes from getInstance with the application object, so the cached list and
		// loading state are read from it rather than kept by this activity.
		savedLocationsManager = SavedLocationsListManager.getInstance(milanapp);
		
		lyEditControls = (RelativeLayout) findViewById(R.id.lyEditControls);
		ckbSelectAll = (CheckBox) findViewById(R.id.ckb_select_all);
		ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);
		btnDeleteSelected = (Button) findViewById(R.id.btn_delete_selected);
		btnDeleteSelected.setOnClickListener(editControlClick);
		
		btnEdit = (Button) findViewById(R.id.header_button_edit_offers);
		// Starts out of edit mode; editControlClick reads this tag on every click.
		btnEdit.setTag("0");
		btnEdit.setOnClickListener(editControlClick);

		// Any exception while configuring the list is logged and shown as a toast instead of
		// ending onCreate abruptly.
		try {
			
			getWindow().setBackgroundDrawableResource(R.color.color_white);
			list.setCacheColorHint(Color.TRANSPARENT);
			list.setOnItemClickListener(OICL);
			list.setLockScrollWhileRefreshing(true);
			list.bringToFront();
			list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				public void onRefresh() {
					refresh();
				}
			});
		}
		catch(Exception ex) {
			TextView tv = new TextView(this);
			tv.setText("Error: " + ex.getMessage());
			Log.e(MY_DEBUG_TAG,"Saved Locations Activity Create", ex);
			ex.printStackTrace();
			Toast.makeText(getApplicationContext(), "Exception in OfferList - " + ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// If the manager already holds a list, the rows are filled right away without waiting for
		// a load.
		if( savedLocationsManager.getHasList() )
			populateList();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		savedLocationsManager.setLoadingListener(loadingDataListener);
		// While a load is running, only the loading indicator is shown. A new server request is
		// made only when no list exists yet, and otherwise the rows filled in onPostCreate remain.
		if( savedLocationsManager.isLoadingLocations() ) {
			showLoadingCategories();
		} else if( !savedLocationsManager.getHasList() ) {
			savedLocationsManager.updateSavedLocationsFromServer();
		}
	}
	
	@Override
	public void onBackPressed() {	
		// clean up listeners before destroying the Activity
		savedLocationsManager.setLoadingListener(null);
		
		// When hasCategoriesUpdated reports true, the activity calls finish() directly instead of
		// using the default back handling.
		if( !MilanTaskRunnerManager.getInstance(milanapp).hasCategoriesUpdated() ){
			super.onBackPressed();
		} else{
			this.finish();
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Whatever title is passed in, the header text always shows the saved-stores string.
		tvHeaderText.setText(R.string.title_saved_stores);
	}
	
	@Override
	protected void refresh() {
		// Only one server update runs at a time; a request during a load just shows a please-wait
		// toast. The banner is refreshed in both cases.
		if( !savedLocationsManager.isLoadingLocations() ) {
			savedLocationsManager.setLoadingListener(loadingDataListener);
			savedLocationsManager.updateSavedLocationsFromServer();
		} else
			Toast.makeText(SavedLocationsListActivity.this,
					getString(R.string.progress_text_please_wait) + ", " +
					getString(R.string.warning_updating_list),
					Toast.LENGTH_LONG).show();
		
		refreshBanner();
	}


	/**
	 * populate ListView
	 */
	private void populateList() {
		
		// hide progressBar
		((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.GONE);
		
		// clean cache
		new MilanLocationCacheCleaner(false).execute();

		// store current position
		View v;
		// Saves the first visible position and the pixel offset of its top row, so the scroll
		// position survives replacing the adapter's data. For example, index 5 with top -20 is
		// restored by setSelectionFromTop(5, -20).
		int index = list.getFirstVisiblePosition();
	    v = list.getChildAt(0);
	    int top = (v == null) ? 0 : v.getTop();

		if( savedLocationsManager.getHasList() ){
			showNoResutls(-1);
			
			// populate adapter
			ArrayList<Loc> savedLocations = savedLocationsManager.getLocationList();
			
			if( !_recordedLocationsViewed ) {
				ArrayList<Loc> locations = savedLocationsManager.getLocationList();
				TrackUtil.GetInstance().recordLocationsViewed(locations, "0", milanapp);
				_recordedLocationsViewed = true;
			}
			
			if( locationsAdapter != null ){
				// ArrayList.clone makes a shallow copy. Changes to the adapter's list leave the
				// manager's list intact, while the Loc objects themselves are shared.
				locationsAdapter.setAllLocations((ArrayList<Loc>)savedLocations.clone());
			} else{
				locationsAdapter = new LocationsListAdapter(this, R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>)savedLocations.clone());
				list.setAdapter(locationsAdapter);
			}

			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_edit_container).setVisibility(View.VISIBLE);
			// The persisted ids are replaced as a whole by those of the current list. For example,
			// a list holding locations 7 and 9 leaves exactly "7" and "9" stored.
			SavedLocationsPersistor.removeAllIds(milanapp);
			ArrayList<String> ids = new ArrayList<String>();
			for( Loc l : savedLocations )
				ids.add(String.valueOf(l.getId()));
			SavedLocationsPersistor.addIds(milanapp, ids);
			
			// restore position
			list.setSelectionFromTop(index, top);
		} else{
			showNoResutls(NO_SAVED_LOCATIONS);
		}
	}
	
	public void onClickMap(View v) {
		try {
			// With no locations the method returns silently. Otherwise the whole list goes to the
			// map as a parcelable extra, along with the title and a tracker name built as the
			// title plus " Map".
			if( savedLocationsManager.getLocationList().isEmpty() ) 
				return;
				
			Intent i = new Intent(this, LocationsMapActivity.class);
			
			i.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", savedLocationsManager.getLocationList());
			String locationTitle = this.getString(R.string.title_saved_stores);
			i.putExtra("MapTitle", locationTitle);
			i.putExtra("trackerViewName", locationTitle + " Map");
			startActivity(i);
		} catch(Exception e) {
			Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();				
		}
	}
	
	/**
	 * When shouldUnselectAll is false, the listener is removed before setChecked so the adapter's
	 * per-row selections are not overwritten. When it is true, setChecked reaches
	 * setAllLocationsSelected. The listener is reattached in both cases.
	 */
	public void checkSelectAll(boolean value, boolean shouldUnselectAll) {
		// update the checkbox without triggering the listener
		if( !shouldUnselectAll )
			ckbSelectAll.setOnCheckedChangeListener(null);
			
		ckbSelectAll.setChecked(value);
		ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);
	}

	private void showDeleteConfirmation(int buttonID) {
		showConfirmationDialog(
				getString(R.string.saved_store_delete_confirmation_title),
				getString(R.string.saved_store_delete_selected_confirmation_title),
				null,
				null,
				new DialogResponseListener() {
			@Override
			public void onDialogPositiveResponse(int responseCode) {
				// Only response code 1111 acts. The selected ids are removed from the persistor
				// before leaving edit mode and before updateSavedLocationsToServer is called.
				switch( responseCode ) {
					case 1111:
						// prepare list
						ArrayList<String> locIds = new ArrayList<String>(
								locationsAdapter.getSelectedLocations());
						SavedLocationsPersistor.removeIds(milanapp, locIds);
						btnEdit.setText("");
						btnEdit.setTag("0");
						lyEditControls.setVisibility(View.GONE);
						locationsAdapter.setEditMode(false);
						savedLocationsManager.updateSavedLocationsToServer();
						break;
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Detaches the adapter and the loading listener before the activity is torn down.
		savedLocationsManager.setLoadingListener(null);
		list.setAdapter(null);
		super.onDestroy();
	}
	
}
