/*
 * Shows every guide location from the shared guide list on one map, plus the device's position
 * when one can be found, and frames the view around them. onCreate resolves the current location,
 * then builds the GuideLocationMarkers overlay, whose constructor reads hasValidLocation and
 * currentPoint, so those must be set before it runs. spanToCluster computes the markers' bounding
 * box, installs the location overlay and the markers, and zooms and recenters on that box. Tapping
 * a guide marker opens a dialog offering details or directions, and the MyLocationOverlay is
 * enabled in onResume and disabled in onPause.
 */
package com.galvalin.hawaiimag.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.galvalin.hawaiimag.HomeActivity;
import com.galvalin.hawaiimag.R;
import com.galvalin.hawaiimag.guides.gui.LocationDetailsActivity;
import com.galvalin.hawaiimag.manager.GuidesListManager;
import com.galvalin.hawaiimag.providers.NetworkLocationProvider;

import java.util.ArrayList;
import java.util.List;

public class GuidesCurrentLocationMapActivity extends MapActivity{

	private MapController mapController;
	private Location currentLocation = null;
	private GeoPoint currentPoint;
	/**
	 * Set true only when some location was found; it gates the initial zoom here and whether
	 * GuideLocationMarkers adds a current-location item.
	 */
	private boolean hasValidLocation = false;
	private MapView mapView;
	private List<Overlay> overlayList;

	MyLocationOverlay myLocationOverlay;
	List<Overlay> mapOverlays;

