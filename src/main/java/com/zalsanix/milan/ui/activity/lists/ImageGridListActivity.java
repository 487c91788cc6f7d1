package com.zalsanix.milan.ui.activity.lists;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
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

import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;

/**
 * The image grid that ProductSearchImageListActivity and OfferSearchImagesListActivity share: a
 * keyword search, the offers of a manager's list two to a row, endless paging and the images of
 * the rows on screen. Subclasses load the list, lay it out through layoutGrid and open an item.
 */
abstract class ImageGridListActivity extends ListAndBannerActivity {
	private LayoutCachedImageTask layoutCachedImages;
	/**
	 * Read from the background image task and from loading callbacks to stop work while paused.
	 */
	private boolean isActive;
	/**
	 * The search preference that holds the keyword; subclasses set it before the first load.
	 */
	protected String searchKeywordKey;
	/**
	 * The manager's list that is laid out, and how many of its offers are. A fresh search gives
	 * the manager a new list object, so the grid is then built again.
	 */
	private ArrayList<Offer> shownList;
	private int shownCount;
	private ArrayList<String> viewedIds = new ArrayList<String>();

	/**
	 * Asks the manager for the first page with the saved keyword.
	 */
	protected abstract void startLoading();

	protected abstract void loadNextPage();

	/**
	 * Lays out the manager's list through layoutGrid.
	 */
	protected abstract void layoutList();

	protected abstract void viewItem(Offer item);

	abstract Runnable addImageViewTask(LayoutCachedImageTask task);

	abstract Runnable recycleImageViewsTask(LayoutCachedImageTask task, View view);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
	}

	@Override
	protected void onPause() {
		isActive = false;
		if (layoutCachedImages != null)
			layoutCachedImages.cancel(true);
		super.onPause();
	}

	protected String keyword() {
		return searchPref.getString(searchKeywordKey, "");
	}

	private void search() {
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0, result);
		// refresh reads the keyword back from searchPref, as MilanApp.reloadData does.
		searchPref.edit().putString(searchKeywordKey, txtSearch.getText().toString()).commit();
		refresh();
	}

	@Override
	protected void refresh() {
		clearList();
		startLoading();
	}

	LoadingDataInterfaces.LoadingDataListener loadingListener = new LoadingDataInterfaces.LoadingDataListener() {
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

	protected void clearList() {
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
	 * An empty list shows the noResults text.
	 */
	protected void layoutGrid(ArrayList<Offer> items, int noResults) {
		if (items != shownList || (items != null && items.size() < shownCount))
			clearList();
		if (items == null || items.isEmpty()) {
			showNoResutls(noResults);
			return;
		}
		showNoResutls(HIDE);
		shownList = items;

		int width = getResources().getDisplayMetrics().widthPixels / 2;
		ArrayList<String> newViewedIds = new ArrayList<String>();
		for (; shownCount < items.size(); shownCount++) {
			Offer item = items.get(shownCount);
			LinearLayout row = (LinearLayout) lyList.getChildAt(lyList.getChildCount() - 1);
			if (row == null || row.getChildCount() == 2) {
				row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				lyList.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			row.addView(buildImageItem(item, width));
			if (!viewedIds.contains(String.valueOf(item.getId())))
				newViewedIds.add(String.valueOf(item.getId()));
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
				viewItem((Offer) v.getTag());
			}
		});
		return v_body;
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
			// Read off the UI thread while it may be adding the view: a child not in place yet is null.
			if (lyImage.getChildAt(k) != null && lyImage.getChildAt(k).getClass() == ImageView.class)
				return (ImageView) lyImage.getChildAt(k);
		}
		return null;
	}

	/**
	 * Walks the rows. Items of rows on screen get an ImageView (added on the UI thread by the
	 * subclass's add task for currentView) and their image; items of rows off screen have theirs
	 * released by its recycle task.
	 */
	class LayoutCachedImageTask extends AsyncTask<Void, Void, Void> {
		View currentView = null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				for (int i = 0; i < lyList.getChildCount(); i++) {
					LinearLayout row = (LinearLayout) lyList.getChildAt(i);
					boolean onScreen = row.getLocalVisibleRect(new Rect());
					for (int j = 0; j < row.getChildCount(); j++) {
						if (isCancelled() || !isActive) return null;
						currentView = row.getChildAt(j);
						if (!onScreen) {
							runOnUiThread(recycleImageViewsTask(this, currentView));
							continue;
						}
						RelativeLayout lyImage = (RelativeLayout) currentView.findViewById(R.id.ly_image);
						ProgressBar pb = (ProgressBar) currentView.findViewById(R.id.pb_image);
						ImageView iv = findImageView(lyImage);
						if (iv == null) {
							runOnUiThread(addImageViewTask(this));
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
			} catch (RuntimeException e) {
				// As in the store rows: the UI thread changed the rows while this pass read them (a
				// new search or page); the pass ends and the next scroll starts another.
				Log.e("ImageGrid:LayoutCachedImage", e.getMessage() != null ? e.getMessage() : "Null Exception");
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
