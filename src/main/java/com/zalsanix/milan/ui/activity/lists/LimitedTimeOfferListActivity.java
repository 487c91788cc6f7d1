/*
 * Shows the limited-time offers held by the shared LimitedTimeOfferListManager in a
 * pull-to-refresh list, and lets the user open a map of them or a single store. Loads are started
 * through MilanTaskRunnerManager with loadOffersListener, whose onPostExecute posts returnRes;
 * returnRes rebuilds the OfferAdapter from a copy of the manager's list, or shows a toast and
 * finishes when there is no list or it is empty. Listeners are attached in onResume and detached
 * in onDestroy. The location loader is switched on in onCreate and onResume and off in onPause.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

public class LimitedTimeOfferListActivity extends ListAndBannerActivity {

    /**
     * Offer from the most recent tap in the list, set in OICL before its store location is looked
     * up.
     */
    private Offer clickedOffer;

    private MilanOfferLocationTask loadOfferLocationsTask;

    private LimitedTimeOfferListManager limitedTimeOfferListManager;
    LocationLoader locationLoader;
    MilanTaskRunnerManager milanTaskManager;
    OfferAdapter offerAdapter;
    /**
     * Request code checked in onActivityResult; only a RESULT_OK with this code clears the
     * location list cache.
     */
    private static final int RADIUS_SELECT = 1;
    /**
     * Page index passed to startLoadLimitedOffers; every load started here sets it to 0 first, so
     * only the first page is requested.
     */
    private int _pageNum = 0;

    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows that report id -1 are ignored; any other id is treated as an offer row of the
            // adapter.
            if (id != -1) {
                clickedOffer = (Offer) offerAdapter.getItem(position);
                if (clickedOffer != null) {
                    // Looks up the offer's location_id in the cached offer locations: on a hit the
                    // store opens at once through viewStore, on a miss LoadLocationTask is run
                    // with the location id and the category id.
                    if (offerLocationCacheManager.getOfferLocations().containsKey(clickedOffer.getLocation_id())) {
                        viewStore((Loc) offerLocationCacheManager.getOfferLocations().get(clickedOffer.getLocation_id()));
                    } else
                        new LoadLocationTask().execute(clickedOffer.getLocation_id(), clickedOffer.getCategory_id());
                }
            }
        }
    };

    /**
     * Touches views, so it is always posted with runOnUiThread, from onResume and from both
     * listeners' onPostExecute.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            ((ProgressBar) LimitedTimeOfferListActivity.this.findViewById(R.id.pbLoading)).setVisibility(View.GONE);
            // Empties the previous adapter before a new one replaces it, so the old rows stop
            // showing.
            if (offerAdapter != null) {
                offerAdapter.clear();
                offerAdapter.notifyDataSetChanged();
            }
            // The list is shown only when the manager has a list with at least one offer. A
            // finished load with zero offers gives size 0, so the else branch shows the warning
            // and closes the screen.
            if (limitedTimeOfferListManager.getHasList() && limitedTimeOfferListManager.getLimitedTimeOfferList().size() > 0) {
                // The adapter gets a clone, a shallow ArrayList copy, so later changes to the
                // manager's list do not alter the rows already shown.
                offerAdapter = new OfferAdapter(LimitedTimeOfferListActivity.this, R.layout.milan_lib_ui_list_item_limited_time_offer, (ArrayList<Offer>) limitedTimeOfferListManager.getLimitedTimeOfferList().clone(), false, null);
                list.setAdapter(offerAdapter);
                // The map header is shown only in this branch, so the map button appears only when
                // there are offers.
                findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                MilanOfferLocationTask loadOfferLocationsTask = MilanOfferLocationTask.getNewInstance((MilanApp) getApplication(),null );
                loadOfferLocationsTask.execute(limitedTimeOfferListManager.getLimitedTimeOfferList().toArray());
                startLoadingOfferLocations();
            } else {
                //notify user
                Toast.makeText(milanapp, R.string.warning_offer_list_no_items, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_time_limited_offers));
        limitedTimeOfferListManager = LimitedTimeOfferListManager.getInstance();
        locationLoader = LocationLoader.getInstance(milanapp);
        milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);
        locationLoader.enableLocationManager(true);
        isHidden = false;
        tvHeaderText.setText(R.string.title_time_limited_offers);
        findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
        // Any exception during list setup is caught and reported in a toast, so onCreate still
        // completes.
        try {
            getWindow().setBackgroundDrawableResource(R.color.color_white);
            //setup list
            list.setCacheColorHint(0);
            list.setOnItemClickListener(OICL);
            list.setLockScrollWhileRefreshing(true);
            list.setShowLastUpdatedText(true);
            list.bringToFront();
            list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
            // A category load may already be running when the screen opens; its loading state is
            // shown at once.
            if ( milanTaskManager.isLoadCategoriesRunning())
			{
				showLoadingCategories();
			}
        } catch (Exception e) {
            TextView tv = new TextView(this);
            tv.setText(getString(R.string.error) + ": " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(milanapp, "Exception in LimitedTimeOfferList - " + e.getMessage(), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    protected void refresh() {
        // A refresh is refused while either load runs. onRefreshComplete is still called so the
        // pull-to-refresh indicator stops.
        if (milanTaskManager.isLoadCategoriesRunning() || milanTaskManager.isLoadingLimitedOffers()) {
            Toast.makeText(milanapp, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
            list.onRefreshComplete();
        } else {
            _pageNum = 0;
            milanTaskManager.startLoadLimitedOffers(loadOffersListener, _pageNum);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        locationLoader.enableLocationManager(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        milanTaskManager.removeCategoryListener();
        milanTaskManager.removeLimitedOffersListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationLoader.enableLocationManager(true);
        milanTaskManager.setCategoryListener(loadCategoriesListener);
        // Three cases. With an offer load in flight, this screen's listener is attached to it.
        // With a list present but empty, a new load starts from page 0. Otherwise returnRes
        // renders the current state, which finishes the screen if there is no list.
        if (milanTaskManager.isLoadingLimitedOffers()) {
            showLoadingCategories();
            milanTaskManager.setLimitedOffersListener(loadOffersListener);
        } else {
            if (limitedTimeOfferListManager.getHasList() && limitedTimeOfferListManager.getLimitedTimeOfferList().size() < 1) {
                showLoadingCategories();
                _pageNum = 0;
                milanTaskManager.startLoadLimitedOffers(loadOffersListener, _pageNum);
            } else {
                runOnUiThread(returnRes);
				if ( milanTaskManager.isLoadCategoriesRunning())
				{
					showLoadingCategories();
				}
            }
        }
    }

    @Override
    public void onDestroy() {
        list.setAdapter(null);
        // Compared by identity, so a listener set by another screen stays registered.
        if (milanTaskManager.getCategoryListener() == loadCategoriesListener)
            milanTaskManager.removeCategoryListener();
        if (milanTaskManager.getLimitedOffersListener() == loadOffersListener)
            milanTaskManager.removeLimitedOffersListener();
        super.onDestroy();
    }

    private LoadingDataInterfaces.LoadingDataListener loadCategoriesListener = new LoadingDataInterfaces.LoadingDataListener() {
        @Override
        public void onProgressUpdate(String msg) {
            // A message containing "Error:" or the localized error prefix is shown as a toast. Any
            // other message goes to the status bar and hides the map header.
            if (msg.contains("Error:") || msg.contains(getString(R.string.error) + ":")) {

                Toast.makeText(milanapp, msg, Toast.LENGTH_LONG).show();
            } else {
                showLoadingStatusBar(msg);
                findViewById(R.id.header_map_container).setVisibility(View.GONE);
            }
        }

        @Override
        public void onPreExecute() {
            showLoadingCategories();
            ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
            findViewById(R.id.header_map_container).setVisibility(View.GONE);
            findViewById(R.id.header_radius_container).setVisibility(View.GONE);
        }

        @Override
        public void onPostExecute() {
            // When categories finish loading, the radius header comes back and the list is rebuilt
            // from the manager.
            findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
            hideLoadingStatusBar();
            runOnUiThread(returnRes);
        }
    };

    LoadingDataInterfaces.LoadingDataListener loadOffersListener = new LoadingDataInterfaces.LoadingDataListener() {
        @Override
        public void onProgressUpdate(
				String msg ) {
        }

        @Override
        public void onPreExecute() {
            showLoadingCategories();
            findViewById(R.id.header_radius_container).setVisibility(View.GONE);
        }

        @Override
        public void onPostExecute() {
            findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
            hideLoadingStatusBar();
            // Ends the pull-to-refresh indicator before the list is rebuilt.
            list.onRefreshComplete();
            runOnUiThread(returnRes);
        }
    };

    public void onClickMap(View v) {
        try {
            // The map opens only when there are offers. The whole list is passed as a parcelable
            // extra, and any exception is shown as a toast with its cause.
            if (!limitedTimeOfferListManager.getLimitedTimeOfferList().isEmpty()) {
                Intent i = new Intent(this, LocationsMapActivity.class);
                i.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", limitedTimeOfferListManager.getLimitedTimeOfferList());
                i.putExtra("MapTitle", getString(R.string.title_time_limited_offers));
                i.putExtra("trackerViewName", getString(R.string.title_time_limited_offers) + " Map");
                startActivity(i);
            }
        } catch (Exception e) {
            Toast.makeText(milanapp, getString(R.string.error) + ": " + e.getCause(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // When the radius screen returns RESULT_OK, cached location lists are cleared and
        // RESULT_OK is passed on to this activity's caller.
        if (reqCode == RADIUS_SELECT && resultCode == Activity.RESULT_OK) {
            LocationsListsCacheManager.getInstance().removeAll();
            setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Creates a fresh MilanOfferLocationTask on each call, keeps it in the field, and passes it
     * every current offer as an array.
     */
    private void startLoadingOfferLocations() {
        loadOfferLocationsTask = MilanOfferLocationTask.getNewInstance(milanapp,null);
        loadOfferLocationsTask.execute(limitedTimeOfferListManager.getLimitedTimeOfferList().toArray());
    }
}