	/**
	 * Bounding-box accumulators in microdegrees, each starting outside the valid range so the
	 * first counted marker replaces it; spanToCluster narrows them.
	 */
	private int minLongitude = 181000000;
	private int maxLongitude = -181000000;
	private int minLatitude = 81000000;
	private int maxLatitude = -81000000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_location_map);

		final ImageButton homeButton = (ImageButton) findViewById(R.id.home_button);
		homeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final Intent intent = new Intent(GuidesCurrentLocationMapActivity.this, HomeActivity.class);
				startActivity(intent);
			}
		});
		
		// A saved location takes precedence; the network provider is asked only when none was
		// restored, first for a fresh fix and then for its last known one.
		currentLocation = MapUtil.restoreCurrentLocation(this);
		if(currentLocation != null) {
			hasValidLocation = true;
			currentPoint = new GeoPoint(MapUtil.toMicroDegrees(currentLocation.getLatitude()), MapUtil.toMicroDegrees(currentLocation.getLongitude()));
		}else if(currentLocation == null) {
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

		mapView = (MapView) findViewById(R.id.map_view);

		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		// spanToCluster, called at the end of onCreate, then issues its own zoom and recentring on
		// the markers' bounding box.
		if(hasValidLocation) {
			mapController.animateTo(currentPoint);
			mapController.setZoom(14);
		}

		final GuideLocationMarkers guideMarkers = new GuideLocationMarkers(this);
		overlayList =  mapView.getOverlays();
		// Removes any overlays already on the MapView so only the location overlay and the guide
		// markers added by spanToCluster remain.
		overlayList.clear();
		// Must exist before spanToCluster, which adds it to the map and enables it.
		myLocationOverlay = new MyLocationOverlay(this, mapView);

		spanToCluster(guideMarkers);
	}

	/**
	 * Items with a latitude or longitude of exactly zero are left out of the bounding box, so a
	 * location without coordinates cannot stretch it; the current-location item, when present, is
	 * counted like any guide.
	 */
	private void spanToCluster(final ItemizedOverlay<CustomOverlayItem> overlay) {
		for(int i = 0; i < overlay.size(); i++){
			final CustomOverlayItem overlayItem = (CustomOverlayItem) overlay.getItem(i);

			if (overlayItem.getPoint().getLatitudeE6() != 0 &&
					overlayItem.getPoint().getLongitudeE6() != 0) {

				minLatitude = Math.min(overlayItem.getPoint().getLatitudeE6(), minLatitude);
				maxLatitude = Math.max(overlayItem.getPoint().getLatitudeE6(), maxLatitude);
				minLongitude = Math.min(overlayItem.getPoint().getLongitudeE6(), minLongitude);
				maxLongitude = Math.max(overlayItem.getPoint().getLongitudeE6(), maxLongitude);
			}
		}

		mapOverlays = new ArrayList<Overlay>();
		mapOverlays.add(myLocationOverlay);
		mapOverlays.add(overlay);
		overlayList.addAll(mapOverlays);

		myLocationOverlay.enableMyLocation();

		// zoom to the bounding box of all markers, padded by 5%
		final int zoomLat = maxLatitude - minLatitude;
		final int zoomLng = maxLongitude - minLongitude;
		// Example: markers at latitudes 21000000 and 22000000 give zoomLat 1000000, padded to
		// 1050000, and a center latitude of (21000000 + 22000000) / 2 = 21500000; the integer
		// division truncates.
		mapController.zoomToSpan(zoomLat + (int)(zoomLat*0.05), 
				zoomLng + (int)(zoomLng*0.05));
		mapController.animateTo(new GeoPoint( (maxLatitude + minLatitude)/2, (maxLongitude + minLongitude)/2 ));

		// Forces a redraw so the newly added overlays appear.
		mapView.invalidate();

	}

	/**
	 * Items are the guide locations in the order of GuidesListManager's list, followed by the
	 * current-location item when hasValidLocation; onTap relies on that order to map a tapped
	 * index back to the list.
	 */
	private class GuideLocationMarkers extends ItemizedOverlay<CustomOverlayItem> {

		private List<CustomOverlayItem> items = new ArrayList<CustomOverlayItem>();
		private Context context = null;
		
		private Drawable markerLinkRed = null;
		private Drawable markerLinkBlue = null;
		
		public GuideLocationMarkers(final Context context) {
			// No default marker is passed; each item carries its own red and blue drawables.
			super(null);
			this.context = context;

			markerLinkRed = getMarker(R.drawable.marker_link_red);
			markerLinkBlue = getMarker(R.drawable.marker_link_blue);
			
			for(int i= 0; i < GuidesListManager.getInstance().getLocationList().size(); i++) {
				final GeoPoint guidePoint = new GeoPoint(MapUtil.toMicroDegrees(GuidesListManager.getInstance().getLocationList().get(i).getLatitude()), 
							MapUtil.toMicroDegrees(GuidesListManager.getInstance().getLocationList().get(i).getLongitude()));
				
				items.add(new CustomOverlayItem(guidePoint, GuidesListManager.getInstance().getLocationList().get(i).getName(), 
						GuidesListManager.getInstance().getLocationList().get(i).getAddressOne(),
						markerLinkRed, markerLinkBlue));
			}
			if(hasValidLocation) {
				CustomOverlayItem currentLocationOverlayItem = new CustomOverlayItem(currentPoint, "", "", markerLinkRed, markerLinkBlue);
				currentLocationOverlayItem.setIsCurrentLocation(true);
				items.add(currentLocationOverlayItem);
			}
			
			// Must run after items is filled, since it makes ItemizedOverlay read size() and
			// createItem.
			populate();
		}

		/**
		 * Sets the drawable's bounds to its intrinsic size, then boundCenterBottom shifts them so
		 * the bottom center of the image sits on the map point.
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
			// Every tap recenters the map on the tapped item, and returning true marks the tap
			// handled even for the current-location marker.
			mapController.animateTo(items.get(i).getPoint());
			
			// only guide markers open a dialog, not the current location marker
			if(i < GuidesListManager.getInstance().getLocationList().size()) {
				// The current-location item sits at index equal to the list size, so it never
				// reaches here; for guides, i indexes the list directly because guide items were
				// added first in the same order.
				final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(GuidesListManager.getInstance().getLocationList().get(i).getName());
				dialog.setMessage(GuidesListManager.getInstance().getLocationList().get(i).getAddressOne());
				dialog.setPositiveButton(getResources().getString(R.string.view_details), new  DialogInterface.OnClickListener() {
	
					public void onClick(final DialogInterface dialog, final int which) {
						final Intent intent = new Intent(context, LocationDetailsActivity.class);
						final Bundle bundle = new Bundle();
						// The details screen receives the tapped location as a serializable extra
						// under "locationModel".
						bundle.putSerializable("locationModel", GuidesListManager.getInstance().getLocationList().get(i));
						intent.putExtras(bundle);
						context.startActivity(intent);
	
					}
				});
				
				dialog.setNegativeButton(getResources().getString(R.string.go_back_to_map), new DialogInterface.OnClickListener() {
	
					// The listener does nothing; pressing the button just closes the dialog and
					// leaves the map showing.
					public void onClick(final DialogInterface dialog, final int which) {
						
					}
				});
	
				dialog.setNeutralButton(getResources().getString(R.string.get_directions), new DialogInterface.OnClickListener() {
	
					public void onClick(final DialogInterface dialog, final int which) {
						final StringBuffer sb = new StringBuffer();
	
						// With a known position the link carries both start and destination;
						// otherwise only the destination, leaving the start to the maps app.
						if (currentLocation != null) {
							sb.append("http://maps.google.com/maps?saddr=");
							sb.append(currentLocation.getLatitude());
							sb.append(',');
							sb.append(currentLocation.getLongitude());
							sb.append("&daddr=");
						} else {
							sb.append("http://maps.google.com/maps?daddr=");
						}
						sb.append(GuidesListManager.getInstance().getLocationList().get(i).getLatitude());
						sb.append(',');
						sb.append(GuidesListManager.getInstance().getLocationList().get(i).getLongitude());
			
						final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(sb.toString()));
						context.startActivity(intent);
					}
				});
	
				dialog.show();
			}
			return true;
		}
	}

	/**
	 * This map shows no route, as MapActivity requires subclasses to report.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables location updates stopped in onPause; the first enabling happens in
		// spanToCluster during onCreate.
		myLocationOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		// Location updates stop before the superclass pause so they do not run while the activity
		// is not in the foreground.
		myLocationOverlay.disableMyLocation();
		super.onPause();
	}
}
