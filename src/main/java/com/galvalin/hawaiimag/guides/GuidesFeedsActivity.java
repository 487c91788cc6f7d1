/*
 * Shows a guides list of locations with an offer banner above it. onCreate starts a named thread
 * that parses guide data into the GuidesListManager singleton, unless it already reports a list,
 * and then posts returnRes to the UI thread to build either the list view or a no-network message.
 * The refresh button clears the manager's flag, so the next load parses again. Banners come from
 * OfferBannersManager, whose listener shows the next banner's image. A banner click opens a store
 * location, taken from OfferLocationCacheManager or fetched by LoadLocationTask, or opens a web
 * page, and then records the view.
 */
package com.galvalin.hawaiimag.guides;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.galvalin.hawaiimag.Dashboard;
import com.galvalin.hawaiimag.R;
import com.galvalin.hawaiimag.guides.gui.LocationListCustomView;
import com.galvalin.hawaiimag.guides.parser.GuidesPartialXmlDomParser;
import com.galvalin.hawaiimag.manager.GuidesListManager;
import com.galvalin.hawaiimag.map.GuidesCurrentLocationMapActivity;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.Offer_Banner;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.activity.location.RestaurantLocationDetailsActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

import java.util.ArrayList;

public class GuidesFeedsActivity extends Dashboard {
	private Activity activity;
	private LinearLayout container;
	private Runnable viewGuides;
	private ImageButton bannerView;
	/**
	 * Banner now on screen; it is replaced each time banner loading finishes and is read by the
	 * click handler and by setBannerImage.
	 */
	private Offer_Banner _currentBanner;
	private OfferBannersManager bannerManager;

