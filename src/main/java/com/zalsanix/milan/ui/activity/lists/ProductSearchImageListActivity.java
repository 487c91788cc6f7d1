package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.ProductSearchListManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.offer.ProductDetailsShowActivity;

/**
 * Shows the products of one group as a grid of images, two to a row, with a keyword search and
 * endless paging through ProductSearchListManager. No group extra means the search over all
 * groups, group "".
 */
public class ProductSearchImageListActivity extends ImageGridListActivity {
	public static final String GROUP_NAME = "group_name_tag";
	private ProductSearchListManager productSearchManager;
	private String group_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		productSearchManager = ProductSearchListManager.getInstance(milanapp);

		tvHeaderText.setText(getString(R.string.app_name));
		findViewById(R.id.header_home_container).setVisibility(View.GONE);
		findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
		setGroup(getIntent());
	}

	/*
	 * A menu item of another group reaches this screen here (SINGLE_TOP); onResume then shows it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		clearList();
		setGroup(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A running load gets the listener back, no list starts a fresh load, and a loaded list
		// is laid out.
		if (productSearchManager.isLoading(group_name)) {
			productSearchManager.setLoadingListener(loadingListener, group_name);
			showLoadingCategories();
		} else if (!productSearchManager.getHasList(group_name)) {
			startLoading();
		} else {
			layoutList();
		}
	}

	public String getGroupName() {
		return group_name;
	}

	private void setGroup(Intent intent) {
		group_name = intent.getStringExtra(GROUP_NAME);
		if (group_name == null)
			group_name = MilanApp.GROUP_NAME_OTHER;
		// Each group keeps its own keyword, e.g. "milan_search_prod_keyword_food", which
		// MilanApp.reloadData reads.
		searchKeywordKey = String.format("%s_%s", MilanApp.MILAN_PRODUCT_SEARCH_KEYWORD, group_name);
		txtSearch.setText(keyword());

		if (group_name.contentEquals("default"))
			setTitle(getString(R.string.title_product_search_default));
		else if (group_name.contentEquals("food"))
			setTitle(getString(R.string.title_product_search_food));
		else if (group_name.contentEquals("psa"))
			setTitle(getString(R.string.title_product_search_psa));
		else if (group_name.contentEquals("onna"))
			setTitle(getString(R.string.title_product_search_onna));
		else
			setTitle(getString(R.string.title_product_search));
	}

	/**
	 * Drops the group's list, so the manager asks for the first page again.
	 */
	@Override
	protected void startLoading() {
		showLoadingCategories();
		if (productSearchManager.getHasList(group_name))
			productSearchManager.destroyList(group_name);
		productSearchManager.startLoading(loadingListener, 10, keyword(), group_name);
	}

	@Override
	protected void loadNextPage() {
		if (productSearchManager.getPageNum(group_name) < productSearchManager.getPageTotal(group_name)
				&& !productSearchManager.isLoading(group_name)) {
			productSearchManager.startLoading(loadingListener, 10, keyword(), group_name);
		}
	}

	@Override
	protected void layoutList() {
		layoutGrid(productSearchManager.getProductList(group_name), group_name.contentEquals("food") ? NO_MENU
			: group_name.contentEquals("psa") ? NO_SERVICES : NO_PRODUCTS);
	}

	@Override
	protected void viewItem(Offer item) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(ProductDetailsShowActivity.PRODUCT, item);
		Intent intent = new Intent(this, ProductDetailsShowActivity.class);
		intent.putExtra("trackerViewName", item.getLocation_name() + " Product Viewed: " + item.getHeadline());
		intent.putExtras(bundle);
		startActivity(intent);
		TrackUtil.GetInstance().trackOfferClick(item, milanapp);
	}

	@Override
	Runnable addImageViewTask(LayoutCachedImageTask task) {
		return new ProductSearchAddImageViewTask(task);
	}

	@Override
	Runnable recycleImageViewsTask(LayoutCachedImageTask task, View view) {
		return new ProductSearchRecycleImageViewsTask(task, view);
	}
}
