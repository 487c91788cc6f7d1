/*
 * Shows every event from the shared events feed on a map, together with the user's position.
 * onCreate first resolves a location, using the position MapUtil restores or else the network
 * provider's current or last known fix. It then centres the map on that location and installs an
 * event marker overlay and a MyLocationOverlay. Marker indices follow feed list order, with the
 * current-location marker appended last, so a tap compares its index against the list size to tell
 * the two kinds apart. Tapping an event offers a details page chosen by whichTemplate, or a
 * directions link built from both sets of coordinates.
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
import com.galvalin.hawaiimag.eventsfeed.EventsItem;
import com.galvalin.hawaiimag.eventsfeed.EventsPageRTFActivity;
import com.galvalin.hawaiimag.eventsfeed.EventsPageViewActivity;
import com.galvalin.hawaiimag.eventsfeed.EventsPageWebActivity;
import com.galvalin.hawaiimag.manager.EventsFeedManager;
import com.galvalin.hawaiimag.providers.NetworkLocationProvider;

import java.util.ArrayList;
import java.util.List;

public class EventsCurrentLocationMapActivity extends MapActivity {
	
	private MapController mapController;
	/**
	 * Set only together with hasValidLocation; when no location is found it stays null and is
	 * never used.
	 */
	private GeoPoint currentPoint;
	
	private Location currentLocation = null;
	private boolean hasValidLocation = false;
	
	/**
	 * Separator used when joining city, state and zip for the standard event page.
	 */
	private final String spc = " ";

	/** Called when the activity is first created. */	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_location_map);
		
		ImageButton homeButton = (ImageButton)findViewById(R.id.home_button);
		homeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventsCurrentLocationMapActivity.this, HomeActivity.class);
				startActivity(intent);
			}			
		});
        
        // The network provider is consulted only when no saved location could be restored.
        currentLocation = MapUtil.restoreCurrentLocation(this);
		if(currentLocation != null) {
			hasValidLocation = true;
			// GeoPoint takes integer coordinates, so each degree value passes through
			// MapUtil.toMicroDegrees first.
			currentPoint = new GeoPoint(MapUtil.toMicroDegrees(currentLocation.getLatitude()), 
					                    MapUtil.toMicroDegrees(currentLocation.getLongitude()));
			
		} else if (currentLocation == null) {
			//Try to obtain current location using network services
			NetworkLocationProvider nlp = new NetworkLocationProvider(this);
			if(nlp.isAvailable()){
				currentLocation = nlp.getLocation();
				if (currentLocation == null){
					// When getLocation yields null, the last known location is tried before the
					// code gives up.
					currentLocation = nlp.obtainLastKnownLocation();
				}

				//Recall that the network may not be available
				if (currentLocation != null){
					hasValidLocation = true;
					currentPoint = new GeoPoint(MapUtil.toMicroDegrees(currentLocation.getLatitude()), 
							                    MapUtil.toMicroDegrees(currentLocation.getLongitude()));
				} 
			}
		}
		
		// Returns the MapView specified by the id.
		MapView mapView = (MapView) findViewById(R.id.map_view);

		// Sets a flag for enabling/disabling the ability to zoom in the view.
		mapView.setBuiltInZoomControls(true);
		
		// Returns the MapController associated with this MapView.
		mapController = mapView.getController();

		// Without a location, the map keeps its default centre and zoom.
		if(hasValidLocation){			
			mapController.animateTo(currentPoint);
			mapController.setZoom(14);
		}

		// Returns a List of all the children Overlay that implement the Overlay interface.
		List<Overlay> mapOverlays = mapView.getOverlays();
		// Clearing first leaves exactly the two overlays added below.
		mapOverlays.clear();

		mapOverlays.add(new EventLocationMarkers(this));

		MyLocationOverlay myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);		

    }	
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Overlay with one item per feed event, in feed order, plus a trailing current-location item
	 * when a location was found.
	 */
	private class EventLocationMarkers extends ItemizedOverlay<CustomOverlayItem> {
		
		private List<CustomOverlayItem> items = new ArrayList<CustomOverlayItem>();
		private Context context = null;
		private Drawable markerLinkRed = null;
		private Drawable markerLinkBlue = null;

		public EventLocationMarkers(Context context){
			// No default marker is passed here; each CustomOverlayItem returns its own drawable
			// through getMarker.
			super(null);
			this.context = context;

			//marker shapes for created point overlays
			markerLinkRed = getMarker(R.drawable.marker_link_red);
			markerLinkBlue = getMarker(R.drawable.marker_link_blue);

			// The loop index becomes the overlay item index, which onTap later uses to look up the
			// same event in the feed list.
			for (int i=0; i < EventsFeedManager.getInstance().getEventsFeed().getList().size();i++){
			
				//create marker locations from latitude and longitude
				GeoPoint guidePoint = new GeoPoint(
						MapUtil.toMicroDegrees(EventsFeedManager.getInstance().getEventsFeed().getList().get(i).getLat()), 
						MapUtil.toMicroDegrees(EventsFeedManager.getInstance().getEventsFeed().getList().get(i).getLng()));


				items.add(
						new CustomOverlayItem(
								guidePoint,
								EventsFeedManager.getInstance().getEventsFeed().getList().get(i).getTitle(), 
								EventsFeedManager.getInstance().getEventsFeed().getList().get(i).getAddress1(),
								markerLinkRed,
								markerLinkBlue)
						);
			}

			
			//add current location marker to items
			if (hasValidLocation) {
				// Appended after all the events so that event indices stay equal to feed indices;
				// it has an empty title and snippet, and the blue marker is selected through
				// setIsCurrentLocation.
				CustomOverlayItem currentLocationOverlayItem = new CustomOverlayItem(
						currentPoint,  "", "", markerLinkRed, markerLinkBlue
				);
				currentLocationOverlayItem.setIsCurrentLocation(true);
				items.add(currentLocationOverlayItem);
			}

			//Now create the overlay
			populate();
		}

		//Accepts ID for the image used as a marker
		//and returns the abstract drawable. 
		//Adjusts so bottom center of image is point on map.
		private Drawable getMarker(int resource){
			Drawable marker = getResources().getDrawable(resource);
			marker.setBounds(
					0, 0, 
					marker.getIntrinsicWidth(), marker.getIntrinsicHeight()
			);
			boundCenterBottom(marker);
			return marker;
		}

		//An application should override this method to return the requested item.
		@Override
		protected CustomOverlayItem createItem(int i) {
			return items.get(i);
		}

		//Returns the number of overlay items in this collection.
		@Override
		public int size() {
			return items.size();
		}

		//Handles a tap on a marker; event markers open a details dialog,
		//the current location marker only recenters the map.
		protected boolean onTap(final int i){
			// Every tap recentres the map, including a tap on the current-location marker.
			mapController.animateTo(items.get(i).getPoint());
			// For example, with 5 events, indices 0 to 4 open the dialog, while index 5, the
			// location marker, only recentres.
			if (i < EventsFeedManager.getInstance().getEventsFeed().getList().size()){
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(EventsFeedManager.getInstance().getEventsFeed().getList().get(i).getTitle());
				dialog.setMessage(EventsFeedManager.getInstance().getEventsFeed().getList().get(i).getAddress1());
				
				
				dialog.setPositiveButton(getResources().getString(R.string.view_details), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						EventsItem eventsItem = EventsFeedManager.getInstance().getEventsFeed().getItem(i);
						// Template 0, a web item with an empty link, leaves intent null, so the
						// details button then does nothing.
						final int template = whichTemplate(eventsItem.isRTF(), eventsItem.getIsWebDisplay(), eventsItem.getLink());
						
						Intent intent = null;
						Bundle bundle = new Bundle();
						
						switch(template){
						case 1:
							intent = new Intent(context, EventsPageWebActivity.class);
							bundle.putString("keyWeb", eventsItem.getWebTemplate());
							bundle.putDouble("keyLng", eventsItem.getLng());
							bundle.putDouble("keyLat", eventsItem.getLat());
							bundle.putString("keyTitle", eventsItem.getTitle());
							bundle.putString("keyAddress", eventsItem.getAddress1());
							break;
						case 2:
							intent = new Intent(context, EventsPageRTFActivity.class);
							bundle.putString("keyRTF", eventsItem.getRtf());
							bundle.putDouble("keyLng", eventsItem.getLng());
							bundle.putDouble("keyLat", eventsItem.getLat());
							bundle.putString("keyTitle", eventsItem.getTitle());
							bundle.putString("keyAddress", eventsItem.getAddress1());
							break;
						case 3:
							intent = new Intent(context, EventsPageViewActivity.class);
							bundle.putString("keyThumbnail", eventsItem.getThumbnail());
							bundle.putString("keyTitle", eventsItem.getTitle());
							bundle.putString("keyWhere", eventsItem.getWhere());
							
							String address = eventsItem.getAddress1();
							bundle.putString("keyAddress", address);
							// For example, city Hilo, state HI and zip 96720 give "Hilo, HI
							// 96720".
							String cityStateZip = eventsItem.getCity()+","+spc+eventsItem.getState()+spc+eventsItem.getZip();
							bundle.putString("keyCityStateZip", cityStateZip);

							bundle.putString("keyDate", eventsItem.getTime());

							bundle.putString("keyDescription", eventsItem.getDescription());

							bundle.putString("keyAge", eventsItem.getAge());
							bundle.putString("keyCost", eventsItem.getPrice());
							bundle.putString("keyPhone", eventsItem.getPhone());

							// Builds an anchor whose visible text is the venue name and whose
							// target is the event link.
							final String hrefLink = createLink(eventsItem.getLink(), eventsItem.getWhere());
							bundle.putDouble("keyLng", eventsItem.getLng());
							bundle.putDouble("keyLat", eventsItem.getLat());
							bundle.putString("keyWebsite", hrefLink);
							bundle.putString("linkWebsite", eventsItem.getLink());
							break;
						}
						if (intent == null) return;
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				
				// Empty handler: the dialog dismisses itself, which returns the user to the map.
				dialog.setNegativeButton(getResources().getString(R.string.go_back_to_map), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}});
				
				dialog.setNeutralButton(getResources().getString(R.string.get_directions), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Directions URL from the current location to the event, e.g.
						// saddr=21.3,-157.8&daddr=21.4,-157.9; without a current location only daddr.
						StringBuffer sb = new StringBuffer();
						if (currentLocation != null) {
							sb.append("http://maps.google.com/maps?saddr=");
							sb.append(currentLocation.getLatitude());
							sb.append(',');
							sb.append(currentLocation.getLongitude());
							sb.append("&daddr=");
						} else {
							sb.append("http://maps.google.com/maps?daddr=");
						}
						sb.append(EventsFeedManager.getInstance().getEventsFeed().getList().get(i).getLat());
						sb.append(',');
						sb.append(EventsFeedManager.getInstance().getEventsFeed().getList().get(i).getLng());
						
						// The URL is opened with ACTION_VIEW, so any app that handles it, such as
						// a maps app or a browser, shows the route.
						Intent intent = new Intent(Intent.ACTION_VIEW,
				                Uri.parse(sb.toString()));
				              
						context.startActivity(intent);

					}
				});	
				
				dialog.show();
			}
			// Returns true for every index, so the tap counts as handled and is not passed to
			// other overlays.
			return true;
		}	
	}
	
	//Picks the page template: 1 web, 2 RTF, 3 standard view, 0 none
	private int whichTemplate(Boolean isRTF, Boolean isWeb, String link){
		int result = 0;
		// isWeb is checked first and wins over isRTF; for example, isWeb true with an empty link
		// gives 0, and isWeb false with isRTF true gives 2. Both flags are unboxed, so a null
		// Boolean throws here.
		if (isWeb){
			if (link.length() != 0){
				result = 1;
			}
		} else if (isRTF) {
			result = 2;
		} else {
			result = 3;
		}		
		return result;
	}
	
	private String createLink(String hrefVariable, String linkText){
		// A link L and text T give <A HREF="L">T</A>, and this string is passed to the standard
		// event page as keyWebsite.
		String href = "<A HREF="+"\""+hrefVariable+"\""+">"+linkText+"</A>";
		return href;
	}
	
}