	Category currentCategory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guides_layout);
		setTitleFromActivityLabel(R.id.title_text);

		// Stays null until returnRes finds the layout, so onDestroy skips clearing views that were
		// never built.
		container = null;
		// Kept so that code inside anonymous classes can pass this activity to
		// LocationListCustomView.
		activity = this;

		ImageButton mapButton = (ImageButton) findViewById(R.id.mapButton);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GuidesFeedsActivity.this, GuidesCurrentLocationMapActivity.class);
				startActivity(intent);
										
			}
		});

		ImageButton refreshButton = (ImageButton) findViewById(R.id.title_refresh_button);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag makes loadContent parse again instead of reusing the list the
				// manager already holds.
				GuidesListManager.getInstance().setHasList(false);				
				startLoadThreading();							
			}
		});

		// Any exception from starting the load is swallowed and the screen stays open.
		try {
			startLoadThreading();
		} catch (java.lang.IllegalArgumentException ie) {
		} catch (Exception e) {

		}
		
		bannerView = (ImageButton)findViewById(R.id.bannerAds);
		// The listener is handed over here, and the banner appears only when that listener's
		// onPostExecute runs.
		bannerManager = OfferBannersManager.getInstance(milanapp, loadingOfferBannersListener);
		bannerView.setOnClickListener(onWebClick);
		// Loading starts only after the listener and the click handler are in place.
		bannerManager.startLoadingOfferBanners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (container != null) {
			container.removeAllViews();
		}
	}

	private void startLoadThreading() {
		viewGuides = new Runnable() {
			public void run() {
				loadContent();
			}
		};

		// Parsing runs on this thread so the UI thread is not blocked; the dialog below is shown
		// right after the thread starts.
		final Thread thread = new Thread(null, viewGuides, "LoadingGuides");
		thread.start();

		showLoadingDialog("", getString(R.string.progress_text_retrieving_data),
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog interrupts the loader and closes the screen.
						thread.interrupt();
						finish();
					}
				});

	}

	private void loadContent() {
		// Parsing happens only when the manager holds no list, so a list stored on an earlier load
		// is shown again without fetching.
		if (!GuidesListManager.getInstance().isHasList()) {
			parsePartiallyViaDOM();
		}

		// Posted even when parsing failed, so the loading dialog is always dismissed on the UI
		// thread.
		runOnUiThread(returnRes);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean value = super.onPrepareOptionsMenu(menu);

		// Drops the guides entry from the menu this screen inherits, if that entry is present.
		if (menu.findItem(R.id.menu_guides) != null) {
			menu.removeItem(R.id.menu_guides);
		}

		return value;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Handled items return true; any other id goes to the parent class.
		switch (item.getItemId()) {
		case R.id.menu_news:
			launchNewsActivity();
			break;

		case R.id.menu_app_more:
			launchLinksPageActivity();
			break;

		case R.id.menu_sharephoto:
			launchSharePhotoActivity();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Runs on the UI thread. It empties the container first, so a refresh replaces the old list
	 * instead of adding a second one.
	 */
	private volatile Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			container = (LinearLayout) findViewById(R.id.container);
			if (container != null) {
				container.removeAllViews();
			}

			// A null list means no parse has stored one; the screen then shows the no-network text
			// and an alert whose positive answer closes the screen.
			if (GuidesListManager.getInstance().getLocationList() != null) {
				container.addView(new LocationListCustomView(activity, GuidesFeedsActivity.this,
						GuidesListManager.getInstance().getLocationList()));
			} else {
				TextView noData = new TextView(GuidesFeedsActivity.this);
				noData.setText(R.string.no_network_details);
				container.addView(noData);
				
				showAlert(
						getString(R.string.no_network),
						getString(R.string.no_network_details),
						new DialogResponseListener() {
							@Override
							public void onDialogPositiveResponse(int responseCode) {
								finish();
							}
						});
			}
			// Errors from dismissing the dialog are ignored.
			try{
				dismissLoadingDialog();
			}catch(Exception e){}
		}
	};

	/**
	 * hasList is set to true only after the list is stored, so a failed parse leaves the flag
	 * false and the next load tries again.
	 */
	private void parsePartiallyViaDOM() {
		try{
			GuidesPartialXmlDomParser domParser = new GuidesPartialXmlDomParser();		
			domParser.parse();
			GuidesListManager.getInstance().setLocationList(domParser.getLocationModelsList());
			GuidesListManager.getInstance().setHasList(true);
		}catch(Exception e){}
	}
	
	LoadingDataInterfaces.LoadingDataListener loadingOfferBannersListener = new LoadingDataInterfaces.LoadingDataListener() {
		
		@Override
		public void onProgressUpdate(String message) {
			
		}
		
		@Override
		public void onPreExecute() {
			
		}
		
		@Override
		public void onPostExecute() {
			try{
				// With no banners loaded the banner view is hidden; otherwise the next banner is
				// taken and its image is shown.
				if (bannerManager.getHasList()) {
					bannerView.setVisibility(View.VISIBLE);
					_currentBanner = bannerManager.getNextBanner();
					setBannerImage(_currentBanner.get_image_url());
				} 
				else
					bannerView.setVisibility(View.GONE);
			}catch(Exception e){}
			
		}
	};
		
	View.OnClickListener onWebClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A store location id opens that location's details. For example, the id "42" becomes
			// key 42; on a cache miss, LoadLocationTask fetches it with -1 as the category id.
			// Without an id, the banner's URL opens in the web viewer.
			if(_currentBanner.get_store_location_id() != null){
				OfferLocationCacheManager offerLocationCacheManager = OfferLocationCacheManager.getInstance();
				Integer key = Integer.parseInt(_currentBanner.get_store_location_id());
				if(offerLocationCacheManager.getOfferLocations().containsKey(key)){					
					viewStore(offerLocationCacheManager.getOfferLocations().get(key));
				}else{
					new LoadLocationTask().execute(key, -1);
				}
			}else{
				Intent intent = new Intent(getApplicationContext(),
						WebSiteViewerActivity.class);
				intent.putExtra(WebSiteViewerActivity.URL, _currentBanner.get_url());
				startActivity(intent);
			}
			
			// Recorded whichever branch ran, with the banner's id as the only entry.
			ArrayList<String> offerIds = new ArrayList<String>();
			offerIds.add(_currentBanner.get_id());
			TrackUtil.GetInstance().recordOffersViewed(offerIds, "-1", milanapp);
			
		}
	};
		
	private void setBannerImage(String url){
		// On a cache hit the image is set at once with a fade-in; otherwise ImageLoader fetches it
		// and the callback stores it in the cache.
		if(bannerManager.containsCachedImageWithUrl(url)){
			bannerView.setImageDrawable(bannerManager.getCachedImageForUrl(url));
			bannerView.setVisibility(View.VISIBLE);
			bannerView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
		}
		else{
			ImageLoader imgLoader = new ImageLoader();
			// Captured so the loaded image is cached under the banner that started the load, even
			// if _currentBanner changes before the callback runs.
			final Offer_Banner loadingBanner = _currentBanner;
			// With an empty URL nothing is loaded and the view keeps its current state.
			if (url.length() > 0) 
				imgLoader.bind(bannerView, url, new ImageLoader.Callback() {				
					@Override
					public void onImageLoaded(ImageView imageView, String url) {
						bannerManager.setCachedImage(imageView.getDrawable(), loadingBanner);
						bannerView.setVisibility(View.VISIBLE);
						bannerView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
					}
	
					@Override
					public void onImageError(ImageView imageView, String url, Throwable error) {
						// When the image fails to load, the banner is hidden.
						bannerView.setVisibility(View.GONE);
						System.err.append(error.getMessage());
					}
				});
		}
	}

	/**
	 * Takes {locationId, categoryId}, fetches that location in the background, caches it, and then
	 * opens it on the UI thread.
	 */
	protected class LoadLocationTask extends AsyncTask<Integer, String, Loc> {
		/**
		 * Left empty unless doInBackground catches an exception; a non-empty value is shown as a
		 * toast.
		 */
		protected String strMsg = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog("",
					getString(R.string.progress_text_retrieving_data),
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog cancels the task itself.
							LoadLocationTask.this.cancel(true);
						}
					});
			
		}
		
		@Override
		protected Loc doInBackground(Integer... params) {
			int locationId = params[0];
			int categoryId = params[1];
			
			Loc loc = null;
			
			try{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
				// The URL and the parser both follow milanapp.useJSON(), so the parser always
				// matches the URL's format.
				String locationUrl = UrlUtil.composeLocationUrl(milanapp, locationId, categoryId, milanapp.useJSON());		
				if (milanapp.useJSON())	{	
					LocationsJSONParser jsonParser = new LocationsJSONParser(locationUrl, milanapp);
					ArrayList<Loc> locations = jsonParser.parse();
					// Only the first parsed location is used; an empty result leaves loc null, so
					// nothing is cached or opened.
					if (locations.size() > 0) loc = locations.get(0); 
				}
				else{
					LocationXmlParser locationParser = new LocationXmlParser(locationUrl, milanapp);
					loc = locationParser.parse(-1);
				}
				
				if(loc != null){
					if (loc.getOffers().size()>0) {
						for(Offer offer : loc.getOffers()){
							// Offers with no timed value get "false" and a time left of "0".
							if(offer.getTimed() == null){								
								offer.setTimed("false");
								offer.setTime_left("0");
							}
						}
					}
					// Cached under the requested id, which is the key the banner click handler
					// checks.
					OfferLocationCacheManager.getInstance().addLocation(locationId, loc);
				}
				
			}catch(Exception e){
				Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
				e.printStackTrace();
				strMsg = getString(R.string.error) + ": " + e.getMessage();
			}
						
			return loc;
		}

		@Override
		protected void onPostExecute(Loc loc){
			super.onPostExecute(loc);
			dismissLoadingDialog();
			
			if(strMsg.length() > 0) Toast.makeText(GuidesFeedsActivity.this, strMsg, Toast.LENGTH_LONG).show();
						
			if(loc != null){
				
				OfferLocationCacheManager offerLocationCacheManager = OfferLocationCacheManager.getInstance();
				
				// The lookup uses the returned location's own id, so the store opens only when
				// that id is a cached key, as when it equals the requested id.
				if(offerLocationCacheManager.getOfferLocations().containsKey(loc.getId())){
					viewStore(offerLocationCacheManager.getOfferLocations().get(loc.getId()));
				}
			}
		}
	}
	
	/**
	 * Passes the location to the details screen as an extra and records the click after starting
	 * it; any failure is logged and the screen stays as it is.
	 */
	protected void viewStore(Loc clickedLoc)
	{	
		try{
			Log.d("Product Details viewStore", String.format("Location Category ID=%s", String.valueOf(clickedLoc.getCategoryId())));
			Intent intent = new Intent(milanapp, RestaurantLocationDetailsActivity.class);
			intent.putExtra("com.zalsanix.milan.api.pojos.Loc", clickedLoc);
			intent.putExtra("trackerViewName", clickedLoc.getName());
			startActivity(intent);
			
			TrackUtil.GetInstance().trackLocationClick(clickedLoc, String.valueOf(clickedLoc.getCategoryId()), milanapp);
					
		} catch(Exception ex) {
			Log.e("ListAndBannerActivity viewStore()", String.valueOf(ex.getMessage()));
		}
		
	}

}
