package com.galvalin.hawaiimag;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;

public class HawaiiMag extends MilanApp {

	@Override
	public void onCreate() { // This is the main method that runs at startup
		// Before the library starts, so that its location loader starts from this place.
		if (!LocationSettingsPersistor.hasFixedLocation(this)) {
			// The default location is written only when no fixed location exists, so a location
			// the user chose is never overwritten.
			LocationSettingsPersistor.saveAddress(this, "96813");
			LocationSettingsPersistor.saveLatitudeAndLongitude(this, 21.3157026, -157.8542541);
		}
		super.onCreate();
		// This method sets up the main activities for this application and sets
		// the intent in the Milan Library
		// Tells the Milan library which activities to use for home and for location selection.
		this.setHomeActivityClass(HomeActivity.class);
		this.setLocationSelectClass(RadiusSelectActivity.class);
	}

	@Override
	public void reloadData() {
		super.reloadData();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
