/*
 * Shows featured campaign pictures as a sliding image gallery. The pictures come from a shared
 * task runner, and the result is read from a shared pictures manager. onCreate wires the header
 * buttons and looks up views. onPostCreate registers the load listener and then starts a load,
 * shows the list already held, or only shows progress. The listener's callbacks switch the
 * progress bar, refresh button and loading bar, then build the gallery from the manager's list or
 * show the no-results panel. Tapping a picture opens its link in a web viewer, and the gallery's
 * page timer runs only while the activity is resumed.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.pojo.CampaignPicture;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;
import com.zalsanix.milan.ui.objects.CustomGallerySliderView;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.util.ArrayList;

public class FeaturedOffersListActivity extends MainMenuActivity {

	/**
	 * Passed to showNoResutls to hide the panel, since only values above -1 are treated as a
	 * message id.
	 */
	protected static final int HIDE = -1;
	/**
	 * Request code for the location-select screen; onActivityResult only forwards to super.
	 */
	private static final int RADIUS_SELECT = 1;
	protected static final int NO_FEATURED = R.string.milan_no_featured;

	private MilanTaskRunnerManager 								taskManager;
	private LinearLayout 										refresh_container;
	private ArrayList<CampaignPicture> 							_featuredOffers;
	private CampaignPicturesManager 							featuredOffersManager;
	@SuppressWarnings("rawtypes")
	private LocationGalleryImagesAdapter 						adapter;
	private CustomGallerySliderView 							gal_featuredOffers;
	private RelativeLayout 										ly_no_results;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.milan_lib_ui_gallery);

		// When the layout has no titleBarTitle view, findViewById returns null and the
		// NullPointerException is swallowed, leaving only the window title set.
		try {

            this.setTitle(R.string.title_featured_offers);

            ((TextView)findViewById(R.id.titleBarTitle)).setText(R.string.title_featured_offers);
        } catch (NullPointerException npe) {
            //totally ignore this exception
        }

		findViewById(R.id.header_home_container).setVisibility(View.GONE);

		findViewById(R.id.header_button_radius).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// Opens the location-select screen class supplied by the app object, with
				// RADIUS_SELECT as its request code.
				intent = new Intent(getApplicationContext(), milanapp.getLocationSelectClass());
				startActivityForResult(intent, RADIUS_SELECT);
			}
		});

		// A missing refresh button or container is logged instead of ending onCreate.
		try {
			findViewById(R.id.header_button_refresh).setOnClickListener(OnRefreshClickListener);
			refresh_container = (LinearLayout) findViewById(R.id.header_refresh_container);
		} catch (NullPointerException npe) {
			Log.e("Featured Offers Error: ", npe.getMessage());
		}

		ly_no_results = (RelativeLayout) findViewById(R.id.ly_no_results);
		gal_featuredOffers = ((CustomGallerySliderView) findViewById(R.id.gallery_view));

		((ImageButton) findViewById(R.id.header_button_home)).setImageResource(R.drawable.header_button_radius);

		
		// Both are singletons, so the loaded list and the running-load state outlive this
		// activity, and onPostCreate relies on that to pick its branch.
		featuredOffersManager = CampaignPicturesManager.getInstance();
		taskManager = MilanTaskRunnerManager.getInstance((MilanApp) getApplication());

		// Starts empty so that onResume does not restart the page timer before any list is shown.
		_featuredOffers = new ArrayList<CampaignPicture>();
		
		findViewById(R.id.ly_footer_wraper).setVisibility(View.VISIBLE);
		
	}

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The listener is set before the branches below, including the branch where a load is
		// already running and no new one is started.
		taskManager.setCampaignPicturesListener(loadingCampaignPictureslistener);
		
		try {
			// Start a load only when there is no list and none is already running. An updated list,
			// or an existing list while no load runs, is shown at once, and a load already in
			// progress only gets its progress UI shown again.
			if (!featuredOffersManager.getHasList() && !taskManager.isLoadingCampaignPictures()){
				taskManager.startLoadCampaignPictures(loadingCampaignPictureslistener);
			} else if ((featuredOffersManager.isUpdated() || !taskManager.isLoadingCampaignPictures()) && featuredOffersManager.getHasList()) {
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
				hideLoadingStatusBar();
				refresh_container.setVisibility(View.VISIBLE);
				_featuredOffers = featuredOffersManager.getCampaignPictureList();
				setUpFeaturedOffers(); 
			} else if (taskManager.isLoadingCampaignPictures()){
				findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
				showLoadingStatusBar();
			}
		} catch (Exception e) {
			// Any failure here becomes a long toast rather than a crash.
			Toast.makeText(milanapp, "Error on Resuming: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	

	@Override
	protected void onResume() {
		super.onResume();
		
		// The timer is reset only once a non-empty list has been put into the gallery.
		if (_featuredOffers != null && !_featuredOffers.isEmpty()){
			gal_featuredOffers.resetPageTimer();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		gal_featuredOffers.stopPageTimer();
	}

	
	
	
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// A load still running when the user backs out is cancelled after the default back
		// handling.
		if (taskManager.isLoadingCampaignPictures()){
			taskManager.cancelLoadingCampaignPictures();
		}
	}

	@Override
	public void onClickHome(View v) {
	}

	@Override
	public void onClickMenu(View v) {
        openOptionsMenu();
	}

	/**
	 * Builds one photo URL per picture in list order, so a gallery position equals the index into
	 * _featuredOffers, which galleryItemClick depends on.
	 */
	private void setUpFeaturedOffers() {
		showNoResutls(HIDE);
		ArrayList<String> imageUrls = new ArrayList<String>();
		for (CampaignPicture feature : _featuredOffers) {
			imageUrls.add(feature.getPhoto_url());
		}

		adapter = new LocationGalleryImagesAdapter(this, imageUrls, false, true, false);
		gal_featuredOffers.loadGallery(adapter, new CustomGallerySliderView.CustomGallerySliderViewListener() {
			
			@Override
			public void zoomButtonClick(String url) {
				
			}
			
			@Override
			public void galleryItemClick(int pos) {
				// Positions past the end of the current list are ignored, and a picture with an
				// empty link opens nothing.
				if (_featuredOffers.size() > pos) {
					String url = _featuredOffers.get(pos).getUrl();
					if (url.length() > 0) {

					    Intent wvcSite = new Intent(FeaturedOffersListActivity.this, WebSiteViewerActivity.class);
					    wvcSite.putExtra(WebSiteViewerActivity.URL, url);
                        // The extra carries a view name built from the link.
                        wvcSite.putExtra("trackerViewName", "Featured Offer Link: " + url);
					    startActivity(wvcSite);
					}
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// In landscape the header is hidden to leave the screen to the gallery; any other
		// orientation shows it again.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.locshow_header).setVisibility(View.GONE);
		} else {
			findViewById(R.id.locshow_header).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// If the menu id constant cannot be resolved at run time, the NoSuchFieldError is
		// swallowed and the item goes to the superclass.
		try {
			if (itemId == R.id.menu_app_featured) {
				// Starts a load through a freshly fetched task runner, without the running-load
				// check the refresh button makes.
				MilanTaskRunnerManager.getInstance((MilanApp) getApplication()).startLoadCampaignPictures(loadingCampaignPictureslistener);
				return true;
			}
		} catch (NoSuchFieldError e) {
			// menu id not found
		}
		return super.onOptionsItemSelected(item);
	}

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	View.OnClickListener 		OnRefreshClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps while a load is running are ignored.
			if (!taskManager.isLoadingCampaignPictures()) {
				taskManager.startLoadCampaignPictures(loadingCampaignPictureslistener);
			}
		}
	};

	LoadingDataInterfaces.LoadingDataListener	loadingCampaignPictureslistener	= new LoadingDataInterfaces.LoadingDataListener() {

																				@Override
																				public void onProgressUpdate(String progressUpdate) {

																					// Only messages containing "Error: " are acted on:
																					// they are toasted, and the loading row and progress
																					// bar are hidden; all other updates are dropped.
																					if (progressUpdate.contains("Error: ")) {
																						Toast.makeText(FeaturedOffersListActivity.this, progressUpdate, Toast.LENGTH_LONG).show();
																						findViewById(R.id.lyNextPage).setVisibility(View.GONE);
																						findViewById(R.id.progress_bar).setVisibility(View.GONE);
																					}
																				}

																				@Override
																				public void onPreExecute() {
																					// The radius button, refresh button and current
																					// gallery are taken away for the duration of the
																					// load; hideLoadingStatusBar brings the radius
																					// button back.
																					findViewById(R.id.header_radius_container).setVisibility(View.GONE);
																					findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
																					refresh_container.setVisibility(View.GONE);
																					gal_featuredOffers.clearGallery();

																					showLoadingStatusBar();
																				}

																				@Override
																				public void onPostExecute() {
																					findViewById(R.id.progress_bar).setVisibility(View.GONE);
																					refresh_container.setVisibility(View.VISIBLE);

																					hideLoadingStatusBar();

																					// With no list, the no-results panel shows the
																					// NO_FEATURED text.
																					if (featuredOffersManager.getHasList()) {
																						featuredOffersManager.isUpdated(); // dummy just to clear the is updated variable
																						_featuredOffers = featuredOffersManager.getCampaignPictureList();
																						setUpFeaturedOffers();
																					} else {
																						showNoResutls(NO_FEATURED);
																					}
																				}
																			};

	/**
	 * The loading indicator reuses the next-page row, relabelling its button with the
	 * retrieving-data text and showing its spinner.
	 */
	private void showLoadingStatusBar() {
		refresh_container.setVisibility(View.GONE);
		LinearLayout lyLoading = (LinearLayout) findViewById(R.id.lyNextPage);
		lyLoading.setVisibility(View.VISIBLE);
		((Button) lyLoading.findViewById(R.id.btnNextPage)).setText(getString(R.string.progress_text_retrieving_data));
		((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
	}

	private void hideLoadingStatusBar() {
		findViewById(R.id.lyNextPage).setVisibility(View.GONE);
		findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
	}
	
	protected void showNoResutls(int no_results_message_id) {
		// Any id of 0 or more is treated as a string resource; HIDE (-1) falls to the branch that
		// hides the panel.
		if (no_results_message_id > -1) {
			TextView tv_no_results_text = (TextView) ly_no_results.findViewById(R.id.tv_no_results_text);
			try {
				// If setting the given id fails, the text falls back to NO_FEATURED.
				tv_no_results_text.setText(no_results_message_id);
			} catch (Exception e) {
				tv_no_results_text.setText(NO_FEATURED);
			}

			// hidden first, then shown again with a fade-in
			ly_no_results.setVisibility(View.GONE);
			ly_no_results.setVisibility(View.VISIBLE);
			ly_no_results.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
		} else {
			ly_no_results.setVisibility(View.GONE);
		}
	}
}
