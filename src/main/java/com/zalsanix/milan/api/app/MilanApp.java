/*
 * Application subclass that holds build settings for the whole process and starts the data
 * managers. onCreate records the singleton and resolves the activity classes. It then copies
 * string resources from the app's R$string class into flags, credentials and URLs, and calls
 * initialize. initialize creates the manager singletons, sets up location loading and starts the
 * first background loads. The flags read in onCreate decide which optional managers initialize
 * creates, which loads reloadData restarts and which optional managers deconstructInstances tears
 * down, so those three methods must stay in step. Other code reads the settings through
 * getInstance and the getters, and getApiUrl and getCampaignId let an active promo override the
 * base values.
 */
package com.zalsanix.milan.api.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.managers.ProductSearchListManager;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.PromoProvider;
import com.zalsanix.milan.api.taskrunners.MilanAllCategoriesLoader;
import com.zalsanix.milan.api.taskrunners.MilanLocationCacheCleaner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.api.utils.ResourceUtils;

import java.util.Locale;

/**
 * One instance per process; getInstance hands it out once onCreate has run and returns null before
 * that.
 */
public class MilanApp extends Application{
	/**
	 * Assigned at the start of onCreate, right after super.onCreate, so static access works for
	 * everything onCreate and initialize go on to create.
	 */
	private static MilanApp _instance;
	/**
	 * Name of the private SharedPreferences file that holds saved search keywords; the keyword
	 * constants below are keys inside it.
	 */
	public final static String MILAN_SEARCH_PREFRENCES = "milan_search_pref";
	/**
	 * Store keyword key. updateLocationsNear uses it bare, and updateLocationsHaving adds a group
	 * suffix, e.g. milan_search_store_keyword_food.
	 */
	public final static String MILAN_STORE_SEARCH_KEYWORD = "milan_search_store_keyword";
	/**
	 * Product keyword key; reloadData appends an underscore and the group name, so the onna group
	 * reads milan_search_prod_keyword_onna.
	 */
	public final static String MILAN_PRODUCT_SEARCH_KEYWORD = "milan_search_prod_keyword";
	public final static String MILAN_OFFERS_SEARCH_KEYWORD = "milan_search_keyword";
	public final static String OFFER_PRODUCT_RATING = "Offer_Rate";


	/**
	 * Group names shared by the product-search, locations-having and cancel calls.
	 * isLoadingForProduct and isLoadingForLocationsHaving map each one to its flag, and
	 * GROUP_NAME_OTHER selects the all-groups flag.
	 */
	public static final String GROUP_NAME_DEFAULT = "default";
	public static final String GROUP_NAME_FOOD = "food";
	public static final String GROUP_NAME_PSA = "psa";
	public static final String GROUP_NAME_ONNA = "onna";
	public static final String GROUP_NAME_OTHER = "";
	
	public static final String COUPON_BOOK_SORT_STORE = "sort_store";
	public static final String COUPON_BOOK_SORT_CATEGORY = "sort_categories";
	public static final String COUPON_BOOK_SECTION_SORT = "coupon_book_sorter";
	public static final String COUPON_BOOK_SECTION_SORT_TYPE = "section_sort_type";
	
	/**
	 * Activity classes resolved by name in onCreate; the setters let a subclass or caller replace
	 * them afterwards.
	 */
	private Class<?> homeActivityClass;
	private Class<?> categoryActivityClass;
	private Class<?> locationSelectClass;
	private Class<?> startupActivityClass;
	
	/**
	 * Settings copied from string resources in onCreate; a flag is true only when its resource
	 * equals the exact text true, so True or yes read as false.
	 */
	private boolean _isDebugMode;
	private boolean isInitialized;
	private String _currentLocale;
	private boolean _useJSON;

	/**
	 * Credentials, campaign id, banner target and API URLs. In debug mode the _jp variants get the
	 * same value as the base field; otherwise they come from their own resources.
	 */
	protected String _milan_user_name;
	protected String _milan_user_name_jp;
	protected String _milan_password;
	protected String _milan_password_jp;
	protected String _campaign_id;
	protected String _campaign_id_jp;
	protected String _banner_target;
	protected boolean _hideTopTenCategory;
	private boolean _usesOfferCategories;
	private boolean _usesSuperMarketListItems;
	protected String _api_url;
	protected String _api_url_jp;
	protected boolean _usesCategorySelectUI;
	private String _gcm_sender_id;
	private String _offerSearchGroup;
	private String _locationSearchGroup;

