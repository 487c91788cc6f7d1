/*
 * Home dashboard screen that touches the app's feed managers and GPS provider through getInstance
 * when created and tears them down, together with several library caches, when destroyed. A
 * resource flag can hide the events button.
 */
package com.galvalin.hawaiimag;

import android.os.Bundle;
import android.view.View;

import com.galvalin.hawaiimag.manager.EventsFeedManager;
import com.galvalin.hawaiimag.manager.GuidesListManager;
import com.galvalin.hawaiimag.manager.NewsFeedManager;
import com.galvalin.hawaiimag.providers.GPSLocationProvider;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;

public class HomeActivity extends Dashboard {
	@Override
	protected void onCreate(Bundle savedInstanceState) { // Initializes Home
		// activity
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		setTrackerName("Home Menu");
		// initialize GuidesListManager
		GuidesListManager.getInstance();
		// initialize NewsFeedManager
		NewsFeedManager.getInstance();
		// initialize EventsFeedManager
		EventsFeedManager.getInstance();
		// initialize GPS Location
		GPSLocationProvider.getInstance(getApplicationContext());
		// hide events if they are disabled in the resources
		if (getString(R.string.disable_hm_events).contentEquals("true")) {
			// The button is hidden only when the resource string is exactly "true"; contentEquals
			// is case-sensitive, so "True" keeps it visible.
			findViewById(R.id.home_btn_calendar).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// The destroy calls below end the cached feeds, location provider and library lists at the
		// same time as this screen.
		super.onDestroy();
		// destroy instance of GuidesListManager
		GuidesListManager.getInstance().destroy();
		// destroy instance of NewsFeedManager
		NewsFeedManager.getInstance().destroy();
		// destroy instance of EventsFeedManager
		EventsFeedManager.getInstance().destroy();
		// destroy instance of GPS Location
		GPSLocationProvider.getInstance(getApplicationContext()).destroy();

		CategoryListManager.getInstance().destroyList();
		CategoryListManager.getInstance().destroyTreeMap();

		OfferLocationCacheManager.getInstance().destroyList();
		LocationsListsCacheManager.getInstance().removeAll();
	}

	/**
	 * These lifecycle overrides only call the superclass.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
