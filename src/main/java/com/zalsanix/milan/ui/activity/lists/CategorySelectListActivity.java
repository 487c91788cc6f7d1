/*
 * Shows a two-column grid of shopping categories and lets the user go one level down into a
 * category's children or jump to special offer and location lists. MilanTaskRunnerManager loads
 * category data in the background into CategoryListManager. loadCategoriesListener reacts to that
 * load, setDataSource copies the manager's list and tree, and buildCategoryList turns them into
 * rows of buttons made by buildCategoryItem. Each button carries its Category as a root or child
 * view tag, and onItemClick reads that tag to go down a level, launch another activity or start a
 * locations load. The isROOT flag is shared state: buildCategoryList sets it, and
 * buildCategoryItem, the home and back handlers and the load listener all branch on it.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.NetworkUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * Displays a list of categories
 *
 */

public class CategorySelectListActivity extends ListAndBannerActivity {


    public static final String PREVIOUS_TITLE_ID = "prev_title";
    /**
     * Listener handed to the task manager. It drives the loading status bar and rebuilds the grid
     * when category loading ends. onResume registers it again, and it is removed when leaving
     * from the root level or when the screen is destroyed.
     */
    private LoadingDataInterfaces.LoadingDataListener loadCategoriesListener = new LoadingDataInterfaces.LoadingDataListener() {

        @Override
        public void onProgressUpdate(String strStatus) {
            // A status counts as an error when it contains either the literal "Error:" or the
            // localized error string followed by a colon. Errors appear as a long toast and leave
            // the status bar unchanged; any other text replaces the status bar message.
            if (strStatus.contains("Error:") || strStatus.contains(getString(R.string.error) + ":")) {
                Toast.makeText(CategorySelectListActivity.this, strStatus, Toast.LENGTH_LONG).show();
            } else {
                showLoadingStatusBar(strStatus);
            }
        }

        @Override
        public void onPreExecute() {
            showLoadingCategories();
        }

        @Override
        public void onPostExecute() {
            try {
                // The refresh button starts hidden in onCreate and is made visible only once a
                // load has finished, so the user can retry.
                findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
                hideLoadingStatusBar();

                // Clears the updated flag here, so onResume does not rebuild the root grid a
                // second time from the same load.
                if (milanTaskManager.hasCategoriesUpdated()) {
                    milanTaskManager.setCategoriesUpdated(false);
                }
                // An empty or missing list clears the grid and shows the no-categories image
                // instead of building rows.
                if (categoryListManager.getCategoryList() == null || categoryListManager.getCategoryList().size() == 0) {
                    lyList.removeAllViews();
                    showNoResutls(NO_CATEGORIES);
                } else {
                    showNoResutls(-1);
                    setDataSource();


                    // If the user was inside a subcategory when the load finished, that level is
                    // rebuilt from the fresh tree rather than jumping back to the root.
                    if (clickedCategory != null && !isROOT) {


                        // The tree is looked up by the clicked category's display order, not its
                        // id; if that key is gone after the reload, the grid falls back to the
                        // root level.
                        if (categoryTree.containsKey(clickedCategory.getDisplay_order())) {

                            buildCategoryList(categoryTree.get(clickedCategory.getDisplay_order()).getChildren());
                        } else {

                            buildCategoryList(null);
                        }
                    } else {

                        buildCategoryList(null);
                    }

                }
            } catch (Exception e) {
                // Any failure while rebuilding is logged and shown as a toast, and the grid is
                // left as it was.
                Log.e("Category Select List (Post Load Categories)", (e.getMessage() != null) ? e.getMessage() : "Unknown");
                Toast.makeText(getApplicationContext(), "Error Loading Categories.\nGo back to root categories and try again. ", Toast.LENGTH_LONG).show();
            }
        }

    };
    /**
     * Root-level categories in display order; starts empty in onCreate and is replaced by
     * setDataSource only when the manager reports a list.
     */
    protected ArrayList<Category> categoryList;
    /**
     * Category tree keyed by display order, used to find a category's children again after a
     * reload; it stays unset until the manager reports a tree.
     */
    protected TreeMap<Integer, Category> categoryTree;
    protected LocationLoader locationLoader;
    protected MilanTaskRunnerManager milanTaskManager;
    protected CategoryListManager categoryListManager;
    /**
     * True while the grid shows top-level categories and false while it shows one category's
     * children; buildCategoryList sets it from whether it was given a child list.
     */
    protected Boolean isROOT;
    /**
     * Last root-level category tapped. Child clicks use a local variable of the same name, so this
     * field keeps pointing at the parent whose children are on screen.
     */
    protected Category clickedCategory;
    protected View.OnClickListener onItemClick = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

