/*
 * Shows a pull-to-refresh list of categories under a banner and routes taps on it. Special rows
 * with ids -1, -2 and -3 open offer or nearby lists, parent rows swap the list to their children
 * in place, and leaf rows start loading locations before opening a locations list. Category data
 * lives in shared singleton managers. loadCategoriesListener is registered with
 * MilanTaskRunnerManager so a background category load reports back here. onPostExecute and
 * onResume then re-read the manager and rebuild the root list. rootOrChild records which level is
 * showing and decides what the back key does.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.NetworkUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.adapters.CategoryListItemAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class CategoryListActivity extends ListAndBannerActivity {

    /**
     * Assigned only by setDataSource when the manager reports a tree; a parent row's children are
     * looked up here by that row's display order.
     */
    private TreeMap<Integer, Category> categoryTree;

    private CategoryListItemAdapter categoryArrayAdapter;
    private CategoryListManager categoryListManager;
    /**
     * Holds "ROOT" or "CHILD"; stays null until setRootList first runs, and onBackPressed compares
     * against it.
     */
    private String rootOrChild;
    /**
     * Starts empty so setRootList can build an adapter before any data arrives; setDataSource
     * later replaces it with the manager's own list.
     */
    private ArrayList<Category> categoryList=new ArrayList<Category>();
    /**
     * Set once in onCreate from a string resource; it is true only when that resource is exactly
     * "true".
     */
    private boolean enableSearchBar;

    LocationLoader locationLoader;
    MilanTaskRunnerManager milanTaskManager;

    /**
     * Handed to MilanTaskRunnerManager for each category load, and re-attached in onResume and
     * when a load is already running, so callbacks drive this screen's UI.
     */
    private LoadingDataInterfaces.LoadingDataListener loadCategoriesListener = new LoadingDataInterfaces.LoadingDataListener() {

        @Override
        public void onProgressUpdate(String msg) {

            // Messages containing "Error:" or the localized error word plus a colon become a
            // toast, e.g. "Error: timeout"; anything else goes to the loading status bar.
            if (msg.contains("Error:") || msg.contains(getString(R.string.error) + ":")) {
                Toast.makeText(CategoryListActivity.this, msg, Toast.LENGTH_LONG).show();
            } else {
                showLoadingStatusBar(msg);
            }
        }

        @Override
        public void onPreExecute() {
            showLoadingCategories();
        }

        @Override
        public void onPostExecute() {
            // Restores the radius header and hides the refresh header once loading ends.
            findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
            findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
            hideLoadingStatusBar();
            
            // Ends the pull-to-refresh spinner even when the load came from onCreate rather than a
            // pull.
            list.onRefreshComplete();

            // Clearing the flag here keeps onResume from rebuilding the list a second time for the
            // same load.
            if(milanTaskManager.hasCategoriesUpdated()){
                milanTaskManager.setCategoriesUpdated(false);
            }

            // A null or empty list shows the NO_CATEGORIES message; -1 is passed when entries
            // exist.
            if (categoryListManager.getCategoryList() == null || categoryListManager.getCategoryList().size() == 0) {
                showNoResutls(NO_CATEGORIES);
            } else {
                showNoResutls(-1);
            }

            // Re-reads the manager before rebuilding, so a subcategory view that was open is
            // replaced by the root list.
            setDataSource();
            setRootList();
        }
    };

    AdapterView.OnItemClickListener OICL= new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // HeaderViewListAdapter reports id -1 for header rows such as the offline notice, so
            // taps on them do nothing.
            if (id > -1) {
                // Copies every non-null item from the wrapped adapter; headers added without data
                // yield null and are skipped, and the tapped position is then used as an index
                // into this copy.
                HeaderViewListAdapter headerAdapter=(HeaderViewListAdapter)list.getAdapter();
                int count=headerAdapter.getCount();
                ArrayList<Object> objs=new ArrayList<Object>();
                for(int i=0;i<count; i++){
                    if(headerAdapter.getItem(i)!=null){
                        objs.add(headerAdapter.getItem(i));
                    }
                }


                Category clickedCategory = (Category) objs.get(position);
                // Id -1 is the top-offers row: offers already held are sent to the location task,
                // otherwise a load is started, and the offer list opens either way.
                if (clickedCategory.getId() == -1) {//TOP 10 OFFERS

                    OfferListManager top10Offers = OfferListManager.getInstance();
                    if (top10Offers.getHasList() && top10Offers.getOfferList().size() > 0) {
                        MilanOfferLocationTask loadOfferLocationsTask = MilanOfferLocationTask.getInstance((MilanApp) getApplication(),null);
                        // The shared location task is only executed when its status is not
                        // RUNNING, so a second tap during a run does not start it again.
                        if (loadOfferLocationsTask.getStatus() != AsyncTask.Status.RUNNING)
                            loadOfferLocationsTask.execute(OfferListManager.getInstance().getOfferList().toArray());
                    } else {
                        milanTaskManager.startLoadTopTenOffers(null,0);
                    }

                    Intent intent = new Intent(CategoryListActivity.this, OfferListActivity.class);

                    // A negative request code means no result comes back to onActivityResult.
                    startActivityForResult(intent, -1);
                    
                    // Only offers already held are recorded as viewed; if the load above was just
                    // started, getHasList may be false and nothing is tracked.
                    OfferListManager olm = OfferListManager.getInstance();
					if (olm.getHasList())
					{
						ArrayList<String> offer_ids = new ArrayList<String>();
						ArrayList<Offer> offers = olm.getOfferList();
						for (Offer offer : offers)
						{
							offer_ids.add(String.valueOf(offer.getId()));
						}
						 TrackUtil.GetInstance().recordOffersViewed(offer_ids, String.valueOf(clickedCategory.getId()), (MilanApp) getApplication());
					}
                } else if (clickedCategory.getId() == -2)
                { // LIMITED TIME OFFERS

                    // Id -2 mirrors the top-offers branch, but checks connectivity before starting
                    // a load; offline it shows a dialog whose response is ignored and still opens
                    // the list.
                    LimitedTimeOfferListManager limitedTimeOfferListManager = LimitedTimeOfferListManager.getInstance();
                    if (limitedTimeOfferListManager.getHasList() && limitedTimeOfferListManager.getLimitedTimeOfferList().size() > 0) {
                    	MilanOfferLocationTask loadOfferLocationsTask = MilanOfferLocationTask.getInstance((MilanApp) getApplication(),null);
                        if(loadOfferLocationsTask.getStatus()!= AsyncTask.Status.RUNNING)
							loadOfferLocationsTask.execute(limitedTimeOfferListManager.getLimitedTimeOfferList().toArray());
					} else {
						if (NetworkUtil.isOnline(milanapp)) {
							milanTaskManager.startLoadLimitedOffers(null,0);
						} else {
							showNoNetworkDialog(false, new DialogResponseListener() {
								public void onDialogPositiveResponse(int responseCode) {
									
									switch (responseCode) {

									default:
										break;
									}

								}
							});
						}
					}

                    Intent intent = new Intent(CategoryListActivity.this, LimitedTimeOfferListActivity.class);
                    startActivityForResult(intent, -2);
                    
                	LimitedTimeOfferListManager ltolm = LimitedTimeOfferListManager.getInstance();
					if (ltolm.getHasList())
					{
						ArrayList<String> offer_ids = new ArrayList<String>();
						ArrayList<Offer> offers = ltolm.getLimitedTimeOfferList();
						for (Offer offer : offers)
						{
							offer_ids.add(String.valueOf(offer.getId()));
						}
						 TrackUtil.GetInstance().recordOffersViewed(offer_ids, String.valueOf(clickedCategory.getId()), (MilanApp) getApplication());
					}                    
                } else if (clickedCategory.getId() == -3) {//NEAR BY
                    // Id -3 passes whatever location list LocationsListManager currently holds,
                    // plus the category and a tracker view name built from its name.
                    Intent intent = new Intent(CategoryListActivity.this, LocationsListActivity.class);
                    intent.putParcelableArrayListExtra(
                            "com.talisman.milan.api.pojo.m_locs",
                            LocationsListManager.getInstance()
                                    .getLocationList());
                    intent.putExtra("com.zalsanix.milan.api.pojo.Category",
                            clickedCategory);
					intent.putExtra("trackerViewName", clickedCategory.getName() + " Merchants List Screen");
                    startActivity(intent);
                } else if (clickedCategory.getChildren().isEmpty() != true) {
                    // The children come from the tree entry at the clicked row's display order,
                    // not from the clicked object itself.
                    List<Category> subcatlist=categoryTree.get(clickedCategory.getDisplay_order()).getChildren();
                    list.setAdapter(new CategoryListItemAdapter(CategoryListActivity.this,R.layout.milan_lib_ui_list_item_category,subcatlist));
                    rootOrChild="CHILD";
                    tvHeaderText.setText(clickedCategory.toString());
					MilanApp.getTracker().send(MapBuilder.createEvent("UI", "OnClick", "Subcategory " + clickedCategory.getName(), null).build());
					refreshBanner();
                } else {

                    // A leaf category is cached under "parentId~id", e.g. parent 4 and id 17 give
                    // "4~17". Loading starts only if that key is missing and the device is online,
                    // and LocationsListActivity opens either way.
                    LocationsListsCacheManager llcm = LocationsListsCacheManager.getInstance();
                    String key = clickedCategory.getParent_id() + "~" + clickedCategory.getId();

                    if (!llcm.containsKey(key)) {
                        if (NetworkUtil.isOnline(milanapp)) {
                            llcm.startLoadingLocationsFromCategory(null, clickedCategory, 0);
                        } else {
                            showNoNetworkDialog(false, new DialogResponseListener() {
                                public void onDialogPositiveResponse(int responseCode) {

                                }
                            });
                        }
                    }

                    Intent intent = new Intent(CategoryListActivity.this, LocationsListActivity.class);
                    intent.putExtra("com.zalsanix.milan.api.pojo.Category", clickedCategory);
					intent.putExtra("trackerViewName", clickedCategory.getName() + " Merchants List Screen");
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.title_shopping));
            // Setup order matters: managers and the location loader must exist before the
            // listeners and onResume use them.
            enableSearchBar = (getString(R.string.enable_category_search_offers_bar).contentEquals("true")?true:false);
            categoryListManager = CategoryListManager.getInstance();
            locationLoader = LocationLoader.getInstance(this.milanapp);
            milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);
            // Location updates are switched on here and switched off in onBackPressed at the root
            // and in onDestroy.
            locationLoader.enableLocationManager(true);
            tvHeaderText.setText(R.string.title_shopping);
            findViewById(R.id.header_map_container).setVisibility(View.GONE);
            findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
            if (this.enableSearchBar) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                lySearchBar.setVisibility(View.VISIBLE);
                txtSearch.clearFocus();
                lySearchBar.requestFocus();
                btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                        // The keyword is saved to preferences so onCreate and onResume can put it
                        // back into the field.
                        SharedPreferences.Editor edit = searchPref.edit();
                        edit.putString("milan_search_keyword", txtSearch.getText().toString());
                        edit.commit();
                        OffersNearListManager nearListManager = OffersNearListManager.getInstance(milanapp);
                        // Previous results are cleared before a new near-offers load is started
                        // with the typed keyword.
                        nearListManager.destroyList();
                        nearListManager.startLoadingOffersNear(null, 10, txtSearch.getText().toString(), "");
                        Intent intent = new Intent(getApplicationContext(), OfferNearListActivity.class);
                        startActivity(intent);
                    }
                });
                txtSearch.setText(searchPref.getString("milan_search_keyword", ""));
                // Enter only hides the keyboard and marks the key handled; it does not run the
                // search.
                txtSearch.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                        boolean handled = false;
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            handled = true;
                        }
                        return handled;
                    }

                });
            }
            try {


                getWindow().setBackgroundDrawableResource(R.color.color_white);


                list.setCacheColorHint(0);
                // The offline notice is added as a hidden, zero-height header so it takes no space
                // while online.
                final TextView noNetwork = new TextView(this);
                noNetwork.setPadding(10, 10, 10, 10);
                noNetwork.setText(getString(R.string.warning_message_no_network));
                noNetwork.setVisibility(View.GONE);
                noNetwork.setHeight(0);
                list.addHeaderView(noNetwork);
                // Fills the list from whatever the manager already holds before any network load
                // is considered.
                setDataSource();
                setRootList();
                list.setTextFilterEnabled(true);

                list.setOnItemClickListener(OICL);

                list.setLockScrollWhileRefreshing(true);
                list.setShowLastUpdatedText(true);
                list.bringToFront();
                list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                    public void onRefresh() {
                        // Do work to refresh the list here.
                        refresh();
                    }
                });
				
				
				// Online, a new load starts only if none is running and the manager has no
				// categories; a running load is joined by attaching the listener. If categories
				// are already held, nothing is loaded.
				if(NetworkUtil.isOnline(milanapp)){
                    if(!milanTaskManager.isLoadCategoriesRunning()){
                        if(categoryListManager.getCategoryList() == null || categoryListManager.getCategoryList().isEmpty()){
                            milanTaskManager.startGetCategories(loadCategoriesListener);
                        }
                    }else{
                        showLoadingCategories();
                        milanTaskManager.setCategoryListener(loadCategoriesListener);
					}
				}
				else{
                    // The height set here makes the offline header take up space.
                    noNetwork.setVisibility(View.VISIBLE);
                    noNetwork.setHeight(100);
                    // Response 1111 retries through refresh and 3333 closes the activity; any
                    // other code is ignored.
                    showNoNetworkDialog(true, new DialogResponseListener() {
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
            } catch (Exception e) {
                // Any failure during list setup is reported as a toast prefixed with "Error: "
                // instead of crashing onCreate.
                e.printStackTrace();
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }




    }


    @Override
    public void onBackPressed() {
        // At the root, back leaves the screen, stops location updates and detaches the listener.
        // In a subcategory, it only restores the root list and banner.
        if (rootOrChild.equals("ROOT")) {
            super.onBackPressed();
            locationLoader.enableLocationManager(false);
            milanTaskManager.removeCategoryListener();
        } else {
            setRootList();
            refreshBanner();


        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates are re-enabled only when neither GPS nor network listening is active.
        if (locationLoader.isGPSListening() == false && locationLoader.isNetworkListening() == false) {
            locationLoader.enableLocationManager(true);
        }

        // The listener is attached on every resume so a load started elsewhere reports to this
        // screen.
        milanTaskManager.setCategoryListener(loadCategoriesListener);


        // A running load shows the loading state, a finished but unconsumed load rebuilds the root
        // list, and an empty manager shows the no-categories message.
        if(milanTaskManager.isLoadCategoriesRunning()){
            showLoadingCategories();
            findViewById(R.id.header_radius_container).setVisibility(View.GONE);
        }else if(milanTaskManager.hasCategoriesUpdated()){
            setDataSource();
            setRootList();
            milanTaskManager.setCategoriesUpdated(false);
            hideLoadingStatusBar();
            findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
        }else if(!categoryListManager.getHasList()){
            showNoResutls(NO_CATEGORIES);
            findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
        }

        if (this.enableSearchBar)
            txtSearch.setText(searchPref.getString("milan_search_keyword", ""));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void refresh() {

        try {
            // Unlike onCreate, refresh always starts a new load when online, even if categories
            // are already held.
            if (NetworkUtil.isOnline(milanapp)) {
                milanTaskManager.startGetCategories(loadCategoriesListener);
            } else {
                showNoNetworkDialog(true, new DialogResponseListener() {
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
        } catch (Exception e) {
            // Shows only the exception message, without the "Error: " prefix used in onCreate.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 is handled, and the locations cache is emptied only on RESULT_OK;
        // the -1 and -2 launches never return here.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK)
                    LocationsListsCacheManager.getInstance().removeAll();
                break;
            default:
                break;
        }
    }

    /**
     * Each field keeps its previous value when the manager lacks a list or tree.
     */
    private void setDataSource() {
        if (CategoryListManager.getInstance().getHasList())
            categoryList = CategoryListManager.getInstance().getCategoryList();
        if(CategoryListManager.getInstance().getHasTree())
            categoryTree = CategoryListManager.getInstance().getCategoryTree();
    }

    /**
     * Always marks the level as ROOT and sets the header text, even when categoryList is null and
     * the old adapter is left in place.
     */
    private void setRootList() {
        if (categoryList != null) {
            categoryArrayAdapter = new CategoryListItemAdapter(this, R.layout.milan_lib_ui_list_item_category, categoryList);
            list.setAdapter(categoryArrayAdapter);

        }
        list.setTextFilterEnabled(true);
        rootOrChild="ROOT";
        tvHeaderText.setText(R.string.title_categories);
    }
    
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		locationLoader.enableLocationManager(false);
		// The listener is removed only while it is still this screen's, so a listener set by
		// another screen stays attached.
		if (milanTaskManager.getCategoryListener() == loadCategoriesListener)
			milanTaskManager.removeCategoryListener();
		// Shared category, offer-location and location caches are cleared only when this activity
		// is the app's home activity.
		if (milanapp.getHomeActivityClass() == CategoryListActivity.class)
		{
			CategoryListManager.getInstance().destroyList();
			CategoryListManager.getInstance().destroyTreeMap();
			OfferLocationCacheManager.getInstance().destroyList();
			LocationsListsCacheManager.getInstance().removeAll();
		}
	}


}
