/*
 * Shows places on a Google Maps v1 MapView, taken either from Parcelable lists in the launching
 * Intent or from offer locations cached by a background task. onCreate reads the extras and
 * attaches the listener to the task. onPostCreate builds the map and then does one of three
 * things: draws the passed locations with spanToCluster, starts the task for the passed offers, or
 * draws whatever is cached through setMapAnnotations. The listener callbacks redraw from the cache
 * as the task reports progress, and they close the screen when nothing can be shown. spanToCluster
 * relies on mapView, mapController, overlayList and myLocationOverlay, which onPostCreate sets up
 * first.
 */
package com.zalsanix.milan.ui.activity.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.overlay.LocItemizedOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class LocationsMapActivity extends MapActivity {

    /**
     * Intent extra keys read in onCreate and onPostCreate. The four list keys carry Parcelable
     * ArrayLists, M_TITLE carries the bar title and TRACKER_NAME carries the analytics label.
     */
    public final static String M_LOCATIONS = "com.zalsanix.milan.m_locs";
    public final static String M_OFFERS = "com.zalsanix.milan.m_offers";
    public final static String M_BASIC_LOCATIONS = "com.zalsanix.milan.m_basic_locs";
    public final static String M_GUIDE_LOCATIONS = "com.zalsanix.milan.m_guide_locs";
    public final static String M_TITLE = "MapTitle";
    public static final String TRACKER_NAME = "trackerViewName";

    /**
     * Only one of these location lists is drawn: spanToCluster checks locList first, then
     * basicLocations, then guideLocations. setMapAnnotations replaces locList with cached
     * locations.
     */
    private ArrayList<Loc> locList;
    private ArrayList<Offer> offerList;
    private ArrayList<BasicLocation> basicLocations;
    private ArrayList<GuideLocation> guideLocations;

    private List<Overlay> overlayList;
    private MapController mapController;
    private MyLocationOverlay myLocationOverlay;
    private LocItemizedOverlay itemizedOverlay;
    private MapView mapView;
    MilanOfferLocationTask loadLocationsTask;
    OfferLocationCacheManager offerLocationManager;

    private TextView barTitle;

    /**
     * Bounding box of the drawn pins in microdegrees (degrees × 1E6), the integer unit GeoPoint
     * uses. Min starts high and max starts low so that Math.min and Math.max in spanToCluster
     * narrow the box onto the accepted points.
     */
    private int minLongitude = 181000000;
    private int maxLongitude = -181000000;
    private int minLatitude = 81000000;
    private int maxLatitude = -81000000;

    /* Related to the Google Analytics Collection SDK*/
    private String trackerViewName;

    @Override
    protected void onStart () {
        super.onStart();
        // The screen-view event is sent only when the launcher passed a tracker label.
        // activityStart is always called and is paired with activityStop in onStop.
        if (trackerViewName != null){
            MilanApp.getTracker().send(
                    MapBuilder.createEvent("UI", "Screen Viewed",
                            trackerViewName, /* Event label. */
                            null) /* Event value. */
                            .build());
        }

        MilanApp.getTracker().activityStart(this);
    }

    @Override
    protected void onStop () {
        super.onStop();

        MilanApp.getTracker().activityStop(this);
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        //Configure Google Analytics
        Bundle bundle = getIntent().getExtras();
        // getParcelableArrayList returns null for an absent key, so each list field below stays
        // null unless the launcher supplied it. That null state drives the branching in
        // onPostCreate.
        if (bundle.containsKey(TRACKER_NAME)) {
            trackerViewName = bundle.getString(TRACKER_NAME);
        }

        locList = bundle.getParcelableArrayList(M_LOCATIONS);
        offerList = bundle.getParcelableArrayList(M_OFFERS);
        basicLocations = bundle.getParcelableArrayList(M_BASIC_LOCATIONS);
        guideLocations = bundle.getParcelableArrayList(M_GUIDE_LOCATIONS);

        setContentView(R.layout.milan_lib_ui_locations_map_release);

        this.barTitle= (TextView) findViewById(R.id.titleBarTitle);
        // The title is left blank here. onPostCreate sets it from M_TITLE or a default string.
        this.barTitle.setText("");

        // loadingOfferLocationsListener is a field initializer, so it already exists when onCreate
        // runs. It is passed to getInstance and set again explicitly so this activity receives the
        // task callbacks.
        this.loadLocationsTask = MilanOfferLocationTask.getInstance((MilanApp) getApplication(), loadingOfferLocationsListener);
        this.loadLocationsTask.setListener(loadingOfferLocationsListener);
        this.offerLocationManager = OfferLocationCacheManager.getInstance();

    }

    @Override
    protected void onPostCreate ( Bundle savedInstanceState ) {
        super.onPostCreate(savedInstanceState);

        // The map is set up here rather than in onCreate. Every drawing path below needs
        // mapController and overlayList.
        mapView = (MapView) findViewById(R.id.map_view);
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();

        GeoPoint currentPoint = LocationLoader.getCurrentGeoPoint(this);

        // Zoom 14 centred on the device position is the starting view. spanToCluster replaces it
        // when there are locations to fit.
        mapController.setZoom(14);
        mapController.animateTo(currentPoint);

        // getOverlays returns the MapView's own overlay list, so adding to or clearing overlayList
        // changes what the map draws.
        overlayList = mapView.getOverlays();
        myLocationOverlay = new MyLocationOverlay(this, mapView);
        myLocationOverlay.enableMyLocation();


        Bundle bundle = getIntent().getExtras();
        String mapTitle = bundle.getString(M_TITLE);
        if (mapTitle != null) {
            this.barTitle.setText(mapTitle);
        } else {
            this.barTitle.setText(R.string.locshow_buttontext_mapit);
        }

        // if there are no passed locations, basic locations or guide locations
        if (locList == null && basicLocations == null && guideLocations == null) {
            // if there are passed offers
            if (offerList != null) {
                // if the task for loading the locations is not already running, run it
                if (!(loadLocationsTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    // get for each offer its location
                    locList = new ArrayList<Loc>();
                    // Offers are handed to the task as an Object array. Their locations come back
                    // through the cache that setMapAnnotations reads. AsyncTask.execute throws
                    // IllegalStateException while the task is RUNNING, which the check above
                    // prevents.
                    Object[] objs = offerList.toArray();
                    loadLocationsTask.execute(objs);
                }
            } else {
                // With neither locations nor offers passed, the map shows every cached location. A
                // false result shows the "No Locations" toast because updating is false.
                this.setMapAnnotations(false);
            }
        } else {
            spanToCluster();
        }
    }


    public void onClickHome(View v) {
        this.finish();
    }

    @Override
    protected boolean isRouteDisplayed () {
        // MapActivity requires this override, and no route is drawn on this map.
        return false;
    }

    /**
     * Don't forget to call back MyLocationOverlay inside the LocationsMapActivity lifecycles in
     * order to use it properly.
     */
    @Override
    public void onPause () {
        super.onPause();
        myLocationOverlay.disableMyLocation();
    }

    /**
     * Don't forget to call back MyLocationOverlay inside the LocationsMapActivity lifecycles in
     * order to use it properly.
     */
    @Override
    protected void onResume () {
        super.onResume();
        // Re-enabled to match the disable in onPause.
        myLocationOverlay.enableMyLocation();

        // if there is a task in execution and we are coming back from one of the top ranked deals, time limited or nearby offers, set the context back
        if (loadLocationsTask.getStatus() == AsyncTask.Status.RUNNING
                && (barTitle.getText().toString().contentEquals(getString(R.string.title_top_ranked_deals))
                    || barTitle.getText().toString().contentEquals(getString(R.string.title_time_limited_offers))
                    || barTitle.getText().toString().contentEquals(getString(R.string.title_offers_near))
                )) {
            // When the task is still running and the title matches one of the three offer-list
            // titles, the map is redrawn from the partial cache. The listener is reattached and
            // the spinner shown so progress keeps updating this screen.
            this.setMapAnnotations(true);
            // The task is already running, so add our listener to it to receive the callbacks once the task finishes.
            this.loadLocationsTask.setListener(loadingOfferLocationsListener);
            // get the loading rings progress bar and show it
            ((ProgressBar)findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Detaches this activity's listener from the task so later callbacks no longer reach a
        // destroyed activity.
        this.loadLocationsTask.removeListener();
        if (myLocationOverlay != null) {
            myLocationOverlay.disableMyLocation();
        }
    }

    /* Methods */
    private void spanToCluster () {

        // Clears the previous layers so that repeated calls, one per progress update, do not stack
        // duplicate overlays.
        overlayList.clear();

        ArrayList<Overlay> myOverlays = new ArrayList<Overlay>();

        Drawable pin;
        // The getDrawable overload that takes a theme exists only from API 21.
        if (Build.VERSION.SDK_INT < 21) {
            pin = getResources().getDrawable(R.drawable.milan_lib_ui_map_pin);
        } else {
            pin = getResources().getDrawable(R.drawable.milan_lib_ui_map_pin, this.getTheme());
        }

        // The three strings are the labels LocItemizedOverlay gets for viewing details, returning
        // to the map and getting directions.
        itemizedOverlay = new LocItemizedOverlay(pin, this,
                getResources().getString(R.string.view_details),
                getResources().getString(R.string.go_back_to_map),
                getResources().getString(R.string.get_directions));

        if (locList != null) {

            // With two or more entries the map fits all pins. Example: points (45.25, 9.25) and
            // (45.5, 9.5) give a box of 45250000..45500000 by 9250000..9500000, spans of 250000
            // each, padded to 262500, centred at (45375000, 9375000).
            if (locList.size() > 1) {

                for (Loc l : locList) {
                    // An entry with latitude or longitude exactly 0 is skipped, so it is neither
                    // pinned nor counted in the box.
                    if (l.getLat() != 0 && l.getLng() != 0) {

                        itemizedOverlay.addOverlay(l);

                        minLatitude = (int) Math.min(l.getLat() * 1E6, minLatitude);
                        maxLatitude = (int) Math.max(l.getLat() * 1E6, maxLatitude);
                        minLongitude = (int) Math.min(l.getLng() * 1E6, minLongitude);
                        maxLongitude = (int) Math.max(l.getLng() * 1E6, maxLongitude);
                    }
                }

                // The pins are added after the device-location layer, so they draw on top of it.
                myOverlays.add(myLocationOverlay);
                myOverlays.add(itemizedOverlay);

                overlayList.addAll(myOverlays);

                myLocationOverlay.enableMyLocation();

                // These are differences of microdegree ints, and zoomToSpan takes spans in the
                // same unit.
                int zoomLat = maxLatitude - minLatitude;
                int zoomLng = maxLongitude - minLongitude;

                // 5% padding around the span
                mapController.zoomToSpan(
                        zoomLat + (int)(zoomLat*0.05),
                        zoomLng + (int)(zoomLng*0.05)
                );
                mapController.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2,

                        (maxLongitude + minLongitude) / 2));
                mapView.invalidate();

            } else if (!locList.isEmpty() && locList.get(0) != null) {
                GeoPoint newPoint = LocationUtil.convertLatLngToGeoPoint(locList.get(0).getLat(), locList.get(0).getLng());

                mapController.setZoom(14);
                mapController.animateTo(newPoint);
                barTitle.setText(locList.get(0).getName());
                itemizedOverlay.addOverlay(locList.get(0));

                overlayList.add(myLocationOverlay);
                overlayList.add(itemizedOverlay);
                mapView.invalidate();
            }
        } else if (basicLocations != null) {
            // Same fitting logic as the locList branch, reading BasicLocation's get_lat and
            // get_lng.
            if (basicLocations.size() > 1) {
                for (BasicLocation l : basicLocations) {
                    if (l.get_lat() != 0 && l.get_lng() != 0) {
                        itemizedOverlay.addOverlay(l);
                        minLatitude = (int) Math.min(l.get_lat() * 1E6, minLatitude);
                        maxLatitude = (int) Math.max(l.get_lat() * 1E6, maxLatitude);
                        minLongitude = (int) Math.min(l.get_lng() * 1E6, minLongitude);
                        maxLongitude = (int) Math.max(l.get_lng() * 1E6, maxLongitude);
                    }
                }
                myOverlays.add(myLocationOverlay);
                myOverlays.add(itemizedOverlay);

                overlayList.addAll(myOverlays);

                myLocationOverlay.enableMyLocation();

                int zoomLat = maxLatitude - minLatitude;
                int zoomLng = maxLongitude - minLongitude;

                // 5% padding around the span
                mapController.zoomToSpan(
                        zoomLat + (int)(zoomLat*0.05),
                        zoomLng + (int)(zoomLng*0.05)
                );
                mapController.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2,

                        (maxLongitude + minLongitude) / 2));
                mapView.invalidate();

            } else if (!basicLocations.isEmpty() && basicLocations.get(0) != null) {
                BasicLocation bl = basicLocations.get(0);
                GeoPoint newPoint = LocationUtil.convertLatLngToGeoPoint(bl.get_lat(), bl.get_lng());

                mapController.setZoom(14);
                mapController.animateTo(newPoint);
                barTitle.setText(bl.get_name());
                itemizedOverlay.addOverlay(bl);

                overlayList.add(myLocationOverlay);
                overlayList.add(itemizedOverlay);
                mapView.invalidate();
            }
        } else if (guideLocations != null) {
            // Same fitting logic again for GuideLocation. This branch is reached only when locList
            // and basicLocations are both null.
            if (guideLocations.size() > 1) {
                for (GuideLocation gl : guideLocations) {
                    if (gl.get_lat() != 0 && gl.get_lng() != 0) {
                        itemizedOverlay.addOverlay(gl);
                        minLatitude = (int) Math.min(gl.get_lat() * 1E6, minLatitude);
                        maxLatitude = (int) Math.max(gl.get_lat() * 1E6, maxLatitude);
                        minLongitude = (int) Math.min(gl.get_lng() * 1E6, minLongitude);
                        maxLongitude = (int) Math.max(gl.get_lng() * 1E6, maxLongitude);
                    }
                }
                myOverlays.add(myLocationOverlay);
                myOverlays.add(itemizedOverlay);

                overlayList.addAll(myOverlays);

                myLocationOverlay.enableMyLocation();

                int zoomLat = maxLatitude - minLatitude;
                int zoomLng = maxLongitude - minLongitude;

                // 5% padding around the span
                mapController.zoomToSpan(
                        zoomLat + (int)(zoomLat*0.05),
                        zoomLng + (int)(zoomLng*0.05)
                );
                mapController.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2,

                        (maxLongitude + minLongitude) / 2));
                mapView.invalidate();

            } else if (!guideLocations.isEmpty() && guideLocations.get(0) != null) {
                GuideLocation gl = guideLocations.get(0);
                GeoPoint newPoint = LocationUtil.convertLatLngToGeoPoint(gl.get_lat(), gl.get_lng());

                mapController.setZoom(14);
                mapController.animateTo(newPoint);
                barTitle.setText(gl.get_name());
                itemizedOverlay.addOverlay(gl);

                overlayList.add(myLocationOverlay);
                overlayList.add(itemizedOverlay);
                mapView.invalidate();
            }
        }


    }

    /**
     * Rebuilds locList from the offer-location cache and redraws it. It returns true when the
     * cache has entries and false when the cache is null or empty, or when drawing throws. When
     * updating is true, the empty-cache toast is suppressed, because progress updates can arrive
     * before anything is cached.
     */
    private boolean setMapAnnotations (Boolean updating) {
        TreeMap<Integer, Loc> offerLocations = this.offerLocationManager.getOfferLocations();

        try {
            boolean returnValue;
            if ( (offerLocations != null) && (offerLocations.size() > 0) ) {
                // set the locations for the offers
                if (offerList != null && !offerList.isEmpty()) {
                    // Keeps only cached locations whose id equals some offer's location_id, in the
                    // cache's key order. List.contains removes duplicates. Example: cached ids 3,
                    // 5 and 8 with offers pointing at 5, 5 and 8 give locList [5, 8].
                    ArrayList<Loc> tempLocs = new ArrayList<Loc>(offerLocations.values());
                    locList = new ArrayList<Loc>();
                    // for each offer
                    for (int i = 0; i < tempLocs.size(); i++) {
                        for (int j = 0; j < offerList.size(); j++) {
                            // if the location we find belongs to one of the offers we were supposed to check with and it is not already in our list of locations
                            if (tempLocs.get(i).getId() == offerList.get(j).getLocation_id() && !locList.contains(tempLocs.get(i))) {
                                locList.add(tempLocs.get(i));
                            }
                        }
                    }
                    spanToCluster();
                    returnValue = true;
                } else {
                    // With no offers to match against, every cached location is shown.
                    locList = new ArrayList<Loc>(offerLocations.values());
                    spanToCluster();
                    returnValue = true;
                }
            } else {
                returnValue = false;

                if (!updating)
                    Toast.makeText(getApplicationContext(), "Error: No Locations to display", Toast.LENGTH_LONG).show();
            }
            return returnValue;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Bridges the location task to this screen. It shows the spinner when the task starts, redraws
     * on each progress message and makes the final decision when the task finishes.
     */
    LoadingDataInterfaces.LoadingDataListener loadingOfferLocationsListener = new LoadingDataInterfaces.LoadingDataListener() {

        @Override
        public void onPreExecute() {
            // get the loading rings progress bar and show it
            ((ProgressBar)findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(String result) {
            String returnMessage = result;

            // update the activity with the data fetched so far, or restart it on error
            try {
                // A message containing "Error:" is shown as a toast, then the screen is replaced
                // by a fresh LocationsMapActivity. Any other message becomes the bar title and
                // triggers a quiet redraw from the cache.
                if (returnMessage.contains("Error:")) {
                    Toast.makeText(getApplicationContext(), returnMessage, Toast.LENGTH_LONG).show();
                    Intent refresh = new Intent(getParent(), LocationsMapActivity.class);
                    startActivity(refresh);
                    finish();
                } else {
                    barTitle.setText(returnMessage);
                    setMapAnnotations(true);
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPostExecute() {
            // Restores the passed title, or "Map" when none was given, replacing the progress text
            // set during loading.
            String title = getIntent().getExtras().getString(M_TITLE);
            if (title != null) barTitle.setText(title);
            else barTitle.setText("Map");

            // get the loading rings progress bar and hide it
            ((ProgressBar)findViewById(R.id.progress_bar)).setVisibility(View.GONE);
            // set the locations from the cache to the offers if we have any offers, otherwise show all cached locations
            // false = nothing to show or failure, true = everything went ok
            if (setMapAnnotations(false) == false) {
                // since we don't have any locations to display, we do not want the activity to be left in our stack
                finish();
            }
        }
    };
}
