/*
 * Shows a paged list of offers held by the shared OffersNearListManager singleton, optionally
 * filtered by a search keyword saved in preferences. Loads start from onResume when the manager
 * has no list, and from pull-to-refresh, the menu, the search bar, and scrolling to the bottom.
 * The manager reports back through loadOffersListener, whose onPostExecute runs returnRes to
 * rebuild or extend the adapter and then load offer locations. Tapping a row opens the offer's
 * store, using a cached location when there is one. The map button hands the offer list to
 * LocationsMapActivity.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

public class OfferNearListActivity extends ListAndBannerActivity {
	private Offer mClickedOffer;
	private OffersNearListManager offersListManager;
	LocationLoader locationLoader;
	OfferAdapter offerAdapter;
	MilanOfferLocationTask loadOfferLocationsTask;
	/**
	 * Read once from a string resource; when set, rows are built with the add-to-list click
	 * handler and the list has no dividers.
	 */
	boolean _use_supermarket_offer_list_item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		offerLocationCacheManager = OfferLocationCacheManager.getInstance();

		offersListManager = OffersNearListManager.getInstance(milanapp);
		locationLoader = LocationLoader.getInstance(milanapp);
		// Turned off again in onDestroy, so location updates run only while this activity exists.
		locationLoader.enableLocationManager(true);
		
		// The match is exact and case-sensitive, so any value other than "true" leaves the flag
		// false.
		_use_supermarket_offer_list_item = getString(R.string.use_supermarket_offer_list_item).contentEquals("true");
		
		tvHeaderText.setText(R.string.title_offers_near);

		setTitle(getString(R.string.title_offers_near));

		// The refresh header stays hidden, and returnRes hides it again after every load.
		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);

		if (milanapp.usesOffersNearSearchBar()) {
			// Hiding the soft input and moving focus from txtSearch to the bar keeps the keyboard
			// closed when the screen opens.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			lySearchBar.setVisibility(View.VISIBLE);
			txtSearch.clearFocus();
			lySearchBar.requestFocus();
			btnSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// hide the keyboard
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0,
							result);
					// onResume reads the keyword from this same key for the first load, so it is
					// saved before refresh; commit writes it synchronously.
					SharedPreferences.Editor edit = searchPref.edit();
					edit.putString("milan_search_keyword", txtSearch.getText()
							.toString());
					edit.commit();
					refresh();
				}
			});

			// Restores the last keyword, or an empty string if none has been saved.
			txtSearch.setText(searchPref.getString("milan_search_keyword", ""));
			txtSearch.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the Enter key-down is consumed; the key-up and all other keys return
					// false so normal handling continues.
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						// hide the keyboard
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0,
								result);
						SharedPreferences.Editor edit = searchPref.edit();
						edit.putString("milan_search_keyword", txtSearch
								.getText().toString());
						edit.commit();
						refresh();
						return true;
					}
					return false;
				}
			});
		}
		
		// Setup failures are logged and onCreate still returns normally.
		try {
			// Setup our Background
			getWindow().setBackgroundDrawableResource(R.color.color_white);
			// Setup our ListView
			list.setCacheColorHint(0);
			list.setOnItemClickListener(OICL);
			list.setLockScrollWhileRefreshing(true);
			list.setShowLastUpdatedText(true);
			list.bringToFront();
			list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					OfferNearListActivity.this.refresh();
				}
			});
			
			if (_use_supermarket_offer_list_item) {
				list.setDividerHeight(0);
			}

			
		} catch (Exception ex) {
			TextView tv = new TextView(this);
			tv.setText(getString(R.string.error) + ": " + ex.getMessage());
			Log.e(MY_DEBUG_TAG, "LoadingOffersNearError", ex);
			ex.printStackTrace();
		}
		
	}
	/**
	 * Instance field initialisers run before onCreate, so this tag is already set when the catch
	 * block above uses it.
	 */
	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";

	/**
	 * Reset to 0 by refresh and set to the list's scroll offset just before loadNextPage.
	 */
	int lastScrollY = 0;
	
	@Override
	public void onBackPressed() {
		// Detaches this activity's listener so the shared manager stops reporting to it after
		// Back.
		offersListManager.setLoadingListener(null);
		super.onBackPressed();
	}

	@Override
	protected void showLoadingCategories() {
		super.showLoadingCategories();
		// Map and radius headers stay hidden while a load runs; returnRes shows them again.
		findViewById(R.id.header_map_container).setVisibility(View.GONE);
		findViewById(R.id.header_radius_container).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Three cases: a load is already running, so the listener is reattached; the manager has
		// no list, so a fresh 10-item load starts; or a list exists and is drawn at once.
		if (offersListManager.isLoadingOffersNear()) {
			offersListManager.setLoadingListener(loadOffersListener);
			showLoadingCategories();
		} else {
			if (!offersListManager.getHasList()) {
				showLoadingCategories();
				offersListManager.destroyList();

				// This first load takes the keyword from preferences, while refresh and
				// loadNextPage read it from txtSearch.
				if (milanapp.usesOffersNearSearchBar()) {
					offersListManager
							.startLoadingOffersNear(loadOffersListener,
									10,
									searchPref.getString("milan_search_keyword",
											""), getString(R.string.offer_search_group));
				} else {
					offersListManager.startLoadingOffersNear(loadOffersListener,
							10, null,
							getString(R.string.offer_search_group));
				}

			} else {
				// onResume runs on the UI thread, so returnRes runs immediately here.
				runOnUiThread(returnRes);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isHidden = true;
	}

	@Override
	public void onDestroy() {
		// Back already cleared it; a screen below sharing the manager may have set its own since.
		if (!isFinishing()) offersListManager.setLoadingListener(null);
		// Matches the enableLocationManager(true) call in onCreate.
		locationLoader.enableLocationManager(false);
		list.setAdapter(null);
		super.onDestroy();
	}

	@Override
	protected void refresh() {
		// The list is destroyed even when a load is already running and only the toast is shown.
		offersListManager.destroyList();
		lastScrollY = 0;

		// Only one load runs at a time; a second request just shows a please-wait toast.
		if (!offersListManager.isLoadingOffersNear()) {
			if (milanapp.usesOffersNearSearchBar()) {
				offersListManager.startLoadingOffersNear(loadOffersListener,
						10,
						txtSearch.getText().toString(),
						getString(R.string.offer_search_group));
			} else {
				offersListManager.startLoadingOffersNear(loadOffersListener,
						10, null,
						getString(R.string.offer_search_group));
			}

		} else {
			Toast.makeText(
					OfferNearListActivity.this,
					getString(R.string.progress_text_please_wait) + ", "
							+ getString(R.string.warning_updating_list),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Load next page of Offers near
	 */
	private void loadNextPage() {
		// Unlike refresh, this keeps the manager's list, so returnRes appends getLastPageLoaded
		// instead of rebuilding the adapter.
		if (!offersListManager.isLoadingOffersNear()) {
			if (milanapp.usesOffersNearSearchBar()) {
				offersListManager.startLoadingOffersNear(loadOffersListener,
						10,
						txtSearch.getText().toString(),
						getString(R.string.offer_search_group));
			} else {
				offersListManager.startLoadingOffersNear(loadOffersListener,
						10, null,
						getString(R.string.offer_search_group));
			}
		} else {
			Toast.makeText(
					OfferNearListActivity.this,
					getString(R.string.progress_text_please_wait) + ", "
							+ getString(R.string.warning_updating_list),
					Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Saves the first visible position and its pixel offset, rebuilds or extends the adapter, then
	 * restores the position. For example, item 12 with its top at -30 px stays in the same place
	 * after a page is appended.
	 */
	private Runnable returnRes = new Runnable() {

		public void run() {
			hideLoadingStatusBar();
			findViewById(R.id.header_radius_container).setVisibility(
					View.VISIBLE);
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_refresh_container).setVisibility(
					View.GONE);
			int index = list.getFirstVisiblePosition();
			View v = list.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			// A non-null adapter means a list is already shown. Page 1 replaces the adapter, and
			// later pages append to it. The null branch is the first display and is the only place
			// the scroll listener is attached.
			if (offerAdapter != null) {
				if (offersListManager.getPageNum() == 1) {
					offerAdapter.clear();
					offerAdapter.notifyDataSetChanged();
					if (offersListManager.getHasList()) {
						showNoResutls(-1);
						if (_use_supermarket_offer_list_item) {
							// The clone is a shallow copy, so the adapter holds its own list of
							// the same Offer objects. The unchecked cast is needed because clone
							// returns Object.
							offerAdapter = new OfferAdapter(
									OfferNearListActivity.this,
									R.layout.milan_lib_ui_list_item_offer,
									(ArrayList<Offer>) offersListManager
											.getOfferList().clone(), false,
									false, null, _onAddToListClick);
						} else {
							offerAdapter = new OfferAdapter(
									OfferNearListActivity.this,
									R.layout.milan_lib_ui_list_item_offer,
									(ArrayList<Offer>) offersListManager
											.getOfferList().clone(), false, null);
						}
						list.setAdapter(offerAdapter);
					} else {
						showNoResutls(NO_OFFERS);
					}
				} else {
					// Only the newest page is added, because earlier pages are already in the
					// adapter.
					offerAdapter.addAllOffers(offersListManager
							.getLastPageLoaded());

				}
				findViewById(R.id.header_map_container).setVisibility(
						View.VISIBLE);
				// Locations are reloaded for the whole current list after every load, not just for
				// the new page.
				startLoadingOfferLocations();
			} else {
				if (offersListManager.getHasList()) {
					showNoResutls(-1);
					if (_use_supermarket_offer_list_item) {
						offerAdapter = new OfferAdapter(
								OfferNearListActivity.this,
								R.layout.milan_lib_ui_list_item_offer,
								(ArrayList<Offer>) offersListManager
										.getOfferList().clone(), false, false,
								null, _onAddToListClick);
					} else {
						offerAdapter = new OfferAdapter(
								OfferNearListActivity.this,
								R.layout.milan_lib_ui_list_item_offer,
								(ArrayList<Offer>) offersListManager
										.getOfferList().clone(), false, null);
					}
					list.setAdapter(offerAdapter);
					list.setOnScrollListener(onscroll);
					findViewById(R.id.header_map_container).setVisibility(
							View.VISIBLE);
					startLoadingOfferLocations();
				} else {
					showNoResutls(NO_OFFERS);
				}

			}

			// Restores the position saved at the start of run.
			list.setSelectionFromTop(index, top);
		}
	};

	private void startLoadingOfferLocations() {

		// A new task instance is created on every call, and it receives every offer in the
		// manager's list as an array.
		loadOfferLocationsTask = MilanOfferLocationTask.getNewInstance(
				(MilanApp) getApplication(), null);
		loadOfferLocationsTask
				.execute(offersListManager.getOfferList().toArray());
	}

	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int pos,
				long id) {

			// Rows whose id is -1 are ignored.
			if (id != -1) {
				mClickedOffer = offerAdapter.getItem(pos);

				// Use the cached location if we have it, otherwise load it
				if (offerLocationCacheManager.getOfferLocations().containsKey(
						mClickedOffer.getLocation_id())) {
					viewStore(offerLocationCacheManager.getOfferLocations()
							.get(mClickedOffer.getLocation_id()));
				} else {
					new LoadLocationTask().execute(mClickedOffer
							.getLocation_id(), mClickedOffer.getCategory_id());
				}

			}
		}

	};

	/**
	 * OnScrollListener class
	 */
	AbsListView.OnScrollListener onscroll = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		// This runs on every scroll callback, so the keyboard is hidden each time. With 5 as the
		// first visible row, 5 visible rows and 10 in total, 5+5==10 marks the bottom. The next
		// page loads only when no load is running and the manager reports more pages.
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// hide keyboard if found
			imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0, result);

			// Detect if about to scroll off bottom of list
			if (((firstVisibleItem + visibleItemCount) == totalItemCount)) {
				if (!offersListManager.isLoadingOffersNear()) {
					if (!offersListManager.getHasMore()) {
						hideLoadingStatusBar();
					} else {
						lastScrollY = view.getScrollY();
						loadNextPage();
					}
				}
			}
		}

	};


	/** Listens for loading updates of the offers near list */
	LoadingDataInterfaces.LoadingDataListener loadOffersListener = new LoadingDataInterfaces.LoadingDataListener() {

		public void onProgressUpdate(String message) {
			// Nothing to do
		}

		// Hides the headers that returnRes shows again when the load ends.
		public void onPreExecute() {
			showLoadingCategories();
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
		}

		public void onPostExecute() {
			// Ends the pull-to-refresh indicator before the list is redrawn.
			list.onRefreshComplete();
			// Posting through runOnUiThread keeps all view changes in returnRes on the UI thread.
			runOnUiThread(returnRes);
		}
	};

	// start onClick event handlers

	/**
	 * Handles adding an offer to favorites, then refreshing that adapter
	 */
	private View.OnClickListener _onAddToListClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view's tag holds the offer id, which is compared as a string against
			// every saved id.
			boolean has_id = false;
			String offer_id = String.valueOf(v.getTag());
			Object[] savedOffers = SavedOffersPersistor.getAllIds(milanapp)
					.toArray();
			for (Object object : savedOffers)
				if (String.valueOf(object).contentEquals(offer_id))
					has_id = true;
			// Toggles the offer. With saved ids 7 and 12, tapping 12 removes it and reloads
			// favorites with [7], page 1, page size 1. Either way the full saved id list is
			// reloaded, with the page size equal to its length.
			if (!has_id) {
				// Adding the item to the favorites list...
				SavedOffersPersistor.addId(milanapp, offer_id, offer_id);

				savedOffers = SavedOffersPersistor.getAllIds(milanapp)
						.toArray();
				FavoriteOffersListManager.getInstance(null, null)
						.startLoadingFavoriteOffers(savedOffers, 1,
								savedOffers.length);

				// Redraws rows so they reflect the new saved state.
				offerAdapter.notifyDataSetChanged();
			} else {

				// Removing the item from the favorites list...
				SavedOffersPersistor.removeId(milanapp, offer_id);

				// Refresh the favorites list...
				savedOffers = SavedOffersPersistor.getAllIds(milanapp)
						.toArray();
				FavoriteOffersListManager.getInstance(milanapp, null)
						.startLoadingFavoriteOffers(savedOffers, 1,
								savedOffers.length);

				Toast.makeText(getApplicationContext(),
						R.string.coupon_removed_offer, Toast.LENGTH_SHORT)
						.show();
				offerAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This menu item does the same thing as pull-to-refresh.
		if (item.getItemId() == R.id.menu_app_offers_near) {
			refresh();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1 with RESULT_OK clears the cached location lists and passes RESULT_OK
		// back to this activity's caller.
		if (requestCode == 1
				&& resultCode == RESULT_OK) {
			LocationsListsCacheManager.getInstance().removeAll();
			setResult(RESULT_OK);
		}

	}

	public void onClickMap(View v) {
		try {
			// The map opens only when offers exist, and it receives the manager's list itself, not
			// the adapter's copy.
			if (!offersListManager.getOfferList().isEmpty()) {
				Intent intent = new Intent(this, LocationsMapActivity.class);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", offersListManager.getOfferList());
				intent.putExtra("MapTitle", getString(R.string.title_offers_near));
				startActivity(intent);
			}
		} catch (Exception e) {
			// Any failure is shown as an alert instead of crashing.
			showAlert(getString(R.string.error), e.getMessage(), null);
		}

	}

}
