package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;

/**
 * Shows the offers near the user as a grid of images, two to a row, with a keyword search and
 * endless paging. The data is the shared OffersNearListManager list that OfferNearListActivity
 * shows as a plain list.
 */
public class OfferSearchImagesListActivity extends ImageGridListActivity {
	private OffersNearListManager offersListManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		offersListManager = OffersNearListManager.getInstance(milanapp);

		tvHeaderText.setText(R.string.title_special_offers);
		setTitle(getString(R.string.title_special_offers));
		// refresh and MilanApp.reloadData read the keyword from here.
		searchKeywordKey = MilanApp.MILAN_OFFERS_SEARCH_KEYWORD;
		txtSearch.setText(keyword());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A running load gets the listener back, no list starts a fresh load, and a loaded list
		// is laid out.
		if (offersListManager.isLoadingOffersNear()) {
			offersListManager.setLoadingListener(loadingListener);
			showLoadingCategories();
		} else if (!offersListManager.getHasList()) {
			startLoading();
		} else {
			layoutList();
		}
	}

	/**
	 * Drops the list, so the manager asks for the first page again.
	 */
	@Override
	protected void startLoading() {
		showLoadingCategories();
		offersListManager.destroyList();
		offersListManager.startLoadingOffersNear(loadingListener, 10, keyword(), getString(R.string.offer_search_group));
	}

	@Override
	protected void loadNextPage() {
		// The list is kept, so the manager loads the page after the last one.
		if (offersListManager.getHasMore() && !offersListManager.isLoadingOffersNear()) {
			offersListManager.startLoadingOffersNear(loadingListener, 10, keyword(), getString(R.string.offer_search_group));
		}
	}

	@Override
	protected void layoutList() {
		layoutGrid(offersListManager.getOfferList(), NO_OFFERS);
	}

	/**
	 * Opens the details screen that offer_details_version names: "1" OfferShowActivity, else
	 * OfferDetailsShowActivity.
	 */
	@Override
	protected void viewItem(Offer item) {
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
	Runnable addImageViewTask(LayoutCachedImageTask task) {
		return new OfferSearchAddImageViewTask(task);
	}

	@Override
	Runnable recycleImageViewsTask(LayoutCachedImageTask task, View view) {
		return new OfferSearchRecycleImageViewsTask(task, view);
	}
}