            // The tag key tells the two kinds of button apart: buildCategoryItem sets the root tag
            // on top-level buttons and the child tag on subcategory buttons.
            if (v.getTag(R.integer.CATEGORY_ROOT_ITEM) != null) {

                clickedCategory = (Category) v.getTag(R.integer.CATEGORY_ROOT_ITEM);
                int cat_id = clickedCategory.getId();

                String name = clickedCategory.getName();

                // Ids -1, -2 and -3 are special entries that open other screens; any other id
                // shows that category's children in the grid.
                switch (cat_id) {

                    case -1:
                        // load top ten offers

                        OfferListManager top10Offers = OfferListManager.getInstance();
                        // When top-ten offers are already loaded, only the location task runs over
                        // them, and only if it is not already running; otherwise a fresh top-ten
                        // load is started.
                        if (top10Offers.getHasList() && top10Offers.getOfferList().size() > 0) {
                            MilanOfferLocationTask loadOfferLocationsTask = MilanOfferLocationTask.getInstance((MilanApp) getApplication(), null);
                            if (loadOfferLocationsTask.getStatus() != AsyncTask.Status.RUNNING) {
                                loadOfferLocationsTask.execute(OfferListManager.getInstance().getOfferList().toArray());
                            }
                        } else {
                            milanTaskManager.startLoadTopTenOffers(null, 0);
                        }


                        Intent intent = new Intent(CategorySelectListActivity.this, OfferListActivity.class);
                        // A negative request code makes this behave like startActivity, so
                        // onActivityResult is not called for this screen.
                        startActivityForResult(intent, -1);

                        OfferListManager olm = OfferListManager.getInstance();
                        // Views are recorded only if the offer list is present at this point; when
                        // a load was only just started above, nothing is recorded for this tap.
                        if (olm.getHasList()) {
                            ArrayList<String> offer_ids = new ArrayList<String>();

                            ArrayList<Offer> offers = olm.getOfferList();
                            for (Offer offer : offers) {
                                offer_ids.add(String.valueOf(offer.getId()));
                            }
                            TrackUtil.GetInstance().recordOffersViewed(offer_ids, String.valueOf(clickedCategory.getId()), (MilanApp) getApplication());

                        }

                        break;
                    case -2:


                        // load limited time offers

                        Intent intentListed = new Intent(CategorySelectListActivity.this, LimitedTimeOfferListActivity.class);
                        // The category and a screen name for tracking travel as extras to the next
                        // screen.
                        intentListed.putExtra("com.zalsanix.milan.api.pojo.Category", clickedCategory);
                        intentListed.putExtra("trackerViewName", clickedCategory.getName() + " Merchants List Screen");
                        startActivity(intentListed);
                        break;
                    case -3:

                        Intent intentBee = new Intent(CategorySelectListActivity.this, LocationsListActivity.class);
                        // Hands over the location list currently held by LocationsListManager,
                        // whatever has been loaded so far.
                        intentBee.putParcelableArrayListExtra("com.talisman.milan.api.pojo.m_locs",
                                LocationsListManager.getInstance().getLocationList());
                        intentBee.putExtra("com.zalsanix.milan.api.pojo.Category", clickedCategory);
                        intentBee.putExtra("trackerViewName", clickedCategory.getName() + " Merchants List Screen");
                        startActivity(intentBee);
                        break;
                    default:

                        // traverse category options
                        buildCategoryList(clickedCategory.getChildren());
                        // Set after buildCategoryList, which writes the generic categories title
                        // at its end, so the header shows the chosen category's name instead.
                        tvHeaderText.setText(name);
                }

                // Every root-level tap, special or not, sends a UI analytics event and refreshes
                // the banner.
                MilanApp.getTracker().send(MapBuilder.createEvent("UI", "OnClick", "Subcategory " + name, null).build());
                refreshBanner();
            } else if (v.getTag(R.integer.CATEGORY_CHILD_ITEM) != null) {

                Category clickedCategory = (Category) v.getTag(R.integer.CATEGORY_CHILD_ITEM);
                Intent intentCategory = new Intent(CategorySelectListActivity.this, LocationsListActivity.class);

                // Cache key is parent id, a tilde, then id; for example, parent 12 and child 34
                // give "12~34".
                String key = new StringBuilder().append(clickedCategory.getParent_id()).append("~").append(clickedCategory.getId()).toString();
                LocationsListsCacheManager llcm = LocationsListsCacheManager.getInstance();
                // Starts a background load only when nothing is cached under that key, then opens
                // the locations screen right away without waiting for it.
                if (!llcm.containsKey(key)) {
                    llcm.startLoadingLocationsFromCategory(null, clickedCategory, 10);
                }
                intentCategory.putExtra("com.zalsanix.milan.api.pojo.Category", clickedCategory);
                intentCategory.putExtra("trackerViewName", clickedCategory.getName() + " Merchants List Screen");
                startActivity(intentCategory);
            }

        }
    };
    /**
     * Icons per URL for this activity instance, filled by the image loader callbacks in
     * setCategoryItemImage.
     */
    protected Hashtable<String, Drawable> categoryImageCache;
    /**
     * Read once in onCreate; true only when the config string resource is exactly "true".
     */
    protected Boolean enableSearchBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryList = new ArrayList<Category>();
        categoryImageCache = new Hashtable<String, Drawable>();
        // All setup runs in one try block, so an exception logs and skips every step after it,
        // including the search bar wiring.
        try {

            btnHome.setImageResource(R.drawable.header_button_radius);
            isROOT = true;
            setTitle(getResources().getString(R.string.title_shopping));

            tvHeaderText.setText(R.string.title_shopping);

            enableSearchBar = getString(R.string.enable_category_search_offers_bar).contentEquals("true");
            categoryListManager = CategoryListManager.getInstance();
            locationLoader = LocationLoader.getInstance(milanapp);
            milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);
            locationLoader.enableLocationManager(true);
            // Map and refresh buttons start hidden; the refresh button comes back when loading
            // ends or an empty state is shown.
            findViewById(R.id.header_map_container).setVisibility(View.GONE);
            findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
            findViewById(R.id.header_button_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
            // The grid is drawn in the scroll view's linear layout rather than in the inherited
            // list, which is hidden; both are stretched to fill the screen.
            lyList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            svList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            list.setVisibility(View.GONE);
            svList.setVisibility(View.VISIBLE);
            lyList.setVisibility(View.VISIBLE);

            if (enableSearchBar) {
                // Keeps the keyboard closed on entry by hiding it and moving focus from the text
                // field to the bar.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                lySearchBar.setVisibility(View.VISIBLE);
                txtSearch.clearFocus();
                lySearchBar.requestFocus();

                btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //hide soft keyboard

                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

                        //store search words for reload;
                        SharedPreferences.Editor edit = searchPref.edit();
                        // The keyword is saved before loading, so the field is filled with it the
                        // next time this screen is created.
                        edit.putString("milan_search_keyword", txtSearch.getText().toString());
                        edit.commit();

                        //force loading
                        OffersNearListManager nearListManager = OffersNearListManager.getInstance(milanapp);

                        // Destroys the current near-offers list so the new search starts from
                        // empty, then opens the results screen while the load runs.
                        nearListManager.destroyList();
                        nearListManager.startLoadingOffersNear(null, 10, txtSearch.getText().toString(), "");

                        Intent intent = new Intent(getApplicationContext(), OfferNearListActivity.class);
                        startActivity(intent);
                    }
                });
                txtSearch.setText(searchPref.getString("milan_search_keyword", ""));
                //listen for keystrokes
                txtSearch.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean isConsumed = false;
                        // Enter only hides the keyboard and consumes the key; it does not start a
                        // search, which needs the search button.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            isConsumed = true;
                        }
                        return isConsumed;
                    }
                });
            }
        } catch (Exception e) {
            Log.e("CategorySelectListActivity", (e.getMessage() != null) ? e.getMessage() : "Unknown");
        }


    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Turns location updates back on only if neither GPS nor network listening is active, for
        // example after they were turned off when leaving.
        if (!locationLoader.isGPSListening() && !locationLoader.isNetworkListening()) {
            locationLoader.enableLocationManager(true);
        }

        // Registers the listener again on every resume, so a load that finishes while this screen
        // is visible updates it.
        milanTaskManager.setCategoryListener(loadCategoriesListener);


        if (NetworkUtil.isOnline(this)) {
            // Order matters: a running load shows the loading state and wins over a finished
            // update; with neither and no list, the empty state is shown. If a list exists and
            // nothing changed, the grid stays as it is.
            if (milanTaskManager.isLoadCategoriesRunning()) {
                showLoadingCategories();
            } else if (milanTaskManager.hasCategoriesUpdated()) {

                setDataSource();

                // A completed update is always shown at the root level, and the flag is cleared so
                // it is applied only once.
                buildCategoryList(null);
                milanTaskManager.setCategoriesUpdated(false);
                hideLoadingStatusBar();
                findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
            } else if (!categoryListManager.getHasList()) {
                lyList.removeAllViews();
                showNoResutls(NO_CATEGORIES);
            }

        } else {
            showConfirmationDialog(getResources().getString(R.string.warning_title_no_network), getString(R.string.app_name) + " " + getResources().getString(R.string.warning_message_no_network),
                    getString(R.string.menu_retry), getString(R.string.cancel), new DialogResponseListener() {

                        @Override
                        public void onDialogPositiveResponse(int responseCode) {
                            // Response 1111 retries the category load and 3333 closes the screen;
                            // other codes do nothing.
                            switch (responseCode) {
                                case 1111:
                                    refresh();
                                    break;
                                case 3333:
                                    finish();
                                    break;
                            }

                        }

                    });
        }

    }

    @Override
    public void onClickHome(View v) {

        // At the root, home opens the app's location selection screen with request code 1, which
        // onActivityResult watches; inside a subcategory it acts like back.
        if (isROOT) {

            Intent intent = new Intent(getApplicationContext(), milanapp.getLocationSelectClass());
            startActivityForResult(intent, 1);
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // At the root, back leaves the screen and also stops location updates and unregisters the
        // load listener. Otherwise it returns to the root grid and stays on this screen.
        if (isROOT) {
            super.onBackPressed();
            locationLoader.enableLocationManager(false);
            milanTaskManager.removeCategoryListener();
        } else {
            buildCategoryList(null);
            refreshBanner();
        }
    }

    @Override
    protected void refresh() {

        try {

            // Starts a new category load with this screen's listener and marks the view as root,
            // so the finished load rebuilds the top level.
            milanTaskManager.startGetCategories(loadCategoriesListener);
            isROOT = true;
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from location selection (request code 1) empties the locations
        // cache, so lists load again for the new location.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            LocationsListsCacheManager cache = LocationsListsCacheManager.getInstance();
            cache.removeAll();
        }
    }

    private void setDataSource() {
        // Copies the manager's references only when it reports data, so a missing list or tree
        // leaves the previous values in place.
        if (CategoryListManager.getInstance().getHasList()) {
            categoryList = CategoryListManager.getInstance().getCategoryList();
        }
        if (CategoryListManager.getInstance().getHasTree()) {
            categoryTree = CategoryListManager.getInstance().getCategoryTree();
        }
    }


    /**
     * Populates contents of view with contents of the given Category
     */

    protected void buildCategoryList(List<Category> subCategories) {


        // Clears the old buttons first, so each call redraws the whole grid from scratch.
        lyList.removeAllViews();
        lyList.setOrientation(LinearLayout.VERTICAL);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            lyList.setGravity(Gravity.LEFT);
        else
            lyList.setGravity(Gravity.START);

        // Must be set before any item is built, because buildCategoryItem reads isROOT to choose
        // the tag and the icon rules for each button.
        isROOT = (subCategories == null);
        try {
            boolean makeNewRow = true;
            LinearLayout btn_row = null;
            // Counts items in the current row; two items fill a row, then a new row starts.
            int itemCount = 0;


            if (isROOT || (subCategories == null)) {
                if (categoryListManager.getHasList()) {
                    showNoResutls(-1);
                    btnHome.setImageResource(R.drawable.header_button_radius);
                    // Walks the list two at a time. For example, with three categories, the first
                    // opens row one as left, the second joins it as right and makes it fade in,
                    // and the third opens row two as a lone left item.
                    for (Category category : categoryList) {

                        if (makeNewRow) {
                            btn_row = new LinearLayout(this);
                            btn_row.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            btn_row.setOrientation(LinearLayout.HORIZONTAL);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                btn_row.setGravity(Gravity.LEFT);
                            else
                                btn_row.setGravity(Gravity.START);

                            lyList.addView(btn_row);
                            makeNewRow = false;
                            btn_row.addView(buildCategoryItem(category, Boolean.valueOf(true)));
                        } else {
                            btn_row.addView(buildCategoryItem(category, Boolean.valueOf(false)));
                        }
                        itemCount++;
                        // Reached when the second item of a row is added: the full row fades in
                        // and the next item starts a new row.
                        if (itemCount > 1) {
                            btn_row.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                            makeNewRow = true;
                            itemCount = 0;
                        }
                    }
                } else {
                    showNoResutls(NO_CATEGORIES);
                }

            } else {
                if (!subCategories.isEmpty()) {
                    showNoResutls(-1);
                    // Inside a category the home button shows a back arrow; at the root it shows
                    // the default header image.
                    btnHome.setImageResource(R.drawable.back_arrow);
                    for (Category category : subCategories) {

                        if (makeNewRow) {
                            btn_row = new LinearLayout(this);
                            btn_row.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            btn_row.setOrientation(LinearLayout.HORIZONTAL);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                btn_row.setGravity(Gravity.LEFT);
                            else
                                btn_row.setGravity(Gravity.START);
                            lyList.addView(btn_row);
                            makeNewRow = false;
                            btn_row.addView(buildCategoryItem(category, Boolean.valueOf(true)));

                        } else {
                            btn_row.addView(buildCategoryItem(category, Boolean.valueOf(false)));
                        }
                        itemCount++;
                        if (itemCount > 1) {
                            btn_row.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                            makeNewRow = true;
                            itemCount = 0;
                        }
                    }
                } else {
                    showNoResutls(NO_CATEGORIES);
                }

            }
        } catch (Exception e) {
            // Any failure while building is logged and shown as a toast; the rows built before the
            // failure stay on screen.
            Log.e("Category Select (Build Category List)", e.getMessage());
            e.printStackTrace();

            Toast.makeText(getApplicationContext(), "Error Refreshing Categories.\nGo back to root categories and try again.", Toast.LENGTH_LONG).show();
        }
        // Always resets the header to the generic categories title; callers that want a category
        // name set it after this call.
        tvHeaderText.setText(R.string.title_categories);
    }

    /**
     * Builds one grid cell: a half-screen-wide container holding a borderless button whose tag
     * carries the Category for onItemClick. isLeft puts the wider padding on the outer edge and
     * the icon on the side facing that edge.
     */
    protected View buildCategoryItem(Category category, Boolean isLeft) {
        Resources rec = getResources();

        // Sizes are given in dp and converted with screen density; for example, at density 2,
        // padding is 10 px and the outer padding is 20 px.
        float density = rec.getDisplayMetrics().density;
        int padding = Math.round(5 * density);
        int paddingLeft = Math.round(10 * density);
        LinearLayout ll = new LinearLayout(this);

        // Width is half the screen, and height is one sixth of the screen height minus 150 dp. For
        // example, 1080x1920 at density 2 gives 540 px by (1920 - 300) / 6 = 270 px.
        ll.setLayoutParams(new ViewGroup.LayoutParams(
                (rec.getDisplayMetrics().widthPixels / 2),
                ((rec.getDisplayMetrics().heightPixels - Math.round(150 * density)) / 6)));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            ll.setGravity(Gravity.LEFT);
        else
            ll.setGravity(Gravity.START);

        ll.setBackgroundColor(rec.getColor(R.color.title_background));
        if (isLeft) {
            ll.setPadding(paddingLeft, padding, padding, padding);

        } else {
            ll.setPadding(padding, padding, paddingLeft, padding);
        }

        Button btn = new Button(this);

        btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        btn.setText(category.getName().toUpperCase());


        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btn.setTextColor(rec.getColor(R.color.title_text));


        // The later setText and setTextColor calls replace the values above, so the button shows
        // the name as stored, in white, on two lines at most.
        StringBuilder sbname = new StringBuilder(category.getName());

        btn.setText(sbname.toString());
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        btn.setMaxLines(2);
        btn.setEllipsize(TextUtils.TruncateAt.END);
        btn.setBackgroundResource(0);
        int cat_id = category.getId();
        String url;
        // Only root items can be one of the built-in special entries with bundled icons; child
        // items always use their icon URL, if any.
        if (isROOT) {

            switch (cat_id) {



                case -1:
                    // Below Lollipop the drawable is loaded without a theme; from Lollipop on, the
                    // themed overload is used. The icon sits on the left for left cells and on the
                    // right for right cells.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (isLeft)
                            btn.setCompoundDrawablesWithIntrinsicBounds(rec.getDrawable(R.drawable.milan_lib_ui_list_small_top_ten), null, null, null);
                        else
                            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, rec.getDrawable(R.drawable.milan_lib_ui_list_small_top_ten), null);
                    } else {
                        if (isLeft)
                            btn.setCompoundDrawablesWithIntrinsicBounds(rec.getDrawable(R.drawable.milan_lib_ui_list_small_top_ten, this.getTheme()), null, null, null);
                        else
                            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, rec.getDrawable(R.drawable.milan_lib_ui_list_small_top_ten, this.getTheme()), null);
                    }
                    break;
                case -2:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (isLeft)
                            btn.setCompoundDrawablesWithIntrinsicBounds(rec.getDrawable(R.drawable.milan_lib_ui_list_small_alarm_clock), null, null, null);
                        else
                            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, rec.getDrawable(R.drawable.milan_lib_ui_list_small_alarm_clock), null);
                    } else {
                        if (isLeft)
                            btn.setCompoundDrawablesWithIntrinsicBounds(rec.getDrawable(R.drawable.milan_lib_ui_list_small_alarm_clock, this.getTheme()), null, null, null);
                        else
                            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, rec.getDrawable(R.drawable.milan_lib_ui_list_small_alarm_clock, this.getTheme()), null);
                    }
                    break;
                case -3:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (isLeft)
                            btn.setCompoundDrawablesWithIntrinsicBounds(rec.getDrawable(R.drawable.milan_lib_ui_list_smal_buzz_bee), null, null, null);
                        else
                            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, rec.getDrawable(R.drawable.milan_lib_ui_list_smal_buzz_bee), null);
                    } else {
                        if (isLeft)
                            btn.setCompoundDrawablesWithIntrinsicBounds(rec.getDrawable(R.drawable.milan_lib_ui_list_smal_buzz_bee, this.getTheme()), null, null, null);
                        else
                            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, rec.getDrawable(R.drawable.milan_lib_ui_list_smal_buzz_bee, this.getTheme()), null);
                    }
                    break;
                default:
                    url = category.getCategory_icon_url();

                    // Categories with no icon URL, or an empty one, get a button with no icon.
                    if (url != null && url.length() > 0) {
                        setCategoryItemImage(btn, url, isLeft);
                    }
            }

            // The tag key decides later whether a tap goes down a level or opens a locations list.
            btn.setTag(R.integer.CATEGORY_ROOT_ITEM, category);
        } else {
            url = category.getCategory_icon_url();

            if (url != null && url.length() > 0) {

                setCategoryItemImage(btn, url, isLeft);
            }

            btn.setTag(R.integer.CATEGORY_CHILD_ITEM, category);
        }

        btn.setOnClickListener(onItemClick);
        ll.addView(btn);
        return ll;
    }

    protected void setCategoryItemImage(final Button btn, String str_url, final Boolean isLeft) {
        // A cached drawable is set right away with its own bounds; on a miss the image is fetched
        // and the callback sets it on the button later.
        if (categoryImageCache.containsKey(str_url)) {
            if (isLeft)
                btn.setCompoundDrawablesWithIntrinsicBounds(categoryImageCache.get(str_url), null, null, null);
            else
                btn.setCompoundDrawablesWithIntrinsicBounds(null, null, categoryImageCache.get(str_url), null);
        } else {
            String s;
            if (str_url.toLowerCase().contains("http://") || str_url.toLowerCase().contains("https://")) {
                s = str_url;
            } else {
                s = new StringBuilder().append(MilanApp.getInstance().getApiUrl()).append(str_url).toString();
            }
            ImageLoader loader = new ImageLoader();
            // The image is loaded into a new ImageView that is never shown; the callback takes its
            // drawable and places it on the button.
            loader.bind(new ImageView(this), s, new ImageLoader.Callback() {
                @Override
                public void onImageLoaded(ImageView imageView, String url) {
                    // Stored under the URL the loader reports in the callback, then put on the
                    // same side of the button as a bundled icon would be.
                    categoryImageCache.put(url, imageView.getDrawable());

                    if (isLeft)
                        btn.setCompoundDrawables(categoryImageCache.get(url), null, null, null);
                    else
                        btn.setCompoundDrawables(null, null, categoryImageCache.get(url), null);
                }

                @Override
                public void onImageError(ImageView imageView, String s, Throwable throwable) {
                    Log.e("Category Image Load Error", (throwable != null && throwable.getMessage() != null) ? throwable.getMessage() : "Unknown");
                    // On error, a drawable the ImageView holds, if any, is cached under the URL, so
                    // later builds take the cached branch instead of loading again. The button's
                    // icons are cleared.
                    if (imageView.getDrawable() != null) {
                        categoryImageCache.put(s, imageView.getDrawable());
                    }
                    btn.setCompoundDrawables(null, null, null, null);
                }
            });
        }
    }

    @Override
    protected void showLoadingCategories() {
        super.showLoadingCategories();
        // INVISIBLE hides the grid but keeps its space, so the layout does not jump when the grid
        // shows again.
        lyList.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showLoadingStatusBar(String strMessage) {
        super.showLoadingStatusBar(strMessage);
        lyList.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void hideLoadingStatusBar() {
        super.hideLoadingStatusBar();
        // Shows the grid again and re-shows the refresh button, if it is in the layout, once any
        // loading status is gone.
        lyList.setVisibility(View.VISIBLE);
        View refresh = findViewById(R.id.header_refresh_container);
        if (refresh != null) {
            refresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showNoResutls(int imgResourceId) {
        // Callers pass -1 when categories are shown and NO_CATEGORIES when there are none; in both
        // cases the refresh button is made visible.
        super.showNoResutls(imgResourceId);
        View refresh = findViewById(R.id.header_refresh_container);
        if (refresh != null) {
            refresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {

        locationLoader.enableLocationManager(false);
        // Removes the listener only if the manager still holds this activity's own listener
        // object, so a listener that another screen registered is left in place.
        if (milanTaskManager.getCategoryListener() == loadCategoriesListener)
            milanTaskManager.removeCategoryListener();
        super.onDestroy();

    }


}
