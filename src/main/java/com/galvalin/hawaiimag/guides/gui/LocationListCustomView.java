/*
 * Builds a scrollable list with one LocationRowCustomView per location, and gives each row the
 * user's coordinates so the row can show its distance. For every row it asks LocationLoader for a
 * real fix, the last known location and a set location, and uses the first of these that is not
 * null, in that order. An empty list yields an empty scroll view.
 */
package com.galvalin.hawaiimag.guides.gui;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.galvalin.hawaiimag.guides.models.LocationModel;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;

import java.util.List;

public class LocationListCustomView
	extends ScrollView {

	public LocationListCustomView(Activity activity, Context context,
			List<LocationModel> locationList) {
		super(context);
		
		init(activity, context, locationList);
	}
	
	private void init(Activity activity, Context context,
		List<LocationModel> locationList) {
		
		// The rows go into one vertical LinearLayout because a ScrollView holds a single direct
		// child.
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		int size = locationList.size();
		
		for (int i = 0; i < size; i++) {
		    Location realLocation = LocationLoader
		    		.getInstance(((MilanApp) activity.getApplication()))
		    		.getRealLocation();
		
		    Location setLocation = LocationLoader
		    		.getInstance(((MilanApp) activity.getApplication()))
		    		.getCurrentLocation();
		
		    Location lastKnownLocation = LocationLoader.getCurrentLocation2(activity);
		
		    if (realLocation != null) {
		        linearLayout.addView(
		        		new LocationRowCustomView(activity, context,
		        				locationList.get(i),
		                realLocation.getLatitude(), realLocation.getLongitude()));
		
		    } else if (lastKnownLocation != null) {
		        linearLayout.addView(
		        		new LocationRowCustomView(activity, context,
		        				locationList.get(i),
		                lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
		
		    } else if (setLocation != null) {
		        linearLayout.addView(
		        		new LocationRowCustomView(activity, context,
		        				locationList.get(i),
		        		setLocation.getLatitude(), setLocation.getLongitude()));
		
		    } else {
		        // When no location is known, distances are measured from latitude 0, longitude 0.
		        linearLayout.addView(
		        		new LocationRowCustomView(activity, context,
		        				locationList.get(i), 0,
		        		0));
		    }
		}
	
		addView(linearLayout);
	}
}