	/**
	 * Feature switches read from uses_* resources. They choose which optional managers initialize
	 * creates and which loads reloadData restarts; all but _loadingForMainCategories stay false
	 * when their resource can't be read.
	 */
	private boolean _loadingForMainCategories;
	private boolean _loadingForFeatured;
	private boolean _loadingForEvents;
	private boolean _loadingForGuide;
	private boolean _loadingForLocationsNear;
	private boolean _loadingForOffersNear;
	private boolean _loadingForProductDefault;
	private boolean _loadingForProductFood;
	private boolean _loadingForProductServices;
	private boolean _loadingForProductOnna;
	private boolean _loadingForProductAll;
	
	/**
	 * Per-group switches for locations-having searches, read by isLoadingForLocationsHaving and
	 * updateLocationsHaving.
	 */
	private boolean _loadingForLocationsHavingDefault;
	private boolean _loadingForLocationsHavingFood;
	private boolean _loadingForLocationsHavingServices;
	private boolean _loadingForLocationsHavingOnna;
	private boolean _loadingForLocationsHavingAll;
	
	private boolean _loadingForOfferSearchImages;
	private boolean _enableOffersNearSearchBar;
	private boolean _enableLocationsNearSearchBar;

	/**
	 * Created in initialize; getTracker returns null until then.
	 */
	private EasyTracker eTracker;
	
