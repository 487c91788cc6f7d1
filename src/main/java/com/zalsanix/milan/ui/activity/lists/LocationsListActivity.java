/*
 * An Android screen that lists the locations of one category passed in the launching intent.
 * Ordinary categories are paged in through the shared LocationsListsCacheManager. The local-buzz
 * category is instead fetched as one list on a background task and kept in LocationsListManager.
 * In both cases the result ends in the returnRes runnable, which builds the list adapter or
 * appends to it. The scroll listener asks for further pages once the end of the list is visible,
 * with isLoading preventing duplicate requests. onResume registers the loading listeners, and
 * onBackPressed and onDestroy remove them, because the managers outlive this activity.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.LocationsListAdapter;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

public class LocationsListActivity extends ListAndBannerActivity {

	/**
	 * Holds references to the views of one location row: texts, image, distance, progress bar and
	 * deal and divider images.
	 */
	public static class ViewHolder {
		public TextView toptext;
		public TextView bottomtext;

		public ImageView image;
		public TextView distance;
		public ProgressBar pbLoader;
		public ImageView ivDeal;
		public ImageView imgDivider;
	}

	/**
	 * Intent extra key for the Category. onCreate reads it and dereferences it at once, so the
	 * activity must be started with this extra set.
	 */
	public static final String CATEGORY = "com.zalsanix.milan.api.pojo.Category";

	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";

	/**
	 * Set true when a load starts (onStart, the scroll trigger, the categories onPreExecute).
	 * Reset only when a non-empty page arrives or the buzz list finishes. The scroll listener
	 * checks it so one page is requested at a time.
	 */
	private boolean isLoading = false;
	/**
	 * Null until returnRes first shows data; returnRes chooses between building and updating the
	 * adapter by checking it.
	 */
	private LocationsListAdapter locationAdapter = null;
	private Category currentCategory;
	/**
	 * Cache and listener key, built as parent id + "~" + id; parent 3 and id 17 give "3~17".
	 */
	private String _key;

	/**
	 * Locations handed to the map screen; for paged categories it is replaced by the cache
	 * manager's list after each completed page.
	 */
	private ArrayList<Loc> locationsList;
	/**
	 * Most recent page only; returnRes appends it to the adapter when the cached page number is
	 * not 1.
	 */
	private ArrayList<Loc> lastPageLoaded;

	private AsyncTask<Void, Void, Void> getBuzzList;

	LocationsListManager localBuzzListManager;
	LocationLoader locationLoader;
	LocationsListsCacheManager locationsListsCacheManager;
	MilanTaskRunnerManager milanTaskManager;
	OfferBannersManager offerBannersManager;

	public LocationsListActivity() {
		super();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The singletons are fetched first because every later step and callback uses them.
		locationsListsCacheManager = LocationsListsCacheManager.getInstance();
		localBuzzListManager = LocationsListManager.getInstance();
		locationLoader = LocationLoader.getInstance(milanapp);
		milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);

		getWindow().setBackgroundDrawableResource(R.color.color_white);
		final Bundle extras = getIntent().getExtras();
		// No null check here, so a missing extra or a missing CATEGORY entry throws.
		this.currentCategory = (Category) extras.getParcelable(CATEGORY);
		// Only the pull-to-refresh list is shown; the other list containers from the base layout
		// are hidden.
		this.list.setVisibility(View.VISIBLE);
		this.svList.setVisibility(View.GONE);
		this.lyList.setVisibility(View.GONE);
		tvHeaderText = (HeaderTextView) findViewById(R.id.titleBarTitle);
		tvHeaderText.setText(this.currentCategory.getName());
		final Button btnMap = (Button) findViewById(R.id.mapBttn);
		btnMap.setOnClickListener(OnButtonClickListener);
		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
		try {

			getWindow().setBackgroundDrawableResource(R.color.color_white);

			this.list.setCacheColorHint(0); // Note: for transparent background

			this.list.setOnItemClickListener(this.OICL);

			// Scrolling is locked while a pull refresh runs, so the list cannot move during the
			// reload.
			this.list.setLockScrollWhileRefreshing(true);
			this.list.setShowLastUpdatedText(true);

			this.list.bringToFront();

			// Pulling the list down runs the same full reload as the retry dialog and
			// onActivityResult.
			this.list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {

						refresh();
					}
				});

			// A categories task may already be running from another screen, so the loading
			// indicator is shown straight away.
			if (milanTaskManager.isLoadCategoriesRunning()) {

				showLoadingCategories();
			}

		} catch (final Exception ex) {
			final TextView tv = new TextView(this);
			tv.setText(getString(R.string.error) + ": " + ex.getMessage());
			// Setup errors are logged and swallowed, so onCreate still reaches the key and
			// buzz-mode setup below.
			Log.e(MY_DEBUG_TAG, "MilanMarketPlaceOfferLoadingError", ex);
			ex.printStackTrace();

		}
		// Buzz mode is chosen only when the category name exactly matches the localized local-buzz
		// title string.
		this.isBuzz = currentCategory.getName().contentEquals(getString(R.string.title_local_buzz));

		this._key = currentCategory.getParent_id() + "~" + currentCategory.getId();

		if (milanTaskManager.isLoadCategoriesRunning()) {

			showLoadingCategories();
		}

	}

	@Override
	protected void onPostCreate(android.os.Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Buzz mode swaps the banner for the buzz info panel and wires its info button.
		if (isBuzz) {
			bannerView.setVisibility(View.GONE);
			((RelativeLayout) this.findViewById(R.id.rlBuzz)).setVisibility(RelativeLayout.VISIBLE);

			((ImageButton) findViewById(R.id.btnBuzzInfo)).setOnClickListener(OnButtonClickListener);
		}

		// Cache hit: the cached list is shown without a network load, and the view is recorded
		// through TrackUtil.
		if (this.locationsListsCacheManager.containsKey(_key)) {
			this.locationsList = this.locationsListsCacheManager.getLocationsList(_key);
			runOnUiThread(returnRes);
			TrackUtil.GetInstance()
					.recordLocationsViewed(
							this.locationsListsCacheManager.getLocationsList(_key),
							String.valueOf(this.currentCategory.getId()), (MilanApp) this.getApplication());

		}
		else {
			this.locationsList = new ArrayList<Loc>();
			// Buzz lists bypass the cache manager and load through BuzzListLoaderTask.
			if (this.isBuzz) {
				this.getBuzzList = new BuzzListLoaderTask();
				this.getBuzzList.execute();
			}
			else {

				// A load for this key may still be running, for example one started by an earlier
				// instance. Rather than start a second one, this activity attaches its listener to
				// the running load.
				if (!locationsListsCacheManager.isLoadingLocations(_key)) {
					// A fresh load always starts at page 1.
					this.locationsListsCacheManager.startLoadingLocationsFromCategory(loadingStoreLocationsListener,
							this.currentCategory, 1);

				}
				else {

					this.locationsListsCacheManager.setLoadingListener(loadingStoreLocationsListener, _key);
					showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));

				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		// While the buzz info panel is open, back only closes it; the next back removes the
		// listeners and leaves.
		if (svBuzzInfo.getVisibility() != View.VISIBLE) {
			this.locationsListsCacheManager.removeLoadingListener(_key);
			this.milanTaskManager.removeCategoryListener();
			super.onBackPressed();
		}
		else {
			svBuzzInfo.setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.btnBuzzInfo)).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
		}
	}

	@Override
	protected void onDestroy() {
		this.locationsListsCacheManager.removeLoadingListener(_key);
		// The screen below may have set its own category listener when it resumed.
		if (this.milanTaskManager.getCategoryListener() == this.loadingCategoriesListener) {
			// The listener is removed only if it is still this activity's, so a listener set by
			// another screen is not cleared.
			this.milanTaskManager.removeCategoryListener();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationLoader.enableLocationManager(false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering again on each resume routes callbacks to this instance after it returns from
		// the map or another screen.
		this.locationsListsCacheManager.setLoadingListener(this.loadingStoreLocationsListener, _key);
		this.milanTaskManager.setCategoryListener(this.loadingCategoriesListener);
		if (this.locationsListsCacheManager.isLoadingLocations(_key)) {
			showLoadingCategories();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1:
				// Request code 1 with RESULT_OK reloads the list and passes RESULT_OK back to this
				// activity's own caller.
				if (resultCode == RESULT_OK) {
					refresh();
					setResult(RESULT_OK);
				}
				break;

		}

	}

	@Override
	public void onClickMenu(View v) {
		openOptionsMenu();

	}

	private void showAlertDialog(String title, String message) {
		// The dialog text is fixed. Response code 1111 reloads the list, 3333 closes the screen,
		// and any other code does nothing.
		showConfirmationDialog(getString(R.string.error), getString(R.string.warning_try_again_or_cancel_message),
				getString(R.string.menu_retry), getString(R.string.cancel), new DialogResponseListener() {

					@Override
					public void onDialogPositiveResponse(int responseCode) {
						switch (responseCode) {
						case 1111:
							refresh();
							break;

						case 3333:
							finish();
							break;
						default:
							break;
						}

					}

				});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void refresh() {

		// Same value as _key; removing it makes the reload start again from page 1.
		final String k = this.currentCategory.getParent_id() + "~" + this.currentCategory.getId();
		locationsListsCacheManager.removeLocationList(k);
		// Detaching the scroll listener stops page requests during the reload. returnRes attaches
		// it again when it rebuilds a paged list from the cache.
		list.setOnScrollListener(null);
		list.scrollTo(0, 0);

		if (isBuzz) {
			// A buzz reload is refused with a toast while the categories task is running.
			if (!milanTaskManager.isLoadCategoriesRunning()) {

				this.getBuzzList = new BuzzListLoaderTask();
				this.getBuzzList.execute();

			}
			else {
				Toast.makeText(
						this,
						getString(R.string.progress_text_please_wait) + ", "
								+ getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();

			}

		}
		else {

			// Only one load per key is allowed; a second request only shows a toast.
			if (!this.locationsListsCacheManager.isLoadingLocations(_key)) {
				this.locationsListsCacheManager
						.startLoadingLocationsFromCategory(loadingStoreLocationsListener, currentCategory, 1);

			}
			else {
				Toast.makeText(
						this,
						getString(R.string.progress_text_please_wait) + ", "
								+ getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();

			}

		}

		// The status bar is shown even when no load was started; the next completion or
		// hideLoadingStatusBar call clears it.
		showLoadingStatusBar(getString(R.string.warning_updating_list));

	}

	/**
	 * Shows whatever data is now available and closes the screen with a toast when there is none.
	 * Each path replaces the adapter with one over a shallow copy of the manager's list, so later
	 * changes to the manager's list do not reach the adapter.
	 */
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {

			LocationsListActivity.this.hideLoadingStatusBar();

			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
			String key = LocationsListActivity.this.currentCategory.getParent_id() + "~"
					+ LocationsListActivity.this.currentCategory.getId();
			// Ends any pull-refresh animation whichever branch follows.
			LocationsListActivity.this.list.onRefreshComplete();

			if (LocationsListActivity.this.locationAdapter != null) {

				if (isBuzz) {

					// An existing buzz adapter is replaced whole with one over the manager's
					// current list.
					if (LocationsListActivity.this.localBuzzListManager.getHasList()) {
						LocationsListActivity.this.locationAdapter.clear();
						LocationsListActivity.this.locationAdapter.notifyDataSetChanged();
						LocationsListActivity.this.locationAdapter = new LocationsListAdapter(
								LocationsListActivity.this, R.layout.milan_lib_ui_list_item_location,
								(ArrayList<Loc>) LocationsListActivity.this.localBuzzListManager.getLocationList()
										.clone());

						LocationsListActivity.this.list.setAdapter(LocationsListActivity.this.locationAdapter);
					}
					else {
						Toast.makeText(getApplicationContext(), R.string.warning_location_list_no_items,
								Toast.LENGTH_LONG).show();
						finish();
					}
				}
				else if (LocationsListActivity.this.locationsListsCacheManager.getLocationListPageNumber(key) == 1) {
					// Page number 1 means a fresh first page, so the old rows are cleared and the
					// adapter is rebuilt from the cache.
					LocationsListActivity.this.locationAdapter.clear();
					LocationsListActivity.this.locationAdapter.notifyDataSetChanged();
					if (LocationsListActivity.this.locationsListsCacheManager.containsKey(key)) {
						LocationsListActivity.this.locationAdapter = new LocationsListAdapter(
								LocationsListActivity.this, R.layout.milan_lib_ui_list_item_location,
								(ArrayList<Loc>) LocationsListActivity.this.locationsListsCacheManager
										.getLocationsList(key).clone());

						LocationsListActivity.this.list.setAdapter(LocationsListActivity.this.locationAdapter);
						findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
						LocationsListActivity.this.list.setOnScrollListener(onscroll);
					}
					else {
						Toast.makeText(getApplicationContext(), R.string.warning_location_list_no_items,
								Toast.LENGTH_LONG).show();
						finish();
					}
				}
				else {
					// Later pages are appended from lastPageLoaded, which onComplete sets before
					// it posts this runnable.
					LocationsListActivity.this.locationAdapter
							.addAllLocations(LocationsListActivity.this.lastPageLoaded);

				}
				findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			}
			else {
				// First display: the cached paged list is preferred, then the buzz list, and
				// otherwise the screen closes.
				if (LocationsListActivity.this.locationsListsCacheManager.containsKey(key)) {
					LocationsListActivity.this.locationAdapter = new LocationsListAdapter(LocationsListActivity.this,
							R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) LocationsListActivity.this
									.locationsListsCacheManager.getLocationsList(key).clone());

					LocationsListActivity.this.list.setAdapter(LocationsListActivity.this.locationAdapter);
					findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
					LocationsListActivity.this.list.setOnScrollListener(onscroll);
					findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
				}
				else if (isBuzz && LocationsListActivity.this.localBuzzListManager.getHasList()) {

					LocationsListActivity.this.locationAdapter = new LocationsListAdapter(LocationsListActivity.this,
							R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) LocationsListActivity.this
									.localBuzzListManager.getLocationList().clone());
					LocationsListActivity.this.list.setAdapter(LocationsListActivity.this.locationAdapter);
					findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
				}
				else {
					Toast.makeText(getApplicationContext(), R.string.warning_location_list_no_items, Toast.LENGTH_LONG)
							.show();
					finish();
				}
			}
		}
	};

	/**
	 * Fetches the buzz list off the UI thread. It parses JSON or XML according to the app's
	 * useJSON setting and stores the result in LocationsListManager. onPostExecute then shows the
	 * list through returnRes.
	 */
	private class BuzzListLoaderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
			showLoadingCategories();

		}

		@Override
		protected Void doInBackground(Void... params) {

			String url;
			try {
				url = UrlUtil.composeLocalBuzzUrl(LocationsListActivity.this.milanapp, "", 0,
						LocationsListActivity.this.milanapp.useJSON());
				if (LocationsListActivity.this.milanapp.useJSON()) {
					final LocationsJSONParser jsonParser = new LocationsJSONParser(url,
							LocationsListActivity.this.milanapp);
					LocationsListActivity.this.locationsList = jsonParser.parse();
				}
				else {
					final LocationsXmlParser locationsXmlParser = new LocationsXmlParser(url,
							LocationsListActivity.this.milanapp);
					LocationsListActivity.this.locationsList = locationsXmlParser.parse(0);
				}

				// returnRes reads the buzz list from the manager, not from locationsList, so this
				// store is what makes the new data visible.
				LocationsListActivity.this.localBuzzListManager.setLocationList(LocationsListActivity.this.locationsList);

			} catch (Exception e) {
				// Toasts must be shown from the UI thread
				LocationsListActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(LocationsListActivity.this, R.string.warning_list_display_error_message,
								Toast.LENGTH_LONG).show();
					}
				});
				// On failure the manager is not updated, so returnRes uses whatever it already
				// holds or closes the screen.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			LocationsListActivity.this.hideLoadingStatusBar();
			// onPostExecute already runs on the UI thread, so runOnUiThread runs returnRes
			// immediately, before the dialog is dismissed.
			LocationsListActivity.this.runOnUiThread(LocationsListActivity.this.returnRes);
			LocationsListActivity.this.dismissLoadingDialog();
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
		}

	}

	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Rows with id -1, such as header rows that a ListView adds, are ignored.
			if (id == -1) {
			}
			else {
				// The adapter is read at click time, so a row added by a later page resolves to
				// that page's location.
				Loc clickedLocation = LocationsListActivity.this.locationAdapter.getItem(position);
				if (clickedLocation != null) {
					viewStore(clickedLocation);
				}

			}
		}

	};

	// Loads the next page when the list is scrolled to its end
	AbsListView.OnScrollListener onscroll = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {

		}

		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {

			// The end is reached when the first visible index plus the visible count equals the
			// total. With 10 rows and all 10 on screen, 0 + 10 == 10 fires straight after layout.
			// Buzz lists are never paged.
			if (((firstVisibleItem + visibleItemCount) == totalItemCount) && !LocationsListActivity.this.isBuzz
					&& !isLoading) {
				// With no more pages, the only effect is hiding the status bar.
				if (!LocationsListActivity.this.locationsListsCacheManager.getHasMore(_key)) {

					hideLoadingStatusBar();
				}
				else {
					isLoading = true;
					// Passes whatever page number the cache manager reports for this key; the
					// manager decides which page that fetches.
					int pg = LocationsListActivity.this.locationsListsCacheManager.getLocationListPageNumber(_key);

					locationsListsCacheManager.startLoadingLocationsFromCategory(
								loadingStoreLocationsListener,
								LocationsListActivity.this.currentCategory, pg);

					
				}
			}

		}

	};

	View.OnClickListener OnButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			Intent i;

			int id = v.getId();
			if (id == R.id.mapBttn) {

				i = new Intent(LocationsListActivity.this, LocationsMapActivity.class);
				// The map receives whatever locationsList holds at click time, which holds all
				// pages loaded so far.
				i.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", locationsList);
				// The map screen receives a name for tracking, made from the category name with "
				// Map" appended.
				i.putExtra("trackerViewName", currentCategory.getName() + " Map");
				LocationsListActivity.this.startActivity(i);

			}
			else if (id == R.id.btnBuzzInfo) {

				// Toggles the buzz info panel and switches the button icon between its pressed and
				// normal images.
				if (svBuzzInfo.getVisibility() == View.GONE) {
					svBuzzInfo.setVisibility(View.VISIBLE);
					((ImageButton) v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
				}
				else {
					svBuzzInfo.setVisibility(View.GONE);
					((ImageButton) v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
				}

			}

		}

	};


	/**
	 * Shows the pressed icon on ACTION_DOWN and the normal icon on any other action. It returns
	 * false so that click handling still runs.
	 */
	View.OnTouchListener OnButtonTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {

			case (MotionEvent.ACTION_DOWN):
				((ImageButton) v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
				break;
			default:
				((ImageButton) v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);

			}

			return false;
		}
	};

	
	/**
	 * Callbacks from the cache manager for paged loads, matched to this screen by key when
	 * registered.
	 */
	LoadingDataInterfaces.LoadingStoreLocationsListener loadingStoreLocationsListener = new LoadingDataInterfaces.LoadingStoreLocationsListener() {

		@Override
		public void onStart(String categoryKey) {
			isLoading = true;
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
			showLoadingCategories();

		}

		@Override
		public void onError(String message, String categoryKey) {
			LocationsListActivity.this.dismissLoadingDialog();
			LocationsListActivity.this.hideLoadingStatusBar();
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			// The message is passed on, but showAlertDialog shows its own fixed text.
			showAlertDialog(getString(R.string.error), message);
		}

		@Override
		public void onComplete(ArrayList<Loc> stores, Integer pageNum, Integer numberofpages, String categoryKey) {

			LocationsListActivity.this.dismissLoadingDialog();
			LocationsListActivity.this.hideLoadingStatusBar();
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			// The cache manager grows this key's list in place with each page (addMoreToSet).
			locationsList = locationsListsCacheManager.getLocationsList(_key);
			// Stored before returnRes is posted, because returnRes appends this page when the page
			// number is past 1.
			lastPageLoaded = stores;
			// A null or empty page closes the screen with a toast, even when earlier pages are
			// already shown, and isLoading stays true.
			if (stores != null && stores.size() > 0) {

				if (!LocationsListActivity.this.lastPageLoaded.isEmpty()) {
					runOnUiThread(returnRes);
				}
				isLoading = false;
			}
			else {
				// The category listener is removed before finish so the finishing activity gets no
				// further callbacks.
				milanTaskManager.removeCategoryListener();
				Toast.makeText(milanapp, R.string.warning_no_merchants_found, Toast.LENGTH_LONG).show();
				finish();

			}
		}

	};
	
	/**
	 * Listens to the shared categories task. It turns progress messages into status-bar text, and
	 * for buzz screens it shows the result when the task ends.
	 */
	LoadingDataInterfaces.LoadingDataListener loadingCategoriesListener = new LoadingDataInterfaces.LoadingDataListener() {

		@Override
		public void onProgressUpdate(String message) {

			// A message containing the localized error label followed by ":" or the literal
			// "Error:" counts as a failure. It shows a toast and cancels the task; any other
			// message becomes status text.
			if (message.contains(getString(R.string.error) + ":") || message.contains("Error:")) {
				Toast.makeText(LocationsListActivity.this, message, Toast.LENGTH_LONG).show();
				milanTaskManager.cancelLoadCategories();

			}
			else {

				LocationsListActivity.this.showLoadingStatusBar(message);

			}
		}

		@Override
		public void onPreExecute() {
			// While the screen is hidden, neither the status bar nor isLoading is touched.
			if (!isHidden) {
				LocationsListActivity.this.showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
				isLoading = true;

			}
			if (isBuzz) {
				findViewById(R.id.header_map_container).setVisibility(View.GONE);
				findViewById(R.id.header_radius_container).setVisibility(View.GONE);

			}

		}

		@Override
		public void onPostExecute() {
			try {

				if (isBuzz) {

					// Both fields take the manager's current list, which is then stored back, so
					// returnRes shows it from the manager.
					LocationsListActivity.this.locationsList = localBuzzListManager.getLocationList();

					LocationsListActivity.this.lastPageLoaded = localBuzzListManager.getLocationList();
					localBuzzListManager.setLocationList(locationsList);
					runOnUiThread(returnRes);
					isLoading = false;

					LocationsListActivity.this.hideLoadingStatusBar();
				}
			} catch (Exception e) {
				// Any failure while showing the result becomes the retry-or-cancel dialog.
				LocationsListActivity.this.showAlertDialog(getString(R.string.error),
						getString(R.string.warning_try_again_or_cancel_message));

			}
		}

	};

}
