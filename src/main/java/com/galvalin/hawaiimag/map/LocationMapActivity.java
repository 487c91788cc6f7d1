/*
 * Shows a single location passed in the launching Intent's extras on a map, together with the
 * device's position when one can be found. onCreate reads the target's coordinates, name, message
 * and title, resolves the current location from a saved value or the network provider, then builds
 * the LocationMarkers overlay. That overlay's constructor reads targetPoint, currentPoint and
 * hasValidLocation, so targetPoint must be assigned first. Tapping the target marker opens a
 * dialog whose details button closes this activity and whose directions button opens a maps link.
 */
package com.galvalin.hawaiimag.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.galvalin.hawaiimag.HomeActivity;
import com.galvalin.hawaiimag.R;
import com.galvalin.hawaiimag.providers.NetworkLocationProvider;

import java.util.ArrayList;
import java.util.List;

public class LocationMapActivity extends MapActivity {

	private MapController mapController;
	private Location currentLocation;
	private GeoPoint currentPoint;
	private Location targetLocation;
	private GeoPoint targetPoint;
	private boolean hasValidLocation = false;
	private double latitude;
	private double longitude;
	private String name;
	private String message;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guides_location_map);
	

		// The launching Intent must carry these extras; Bundle.getDouble returns 0.0 for a missing
		// key, which would put the target at zero coordinates.
		final Bundle bundle = getIntent().getExtras();

		latitude = bundle.getDouble("latitude");
		longitude = bundle.getDouble("longitude");
		name = bundle.getString("name");
		message = bundle.getString("message");
		
		// Holds the target coordinates that the directions link in onTap appends as its
		// destination.
		targetLocation = new Location("");
		targetLocation.setLatitude(latitude);
		targetLocation.setLongitude(longitude);

		final TextView title = (TextView) findViewById(R.id.title_bar);
		title.setText(bundle.getString("title"));
	
		final ImageButton homeButton = (ImageButton) findViewById(R.id.home_button);
		homeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final Intent intent = new Intent(LocationMapActivity.this, HomeActivity.class);
				startActivity(intent);
			}
		});
		
		// Same order as the guides map: saved location first, then the network provider's fresh
		// fix, then its last known one.
		currentLocation = MapUtil.restoreCurrentLocation(this);
		if(currentLocation != null) {
			hasValidLocation = true;
			currentPoint = new GeoPoint(MapUtil.toMicroDegrees(currentLocation.getLatitude()), MapUtil.toMicroDegrees(currentLocation.getLongitude()));
		} else if(currentLocation == null) {
				NetworkLocationProvider nlp = new NetworkLocationProvider(this);
				if (nlp.isAvailable()) {
				currentLocation = nlp.getLocation();
		
		            if (currentLocation == null) {
		                currentLocation = nlp.obtainLastKnownLocation();
		
		            }
	
		            if (currentLocation != null) {
		                hasValidLocation = true;
		                currentPoint = new GeoPoint(MapUtil.toMicroDegrees(currentLocation.getLatitude()), MapUtil.toMicroDegrees(currentLocation.getLongitude()));
		            }
				}
		}

		final MapView mapView = (MapView) findViewById(R.id.map_view);

		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		
		// Assigned before LocationMarkers is built, since its constructor places the first marker
		// at this point.
		targetPoint = new GeoPoint (MapUtil.toMicroDegrees(latitude), MapUtil.toMicroDegrees(longitude));
		// The map centers on the target, not on the device, but only when a current location was
		// found; otherwise the default view stays.
		if (hasValidLocation) {
			mapController.animateTo(targetPoint);
			mapController.setZoom(14);
		}
		
		final List<Overlay> mapOverlays = mapView.getOverlays();
	 
		// Existing overlays are dropped; the markers go in first and the location overlay after
		// them, later in the list.
		mapOverlays.clear();
    
		final LocationMarkers guideMarkers = new LocationMarkers(this);
		mapOverlays.add(guideMarkers);
		
		final MyLocationOverlay myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}

	/**
	 * Index 0 is always the target marker and index 1 the current location when one was found;
	 * onTap depends on the target being at index 0.
	 */
	private class LocationMarkers extends ItemizedOverlay<CustomOverlayItem> {

		private List<CustomOverlayItem> items = new ArrayList<CustomOverlayItem>();
		private Activity context = null;
		
		private Drawable markerLinkRed = null;
		private Drawable markerLinkBlue = null;

		public LocationMarkers(final Activity context) {
			// No default marker is passed; each item carries its own red and blue drawables.
			super(null);
			this.context = context;

			markerLinkRed = getMarker(R.drawable.marker_link_red);
			markerLinkBlue = getMarker(R.drawable.marker_link_blue);
			
			final CustomOverlayItem guideLocationOverlayItem = new CustomOverlayItem(targetPoint, "", "", markerLinkRed, markerLinkBlue);
			items.add(guideLocationOverlayItem);
			
			if(hasValidLocation) {
				final CustomOverlayItem currentLocationOverlayItem = new CustomOverlayItem(currentPoint, "", "", markerLinkRed, markerLinkBlue);
				currentLocationOverlayItem.setIsCurrentLocation(true);
				items.add(currentLocationOverlayItem);
			}
			
			// Must follow filling items so ItemizedOverlay reads the final size() and createItem
			// results.
			populate();
		}

		/**
		 * Sets the drawable's bounds to its intrinsic size, then boundCenterBottom shifts them so
		 * the image's bottom center marks the point.
		 */
		private Drawable getMarker(final int resource){
			final Drawable marker = getResources().getDrawable(resource);

			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
			boundCenterBottom(marker);

			return marker;
		}

		@Override
		protected CustomOverlayItem createItem(final int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		@Override
		protected boolean onTap(final int i) {
			// Any tap, on either marker, recenters the map on that marker.
			mapController.animateTo(items.get(i).getPoint());
			
			// only the target marker opens a dialog
			if(i == 0 ) {
				final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(name);
				dialog.setMessage(message);
				dialog.setPositiveButton(getResources().getString(R.string.view_details), new  DialogInterface.OnClickListener() {
	
				public void onClick(final DialogInterface dialog, final int which) {
					// Finishing returns the user to the screen that launched this map rather than
					// opening a new details screen.
					context.finish();
				}
			});
	
			dialog.setNegativeButton(getResources().getString(R.string.go_back_to_map), new DialogInterface.OnClickListener() {
	
				// The listener does nothing, so the button only closes the dialog.
				public void onClick(final DialogInterface dialog, final int which) {
	
	
				}
			});
	
			dialog.setNeutralButton(getResources().getString(R.string.get_directions), new DialogInterface.OnClickListener() {
	
				public void onClick(final DialogInterface dialog, final int which) {
					final StringBuffer sb = new StringBuffer();
	
					// Example: a current position of 21.3, -157.8 and a target of 20.8, -156.3
					// produce saddr=21.3,-157.8&daddr=20.8,-156.3; without a current position only
					// daddr is sent.
					if (currentLocation != null) {
						sb.append("http://maps.google.com/maps?saddr=");
						sb.append(currentLocation.getLatitude());
						sb.append(',');
						sb.append(currentLocation.getLongitude());
						sb.append("&daddr=");
					} else {
						sb.append("http://maps.google.com/maps?daddr=");
					}
					sb.append(targetLocation.getLatitude());
					sb.append(',');
					sb.append(targetLocation.getLongitude());
		
					final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(sb.toString()));
					context.startActivity(intent);
	
				}
			});
	
			dialog.show();
		}
		// Returning true marks the tap as handled for both markers, including the current-location
		// one that shows no dialog.
		return true;

		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
