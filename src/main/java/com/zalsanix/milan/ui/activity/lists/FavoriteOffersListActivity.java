/*
 * Shows the user's saved offers in a pull-to-refresh list, either flat through OfferAdapter or
 * grouped into collapsible sections by category or by store through SectionedOffersAdapter, with
 * the mode chosen by string resources. Loading is handed to FavoriteOffersListManager: the
 * activity passes it every id held by SavedOffersPersistor, and the manager reports back through
 * loadOffersListener, whose onPostExecute calls populateList. populateList rebuilds the adapter,
 * keeps the scroll position, records views once and rewrites the persisted id set from the loaded
 * offers. An edit mode toggled by the header button shows a select-all and delete bar; confirming
 * a delete removes ids from the persistor and then calls refresh to reload. The chosen section
 * sort is kept in SharedPreferences and read into sortType by showSortButtonSelection before
 * sections are built.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.api.taskrunners.MilanLocationCacheCleaner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.NetworkUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.adapters.SectionedOffersAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * list, bannerView, tvHeaderText, milanapp, refreshBanner, showNoResutls and the dialog helpers
 * used below are not declared here and are inherited.
 */
public class FavoriteOffersListActivity extends ListAndBannerActivity
{
    private final String MY_DEBUG_TAG = "FavoriteOffersListActivity";
    /**
     * Set on each tap that opens an offer, so the tracking call and the intent extras use the same
     * object.
     */
    private Offer mClickedOffer;
    private Button btnDeleteSelected, btnEdit, btn_sort_categories, btn_sort_store;
    private RelativeLayout lyEditControls, lySortBar;
    private CheckBox ckbSelectAll;
    /**
     * Used only when _includesOfferCategories is false; sectionedOfferAdapter serves the other
     * mode, and only the adapter for the current mode is attached to the list.
     */
    OfferAdapter offerAdapter;
    SectionedOffersAdapter sectionedOfferAdapter;
    LocationLoader locationLoader;
    AsyncTask<Object, String, ArrayList<Loc>> loadLocationsTask;
    /**
     * Boxed flags: _includesOfferCategories, _use_supermarket_offer_list_item and
     * _use_offer_sort_bar are assigned in onCreate from string resources before any listener reads
     * them, and _recordedViews limits view tracking to once per activity instance.
     */
    private Boolean _includesOfferCategories, _recordedViews, _use_supermarket_offer_list_item, _use_offer_sort_bar;
    /**
     * Holds "sort_categories" or "sort_store" as read from preferences by showSortButtonSelection;
     * buildOfferSectionedList builds sections only for these two values.
     */
    private String sortType = "";

    SharedPreferences sharedPreferences;
    /**
     * Created once in onCreate and reused by both sort buttons; each of them commits its change
     * synchronously.
     */
    SharedPreferences.Editor editor;

    private FavoriteOffersListManager favoriteOffersListManager;

