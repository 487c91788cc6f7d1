/*
 * Inflates one row of the guides location list and fills it from a LocationModel: the middle-size
 * icon loaded by the image downloader, the name, a description shortened to fit, and the distance
 * from the coordinates the list passed in. Tapping the row opens LocationDetailsActivity with the
 * model serialized under the "locationModel" extra, which is the key that activity reads.
 */
package com.galvalin.hawaiimag.guides.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvalin.hawaiimag.R;
import com.galvalin.hawaiimag.guides.models.LocationModel;
import com.galvalin.hawaiimag.imagedownloader.ImageLoader;
import com.galvalin.hawaiimag.map.MapUtil;

public class LocationRowCustomView
	extends LinearLayout {
	
	private ImageLoader imageLoader;
	
	public LocationRowCustomView(Activity activity, Context context,
			LocationModel locationModel, double currentLat, double currentLong) {
		super(context);

		imageLoader = new ImageLoader(context);
		init(activity, context, locationModel, currentLat, currentLong);
	}
	
	private void init(Activity activity, Context context,
			LocationModel locationModel, double currentLat, double currentLong) {
		
		setOrientation(LinearLayout.HORIZONTAL);
		
		// Passing attachToRoot as true puts the inflated views inside this layout, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.guides_location_row, this, true);
		
		ImageView locationImage = (ImageView) findViewById(R.id.location_icon);
		ProgressBar locationIconProgressBar = (ProgressBar) findViewById(R.id.pb_location_icon);
		
		String uri = locationModel.getLocationIconMiddle();
		locationImage.setTag(uri);
		
		imageLoader.DisplayImage(uri, activity, locationImage);
		
		TextView locationName = (TextView) findViewById(R.id.location_name);
		locationName.setText(locationModel.getName());
		
		TextView locationDescription = 
				(TextView) findViewById(R.id.location_description);
		String locDesc = locationModel.getDescription();
		// A description longer than 150 characters keeps its first 149 characters plus "...", so
		// 200 characters become 152; a description of exactly 150 stays whole.
		if(locDesc.length()>150) {
			locDesc = locDesc.substring(0, 149).concat("...");
		}
		
		locationDescription.setText(locDesc);
		
		TextView locationDistance = 
				(TextView) findViewById(R.id.location_distance);
		// The result of obtainDistance is shown unrounded, with " miles" appended.
		locationDistance.setText(String.valueOf(
						MapUtil.obtainDistance(currentLat, currentLong,
						locationModel.getLatitude(), locationModel.getLongitude()))
						+ " miles");
		
		final LinearLayout locationRow = 
				(LinearLayout) findViewById(R.id.location_row);
		
		locationRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent internalLocation = 
						new Intent(context, LocationDetailsActivity.class);
				Bundle locationBundle = new Bundle();
				locationBundle.putSerializable("locationModel",
						locationModel);
				
				internalLocation.putExtras(locationBundle);
				
				context.startActivity(internalLocation);			}
		});
	}
}
