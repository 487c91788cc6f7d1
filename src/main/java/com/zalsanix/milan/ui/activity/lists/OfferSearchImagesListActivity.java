package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;

import java.util.ArrayList;

/**
 * Shows the offers near the user as a grid of images, two to a row, with a keyword search and
 * endless paging. The data is the shared OffersNearListManager list that OfferNearListActivity
 * shows as a plain list.
 */
public class OfferSearchImagesListActivity extends ListAndBannerActivity {
	private OffersNearListManager offersListManager;
	private LayoutCachedImageTask layoutCachedImages;
	/**
	 * Read from the background image task and from loading callbacks to stop work while paused.
	 */
	private boolean isActive;
	/**
	 * The manager's list that is laid out, and how many of its offers are. A first page gives
	 * the manager a new list object, so the grid is then built again.
	 */
	private ArrayList<Offer> shownList;
	private int shownCount;
	private ArrayList<String> viewedIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		offersListManager = OffersNearListManager.getInstance(milanapp);

		tvHeaderText.setText(R.string.title_special_offers);
		setTitle(getString(R.string.title_special_offers));
		findViewById(R.id.header_map_container).setVisibility(View.GONE);
		findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		lySearchBar.setVisibility(View.VISIBLE);
		txtSearch.clearFocus();
		lySearchBar.requestFocus();
		txtSearch.setText(searchPref.getString(MilanApp.MILAN_OFFERS_SEARCH_KEYWORD, ""));
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		txtSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down reacts, so one Enter press starts one search.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					search();
					return true;
				}
				return false;
			}
		});

		// The ListView is hidden; rows are built by hand inside the vertical ScrollView.
		lyList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		svList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		list.setVisibility(View.GONE);
		svList.setVisibility(View.VISIBLE);
		lyList.setVisibility(View.VISIBLE);
		lyList.setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		// A running load gets the listener back, no list starts a fresh load, and a loaded list
		// is laid out.
		if (offersListManager.isLoadingOffersNear()) {
			offersListManager.setLoadingListener(loadOffersListener);
			showLoadingCategories();
		} else if (!offersListManager.getHasList()) {
			startLoading();
		} else {
			layoutList();
		}
	}

	@Override
	protected void onPause() {
		isActive = false;
		if (layoutCachedImages != null)
			layoutCachedImages.cancel(true);
		super.onPause();
	}

	private void search() {
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0, result);
		// refresh reads the keyword back from searchPref, as MilanApp.reloadData does.
		searchPref.edit().putString(MilanApp.MILAN_OFFERS_SEARCH_KEYWORD, txtSearch.getText().toString()).commit();
		refresh();
	}

	@Override
	protected void refresh() {
		clearList();
		startLoading();
	}

	/**
	 * Drops the list, so the manager asks for the first page again.
	 */
	private void startLoading() {
		showLoadingCategories();
		offersListManager.destroyList();
		offersListManager.startLoadingOffersNear(loadOffersListener, 10,
			searchPref.getString(MilanApp.MILAN_OFFERS_SEARCH_KEYWORD, ""), getString(R.string.offer_search_group));
	}

	private void loadNextPage() {
		// The list is kept, so the manager loads the page after the last one.
		if (offersListManager.getHasMore() && !offersListManager.isLoadingOffersNear()) {
			offersListManager.startLoadingOffersNear(loadOffersListener, 10,
				searchPref.getString(MilanApp.MILAN_OFFERS_SEARCH_KEYWORD, ""), getString(R.string.offer_search_group));
		}
	}

	LoadingDataInterfaces.LoadingDataListener loadOffersListener = new LoadingDataInterfaces.LoadingDataListener() {
		@Override
		public void onPreExecute() {
			showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
		}

		@Override
		public void onProgressUpdate(String message) {
			// Errors arrive here on the loader's background thread; nothing is shown.
		}

		@Override
		public void onPostExecute() {
			hideLoadingStatusBar();
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
			// Layout only happens in the foreground; onResume lays out a list loaded meanwhile.
			if (isActive)
				layoutList();
		}
	};

	private void clearList() {
		if (layoutCachedImages != null)
			layoutCachedImages.cancel(true);
		// The listener is detached so this reset does not ask for another page.
		svList.setScrollViewListener(null);
		svList.scrollTo(0, 0);
		lyList.removeAllViews();
		shownList = null;
		shownCount = 0;
	}

	/**
	 * Adds the offers not laid out yet, two to a row, and starts loading the images on screen.
	 */
	private void layoutList() {
		ArrayList<Offer> offers = offersListManager.getOfferList();
		if (offers != shownList || (offers != null && offers.size() < shownCount))
			clearList();
		if (offers == null || offers.isEmpty()) {
			showNoResutls(NO_OFFERS);
			return;
		}
		showNoResutls(HIDE);
		shownList = offers;

		int width = getResources().getDisplayMetrics().widthPixels / 2;
		ArrayList<String> newViewedIds = new ArrayList<String>();
		for (; shownCount < offers.size(); shownCount++) {
			Offer offer = offers.get(shownCount);
			LinearLayout row = (LinearLayout) lyList.getChildAt(lyList.getChildCount() - 1);
			if (row == null || row.getChildCount() == 2) {
				row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				lyList.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			row.addView(buildImageItem(offer, width));
			if (!viewedIds.contains(String.valueOf(offer.getId())))
				newViewedIds.add(String.valueOf(offer.getId()));
		}
		viewedIds.addAll(newViewedIds);
		if (!newViewedIds.isEmpty())
			TrackUtil.GetInstance().recordOffersViewed(newViewedIds, "0", milanapp);

		svList.setScrollViewListener(this);
		// The images are laid out once the new rows have been measured.
		lyList.post(new Runnable() {
			@Override
			public void run() {
				startImageTask();
			}
		});
	}

	private View buildImageItem(Offer item, int width) {
		// As in the store rows: a square item, the image three quarters of its height and the
		// text one quarter.
		int bodySize = Math.round(width - (getResources().getDisplayMetrics().density * 6));
		int tbHeight = Math.round(bodySize / 4f);

		LinearLayout v_body = (LinearLayout) inflater.inflate(R.layout.milan_lib_ui_image_list_item, lyList, false);
		v_body.setLayoutParams(new LinearLayout.LayoutParams(bodySize, bodySize));
		v_body.setTag(item);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(bodySize, tbHeight * 3);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		v_body.findViewById(R.id.ly_image).setLayoutParams(rlp);
		v_body.findViewById(R.id.pb_image).setVisibility(View.GONE);
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(bodySize, tbHeight);
		rlp1.addRule(RelativeLayout.BELOW, R.id.ly_image);
		v_body.findViewById(R.id.v_text).setLayoutParams(rlp1);
		((TextView) v_body.findViewById(R.id.tv_title)).setText(item.getHeadline());
		((TextView) v_body.findViewById(R.id.tv_subtitle)).setText(item.getLocation_name());

		v_body.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewOffer((Offer) v.getTag());
			}
		});
		return v_body;
	}

	/**
	 * Opens the details screen that offer_details_version names: "1" OfferShowActivity, else
	 * OfferDetailsShowActivity.
	 */
	private void viewOffer(Offer item) {
		TrackUtil.GetInstance().trackOfferClick(item, milanapp);
		Bundle bundle = new Bundle();
		bundle.putSerializable(OfferDetailsShowActivity.OFFER, item);
		bundle.putBoolean(OfferDetailsShowActivity.FROM_COUPON_BOOK, false);
		Intent intent = new Intent(this, getString(R.string.offer_details_version).contentEquals("1")
			? OfferShowActivity.class : OfferDetailsShowActivity.class);
		intent.putExtra("trackerViewName", item.getLocation_name() + " Offer Viewed: " + item.getHeadline());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
		super.onScrollChanged(scrollView, x, y, oldx, oldy);
		// The bottom asks for the next page; every scroll lays out images unless a task runs.
		if (y >= scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight())
			loadNextPage();
		if (layoutCachedImages == null)
			startImageTask();
	}

	private void startImageTask() {
		if (layoutCachedImages != null)
			layoutCachedImages.cancel(true);
		layoutCachedImages = new LayoutCachedImageTask();
		layoutCachedImages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static ImageView findImageView(RelativeLayout lyImage) {
		for (int k = 0; k < lyImage.getChildCount(); k++) {
			if (lyImage.getChildAt(k).getClass() == ImageView.class)
				return (ImageView) lyImage.getChildAt(k);
		}
		return null;
	}

	/**
	 * Walks the rows. Items of rows on screen get an ImageView (added on the UI thread by
	 * OfferSearchAddImageViewTask for currentView) and their image; items of rows off screen
	 * have theirs released by OfferSearchRecycleImageViewsTask.
	 */
	class LayoutCachedImageTask extends AsyncTask<Void, Void, Void> {
		View currentView = null;

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < lyList.getChildCount(); i++) {
				LinearLayout row = (LinearLayout) lyList.getChildAt(i);
				boolean onScreen = row.getLocalVisibleRect(new Rect());
				for (int j = 0; j < row.getChildCount(); j++) {
					if (isCancelled() || !isActive) return null;
					currentView = row.getChildAt(j);
					if (!onScreen) {
						runOnUiThread(new OfferSearchRecycleImageViewsTask(this, currentView));
						continue;
					}
					RelativeLayout lyImage = (RelativeLayout) currentView.findViewById(R.id.ly_image);
					ProgressBar pb = (ProgressBar) currentView.findViewById(R.id.pb_image);
					ImageView iv = findImageView(lyImage);
					if (iv == null) {
						runOnUiThread(new OfferSearchAddImageViewTask(this));
						// Wait until the UI thread has added the ImageView
						while ((iv = findImageView(lyImage)) == null) {
							if (isCancelled() || !isActive) return null;
							SystemClock.sleep(50);
						}
					} else if (iv.getDrawable() != null || pb.getVisibility() == View.VISIBLE) {
						continue;
					}
					ImageLoaderUtil.setImageToImageView(iv, pb, ((Offer) currentView.getTag()).getImageurl(),
						lyImage.getWidth(), lyImage.getHeight());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clearing the field lets the next scroll event start a new task.
			if (layoutCachedImages == this)
				layoutCachedImages = null;
		}

		@Override
		protected void onCancelled(Void result) {
			if (layoutCachedImages == this)
				layoutCachedImages = null;
		}
	}
}
