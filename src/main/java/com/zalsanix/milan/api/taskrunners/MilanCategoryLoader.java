/*
 * Loads the category menu and its companion lists in the background and hands them to the shared
 * list managers. onPreExecute resets the temporary containers. doInBackground then waits for a
 * location, fetches the categories, and optionally fetches local buzz locations, top offers and
 * time-limited offers, adding a synthetic category for each non-empty list and reporting each
 * stage through publishProgress. Whether the run finishes or is cancelled, the temporary data is
 * published to the managers, the runner manager is flagged as updated and the category listener's
 * onPostExecute runs. JSON or XML is chosen per task by the app setting read in the constructor.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.parsers.CategoriesXmlParser;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.parsers.json.CategoriesJSONParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class MilanCategoryLoader extends
AsyncTask<Void, String, Void> {

	private MilanApp _app;
	private MilanTaskRunnerManager _runnerManager;
	/**
	 * Read once in the constructor, so a change to the app setting only affects tasks created
	 * afterwards.
	 */
	private boolean useJSON=false;
	
	/**
	 * Filled by the category parser and keyed by integer; when published, its values are appended
	 * after the synthetic entries in ascending key order.
	 */
	private TreeMap<Integer, Category> tempCategoryTree;
	/**
	 * Holds only the synthetic categories built in doInBackground, each inserted at index 0.
	 */
	private ArrayList<Category> tempCategories;
	private ArrayList<Loc> tempLocalBuzzList;
	private ArrayList<Offer> tempTopTenOffers;
	private ArrayList<Offer> tempLimitedOffers;
	/**
	 * Resolved by reflection in the constructor so that string resources can be looked up by name
	 * through ResourceUtils; it stays null if the class is not found.
	 */
	private Class<?> _rClass;

	public MilanCategoryLoader(MilanApp app) {

		_app = app;
		_runnerManager = MilanTaskRunnerManager.getInstance(_app);
		useJSON=_app.useJSON();
		try {
			// BUILD RClass
			_rClass = Class.forName(app.getPackageName() + ".R$string");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		// start every run with fresh temporary containers
		tempLimitedOffers = new ArrayList<Offer>();
		tempTopTenOffers = new ArrayList<Offer>();
		tempLocalBuzzList = new ArrayList<Loc>();
		tempCategories = new ArrayList<Category>();
		tempCategoryTree = new TreeMap<Integer, Category>();
		// The listener is optional, and every callback to it is null-checked at call time.
		if (_runnerManager.getCategoryListener() != null) {
			_runnerManager.getCategoryListener().onPreExecute();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {

		android.os.Process
				.setThreadPriority(8);

		// STEP 1
		// Retrieve the categories from the webservice
		publishProgress(_app.getString(ResourceUtils.getResourceByName(_rClass,
				"progress_text_retrieving_data"))
				+ ", "
				+ _app.getString(ResourceUtils.getResourceByName(_rClass,
						"title_categories")));

		try {
			// Wait up to ten seconds for a location to become available
			LocationLoader ll = LocationLoader.getInstance(_app);
			// Polls once per second, so the loop sleeps at most ten times; if no location arrives,
			// nothing is fetched and the managers later receive the empty containers from
			// onPreExecute.
			int locWaitCountMilliseconds = 0;
			while (ll.getCurrentLocation() == null
					&& locWaitCountMilliseconds < 10000) {
				Thread.sleep(1000);
				locWaitCountMilliseconds += 1000;
			}
			if (ll.getCurrentLocation() != null) {
				// A stored area is used only when it is non-empty and area use is enabled; the
				// same hasArea && useArea test picks the area variant of each later URL, and those
				// variants take no useJSON argument.
				String area = LocationSettingsPersistor.restoreArea(_app);
				boolean useArea = LocationSettingsPersistor
						.shouldUseArea(_app);
				boolean hasArea = (area != null && area.length() > 0);
				String url;
				if (hasArea && useArea) {
					url = UrlUtil.composeCategoriesUrl(_app, area);
				} else {
					url = UrlUtil.composeCategoriesUrl(_app,useJSON);
				}
				if (useJSON) {
					CategoriesJSONParser catJSONParser = new CategoriesJSONParser(
							url, _app);
					// The parser's map replaces the empty one; if parsing throws, the catch below
					// leaves the empty map in place.
					tempCategoryTree = catJSONParser.parse();
				} else {
					CategoriesXmlParser categoriesXmlParser = new CategoriesXmlParser(
							url, _app);
					tempCategoryTree = categoriesXmlParser.parse();
				}
				// Every later step needs at least one category; with none, no buzz, top or
				// time-limited data is fetched.
				if (tempCategoryTree.size() >= 1) {

					// STEP 2
					// Add the Local Buzz menu item to the list of categories
					String _locale = _app.getAppLocaleString();
					String uses_local_buzz = _app
							.getString(ResourceUtils.getResourceByName(_rClass,
									"uses_local_buzz"));
					String buzz_name = _app.getString(ResourceUtils.getResourceByName(_rClass,
							"title_local_buzz"));
					// Local buzz is on unless the locale string contains "ja" or the resource is
					// exactly "false", whereas the top and time-limited steps stay off unless
					// their resource is exactly "true".
					if (!_locale.contains("ja")
							&& (!uses_local_buzz.contentEquals("false"))) {

						publishProgress(_app.getString(ResourceUtils.getResourceByName(_rClass,
										"progress_text_retrieving_data"))
								+ ", " + buzz_name);
						url = UrlUtil.composeLocalBuzzUrl(_app, "Island",
								1,useJSON);

						if (useJSON) {
							LocationsJSONParser locJSONParser = new LocationsJSONParser(
									url, _app);
							tempLocalBuzzList = locJSONParser.parse();
						} else {
							LocationsXmlParser locationsXmlParser = new LocationsXmlParser(
									url, _app);
							tempLocalBuzzList = locationsXmlParser.parse(0);
						}

						if (tempLocalBuzzList.size() > 0) {
							// Synthetic entries are told apart by fixed negative ids: -3 here, -1
							// for top deals and -2 for time-limited offers.
							Category theBuzCat = new Category();
							theBuzCat
									.setId(-3);
							theBuzCat.setName(buzz_name);
							// Each synthetic entry goes in at index 0, so later steps push earlier
							// ones down; with all three lists non-empty the final order is -2, -1,
							// -3, followed by the parsed categories.
							tempCategories.add(0, theBuzCat);
						}
					}

					// STEP 3
					// If applicable, add the Top Ranked Deals
					Boolean uses_top_offers = _app
							.getString(
									ResourceUtils.getResourceByName(_rClass, "uses_top_offers"))
							.contentEquals(
									"true");
					if (uses_top_offers) {

						publishProgress(_app
								.getString(
										ResourceUtils.getResourceByName(_rClass,
												"progress_text_retrieving_data"))
								+ ", "
								+ _app.getString(ResourceUtils.getResourceByName(_rClass,
										"title_top_ranked_deals")));

						if (hasArea && useArea) {
							url = UrlUtil.composeOffersUrl(_app, 1, area);
						} else {
							url = UrlUtil.composeOffersUrl(_app, 1
									,useJSON);
						}

						if (useJSON) {
							OffersJSONParser offersJSONParser = new OffersJSONParser(
									url, _app);
							tempTopTenOffers = offersJSONParser.parse();
						} else {
							OffersXmlParser offersXmlParser = new OffersXmlParser(
									url, _app);
							tempTopTenOffers = offersXmlParser.parse();
						}

						if (tempTopTenOffers.size() > 0) {

							// Hiding only drops the menu entry; the fetched offers are still
							// handed to OfferListManager when the task ends.
							if (!_app.hideTopTenCategory()) {
								Category topDealsCat = new Category();
								topDealsCat
										.setId(-1);
								topDealsCat
										.setName(_app.getString(ResourceUtils.getResourceByName(_rClass,
														"title_top_ranked_deals")));
								tempCategories.add(0, topDealsCat);
							}
						}
					}

					// STEP 4
					// If applicable, add Time Limited Deals
					Boolean uses_time_limited_offers = _app
							.getString(
									ResourceUtils.getResourceByName(_rClass,
											"uses_time_limited_offers"))
							.contentEquals("true");
					if (uses_time_limited_offers) {

						publishProgress(_app
								.getString(
										ResourceUtils.getResourceByName(_rClass,
												"progress_text_retrieving_data"))
								+ ", "
								+ _app.getString(ResourceUtils.getResourceByName(_rClass,
										"title_time_limited_offers")));

						if (hasArea && useArea) {
							url = UrlUtil.composeTimeLimitedDealsUrl(_app, 1,
									area);
						} else {
							url = UrlUtil.composeTimeLimitedDealsUrl(_app, 1
									,useJSON);
						}

						if (useJSON) {
							OffersJSONParser offersJSONParser = new OffersJSONParser(
									url, _app);
							tempLimitedOffers = offersJSONParser.parse();
						} else {
							OffersXmlParser offersXmlParser = new OffersXmlParser(
									url, _app);
							tempLimitedOffers = offersXmlParser.parse();
						}
						if (tempLimitedOffers != null
								&& tempLimitedOffers.size() > 0) {
							Category limitedTimeOffersCat = new Category();
							limitedTimeOffersCat
									.setId(-2);
							limitedTimeOffersCat.setName(_app
									.getString(ResourceUtils.getResourceByName(_rClass,
											"title_time_limited_offers")));
							tempCategories.add(0, limitedTimeOffersCat);
						}
					}

					Log.i("ARRAY", tempCategories.size() + "");
				}
			}
		} catch (Exception e) {
			// Any failure ends the fetch early, and the containers keep whatever was filled before
			// it; since the exception is not rethrown, onPostExecute still publishes them.
			publishProgress("Error: " + e.getMessage());
			Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Each publishProgress call in this task passes a single string, so only args[0] is forwarded.
	 */
	protected void onProgressUpdate(String... args) {

		super.onProgressUpdate(args);

		if (_runnerManager.getCategoryListener() != null) {
			_runnerManager.getCategoryListener().onProgressUpdate(args[0]);
		}
	}

	/**
	 * AsyncTask calls this instead of onPostExecute when the task is cancelled; it publishes the
	 * same, possibly partial, temporary data, so listeners see the same completion sequence either
	 * way.
	 */
	@Override
	protected void onCancelled() {

		super.onCancelled();
		// execute cleaner to make sure our area is fresh
		new MilanLocationCacheCleaner(true).execute();

		// The list is set first and the tree's values are appended afterwards, so the synthetic
		// entries stay ahead of the parsed ones.
		CategoryListManager.getInstance().setCategoryList(tempCategories);
		CategoryListManager.getInstance().getCategoryList()
				.addAll(tempCategoryTree.values());
		CategoryListManager.getInstance().setCategoryTree(tempCategoryTree);
		LocationsListManager.getInstance().setLocationList(tempLocalBuzzList);
		OfferListManager.getInstance().setOfferList(tempTopTenOffers);
		LimitedTimeOfferListManager.getInstance().setLimitedTimeOfferList(tempLimitedOffers);

		// Call any post execute that has been setup by the listener
		_runnerManager.setCategoriesUpdated(true);
		if (_runnerManager.getCategoryListener() != null) {
			_runnerManager.getCategoryListener().onPostExecute();
		}

		// Stamped after the listener has run, recording when the managers were last refreshed.
		_runnerManager.lastCategoryUpdate = new Date();
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);
		// execute cleaner to make sure our area is fresh
		new MilanLocationCacheCleaner(true).execute();

		CategoryListManager.getInstance().setCategoryList(tempCategories);
		CategoryListManager.getInstance().getCategoryList()
				.addAll(tempCategoryTree.values());
		CategoryListManager.getInstance().setCategoryTree(tempCategoryTree);
		LocationsListManager.getInstance().setLocationList(tempLocalBuzzList);
		OfferListManager.getInstance().setOfferList(tempTopTenOffers);
		LimitedTimeOfferListManager.getInstance().setLimitedTimeOfferList(tempLimitedOffers);

		// Call any post execute that has been setup by the listener
		_runnerManager.setCategoriesUpdated(true);
		if (_runnerManager.getCategoryListener() != null) {
			_runnerManager.getCategoryListener().onPostExecute();
		}

		_runnerManager.lastCategoryUpdate = new Date();
	}
}
