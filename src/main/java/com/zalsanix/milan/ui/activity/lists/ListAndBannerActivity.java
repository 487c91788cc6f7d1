/*
 * Base screen for list-style activities: it sets up a scrolling list, a rotating offer banner, a
 * search bar, a no-results panel and a loading bar, and gives subclasses helpers to drive them.
 * Banner data comes from a manager fetched with getInstance. onResume either shows the next banner
 * at once or starts a load, and after a load the listener's onPostExecute shows one;
 * setBannerImage then uses a cached drawable or downloads and caches one. Tapping the banner opens
 * a store location, read from the location cache or fetched by LoadLocationTask, or else a web
 * page, and records the view. isBuzz replaces the banner with an info panel; it is read in
 * onPostCreate and onResume, so it only takes effect if set before those run.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.Offer_Banner;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.RestaurantLocationDetailsActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.MainMenuActivity;
import com.zalsanix.milan.ui.objects.ObservableScrollView;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

/**
 * Implements the scroll listener so that any scroll of the list hides the search keyboard.
 */
public class ListAndBannerActivity extends MainMenuActivity implements ObservableScrollView.ScrollViewListener
{
    /**
     * Static, so every instance shares one inflater, and each onCreate replaces it with the newest
     * activity's inflater.
     */
    protected static LayoutInflater inflater;
    protected LinearLayout lyList;
    protected ObservableScrollView svList;
    protected PullToRefreshListView list;
    protected HeaderTextView tvHeaderText;
    protected OfferBannersManager bannerManager;
    protected ImageButton bannerView;
    protected OfferLocationCacheManager offerLocationCacheManager;
    protected ScrollView svBuzzInfo;
    protected boolean isBuzz;
    /**
     * Set false in onResume and true in onPause, so it tells whether this screen is in the
     * foreground.
     */
    protected boolean isHidden;
    protected boolean isLoadingData;
    /**
     * Sentinel for showNoResutls: any value above it is treated as a string resource id, and HIDE
     * itself hides the panel. It is also passed as the category id by onWebClick and to the XML
     * parser.
     */
    protected static final int HIDE = -1;
    /**
     * String resource ids that subclasses pass to showNoResutls to pick the empty-list message.
     */
    protected static final int NO_CATEGORIES = R.string.milan_no_categories;
    protected static final int NO_LOCATIONS = R.string.milan_no_locations;
    protected static final int NO_OFFERS = R.string.milan_no_offers;
    protected static final int NO_PRODUCTS = R.string.milan_no_products;
    protected static final int NO_MENU = R.string.milan_no_menu;
    protected static final int NO_SERVICES = R.string.milan_no_services;
    protected static final int NO_ITEMS = R.string.milan_no_items;
    protected static final int NO_SAVED_OFFERS = R.string.milan_no_saved_offers;
    protected static final int NO_SAVED_LOCATIONS = R.string.milan_no_saved_locations;
    protected static final int NO_EVENTS = R.string.milan_no_events;
    protected static final int NO_GUIDE = R.string.milan_no_guide;
    protected static final int NO_NEWS = R.string.milan_no_news;
    protected static final int NO_FEATURED = R.string.milan_no_featured;
    protected static final int NO_FEED = R.string.milan_no_feed;
    protected RelativeLayout ly_no_results;
    protected ImageButton btnHome;
    protected Button btnRefresh;
    protected ImageButton btnSearch;
    protected AutoCompleteTextView txtSearch;
    protected RelativeLayout lySearchBar;
    protected SharedPreferences searchPref;
    protected InputMethodManager imm;
    /**
     * One receiver shared by every show and hide keyboard call, so IMMResult sees each outcome.
     */
    protected IMMResult result;
    /**
     * Banner currently on screen. Each getNextBanner call replaces it, and the banner click
     * handler reads it.
     */
    private Offer_Banner _currentBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_dynamic_layout);
        lyList = (LinearLayout) findViewById(R.id.lyList);
        svList = (ObservableScrollView) findViewById(R.id.svList);
        list = (PullToRefreshListView) findViewById(android.R.id.list);
        btnRefresh = (Button) findViewById(R.id.header_button_refresh);
        tvHeaderText = (HeaderTextView) findViewById(R.id.titleBarTitle);
        bannerView = (ImageButton) findViewById(R.id.bannerAds);
        svBuzzInfo = (ScrollView) findViewById(R.id.svBuzzInfo);

        lySearchBar = (RelativeLayout) findViewById(R.id.lySearchBar);
        txtSearch = (AutoCompleteTextView) findViewById(R.id.txt_search);
        btnSearch = (ImageButton) findViewById(R.id.btn_search);
        btnHome = (ImageButton) findViewById(R.id.header_button_home);
        // The listener is registered here and again in onResume, so the manager's callback points
        // at this activity's listener whenever it comes back to the front.
        bannerManager = OfferBannersManager.getInstance(milanapp, loadingOfferBannersListener);
        bannerView.setOnClickListener(onWebClick);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        searchPref = milanapp.getSharedPreferences("milan_search_pref", MODE_PRIVATE);
        offerLocationCacheManager = OfferLocationCacheManager.getInstance();
        // Any scroll of svList reaches onScrollChanged, which hides the soft keyboard.
        svList.setScrollViewListener(this);
        ly_no_results = (RelativeLayout) findViewById(R.id.ly_no_results);

        findViewById(R.id.header_button_radius).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                launchRadiusSelectActivity();

            }
        });
        // btn_set_search sits over the empty search field. Tapping it focuses the field and opens
        // the keyboard.
        findViewById(R.id.btn_set_search).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                txtSearch.requestFocus();
                // imm is assigned further down in onCreate, but this click can only fire after
                // onCreate returns, so it is set by then.
                imm.showSoftInput(txtSearch, 0, result);
            }
        });
        txtSearch.addTextChangedListener(new TextWatcher()
        {

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            // Keeps btn_set_search in step with the field: typing "a" hides it, and deleting back
            // to length 0 shows it again.
            public void afterTextChanged(Editable s)
            {
                if (txtSearch.getText().length() == 0)
                    findViewById(R.id.btn_set_search).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.btn_set_search).setVisibility(View.GONE);

            }
        });
        // Assigned after the listeners that use them, which is fine because those listeners only
        // run once onCreate has finished.
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        result = new IMMResult();

        if (milanapp.isDebugMode())
            ((ImageView) findViewById(R.id.imgDebug)).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // onPostCreate runs after the subclass's whole onCreate, so a flag set there is already
        // visible here.
        if (this.isBuzz)
        {
            bannerView.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.rlBuzz)).setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.btnBuzzInfo)).setOnClickListener(onBuzzClick);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isHidden = false;

        // When the manager is idle and has banners, the next one is shown now. In any other case
        // (loading in progress or no list yet), loading is started and
        // loadingOfferBannersListener.onPostExecute shows the banner.
        if (!isBuzz)
        {
            bannerManager.setLoadingOfferBannersListener(loadingOfferBannersListener);
            if (!bannerManager.isLoadingOfferBanners() && bannerManager.getHasList())
            {
                bannerView.setVisibility(View.VISIBLE);
                // Each resume moves to the next banner, so coming back to the screen rotates the
                // ad.
                _currentBanner = bannerManager.getNextBanner();
                setBannerImage(_currentBanner.get_image_url());
            }
            else
            {
                bannerManager.startLoadingOfferBanners();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isHidden = true;
    }

    @Override
    public void onBackPressed()
    {
        // The first back press only closes the open info panel, shows the list again and resets
        // the icon to its untouched image. A second press leaves the activity.
        if (svBuzzInfo.getVisibility() == View.VISIBLE)
        {
            svBuzzInfo.setVisibility(View.GONE);
            svList.setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.btnBuzzInfo)).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClickMenu(View v)
    {
        openOptionsMenu();
    }

    protected void launchRadiusSelectActivity()
    {

        // The target class comes from the app object, and the request code is 1.
        Intent radiusSelectIntent = new Intent(this, milanapp.getLocationSelectClass());
        startActivityForResult(radiusSelectIntent, 1);
    }

    private void setBannerImage(final String url)
    {
        // Captured now because _currentBanner can be replaced by another getNextBanner call before
        // the download returns.
        final Offer_Banner banner = _currentBanner;

        // A cache hit shows the drawable and fades it in without creating an ImageLoader.
        if (bannerManager.containsCachedImageWithUrl(url))
        {
            bannerView.setImageDrawable(bannerManager.getCachedImageForUrl(url));
            bannerView.setVisibility(View.VISIBLE);
            bannerView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
        }
        else
        {

            ImageLoader imgLoader = new ImageLoader();
            // An empty URL skips loading altogether, so the view keeps whatever it already showed.
            if (url.length() > 0)
            {
                imgLoader.bind(bannerView, url, new ImageLoader.Callback()
                {

                    public void onImageLoaded(ImageView view, String url)
                    {
                        // The drawable is cached against the banner that was current when loading
                        // started, so showing it again needs no download.
                        bannerManager.setCachedImage(view.getDrawable(), banner);
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
                    }

                    // A failed download hides the banner and writes the error message to standard
                    // error.
                    public void onImageError(ImageView view, String url, Throwable error)
                    {
                        bannerView.setVisibility(View.GONE);
                        System.err.append(error.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Same steps as the onResume path, without checking whether a load is in progress; with no
     * list, the banner is hidden.
     */
    protected void refreshBanner()
    {

        if (bannerManager.getHasList())
        {
            bannerView.setVisibility(View.VISIBLE);
            _currentBanner = bannerManager.getNextBanner();
            setBannerImage(_currentBanner.get_image_url());
        }
        else
        {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the refresh and radius header controls, then shows the loading bar with the
     * retrieving-data text and the spinner. If a view is absent from the current layout,
     * findViewById returns null; the resulting exception is caught and logged.
     */
    protected void showLoadingCategories()
    {
        try
        {
            findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
            LinearLayout lyLoading = (LinearLayout) findViewById(R.id.lyNextPage);
            lyLoading.setVisibility(View.VISIBLE);
            ((Button) lyLoading.findViewById(R.id.btnNextPage)).setText(getString(R.string.progress_text_retrieving_data));
            ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);

            findViewById(R.id.header_radius_container).setVisibility(View.GONE);

        }
        catch (Exception e)
        {
            Log.e("List & Banner Act (showLoading)", e.getMessage());
        }
    }

    /**
     * Unlike showLoadingCategories, this null-checks the refresh container and leaves the spinner
     * alone. It replaces the text on every call, so repeated calls update the message on a bar
     * that is already showing.
     */
    protected void showLoadingStatusBar(String text)
    {
        try
        {
            LinearLayout lyLoading = (LinearLayout) findViewById(R.id.lyNextPage);
            findViewById(R.id.header_radius_container).setVisibility(View.GONE);

            View refresh = findViewById(R.id.header_refresh_container);
            if (refresh != null)
                refresh.setVisibility(View.GONE);

            if (lyLoading.getVisibility() != View.VISIBLE)
            {
                lyLoading.setVisibility(View.VISIBLE);
            }

            ((Button) lyLoading.findViewById(R.id.btnNextPage)).setText(text);
        }
        catch (Exception e)
        {
            Log.e("List & Banner Act (showLoading)", e.getMessage());
        }
    }

    /**
     * Hides only the loading bar. The header containers hidden by the show methods stay hidden.
     */
    protected void hideLoadingStatusBar()
    {
        findViewById(R.id.lyNextPage).setVisibility(View.GONE);
    }

    public static class ProgressViewHolder
    {
        public TextView lblRefreshCaption;
        public ImageView ivArrow;
        public ProgressBar pbRefresh;
    }

    /**
     * Does nothing in this class. The no-results refresh button calls it, so an overriding
     * subclass decides what reloading means.
     */
    protected void refresh()
    {}

    /**
     * Any value above -1 is passed to setText(int) as a resource id. showNoResutls(NO_OFFERS)
     * shows the offers message, and showNoResutls(HIDE) hides the panel. A value of 0 passes the
     * check, but setText(0) throws a resource-not-found exception, so the NO_ITEMS text is shown
     * instead.
     */
    protected void showNoResutls(int value)
    {
        if (value > HIDE)
        {
            TextView tv_no_results_text = (TextView) ly_no_results.findViewById(R.id.tv_no_results_text);
            try
            {
                tv_no_results_text.setText(value);
            }
            catch (Exception e)
            {
                tv_no_results_text.setText(ListAndBannerActivity.NO_ITEMS);
            }
            // The click listener is set again on every call. It only routes to refresh().
            ly_no_results.findViewById(R.id.btn_no_results_refresh).setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View v)
                {
                    refresh();
                }
            });
            ly_no_results.setVisibility(View.VISIBLE);
            ly_no_results.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
            // Brought to the front so the panel draws above the list it covers.
            ly_no_results.bringToFront();
        }
        else
        {
            ly_no_results.setVisibility(View.GONE);
        }
    }

    /**
     * putExtra with a Loc needs it to be Serializable or Parcelable. The tracking call runs after
     * the activity starts, and any exception in either step is only logged.
     */
    protected void viewStore(Loc clickedLoc)
    {
        try
        {
            Log.d("Product Details " + "viewStore", String.format("Location Category ID=%s", clickedLoc.getCategoryId()));

            Intent intent = new Intent(milanapp, RestaurantLocationDetailsActivity.class);
            intent.putExtra("com.zalsanix.milan.api.pojos.Loc", clickedLoc);
            intent.putExtra("trackerViewName", clickedLoc.getName());
            startActivity(intent);

            TrackUtil.GetInstance().trackLocationClick(clickedLoc, String.valueOf(clickedLoc.getCategoryId()), milanapp);

        }
        catch (Exception e)
        {
            Log.e("ListAndBannerActivity viewStore()", e.getMessage());
        }

    }

    /**
     * A banner with a store location id opens that store. If the location is cached it opens at
     * once; if not, LoadLocationTask fetches it with params {id, -1}, where HIDE is used as the
     * category id. A banner with no store id opens its URL in the web viewer.
     */
    View.OnClickListener onWebClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (_currentBanner.get_store_location_id() != null)
            {
                Integer key = Integer.parseInt(_currentBanner.get_store_location_id());
                if (offerLocationCacheManager.getOfferLocations().containsKey(key))
                    viewStore(offerLocationCacheManager.getOfferLocations().get(key));
                else
                    new LoadLocationTask().execute(new Integer[]
                    { key, ListAndBannerActivity.HIDE });
            }
            else
            {
                Intent intent = new Intent(getApplicationContext(), WebSiteViewerActivity.class);
                intent.putExtra(WebSiteViewerActivity.URL, _currentBanner.get_url());

                startActivity(intent);
            }

            // The view is recorded in both branches, even while the location load is still running
            // in the background.
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(_currentBanner.get_id());
            TrackUtil.GetInstance().recordOffersViewed(ids, "-1", milanapp);
        }
    };

    /**
     * Toggles the info panel and shows the touched icon while it is open. Unlike onBackPressed, it
     * leaves svList's visibility unchanged.
     */
    View.OnClickListener onBuzzClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (svBuzzInfo.getVisibility() == View.GONE)
            {
                svBuzzInfo.setVisibility(View.VISIBLE);
                ((ImageButton) v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
            }
            else
            {
                svBuzzInfo.setVisibility(View.GONE);
                ((ImageButton) v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
            }
        }
    };

    /**
     * Only onPostExecute acts: it repeats refreshBanner's logic after a banner load. Exceptions
     * are swallowed, so a failure leaves the banner as it was.
     */
    LoadingDataInterfaces.LoadingDataListener loadingOfferBannersListener = new LoadingDataInterfaces.LoadingDataListener()
    {

        public void onProgressUpdate(String value)
        {
        }

        public void onPreExecute()
        {
        }

        public void onPostExecute()
        {
            try
            {
                if (bannerManager.getHasList())
                {
                    bannerView.setVisibility(View.VISIBLE);
                    _currentBanner = bannerManager.getNextBanner();
                    setBannerImage(_currentBanner.get_image_url());
                }
                else
                {
                    bannerView.setVisibility(View.GONE);
                }
            }
            catch (Exception e)
            {
            }
        }
    };

    /**
     * Built with a null Handler, so onReceiveResult runs on whatever thread the system delivers it
     * on. That is why clearing focus is posted with runOnUiThread.
     */
    private class IMMResult extends ResultReceiver
    {
        /**
         * Holds the last InputMethodManager result code, and stays -1 until the first result
         * arrives.
         */
        public int result = -1;

        public IMMResult()
        {
            super(null);
        }

        @Override
        public void onReceiveResult(int r, Bundle data)
        {
            result = r;

            // Keyboard was hidden: take the focus off the search box
            if (result == InputMethodManager.RESULT_HIDDEN)
            {
                runOnUiThread(new Runnable()
                {

                    public void run()
                    {
                        txtSearch.clearFocus();
                    }
                });
            }

            if (txtSearch.getText().length() == 0)
                findViewById(R.id.btn_set_search).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.btn_set_search).setVisibility(View.GONE);
        }
    }

    /**
     * Every scroll hides the keyboard. The receiver then gets RESULT_HIDDEN when the keyboard was
     * showing, and clears the search focus.
     */
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy)
    {
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0, result);

    }

    /**
     * params[0] is the location id and params[1] is the category id. The task shows a cancelable
     * dialog, then fetches and caches the location off the UI thread. Afterwards it dismisses the
     * dialog, shows any error and opens the store.
     */
    protected class LoadLocationTask extends AsyncTask<Integer, String, Loc>
    {
        /**
         * Stays empty unless doInBackground catches an exception, and onPostExecute uses its
         * length to decide whether to show the error toast.
         */
        protected String strMsg = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showLoadingDialog("", getString(R.string.progress_text_retrieving_data), new DialogInterface.OnCancelListener()
            {

                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the dialog cancels the task with interruption. AsyncTask then
                    // calls onCancelled instead of onPostExecute, so the store is not opened.
                    cancel(true);
                }

            });
        }

        @Override
        protected Loc doInBackground(Integer... params)
        {
            Loc loc = null;
            // The Integer params are unboxed here. From onWebClick the category id is HIDE, that
            // is -1.
            int locationId = params[0], categoryId = params[1];

            try
            {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

                // The app's useJSON setting chooses both the URL format and the parser below.
                String url = UrlUtil.composeLocationUrl(milanapp, locationId, categoryId, milanapp.useJSON());

                if (milanapp.useJSON())
                {
                    LocationsJSONParser jsonParser = new LocationsJSONParser(url, milanapp);
                    ArrayList<Loc> locs = jsonParser.parse();
                    // The JSON parser returns a list. Only the first location is used, and an
                    // empty list leaves loc null.
                    if (locs.size() > 0)
                        loc = locs.get(0);
                }
                else
                {
                    LocationXmlParser xmlParser = new LocationXmlParser(url, milanapp);
                    loc = xmlParser.parse(HIDE);
                }

                if (loc != null)
                {
                    if (loc.getOffers().size() > 0)
                    {
                        for (Offer offer : loc.getOffers())
                        {
                            // Offers with no timed flag are given "false" and "0", so code that
                            // reads them later sees a non-timed offer with no time left instead of
                            // null.
                            if (offer.getTimed() == null)
                            {
                                offer.setTimed("false");
                                offer.setTime_left("0");
                            }
                        }
                    }

                    // Cached under the requested id, not loc.getId().
                    offerLocationCacheManager.addLocation(locationId, loc);
                }
            }
            catch (Exception e)
            {
                Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
                e.printStackTrace();
                // loc can still be non-null here if the exception came after parsing, so an error
                // toast can appear together with the store opening.
                strMsg = getString(R.string.error) + ": " + e.getMessage();
            }

            return loc;
        }

        @Override
        protected void onPostExecute(Loc loc)
        {
            super.onPostExecute(loc);
            dismissLoadingDialog();

            if (strMsg.length() > 0)
            {
                Toast.makeText(ListAndBannerActivity.this, strMsg, Toast.LENGTH_LONG).show();
            }

            if (loc != null)
            {
                // The lookup uses loc.getId(), while the cache was filled under the requested id,
                // so the store opens only when these two give the same key.
                if (offerLocationCacheManager.getOfferLocations().containsKey(loc.getId()))
                    viewStore(offerLocationCacheManager.getOfferLocations().get(loc.getId()));
            }
        }

    }
}
