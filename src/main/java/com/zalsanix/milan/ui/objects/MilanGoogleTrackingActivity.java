/*
 * Activity base that sends a "Screen Viewed" UI event each time the activity starts, and tells the
 * app's tracker when the activity starts and stops. The screen name comes first from
 * trackerViewName, which is read from the intent extra in onCreate or set through setTrackerName.
 * Failing that, it comes from the activity title, and failing that from a fixed label matched
 * against the exact runtime class. Because onCreate runs before onStart, a name passed as an
 * intent extra is already in place for the first report.
 */
package com.zalsanix.milan.ui.objects;

import android.os.Bundle;

import com.google.analytics.tracking.android.MapBuilder;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.FeaturedOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.GuideListActivity;
import com.zalsanix.milan.ui.activity.lists.LimitedTimeOfferListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsNearListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferActivityListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferNearListActivity;
import com.zalsanix.milan.ui.activity.radius.LocationSelectActivity;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;
import com.zalsanix.milan.ui.notifications.MilanNotificationsRootActivity;

public class MilanGoogleTrackingActivity extends MilanNotificationsRootActivity {

	/**
	 * Intent extra key whose string value overrides the reported screen name.
	 */
	public static final String TRACKER_NAME = "trackerViewName";

	/**
	 * Null until it is set from the intent or through setTrackerName; while it is null, onStart
	 * derives the name.
	 */
	private String trackerViewName;
	
	@Override
	protected void onStart() {
		super.onStart();
		// A non-empty title takes priority over the class labels; e.g. an OfferListActivity titled
		// "Deals" is reported as "Deals", and one with no title as "Top 10 Offers Screen". Classes
		// are compared with ==, so a subclass of a listed activity matches none of them and sends
		// no event.
		if(trackerViewName == null) {
			if(getTitle() != null && getTitle().length() > 0){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", getTitle().toString(), null).build());
			}else if(this.getClass() == CategoryListActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "Categories", null).build());
			}else if(this.getClass() == FavoriteOffersListActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "Favorite Offers", null).build());
			}else if(this.getClass() == FeaturedOffersListActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "Featured Offers", null).build());
			}else if(this.getClass() == GuideListActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "Guide", null).build());
			}else if(this.getClass() == LimitedTimeOfferListActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "Time Limited Deals", null).build());
			}else if(this.getClass() == LocationsListActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "Merchant List", null).build());
			}else if(this.getClass() == LocationsNearListActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "Merchants Near", null).build());
			}else if(this.getClass() == OfferActivityListActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "News & Events", null).build());
			}else if(this.getClass() == OfferListActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "Top 10 Offers Screen", null).build());
			}else if(this.getClass() == OfferNearListActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "Offers Near", null).build());
			}else if(this.getClass() == LocationSelectActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "Preset Location Select Screen", null).build());
			}else if(this.getClass() == RadiusSelectActivity.class){
				MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", "Radius & Location Select Screen", null).build());
			}
		}else{
			// An explicitly given name is sent as it is, even when the activity has a title.
			MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", trackerViewName, null).build());
		}
		// Called even when no event was sent; it pairs with activityStop in onStop.
		MilanApp.getTracker().activityStart(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// Without the key the field stays null, and onStart derives the name.
			if(extras.containsKey(TRACKER_NAME)){
				trackerViewName = extras.getString(TRACKER_NAME);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    MilanApp.getTracker().activityStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Takes effect at the next onStart; a name set after the current start is not reported until
	 * the activity starts again.
	 */
	public void setTrackerName(String trackerNameString){
		trackerViewName = trackerNameString;
	}
}