    /**
     * Handles both the header edit toggle and the delete-selected button, telling them apart by
     * view id.
     */
    View.OnClickListener editControlClick = new View.OnClickListener()
    {
        // Recomputed from the button tag on every click, so it keeps no state of its own; the tag
        // "0" or "1" is the real edit-mode flag.
        boolean edit;

        @Override
        public void onClick(View v)
        {
            int viewId = v.getId();
            if (viewId == R.id.header_button_edit_offers)
            {
                // Only the tag "0" counts as not editing; with it, edit is false and the first
                // branch enters edit mode and sets the tag to "1".
                edit = !btnEdit.getTag().toString().contentEquals("0");

                if (!edit)
                {
                    btnEdit.setTag("1");
                    btnEdit.setText("X");
                    btnEdit.setTypeface(Typeface.DEFAULT_BOLD);
                    lyEditControls.setVisibility(View.VISIBLE);
                    // The banner is hidden while editing; leaving edit mode calls refreshBanner
                    // rather than simply showing it again.
                    bannerView.setVisibility(View.GONE);

                    // The refresh and map header controls are hidden for the time the selection
                    // controls are shown.
                    findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
                    findViewById(R.id.header_map_container).setVisibility(View.GONE);

                    // In sectioned mode the sort bar is hidden too, so sections cannot be rebuilt
                    // while offers are being picked.
                    if (_includesOfferCategories)
                    {
                        sectionedOfferAdapter.setEditMode(true);
                        lySortBar.setVisibility(View.GONE);
                    }
                    else
                    {
                        offerAdapter.setEditMode(true);
                    }
                }
                else
                {
                    // Leaving edit mode resets the tag and clears the text set when entering it.
                    btnEdit.setTag("0");
                    btnEdit.setText("");
                    lyEditControls.setVisibility(View.GONE);

                    refreshBanner();

                    findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);

                    if (_includesOfferCategories)
                    {
                        sectionedOfferAdapter.setEditMode(false);
                        // The sort bar comes back only when the sort-bar resource flag is on; flat
                        // mode never shows it.
                        lySortBar.setVisibility(_use_offer_sort_bar ? View.VISIBLE : View.GONE);
                    }
                    else
                    {
                        offerAdapter.setEditMode(false);
                        lySortBar.setVisibility(View.GONE);
                    }
                }
            }
            else if (viewId == R.id.btn_delete_selected)
            {
                // This only opens the dialog; the deletion itself runs in the dialog's positive
                // callback.
                showDeleteConfirmation(v.getId());
            }
        }
    };

    /**
     * Forwards the select-all checkbox state to whichever adapter matches the current mode;
     * checkSelectAll detaches it to change the box without this effect.
     */
    CompoundButton.OnCheckedChangeListener selectAllChanged = new CompoundButton.OnCheckedChangeListener()
    {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (_includesOfferCategories)
            {
                sectionedOfferAdapter.setAllOffersSelected(isChecked);
            }
            else
            {
                offerAdapter.setAllOffersSelected(isChecked);
            }
        }
    };

    /**
     * Item taps: in sectioned mode a header tap expands or collapses its section and an offer tap
     * opens its details; in flat mode every tap opens the offer.
     */
    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id)
        {
            if (_includesOfferCategories)
            {
                // If the adapter has no item at this position, the item one above is tried; if
                // that is null too, the tap is ignored.
                Object clickedObj = sectionedOfferAdapter.getItem(position);
                try
                {
                    if (clickedObj == null)
                    {
                        clickedObj = sectionedOfferAdapter.getItem(position - 1);
                    }

                    if (clickedObj == null)
                    {
                        return;
                    }

                    // Exact class comparison, so only plain OfferCategory and Offer instances are
                    // handled; objects of any other class are ignored.
                    if (clickedObj.getClass().equals(OfferCategory.class))
                    {
                        // Headers toggle only when there is more than one section; a lone section
                        // is expanded in buildOfferSectionedList and tapping it does nothing.
                        if (sectionedOfferAdapter.getSectionsCount() > 1)
                        {
                            Integer selected_category_id = ((OfferCategory)clickedObj).get_category_id();
                            if (!sectionedOfferAdapter.isSectionSelected(selected_category_id))
                            {
                                sectionedOfferAdapter.expandSection(selected_category_id);
                            }
                            else
                            {
                                sectionedOfferAdapter.collapseSection(selected_category_id);
                            }
                        }
                    }
                    else if (clickedObj.getClass().equals(Offer.class))
                    {
                        Offer clickedOffer = (Offer) clickedObj;
                        // In edit mode a tap on an offer opens nothing here.
                        if (!sectionedOfferAdapter.isEditMode())
                        {
                            mClickedOffer = clickedOffer;
                            // Edit controls showing also blocks opening the offer.
                            if (lyEditControls.getVisibility() == View.GONE)
                            {
                                TrackUtil.GetInstance().trackOfferClick(mClickedOffer, (MilanApp) getApplication());

                                Bundle bundle = new Bundle();
                                Intent intent = null;

                                // The offer_details_version resource picks the details screen: "1"
                                // opens OfferShowActivity, "2" or "3" opens
                                // OfferDetailsShowActivity, and both get the serialized offer plus
                                // from_coupon_book set to true.
                                String str_version = getString(R.string.offer_details_version);
                                boolean isVersionOne = str_version.contentEquals("1");

                                if (isVersionOne)
                                {
                                    bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", mClickedOffer);
                                    bundle.putBoolean("from_coupon_book", true);
                                    intent = new Intent(FavoriteOffersListActivity.this, OfferShowActivity.class);
                                }
                                else if (str_version.contentEquals("2") || str_version.contentEquals("3"))
                                {
                                    bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", mClickedOffer);
                                    bundle.putBoolean("from_coupon_book",  true);
                                    intent = new Intent(FavoriteOffersListActivity.this, OfferDetailsShowActivity.class);
                                }

                                // For an offer at location "Corner Shop" with headline "2 for 1",
                                // the view name becomes "Corner Shop Offer From Favorites: 2 for
                                // 1".
                                intent.putExtra("trackerViewName", mClickedOffer.getLocation_name() + " Offer From Favorites: " + mClickedOffer.getHeadline());

                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any exception in the sectioned path, including a failed cast or activity
                    // start, ends in a toast showing the clicked object instead of propagating.
                    Toast.makeText(getApplicationContext(), "Error: Object selected was: " + clickedObj, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // In flat mode the adapter item at the tapped position is cast straight to Offer
                // and opened by the same version rules as above.
                mClickedOffer = (Offer) offerAdapter.getItem(position);

                if (lyEditControls.getVisibility() == View.GONE)
                {
                    TrackUtil.GetInstance().trackOfferClick(mClickedOffer, (MilanApp) getApplication());

                    Bundle bundle = new Bundle();
                    Intent intent = null;

                    String str_version = getString(R.string.offer_details_version);
                    if (str_version.contentEquals("1"))
                    {
                        bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", mClickedOffer);
                        bundle.putBoolean("from_coupon_book", true);
                        intent = new Intent(FavoriteOffersListActivity.this, OfferShowActivity.class);
                    }
                    else if (str_version.contentEquals("2") || str_version.contentEquals("3"))
                    {
                        bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", mClickedOffer);
                        bundle.putBoolean("from_coupon_book",  true);
                        intent = new Intent(FavoriteOffersListActivity.this, OfferDetailsShowActivity.class);
                    }

                    intent.putExtra("trackerViewName", mClickedOffer.getLocation_name() + " Offer From Favorites: " + mClickedOffer.getHeadline());

                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Callbacks from FavoriteOffersListManager: passed in onCreate, set again before each load in
     * refresh, and cleared in onBackPressed and onDestroy.
     */
    LoadingDataInterfaces.LoadingDataListener loadOffersListener = new LoadingDataInterfaces.LoadingDataListener()
    {
        @Override
        public void onProgressUpdate(String message)
        {
        }

        @Override
        public void onPreExecute()
        {
            showLoadingCategories();
            // -1 is the value populateList passes when offers exist, so any earlier no-results
            // message is cleared while loading.
            showNoResutls(-1);

            // Clear the existing list while loading
            list.setAdapter(null);
        }

        @Override
        public void onPostExecute()
        {
            // Order matters: the spinner and pull-to-refresh indicator are stopped before
            // populateList attaches the new adapter.
            hideLoadingStatusBar();
            list.onRefreshComplete();
            populateList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // In the shown code this preferences file holds only the section_sort_type key.
        sharedPreferences = getApplication().getSharedPreferences("coupon_book_sorter", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // The manager is obtained together with this activity's listener; the end of onCreate
        // checks whether it is already loading or already holds a list.
        favoriteOffersListManager = FavoriteOffersListManager.getInstance((MilanApp) getApplication(), loadOffersListener);
        locationLoader = LocationLoader.getInstance(milanapp);

        // Each flag is true only when its resource string is exactly "true"; any other text leaves
        // it false.
        _includesOfferCategories = getString(R.string.include_offer_categories).contentEquals("true");
        _use_supermarket_offer_list_item = getString(R.string.use_supermarket_offer_list_item).contentEquals("true");
        _use_offer_sort_bar = getString(R.string.use_offer_sort_bar).contentEquals("true");

        tvHeaderText.setText(R.string.title_favorite_offers);

        // Reset here so that populateList records the viewed offers once for each creation of the
        // activity.
        _recordedViews = false;
        setTitle(getString(R.string.title_favorite_offers));

        lyEditControls = (RelativeLayout) findViewById(R.id.lyEditControls);
        ckbSelectAll = (CheckBox) findViewById(R.id.ckb_select_all);
        ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);
        btnDeleteSelected = (Button) findViewById(R.id.btn_delete_selected);
        btnDeleteSelected.setOnClickListener(editControlClick);
        btnEdit = (Button) findViewById(R.id.header_button_edit_offers);
        // Tag "0" starts the screen outside edit mode; editControlClick reads this tag to decide
        // which way to toggle.
        btnEdit.setTag("0");
        btnEdit.setOnClickListener(editControlClick);

        lySortBar = (RelativeLayout) findViewById(R.id.lySortBar);
        btn_sort_categories = (Button) findViewById(R.id.btn_sort_categories);
        btn_sort_store = (Button) findViewById(R.id.btn_sort_store);

        // Must run after both sort buttons are found, because it sets their selected state, and
        // before any list build, because it sets sortType.
        showSortButtonSelection();

        btn_sort_categories.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Persists the choice, re-reads it into sortType, then swaps in a fresh empty
                // adapter; because buildOfferSectionedList copies selection and edit mode from the
                // current adapter, nothing selected before the switch carries over.
                editor.putString("section_sort_type", "sort_categories");
                editor.commit();
                showSortButtonSelection();
                list.setAdapter(null);
                sectionedOfferAdapter = new SectionedOffersAdapter(FavoriteOffersListActivity.this, R.layout.milan_lib_ui_section_item, getResources().getColor(R.color.section_border_color), false, sortType, _use_supermarket_offer_list_item, true);
                populateList();
            }
        });

        btn_sort_store.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same flow as the category button, storing "sort_store" instead.
                editor.putString("section_sort_type", "sort_store");
                editor.commit();
                showSortButtonSelection();
                list.setAdapter(null);
                sectionedOfferAdapter = new SectionedOffersAdapter(FavoriteOffersListActivity.this, R.layout.milan_lib_ui_section_item, getResources().getColor(R.color.section_border_color), false, sortType, _use_supermarket_offer_list_item, true);
                populateList();
            }
        });


        // A failure in the list setup below is logged and shown as a toast, and onCreate carries
        // on to the loading step.
        try
        {
            getWindow().setBackgroundDrawableResource(R.color.color_white);

            // set the cache color hint to transparent in order to smoothly transition
            // to scrolling using the selector
            list.setCacheColorHint(0);
            list.setOnItemClickListener(OICL);

            // set scroll behavior
            list.setLockScrollWhileRefreshing(true);
            // Raised above sibling views in its layout.
            list.bringToFront();

            // Pull-to-refresh runs refresh(); the indicator is stopped later by onRefreshComplete
            // in loadOffersListener.onPostExecute.
            list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    refresh();
                }
            });

            if (_use_supermarket_offer_list_item)
            {
                // The supermarket item layout is drawn without list dividers.
                list.setDividerHeight(0);
            }

        }
        catch (Exception ex)
        {
            TextView tv = new TextView(this);
            tv.setText("Error: " + ex.getMessage());
            Log.e("FavoriteOffersListActivity", "Favorite Offers Activity Create", ex);
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "Exception in OfferList - " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Registered again before choosing one of three paths: a load in progress only shows the
        // spinner and waits for onPostExecute, a held list is shown at once, and otherwise a load
        // of all saved ids starts.
        favoriteOffersListManager.setLoadingListener(loadOffersListener);

        if (favoriteOffersListManager.isLoadingFavoriteOffers())
        {
            showLoadingCategories();
        }
        else
        {
            hideLoadingStatusBar();

            if (favoriteOffersListManager.getHasList())
            {
                populateList();
            }
            else
            {
                ArrayList<String> on_offers = SavedOffersPersistor.getAllIds(milanapp);
                // Called with every saved id, 1, and the id count; with five saved ids the call is
                // (ids, 1, 5).
                favoriteOffersListManager.startLoadingFavoriteOffers(on_offers.toArray(), 1, on_offers.size());
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // The back press clears the loading listener here, and onDestroy clears it as well.
        favoriteOffersListManager.setLoadingListener(null);

        // When MilanTaskRunnerManager reports updated categories, finish() is called directly
        // instead of the default back handling.
        if (!MilanTaskRunnerManager.getInstance(milanapp).hasCategoriesUpdated())
        {
            super.onBackPressed();
        }
        else
        {
            this.finish();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        // Mirrors the end of onCreate but does not repopulate a held list; a load started in
        // onCreate is still running here, so normally only the spinner is shown.
        super.onResume();

        if (favoriteOffersListManager.isLoadingFavoriteOffers())
        {
            showLoadingCategories();
        }
        else
        {
            if (!favoriteOffersListManager.getHasList())
            {
                ArrayList<String> on_offers = SavedOffersPersistor.getAllIds(milanapp);
                favoriteOffersListManager.startLoadingFavoriteOffers(on_offers.toArray(), 1, on_offers.size());
            }

        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Detaching the listener stops manager callbacks from reaching this activity's views after
        // it is destroyed.
        favoriteOffersListManager.setLoadingListener(null);
        list.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Reads the stored sort into sortType, defaulting to "sort_categories" when nothing is stored,
     * and marks the matching button selected; any other stored value changes neither button.
     */
    private void showSortButtonSelection()
    {
        sortType = sharedPreferences.getString("section_sort_type", "sort_categories");
        if (sortType.contentEquals("sort_categories"))
        {
            btn_sort_categories.setSelected(true);
            btn_sort_store.setSelected(false);
        }
        else if (sortType.contentEquals("sort_store"))
        {
            btn_sort_categories.setSelected(false);
            btn_sort_store.setSelected(true);
        }
    }

    @Override
    protected void refresh()
    {
        // Offline, no load is started and a dialog is shown instead; online, a new load starts
        // only if none is running, otherwise the user is told to wait.
        if (NetworkUtil.isOnline(this.milanapp))
        {
            if (!favoriteOffersListManager.isLoadingFavoriteOffers())
            {
                favoriteOffersListManager.setLoadingListener(loadOffersListener);
                ArrayList<String> on_offers = SavedOffersPersistor.getAllIds(milanapp);
                favoriteOffersListManager.startLoadingFavoriteOffers(on_offers.toArray(), 1, on_offers.size());
            }
            else
            {
                Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
            }

            // The banner is refreshed on every online refresh, whether or not a load was started.
            refreshBanner();
        }
        else
        {
            showNoNetworkDialog(true, new DialogResponseListener()
            {

                @Override
                public void onDialogPositiveResponse(int responseCode)
                {
                    // Response code 1111 calls refresh again, 3333 finishes the activity, and any
                    // other code does nothing.
                    switch (responseCode)
                    {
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
    }

    private void populateList()
    {
        ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        // Check cached locations...
        MilanLocationCacheCleaner locationCleaner = new MilanLocationCacheCleaner(false);
        // A location cache cleaner task is started on every populate.
        locationCleaner.execute();

        // Remember the scroll position so it can be restored after repopulating
        int index = list.getFirstVisiblePosition();
        // The first visible position and the pixel offset of its view are saved so the rebuilt
        // list reopens at the same place, for example position 3 scrolled up 20 pixels gives
        // setSelectionFromTop(3, -20).
        View v = list.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        // With no list or an empty one only the empty state is shown; the list keeps whatever
        // adapter it has, which onPreExecute has already cleared during a load.
        if (!favoriteOffersListManager.getHasList() || favoriteOffersListManager.getOfferList().size() <= 0)
        {
            showNoResutls(NO_SAVED_OFFERS);
        }
        else
        {
            showNoResutls(-1);

            // Viewed ids are sent once per activity instance, so refreshes and sort changes do not
            // record the same offers again.
            if (!_recordedViews)
            {
                ArrayList<String> offer_ids = new ArrayList<String>();
                for (Offer offer : favoriteOffersListManager.getOfferList())
                {
                    offer_ids.add(String.valueOf(offer.getId()));
                }

                TrackUtil.GetInstance().recordOffersViewed(offer_ids, "0", milanapp);
                _recordedViews = true;
            }

            if (_includesOfferCategories)
            {
                lySortBar.setVisibility(_use_offer_sort_bar ? View.VISIBLE : View.GONE);
                // buildOfferSectionedList replaces sectionedOfferAdapter, so it must run before
                // the list is given that adapter.
                buildOfferSectionedList();
                list.setAdapter(sectionedOfferAdapter);

                if (!sectionedOfferAdapter.isEditMode())
                {
                    findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                }

                findViewById(R.id.header_edit_container).setVisibility(View.VISIBLE);

                // The persisted ids are replaced with those of the loaded offers, so ids that the
                // load did not return are dropped; five saved ids with four offers loaded leave
                // four stored.
                SavedOffersPersistor.removeAllIds(milanapp);
                ArrayList<String> ids = new ArrayList<String>();
                for (Offer offer : favoriteOffersListManager.getOfferList())
                {
                    ids.add(String.valueOf(offer.getId()));
                }

                SavedOffersPersistor.addIds(milanapp, ids);
            }
            else
            {
                lySortBar.setVisibility(View.GONE);
                ArrayList<Offer> offers = favoriteOffersListManager.getOfferList();
                if (offerAdapter != null)
                {
                    // The adapter gets a shallow copy of the manager's list, so changes to its
                    // list object do not affect the manager's list object.
                    offerAdapter.setAllOffers((ArrayList<Offer>)offers.clone());
                }
                else
                {
                    offerAdapter = new OfferAdapter(this, R.layout.milan_lib_ui_list_item_offer, (ArrayList<Offer>)offers.clone(), false, null);
                }

                list.setAdapter(offerAdapter);

                // The map control is shown unless a sectioned adapter exists and is in edit mode.
                if (sectionedOfferAdapter == null || !sectionedOfferAdapter.isEditMode())
                {
                    findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                }

                findViewById(R.id.header_edit_container).setVisibility(View.VISIBLE);

                SavedOffersPersistor.removeAllIds(milanapp);
                ArrayList<String> ids = new ArrayList<String>();
                for (Offer offer : favoriteOffersListManager.getOfferList())
                {
                    ids.add(String.valueOf(offer.getId()));
                }

                SavedOffersPersistor.addIds(milanapp, ids);
            }

            // Restores the position saved at the start now that the new adapter is attached.
            list.setSelectionFromTop(index, top);

        }

    }


    /**
     * Rebuilds the sectioned adapter from the manager's offers, first copying the old adapter's
     * selected ids and edit mode so both survive a reload. Sections are collected in first-seen
     * order, offers are grouped under them, and each title gets its count, so categories 7, 7, 9
     * named "Food", "Food", "Drinks" give "Food (2)" then "Drinks (1)".
     */
    private void buildOfferSectionedList()
    {
        ArrayList<String> selectedOffers = new ArrayList<String>();
        boolean editmode = false;
        if (sectionedOfferAdapter != null)
        {
            selectedOffers = sectionedOfferAdapter.getSelectedOfferIds();
            editmode = sectionedOfferAdapter.isEditMode();
            Log.d("Build Offer Sectioned List", "Saving Selected Offers: " + selectedOffers.toString());
        }
        // The new adapter always starts empty; sections are set only for the two known sort types.
        sectionedOfferAdapter = new SectionedOffersAdapter(this, R.layout.milan_lib_ui_section_item, getResources().getColor(R.color.section_border_color), false, sortType, _use_supermarket_offer_list_item, true);
        if (sortType.contentEquals("sort_categories"))
        {
            ArrayList<Offer> offers = favoriteOffersListManager.getOfferList();

            ArrayList<OfferCategory> categorySections = new ArrayList<OfferCategory>();
            Map<OfferCategory, ArrayList<Offer>> offerSections = new LinkedHashMap<OfferCategory, ArrayList<Offer>>();

            for (Offer offer : offers)
            {
                OfferCategory category = new OfferCategory();

                category.set_category_id(offer.getOfferCategory().get_category_id());
                category.set_category_name(offer.getOfferCategory().get_category_name());
                category.set_categoryType("type_offer");

                // Uniqueness rests on OfferCategory equality, so offers sharing a category add one
                // section between them.
                if (!categorySections.contains(category))
                {
                    categorySections.add(category);
                }
            }

            for (OfferCategory offerCategory : categorySections)
            {
                ArrayList<Offer> tempList = new ArrayList<Offer>();

                for (Offer offer : offers)
                {
                    Integer offerCategoryId = offer.getOfferCategory().get_category_id();
                    // Null-safe id match: offers whose category id is null all group under a
                    // section whose id is null.
                    if (offerCategoryId == null ? offerCategory.get_category_id() == null : offerCategoryId.equals(offerCategory.get_category_id()))
                    {
                        tempList.add(offer);
                    }
                }

                if (!tempList.isEmpty())
                {
                    if (!offerCategory.get_category_name().contentEquals(""))
                    {
                        offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
                        offerSections.put(offerCategory, tempList);
                    }
                    else
                    {
                        if (offerSections.containsKey(offerCategory))
                        {
                            ArrayList<Offer> sectionList = offerSections.get(offerCategory);
                            sectionList.addAll(tempList);
                            offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
                            offerSections.put(offerCategory, sectionList);
                        }
                        else
                        {
                            offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
                            offerSections.put(offerCategory, tempList);
                        }
                    }
                }
            }

            // Sections are set before edit mode, expansion and selection, which all act on them.
            sectionedOfferAdapter.setAllSections(offerSections);
            sectionedOfferAdapter.setEditMode(editmode);

            // With exactly one section it is expanded up front, since header taps only toggle when
            // there are two or more.
            if (categorySections.size() == 1)
            {
                sectionedOfferAdapter.expandSection(categorySections.get(0).get_category_id());
            }

            // The ids saved from the previous adapter are passed back after the sections exist.
            sectionedOfferAdapter.setSelectedOffers(selectedOffers);
        }
        else if (sortType.contentEquals("sort_store"))
        {
            ArrayList<Offer> offers = favoriteOffersListManager.getOfferList();

            ArrayList<OfferCategory> categorySections = new ArrayList<OfferCategory>();
            Map<OfferCategory, ArrayList<Offer>> offerSections = new LinkedHashMap<OfferCategory, ArrayList<Offer>>();

            for (Offer offer : offers)
            {
                OfferCategory category = new OfferCategory();

                // Store sorting reuses OfferCategory as a section key, with the location id and
                // name as id and title and the type "type_location".
                category.set_category_id(offer.getLocation_id());
                category.set_category_name(offer.getLocation_name());
                category.set_categoryType("type_location");

                if (!categorySections.contains(category))
                {
                    categorySections.add(category);
                }
            }

            for (OfferCategory offerCategory : categorySections)
            {
                ArrayList<Offer> tempList = new ArrayList<Offer>();

                for (Offer offer : offers)
                {
                    // Location ids are compared as ints against the section's id.
                    if (offer.getLocation_id() == offerCategory.get_category_id().intValue())
                    {
                        tempList.add(offer);
                    }
                }

                if (!tempList.isEmpty())
                {
                    if (!offerCategory.get_category_name().contentEquals(""))
                    {
                        offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
                        offerSections.put(offerCategory, tempList);
                    }
                    else
                    {
                        if (offerSections.containsKey(offerCategory))
                        {
                            ArrayList<Offer> sectionList = offerSections.get(offerCategory);
                            sectionList.addAll(tempList);
                            offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
                            offerSections.put(offerCategory, sectionList);
                        }
                        else
                        {
                            offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
                            offerSections.put(offerCategory, tempList);
                        }
                    }
                }
            }

            sectionedOfferAdapter.setAllSections(offerSections);
            sectionedOfferAdapter.setEditMode(editmode);

            if (categorySections.size() == 1)
            {
                sectionedOfferAdapter.expandSection(categorySections.get(0).get_category_id());
            }

            sectionedOfferAdapter.setSelectedOffers(selectedOffers);
        }
    }

    @Override
    public void onClickHome(View v)
    {
        finish();
    }

    public void onClickMap(View v)
    {
        try
        {
            // With an empty list nothing opens; any exception, such as a failed intent build, ends
            // in a short toast.
            if (!favoriteOffersListManager.getOfferList().isEmpty())
            {
                // map intent
                Intent intent = new Intent(this, LocationsMapActivity.class);
                // All loaded offers go to the map as a parcelable list, along with a title and a
                // tracking name built from it.
                intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", favoriteOffersListManager.getOfferList());

                String title = getString(R.string.title_favorite_offers);
                intent.putExtra("MapTitle", title);
                intent.putExtra("trackerViewName", title + " Map");
                startActivity(intent);
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the select-all box from outside this class; when shouldUnselectAll is false the
     * listener is detached first so the adapter's selection is left as it is, and it is attached
     * again in both cases.
     */
    public void checkSelectAll(boolean check, boolean shouldUnselectAll)
    {
        if (!shouldUnselectAll)
        {
            ckbSelectAll.setOnCheckedChangeListener(null);
        }

        ckbSelectAll.setChecked(check);
        ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);
    }

    /**
     * Only response code 1111 deletes; other codes close the dialog with nothing changed.
     */
    private void showDeleteConfirmation(int buttonID)
    {
        showConfirmationDialog(getString(R.string.coupon_delete_confirmation_title), getString(R.string.coupon_delete_selected_confirmation_title), null, null, new DialogResponseListener()
        {

            @Override
            public void onDialogPositiveResponse(int responseCode)
            {
                switch (responseCode)
                {
                    case 1111:
                        // Selected ids come from the adapter matching the current mode; in
                        // sectioned mode with no adapter yet the list stays empty.
                        ArrayList<String> offerIds = new ArrayList<String>();
                        if (!_includesOfferCategories)
                        {
                            offerIds = offerAdapter.getSelectedOffers();
                        }
                        else
                        {
                            if (sectionedOfferAdapter != null)
                            {
                                offerIds = sectionedOfferAdapter.getSelectedOfferIds();
                            }
                        }
                        // Removing the ids before refresh means the reload requests only the
                        // offers still saved.
                        SavedOffersPersistor.removeIds(milanapp, offerIds);
                        btnEdit.setText("");
                        btnEdit.setTag("0");
                        lyEditControls.setVisibility(View.GONE);
                        if (_includesOfferCategories)
                        {
                            sectionedOfferAdapter.setEditMode(false);
                            lySortBar.setVisibility(_use_offer_sort_bar ? View.VISIBLE : View.GONE);
                            // Checked sections are removed from the adapter right away, before the
                            // reload finishes.
                            ArrayList<OfferCategory> checkedSectionIDs = sectionedOfferAdapter.getCheckedSectionItems();
                            for (OfferCategory offerCategory : checkedSectionIDs)
                            {
                                sectionedOfferAdapter.removeSection(offerCategory);
                            }
                        }
                        else
                        {
                            offerAdapter.setEditMode(false);
                            lySortBar.setVisibility(View.GONE);
                        }

                        // Reloads from the persistor, which also re-registers the listener when no
                        // load is running.
                        refresh();
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();
        try
        {
            // The coupon book menu item refreshes the list; a NoSuchFieldError raised while
            // checking it is ignored and the item goes to the default handling.
            if (id == R.id.menu_app_coupon_book)
            {
                refresh();
                return true;
            }
        }
        catch (NoSuchFieldError ex)
        {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens FavoriteOffersListExActivity for one section, packing the section's name, id and its
     * offers from sectionedOfferAdapter into a Loc, and passing the section type as cat_type so
     * either category or store sections can be opened.
     */
    public void openStoreOffers(OfferCategory offerCategory)
    {
        Loc loc = new Loc();
        loc.setName(offerCategory.get_category_name());
        loc.setId(offerCategory.get_category_id());
        loc.setOffers(sectionedOfferAdapter.getSectionOffers(loc.getId()));

        Bundle bundle = new Bundle();
        bundle.putParcelable("com.zalsanix.milan.api.pojos.Loc", loc);

        Intent intent = new Intent(this, FavoriteOffersListExActivity.class);
        intent.putExtra("trackerViewName", "Offer From Favorites Extended: " + offerCategory.get_category_name());
        intent.putExtra("cat_type", offerCategory.get_category_type());
        intent.putExtras(bundle);

        startActivity(intent);
    }
}