	public static MilanApp getInstance(){
		return _instance;
	}
	/**
	 * Dereferences _instance, so calling it before onCreate throws NullPointerException.
	 */
	public static EasyTracker getTracker(){
		return _instance.eTracker;
	}
	@Override
	public void onCreate() {
		// The outer try only catches ClassNotFoundException. If an unguarded forName below fails,
		// every later resource read is skipped and those fields keep their defaults, and
		// initialize still runs.
		try{
			super.onCreate();
			_instance = this;
			// We set up binding for a few intents here
			try{
				homeActivityClass = Class.forName("com.zalsanix.milan.ui.activity.lists.CategoryListActivity");
			} catch(ClassNotFoundException e){
				Log.e("MilanApp", "No CategoryListActivity class was found. Please include a Activity"
						+ " class by using: setHomeActivityClass(Class<?> obj) from your class inheriting"
						+ " MilanApp.");
			}


			locationSelectClass = Class.forName("com.zalsanix.milan.ui.activity.radius.LocationSelectActivity");

			startupActivityClass = Class.forName("com.zalsanix.milan.ui.activity.splash.StartupScreenActivity");


			// Generated string resource class of the running package, looked up by name so this
			// code can read settings that the host app defines.
			Class<?> srClass = Class.forName(getPackageName() + ".R$string");

			try{
				// Any failure in this block, including an unreadable resource, falls back to
				// CategoryListActivity.
				if(getString(ResourceUtils.getResourceByName(srClass, "use_category_select_ui")).contentEquals("true")){
					categoryActivityClass = Class.forName("com.zalsanix.milan.ui.activity.lists.CategorySelectListActivity");
				} else {
					categoryActivityClass = Class.forName("com.zalsanix.milan.ui.activity.lists.CategoryListActivity");
				}
			} catch (ClassNotFoundException e){
				categoryActivityClass = Class.forName("com.zalsanix.milan.ui.activity.lists.CategoryListActivity");
			} catch (Exception e) {
				categoryActivityClass = Class.forName("com.zalsanix.milan.ui.activity.lists.CategoryListActivity");
			}

			try{
				// No fallback here, so _isDebugMode stays false if the resource can't be read. The
				// credential, campaign, banner and URL reads below branch on it, so it must be set
				// before them.
				_isDebugMode = getString(ResourceUtils.getResourceByName(srClass, "is_debug")).contentEquals("true");
			} catch (Exception e){
			}
			try{
				// Falls back to false explicitly; other code reads it through useJSON.
				_useJSON = getString(ResourceUtils.getResourceByName(srClass, "use_json")).contentEquals("true");
			} catch (Exception e){
				_useJSON = false;
			}
			try{
				// Group names default to empty. The offer group is passed to the keyword
				// offers-near load in reloadData.
				_offerSearchGroup = getString(ResourceUtils.getResourceByName(srClass, "offer_search_group"));
			} catch (Exception e){
				_offerSearchGroup = "";
			}
			try{
				_locationSearchGroup = getString(ResourceUtils.getResourceByName(srClass, "location_search_group"));
			} catch (Exception e){
				_locationSearchGroup = "";
			}
			try{
				// Main categories are the one feature that defaults to on when its resource can't
				// be read.
				_loadingForMainCategories = getString(ResourceUtils.getResourceByName(srClass,"uses_main_categories")).contentEquals("true");
			} catch (Exception e){
				_loadingForMainCategories = true;
			}
			try{
				_loadingForFeatured = getString(ResourceUtils.getResourceByName(srClass,"uses_featured")).contentEquals("true");
			} catch (Exception e){
			}
			try{
				_loadingForEvents = getString(ResourceUtils.getResourceByName(srClass,"uses_events")).contentEquals("true");
			} catch (Exception e){
			}
			try{
				_loadingForGuide = getString(ResourceUtils.getResourceByName(srClass,"uses_guide")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForLocationsNear = getString(ResourceUtils.getResourceByName(srClass,"uses_locations_near")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_enableLocationsNearSearchBar = getString(ResourceUtils.getResourceByName(srClass,"enable_search_locations_keyword")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForOffersNear = getString(ResourceUtils.getResourceByName(srClass,"uses_offers_near")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_enableOffersNearSearchBar = getString(ResourceUtils.getResourceByName(srClass,"enable_search_offers_keyword")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForProductDefault = getString(ResourceUtils.getResourceByName(srClass,"uses_product_search_default")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForProductFood = getString(ResourceUtils.getResourceByName(srClass,"uses_product_search_food")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForProductServices = getString(ResourceUtils.getResourceByName(srClass,"uses_product_search_psa")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForProductOnna = getString(ResourceUtils.getResourceByName(srClass,"uses_product_search_onna")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForProductAll = getString(ResourceUtils.getResourceByName(srClass,"uses_product_search_all")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForLocationsHavingDefault = getString(ResourceUtils.getResourceByName(srClass,"uses_search_locations_having_default")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForLocationsHavingFood = getString(ResourceUtils.getResourceByName(srClass,"uses_search_locations_having_food")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForLocationsHavingServices = getString(ResourceUtils.getResourceByName(srClass,"uses_search_locations_having_psa")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForLocationsHavingOnna = getString(ResourceUtils.getResourceByName(srClass,"uses_search_locations_having_onna")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForLocationsHavingAll = getString(ResourceUtils.getResourceByName(srClass,"uses_search_locations_having_all")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				_loadingForOfferSearchImages = getString(ResourceUtils.getResourceByName(srClass,"uses_offer_images_search")).contentEquals("true");
			} catch(Exception e){
			}
			try{
				// Stays null if the resource can't be read; getAppLocale then returns English.
				_currentLocale = getString(ResourceUtils.getResourceByName(srClass,"configurable_locale"));
			} catch(Exception e){
			}
			// In debug mode the _dbg resource supplies both the base and the _jp field; otherwise
			// each has its own resource. A failed read is logged and leaves the fields as they
			// were.
			try{
				if(_isDebugMode){
					_milan_user_name = getString(ResourceUtils.getResourceByName(srClass,"configurable_login_name_dbg"));
					_milan_user_name_jp = _milan_user_name;
				} else{
					_milan_user_name = getString(ResourceUtils.getResourceByName(srClass,"configurable_login_name"));
					_milan_user_name_jp = getString(ResourceUtils.getResourceByName(srClass,"configurable_login_name_jp"));					
				}
			} catch(Exception e){
				Log.e("Milan App User Retrieval", "Error: " + e.getMessage());
			}
			try{
				if(_isDebugMode){
					_milan_password = getString(ResourceUtils.getResourceByName(srClass,"configurable_login_password_dbg"));
					_milan_password_jp = _milan_password;				
				} else {
					_milan_password = getString(ResourceUtils.getResourceByName(srClass,"configurable_login_password"));
					_milan_password_jp = getString(ResourceUtils.getResourceByName(srClass,"configurable_login_password_jp"));
				}
			} catch(Exception e){
				Log.e("Milan App Password Retrieval", "Error: " + e.getMessage());
			}
			try{
				if(_isDebugMode){
					_campaign_id = getString(ResourceUtils.getResourceByName(srClass,"configurable_campaign_id_dbg"));			
					_campaign_id_jp = _campaign_id;
				} else {
					_campaign_id = getString(ResourceUtils.getResourceByName(srClass,"configurable_campaign_id"));
					_campaign_id_jp = getString(ResourceUtils.getResourceByName(srClass,"configurable_campaign_id_jp"));	
				}
			} catch(Exception e){
				Log.e("Milan App Campaign ID Retrieval", "Error: " + e.getMessage());
			}
			try{
				// The banner target has no _jp variant; only the debug choice applies.
				if(_isDebugMode){
					_banner_target = getString(ResourceUtils.getResourceByName(srClass,"configurable_banner_target_dbg"));
				} else {
					_banner_target = getString(ResourceUtils.getResourceByName(srClass,"configurable_banner_target"));
				}
			} catch(Exception e){
				Log.e("Milan App Banner Target Retrieval", "Error: " + e.getMessage());
			}
			try{
				_usesOfferCategories = getString(ResourceUtils.getResourceByName(srClass,"include_offer_categories")).contentEquals("true");
			} catch(Exception e){
				Log.e("Milan App Uses Categories Retrieval", "Error: " + e.getMessage());
			}
			try{
				_usesSuperMarketListItems = getString(ResourceUtils.getResourceByName(srClass,"use_supermarket_offer_list_item")).contentEquals("true");
			} catch(Exception e){
				Log.e("Milan App Uses Categories Retrieval", "Error: " + e.getMessage());
			}
			try{
				_gcm_sender_id = getString(ResourceUtils.getResourceByName(srClass, "configurable_sender_id"));
			} catch(Exception e){
				Log.e("Milan App GCM Sender ID", "Error: " + e.getMessage());
			}
			try{
				if(_isDebugMode){
					_api_url = getString(ResourceUtils.getResourceByName(srClass,"app_root_url_debug"));
					_api_url_jp = _api_url;
				} else {
					_api_url = getString(ResourceUtils.getResourceByName(srClass,"app_root_url_release"));			
					_api_url_jp = getString(ResourceUtils.getResourceByName(srClass,"app_root_url_release_jp"));
				}
			} catch(Exception e){
				Log.e("Milan App API URL", "Error: " + e.getMessage());
			}
			_hideTopTenCategory = false;
		} catch(ClassNotFoundException  e){
			e.printStackTrace();
		}
		// Called outside the try, so managers start even when an activity class could not be
		// resolved.
		initialize();
	}

	/**
	 * Creates the core manager singletons and configures LocationLoader. It then creates the
	 * optional managers that match the feature flags, starts the favorite and saved-location
	 * loads, and finally marks the app initialized. onCreate calls it, and deconstructInstances
	 * undoes it.
	 */
	public void initialize(){
		eTracker = EasyTracker.getInstance(this);
		CategoryListManager.getInstance();
		OfferListManager.getInstance();
		LocationsListManager.getInstance();
		LimitedTimeOfferListManager.getInstance();
		OfferBannersManager.getInstance(MilanApp.this,null);
		OfferLocationCacheManager.getInstance();
		LocationsListsCacheManager.getInstance();
		MilanTaskRunnerManager.getInstance(MilanApp.this);

		// Retrieve initial locations
		LocationLoader ll = LocationLoader.getInstance(this);
		// A saved fixed location replaces device location: its address and coordinates go to the
		// loader, and the location manager is not enabled.
		if(LocationSettingsPersistor.hasFixedLocation(MilanApp.this)){
			double lat = LocationSettingsPersistor.restoreLatitude(this);
			double lng = LocationSettingsPersistor.restoreLongitude(this);
			ll.setFixedLocation(LocationSettingsPersistor.restoreAddress(this));
			ll.setFixedLat(lat);
			ll.setFixedLng(lng);
		} else {
			ll.enableLocationManager(true);
			ll.setShouldForceUpdate(false);
		}
		if(_loadingForFeatured){
			CampaignPicturesManager.getInstance();
		}
		if(_loadingForEvents){
			NewsEventsListManager.getInstance();
		}

		if(_loadingForGuide){
			GuideLocationsListManager.getInstance();
		}
		if(_loadingForLocationsNear){
			LocationsNearListManager.getInstance(MilanApp.this);
		}
		// The offers-near manager is also needed for offer image search, so either flag creates
		// it; reloadData applies the same test.
		if(_loadingForOffersNear || _loadingForOfferSearchImages){
			OffersNearListManager.getInstance(MilanApp.this);
		}
		// Uses only the default, food, psa and onna flags, as isLoadingForProductSearch shows.
		if(isLoadingForProductSearch()){
			ProductSearchListManager.getInstance(MilanApp.this);
		}
		// Passes every saved offer id to the favorites manager, with the id count as the last
		// argument.
		Object[] ids = SavedOffersPersistor.getAllIds(MilanApp.this).toArray();
		FavoriteOffersListManager favoriteOffersListManager = FavoriteOffersListManager.getInstance(MilanApp.this,null);
		favoriteOffersListManager.startLoadingFavoriteOffers(ids,1,ids.length);
		SavedLocationsListManager slm = SavedLocationsListManager.getInstance(MilanApp.this);
		slm.updateSavedLocationsFromServer();

		// Listeners are enabled only after the optional managers above have been created.
		ll.enableLocationListeners();

		// Category loading is handed to a task object; isInitialized is set right after it is
		// started.
		MilanAllCategoriesLoader allcatsloader = new MilanAllCategoriesLoader(this, null);
		allcatsloader.execute();
		isInitialized = true;
		Log.d("Milan App Initialization","App is Initialized");
	}
	
	/**
	 * Cancels running task-runner, near and product-search loads, then destroys the singletons so
	 * that a later initialize starts fresh. onTerminate calls it.
	 */
	public void deconstructInstances(){
		MilanTaskRunnerManager taskManager = MilanTaskRunnerManager.getInstance(MilanApp.this);
		if(taskManager.isLoadCategoriesRunning()){
			taskManager.cancelLoadCategories();
		}
		if(taskManager.isLoadingCampaignPictures()){
			taskManager.cancelLoadingCampaignPictures();
		}
		if(taskManager.isLoadingGuideLocations()){
			taskManager.cancelLoadingGuideLocations();
		}
		if(taskManager.isLoadingLimitedOffers()){
			taskManager.cancelLoadingLimitedOffers();
		}
		if(taskManager.isLoadingNewsEvents()){
			taskManager.cancelLoadingNewsEvents();
		}
		if(taskManager.isLoadingTopTenOffers()){
			taskManager.cancelLoadingTopTenOffers();
		}
		OffersNearListManager offersNear = OffersNearListManager.getInstance(MilanApp.this);
		if(offersNear.isLoadingOffersNear()){
			offersNear.cancelLoadingOffersNear();
		}
		LocationsNearListManager locationsNear = LocationsNearListManager.getInstance(MilanApp.this);
		if(locationsNear.isLoadingLocations()){
			locationsNear.cancelLoadingLocationsNear();
		}
		ProductSearchListManager productSearch = ProductSearchListManager.getInstance(MilanApp.this);
		if(productSearch.isLoading(GROUP_NAME_DEFAULT)){
			productSearch.cancelLoading(GROUP_NAME_DEFAULT);
		}
		if(productSearch.isLoading(GROUP_NAME_FOOD)){
			productSearch.cancelLoading(GROUP_NAME_FOOD);
		}
		if(productSearch.isLoading(GROUP_NAME_ONNA)){
			productSearch.cancelLoading(GROUP_NAME_ONNA);
		}
		if(productSearch.isLoading(GROUP_NAME_PSA)){
			productSearch.cancelLoading(GROUP_NAME_PSA);
		}

		CategoryListManager.destroyInstance();
		OfferListManager.destroyInstance();
		LocationsListManager.destroyInstance();
		LimitedTimeOfferListManager.destroyInstance();
		OfferBannersManager.destroyInstance();
		OfferLocationCacheManager.destroyInstance();
		LocationsListsCacheManager.destroyInstance();
		MilanTaskRunnerManager.destroyInstance();
		LocationLoader.destroyInstance();
		// Destroy calls mirror the creation conditions in initialize(), except for the near and
		// product-search managers: screens create those too, and the checks above have fetched them.
		if(_loadingForFeatured){
			CampaignPicturesManager.destroyInstance();
		}
		if(_loadingForEvents){
			NewsEventsListManager.destroyInstance();
		}

		if(_loadingForGuide){
			GuideLocationsListManager.destroyInstance();
		}
		
		LocationsNearListManager.destroyInstance();
		OffersNearListManager.destroyInstance();
		ProductSearchListManager.destroyInstance();
		// getIsInitialized reports false from here until initialize runs again.
		isInitialized = false;
	}

	public String getBaseApiURL(){
		return this._api_url;
	}
	public String getBaseApiURL_JP(){
		return this._api_url_jp;
	}
	/**
	 * A promo with a non-empty server host overrides the base URL. Without a promo, or with an
	 * empty host, _api_url is returned, which holds the debug URL in debug mode.
	 */
	public String getApiUrl(){
		PromoProvider pro = PromoProvider.getInstance(MilanApp.this);
		if(pro.hasPromo() && ! pro.get_server_host().contentEquals("")) {
			return pro.get_server_host();
		} else {
			return this.getBaseApiURL();
		}
	}

	public boolean useJSON(){
		return _useJSON;
	}
	/**
	 * True when any of the default, food, psa or onna product flags is set; initialize and
	 * reloadData use it to decide whether to touch ProductSearchListManager.
	 */
	public Boolean isLoadingForProductSearch(){
		if( _loadingForProductDefault || _loadingForProductFood || _loadingForProductServices || _loadingForProductOnna){
			return true;
		}
		return false;
	}
	
	/**
	 * Same test for the four named locations-having flags; reloadData calls updateLocationsHaving
	 * only when it is true.
	 */
	public Boolean isLoadingForLocationsHaving(){
		if( _loadingForLocationsHavingDefault || 
			_loadingForLocationsHavingFood || 
			_loadingForLocationsHavingOnna || 
			_loadingForLocationsHavingServices){
			return true;
		}
		return false;
	}
	
	/**
	 * Maps a group name to its flag, e.g. psa returns _loadingForProductServices. An unknown name
	 * returns false, and a null name throws NullPointerException from contentEquals.
	 */
	public Boolean isLoadingForProduct(String groupName){
		if(groupName.contentEquals(GROUP_NAME_DEFAULT)){
			return _loadingForProductDefault;
		}
		if(groupName.contentEquals(GROUP_NAME_FOOD)){
			return _loadingForProductFood;
		}
		if(groupName.contentEquals(GROUP_NAME_PSA)){
			return _loadingForProductServices;
		}
		if(groupName.contentEquals(GROUP_NAME_ONNA)){
			return _loadingForProductOnna;
		}
		if(groupName.contentEquals(GROUP_NAME_OTHER)){
			return _loadingForProductAll;
		}
		return false;
	}
	
	/**
	 * Same mapping as isLoadingForProduct, applied to the locations-having flags.
	 */
	public Boolean isLoadingForLocationsHaving(String groupName){
		if(groupName.contentEquals(GROUP_NAME_DEFAULT)){
			return _loadingForLocationsHavingDefault;
		}
		if(groupName.contentEquals(GROUP_NAME_FOOD)){
			return _loadingForLocationsHavingFood;
		}
		if(groupName.contentEquals(GROUP_NAME_PSA)){
			return _loadingForLocationsHavingServices;
		}
		if(groupName.contentEquals(GROUP_NAME_ONNA)){
			return _loadingForLocationsHavingOnna;
		}
		if(groupName.contentEquals(GROUP_NAME_OTHER)){
			return _loadingForLocationsHavingAll;
		}
		return false;
	}
	
	public String getOfferSearchGroupName(){
		return _offerSearchGroup;
	}
	
	public String getLocationSearchGroupName(){
		return _locationSearchGroup;
	}
	
	public boolean usesOffersNearSearchBar(){
		return(_enableOffersNearSearchBar);
	}
	public boolean usesLocationsNearSearchBar(){
		return(_enableLocationsNearSearchBar);
	}
	public String getMilanUserName(){
		return _milan_user_name;
	}
	public String getMilanPassword(){
		return _milan_password;
	}
	public String getBaseCampaignID(){
		return _campaign_id;
	}
	/**
	 * An active promo replaces the campaign id with its own id; unlike getApiUrl, there is no
	 * empty check here.
	 */
	public String getCampaignId(){
		PromoProvider pro = PromoProvider.getInstance(MilanApp.this);
		if(pro.hasPromo()) {
			return pro.getId();
		} else {
			return this.getBaseCampaignID();
		}
	}
	public String getBannerTarget(){
		return _banner_target;
	}

	public boolean getUsesOfferCategories(){
		return _usesOfferCategories;
	}
	public boolean getUsesSuperMarketListItems(){
		return _usesSuperMarketListItems;
	}
	public String getGcmSenderID(){
		return _gcm_sender_id;
	}
	/**
	 * True from the end of initialize until deconstructInstances runs.
	 */
	public boolean getIsInitialized(){
		return isInitialized;
	}
	public boolean getLoadingForFeatured(){
		return _loadingForFeatured;
	}
	public boolean getLoadingForEvents(){
		return _loadingForEvents;
	}
	public boolean getLoadingForGuide(){
		return _loadingForGuide;
	}
	public boolean getLoadingForLocationsNear(){
		return _loadingForLocationsNear;
	}
	public boolean getLoadingOffersNear(){
		return _loadingForOffersNear;
	}
	/**
	 * Starts a MilanLocationCacheCleaner task with true, lets the framework handler run, then asks
	 * the VM for a collection.
	 */
	@Override
	public void onLowMemory() {
		MilanLocationCacheCleaner cacheCleaner = new MilanLocationCacheCleaner(true);
		cacheCleaner.execute();
		super.onLowMemory();
		System.gc();
	}

	/**
	 * Tears down the managers; the platform calls onTerminate only in emulated processes, so on
	 * devices the managers live until the process dies.
	 */
	@Override
	public void onTerminate() {
		deconstructInstances();
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Drops cached images, location lists and banners, then restarts each enabled load with its
	 * saved keyword, so screens get fresh data.
	 */
	public void reloadData() {
		// Clear the Image Cache
		ImageLoaderUtil.deleteAllTempImages(MilanApp.getInstance());
		MilanTaskRunnerManager taskManager = MilanTaskRunnerManager.getInstance(MilanApp.this);
		LocationsListsCacheManager listCache = LocationsListsCacheManager.getInstance();
		listCache.removeAll();
		OfferBannersManager.getInstance(MilanApp.this,null).destroyList();
		if(_loadingForMainCategories){
			// Runs unless uses_main_categories reads as something other than true, because that
			// flag defaults to on.
			taskManager.startGetCategories(null);
		}
		if(_loadingForFeatured){
			taskManager.startLoadCampaignPictures(null);
		}
		if(_loadingForEvents){
			taskManager.startloadingNewsEvents(null);
		}
		if(_loadingForGuide){
			// Guide locations restart with 0 as the second argument; the other task-runner loads
			// take only the null.
			taskManager.startloadingGuideLocations(null,0);
		}
		if(_loadingForLocationsNear){
			updateLocationsNear();
		}
		if(_loadingForOffersNear || _loadingForOfferSearchImages){
			OffersNearListManager onListManager = OffersNearListManager.getInstance(MilanApp.this);
			onListManager.destroyList();
			// A keyword search runs when the search bar or image search is on. The keyword comes
			// from MILAN_OFFERS_SEARCH_KEYWORD, defaults to empty, and is paired with the
			// configured offer search group.
			if(_enableOffersNearSearchBar || _loadingForOfferSearchImages){
				SharedPreferences sp = this.getSharedPreferences(MILAN_SEARCH_PREFRENCES, MODE_PRIVATE);
				onListManager.startLoadingOffersNear(null,10,sp.getString(MILAN_OFFERS_SEARCH_KEYWORD, ""),getOfferSearchGroupName());
			} else {
				OffersNearListManager.getInstance(MilanApp.this).startLoadingOffersNear(null,10);
			}
		}
		if(isLoadingForProductSearch()){
			ProductSearchListManager productSearchManager = ProductSearchListManager.getInstance(MilanApp.this);
			// Every product list is destroyed before the enabled groups reload, so a disabled
			// group keeps no stale list.
			productSearchManager.destroyAllList();
			SharedPreferences sp = this.getSharedPreferences(MILAN_SEARCH_PREFRENCES, MODE_PRIVATE);
			if(_loadingForProductDefault){
				// Each enabled group reads its own keyword key, e.g. food reads
				// milan_search_prod_keyword_food; a missing key gives an empty keyword.
				productSearchManager.startLoading(null,10,sp.getString(String.format("%s_%s", MILAN_PRODUCT_SEARCH_KEYWORD,GROUP_NAME_DEFAULT), ""), GROUP_NAME_DEFAULT);
			}
			if(_loadingForProductFood){
				productSearchManager.startLoading(null,10,sp.getString(String.format("%s_%s", MILAN_PRODUCT_SEARCH_KEYWORD,GROUP_NAME_FOOD), ""), GROUP_NAME_FOOD);
			}
			if(_loadingForProductServices){
				productSearchManager.startLoading(null,10,sp.getString(String.format("%s_%s", MILAN_PRODUCT_SEARCH_KEYWORD,GROUP_NAME_PSA), ""), GROUP_NAME_PSA);
			}
			if(_loadingForProductOnna){
				productSearchManager.startLoading(null,10,sp.getString(String.format("%s_%s", MILAN_PRODUCT_SEARCH_KEYWORD,GROUP_NAME_ONNA), ""), GROUP_NAME_ONNA);
			}
		}
		if(isLoadingForLocationsHaving()){
			updateLocationsHaving();
		}
	}
	
	/**
	 * Starts a locations-having load for each enabled named group, using its stored keyword and 4
	 * as the last argument. Exceptions are logged so that reloadData carries on.
	 */
	private void updateLocationsHaving(){
		try{
			LocationsListsCacheManager locationsListCacheManager = LocationsListsCacheManager.getInstance();
			SharedPreferences sp = this.getSharedPreferences(MILAN_SEARCH_PREFRENCES,MODE_PRIVATE);
			if(_loadingForLocationsHavingDefault){
				locationsListCacheManager.startLoadingLocationsHaving(null, GROUP_NAME_DEFAULT, sp.getString(String.format("%s_%s", MILAN_STORE_SEARCH_KEYWORD,GROUP_NAME_DEFAULT),""), 4);
			}
			if(_loadingForLocationsHavingFood){
				locationsListCacheManager.startLoadingLocationsHaving(null, GROUP_NAME_FOOD, sp.getString(String.format("%s_%s", MILAN_STORE_SEARCH_KEYWORD,GROUP_NAME_FOOD),""), 4);
			}
			if(_loadingForLocationsHavingServices){
				locationsListCacheManager.startLoadingLocationsHaving(null, GROUP_NAME_PSA, sp.getString(String.format("%s_%s", MILAN_STORE_SEARCH_KEYWORD,GROUP_NAME_PSA),""), 4);
			}
			if(_loadingForLocationsHavingOnna){
				locationsListCacheManager.startLoadingLocationsHaving(null, GROUP_NAME_ONNA, sp.getString(String.format("%s_%s", MILAN_STORE_SEARCH_KEYWORD,GROUP_NAME_ONNA),""), 4);
			}
		} catch(Exception e){
			e.printStackTrace();
			Log.e("MilanApp UpdateLocationsHaving", e.getMessage());
		}
	}
	
	/**
	 * Clears the current near list before reloading. With the search bar on, the bare store
	 * keyword key is used rather than a group-suffixed one.
	 */
	private void updateLocationsNear(){
		try{
			LocationsNearListManager.getInstance(MilanApp.this).destroyList();
			if(_enableLocationsNearSearchBar){
				SharedPreferences sp = this.getSharedPreferences(MILAN_SEARCH_PREFRENCES, MODE_PRIVATE);
				LocationsNearListManager.getInstance(MilanApp.this).startLoadingLocationsNear(null,10,sp.getString(MILAN_STORE_SEARCH_KEYWORD, ""));
			} else {
				LocationsNearListManager.getInstance(MilanApp.this).startLoadingLocationsNear(null, 10);
			}
		} catch(Exception e){
			e.printStackTrace();
			Log.e("MilanApp UpdateLocationsNear", e.getMessage());
		}

	}

	/**
	 * Accepts jp or ja. Any other value, null included, gives Locale.ENGLISH, since equals is
	 * called on the literal.
	 */
	public Locale getAppLocale(){
		if("jp".equals(_currentLocale) || "ja".equals(_currentLocale)){
			return Locale.JAPANESE;
		} else {
			return Locale.ENGLISH;
		}
	}
	/**
	 * Raw resource value, null when configurable_locale could not be read.
	 */
	public String getAppLocaleString(){
		return _currentLocale;
	}

	/**
	 * These setters overwrite what onCreate resolved; set them before an activity reads the
	 * getters.
	 */
	public void setHomeActivityClass(Class<?> obj){
		homeActivityClass = obj;
	}
	public void setCategorySelectActivity(Class<?> obj){
		categoryActivityClass = obj;
	}
	public void setStartupActivityClass(Class<?> obj){
		startupActivityClass = obj;
	}

	public Class<?> getHomeActivityClass(){
		return homeActivityClass;
	}
	public Class<?> getCategorySelectClass(){
		return categoryActivityClass;
	}
	public Class<?> getStartupActivityClass(){
		return startupActivityClass;
	}

	public Class<?> getLocationSelectClass() {
		return locationSelectClass;
	}
	public void setLocationSelectClass(Class<?> locationSelectClass) {
		this.locationSelectClass = locationSelectClass;
	}
	public boolean isDebugMode(){
		return _isDebugMode;
	}
	public boolean hideTopTenCategory(){
		return _hideTopTenCategory;
	}
}
