/*
 * Keeps one process-wide tracker of the device location, fed by two LocationManager listeners: one
 * for the network provider and one for GPS. enableLocationListeners prefers the network provider.
 * After each network fix the network listener swaps itself for GPS. Each listener falls back to
 * the other provider when its own goes out of service or is disabled. A fix replaces the stored
 * one only when isBetterLocation accepts it or a forced update is pending, and the app reloads its
 * data once the device has moved far enough or 30 minutes have passed since the last category
 * update. Every callback is forwarded to registered external listeners, and a fixed location or
 * saved cities override real tracking.
 */
package com.zalsanix.milan.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.persistence.RadiusSettingsPersistor;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.LocationUtil;

import java.util.ArrayList;
import java.util.Date;

public class LocationLoader {

	/**
	 * 1000 * 60 * 2 = 120000 ms, the staleness window used by isBetterLocation.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private LocationManager locationManager;
	private static LocationLoader instance = null;
	private Location _currentLocation;
	/**
	 * Counts rejected fixes for both listeners; it is not reset when a fix is accepted.
	 */
	private int locationAttempts = 0;
	MilanTaskRunnerManager _runnerManager;

	/**
	 * True from a GPS update request until a GPS fix is accepted.
	 */
	private boolean isSearchingGPS;

	/**
	 * Receive every callback from both internal listeners, including rejected fixes, after the
	 * loader's own handling.
	 */
	ArrayList<LocationListener> _locationListeners;

	/**
	 * When non-null, getCurrentLocation builds a Location from this provider name and
	 * _fixedLat/_fixedLng instead of returning the real fix.
	 */
	private String _fixedLocation;
	private double _fixedLat;
	private double _fixedLng;

	/**
	 * The default of 50 is replaced in the constructor by the persisted radius.
	 */
	private int _radius = 50;
	private boolean isGPSListening;
	private boolean isNetworkListening;
	/**
	 * Makes the next fix accepted regardless of quality and forces a reload, after which the flag
	 * is cleared.
	 */
	private boolean forceUpdate;
	private MilanApp _app;

	private LocationLoader(MilanApp app) {
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		_runnerManager = MilanTaskRunnerManager.getInstance(app);
		_locationListeners = new ArrayList<LocationListener>();
		_radius = RadiusSettingsPersistor.restoreRadius(app);
		_app = app;
	}

	/**
	 * Lazy singleton. A null app returns the existing instance, which may be null, without
	 * creating one; the first non-null app supplies the context until destroyInstance.
	 */
	public static LocationLoader getInstance(MilanApp app) {
		if (app == null) {
			return instance;
		}
		if (instance == null) {
			instance = new LocationLoader(app);
		}
		return instance;

	}
	
	public boolean isStillLookingUpGPS(){
		return isSearchingGPS;
	}

	public void addLocationListener(LocationListener listener) {
		_locationListeners.add(listener);
	}

	public void removeLocationListeners() {
		_locationListeners.clear();
	}

	public void removeListener(LocationListener listener) {
		_locationListeners.remove(listener);
	}

	/**
	 * Network-provider listener; an accepted fix also stops network updates, so tracking continues
	 * only through the GPS request below.
	 */
	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Used to determine when to turn the location off since we are
			// listening to both

			if (_currentLocation == null
					|| isBetterLocation(location, _currentLocation)|| forceUpdate) {
				// See if it moved at least a quarter mile update the current
				// location
				locationManager.removeUpdates(locationListener);

				// With no previous fix the distance stays 0, so the first fix reloads only through
				// the time or force conditions.
				float milesMoved = 0;

				if (_currentLocation != null) {
					milesMoved = LocationUtil.getDistanceInMilesToPoint(
							_currentLocation, location);
				}

				// Reloads when the device moved at least a quarter mile, when 30 * 60 * 1000 =
				// 1800000 ms have passed since lastCategoryUpdate, or when forced. For example, a
				// move of 0.2 miles ten minutes after the last update stores the fix without
				// reloading.
				if (milesMoved >= .25
						|| (new Date()).getTime()
								- _runnerManager.lastCategoryUpdate.getTime() >= 30 * 60 * 1000|| forceUpdate) {
					_currentLocation = location;
					_app.reloadData();
					forceUpdate = false;
				} else {
					_currentLocation = location;
				}
			} else {
				// Starting from 0, the fifth rejection removes network updates and leaves the
				// counter at 1, because the reset happens before the increment.
				if (locationAttempts > 3) {
					locationManager.removeUpdates(locationListener);
					locationAttempts = 0;
				}
				locationAttempts++;
			}

			// After any network fix, accepted or not, GPS updates are requested every 5000 ms or
			// 10 m if GPS is enabled.
			if (locationManager.isProviderEnabled("gps")) {
				locationManager.removeUpdates(locationListener);
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 5000, 10,
						locationGPSListener);
				isSearchingGPS = true;
			}

			for (LocationListener listener : _locationListeners) {
				listener.onLocationChanged(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

			// When the network provider becomes unavailable, network updates stop and GPS takes
			// over at 10000 ms or 10 m.
			if (status == LocationProvider.TEMPORARILY_UNAVAILABLE
					|| status == LocationProvider.OUT_OF_SERVICE) {
				locationManager.removeUpdates(locationListener);
				isNetworkListening = false;

				if (locationManager.isProviderEnabled("gps")) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 10000,
							10, locationGPSListener);
				}
			}

			for (LocationListener listener : _locationListeners) {
				listener.onStatusChanged(provider, status, extras);
			}
		}

		public void onProviderEnabled(String provider) {
			for (LocationListener listener : _locationListeners) {
				listener.onProviderEnabled(provider);
			}
		}

		public void onProviderDisabled(String provider) {
			// A disabled provider triggers a GPS request if GPS is still enabled.
			if (locationManager.isProviderEnabled("gps")) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 10000, 10,
						locationGPSListener);
				isGPSListening = true;
			}
			for (LocationListener listener : _locationListeners) {
				listener.onProviderDisabled(provider);
			}
		}
	};

	/**
	 * GPS listener. Accepting a fix ends the GPS search and removes GPS updates, so further GPS
	 * fixes need a new request.
	 */
	LocationListener locationGPSListener = new LocationListener() {
		public void onLocationChanged(final Location location) {
			// Used to determine when to turn the location off since we are
			// listening to both
			if (_currentLocation == null
					|| isBetterLocation(location, _currentLocation)|| forceUpdate) {

				isSearchingGPS = false;
				locationManager.removeUpdates(locationGPSListener);

				// The distance needed to trigger a reload grows with speed
				float milesMoved = 0;

				// Half the reported accuracy in meters, converted to miles (1609.344 m per mile),
				// is added to every distance threshold. For example, an accuracy of 64 m adds
				// about 0.02 mile.
				float avgHorizAcc = 0;

				float speed = 0;
				
				

				if (_currentLocation != null) {
					milesMoved = LocationUtil.getDistanceInMilesToPoint(
							_currentLocation, location);
					avgHorizAcc = (float) (((location.getAccuracy() / 2) / 1609.344));
					// Converts m/s to mph. For example, 10 m/s * 3600 / 1609.344 ≈ 22.4 mph, which
					// selects the below-30 band. Speed and accuracy stay 0 for the first fix, so
					// that fix uses the below-5 band.
					speed = (float) (location.getSpeed() * 3600 / 1609.344);
				}

				// A forced update stores the fix and reloads, whatever the distance.
				if (forceUpdate) {
					_currentLocation = location;
					_app.reloadData();
					forceUpdate = false;
				} else if (speed < 5) { // In miles
					if (milesMoved >= .10 + avgHorizAcc
							|| (new Date()).getTime()
									- _runnerManager.lastCategoryUpdate
											.getTime() >= 30 * 60 * 1000) {
						_currentLocation = location;
						_app.reloadData();
					}
				} else if (speed < 15) {
					if (milesMoved >= .20 + avgHorizAcc
							|| (new Date()).getTime()
									- _runnerManager.lastCategoryUpdate
											.getTime() >= 30 * 60 * 1000) {
						_currentLocation = location;
						_app.reloadData();
					}
				} else if (speed < 30) {
					if (milesMoved >= .30 + avgHorizAcc
							|| (new Date()).getTime()
									- _runnerManager.lastCategoryUpdate
											.getTime() >= 30 * 60 * 1000) {
						_currentLocation = location;
						_app.reloadData();
					}
				} else if (speed < 45) {
					if (milesMoved >= .50 + avgHorizAcc
							|| (new Date()).getTime()
									- _runnerManager.lastCategoryUpdate
											.getTime() >= 30 * 60 * 1000) {
						_currentLocation = location;
						_app.reloadData();
					}
				} else {
					if (milesMoved >= 1 + avgHorizAcc
							|| (new Date()).getTime()
									- _runnerManager.lastCategoryUpdate
											.getTime() >= 30 * 60 * 1000) {
						_currentLocation = location;
						_app.reloadData();
					}
				}

			} else {
				// Uses the same counter and off-by-one behaviour as the network listener.
				if (locationAttempts > 3) {
					locationManager.removeUpdates(locationGPSListener);
					locationAttempts = 0;
				}
				locationAttempts++;
			}

			for (LocationListener listener : _locationListeners) {
				listener.onLocationChanged(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

			// When GPS becomes unavailable, GPS updates stop and the network provider takes over
			// at 10000 ms or 10 m.
			if (status == LocationProvider.TEMPORARILY_UNAVAILABLE
					|| status == LocationProvider.OUT_OF_SERVICE) {
				locationManager.removeUpdates(locationGPSListener);
				isGPSListening = false;

				if (locationManager.isProviderEnabled("network")) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 10000,
							10, locationListener);
				}
			}

			for (LocationListener listener : _locationListeners) {
				listener.onStatusChanged(provider, status, extras);
			}
		}

		public void onProviderEnabled(String provider) {

			for (LocationListener listener : _locationListeners) {
				listener.onProviderEnabled(provider);
			}
		}

		public void onProviderDisabled(String provider) {
			// A disabled provider triggers a network request if the network provider is enabled.
			if (locationManager.isProviderEnabled("network")) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 10000, 10,
						locationListener);
				isNetworkListening = true;
			}
			for (LocationListener listener : _locationListeners) {
				listener.onProviderDisabled(provider);
			}
		}
	};

	/**
	 * The Boolean is auto-unboxed, so passing null throws a NullPointerException.
	 */
	public void setShouldForceUpdate(Boolean shouldUpdate) {
		forceUpdate = shouldUpdate;
	}

	/**
	 * Returns the last known GPS fix, else the last known network fix; the result may be null when
	 * neither provider has one.
	 */
	public static Location getCurrentLocation2(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location mycurrentlocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (mycurrentlocation == null)
			mycurrentlocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return mycurrentlocation;
	}
	
	/**
	 * Scales the persisted coordinates to microdegrees and truncates them with intValue. For
	 * example, 45.4642 becomes 45464200.
	 */
	public static GeoPoint getCurrentGeoPoint(Context context) {
		Double lat = LocationSettingsPersistor.restoreLatitude(context) * 1000000;
		Double lng = LocationSettingsPersistor.restoreLongitude(context)* 1000000;
		GeoPoint point = new GeoPoint(lat.intValue(), lng.intValue());
		return point;
	}
 
	/**
	 * Returns true without touching any provider when a fixed location or saved cities are in use.
	 * Otherwise enabling registers listeners, and disabling removes both listeners and returns
	 * true.
	 */
	public boolean enableLocationManager(boolean enable) {
		//If your using fake cities don't bother looking up where the user is
		String[] cities = LocationSettingsPersistor.restoreCities(_app);
		// The cities check is skipped only for an empty array or for a single empty string. For
		// example, {"A"} returns early, while {} continues.
		if((_fixedLocation != null && !_fixedLocation.equals("")) || (cities.length != 0 && (cities.length != 1 || !"".equals(cities[0])))){
			return true;
		}
		
		boolean result = false;

		if (enable) {
			result = enableLocationListeners();
		} else {
			locationManager.removeUpdates(locationListener);
			locationManager.removeUpdates(locationGPSListener);
			isNetworkListening = false;
			isGPSListening = false;
			result = true;
		}

		return result;
	}

	/**
	 * Registers the network provider if it is enabled, else GPS; returns false when neither is
	 * enabled. The stored fix is replaced by the last known location, which may be null, whatever
	 * the outcome.
	 */
	public boolean enableLocationListeners() {

		boolean result = false;

		// Prefer the network provider, fall back to GPS
		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 10000, 10,
					locationListener);
			result = true;
			isNetworkListening = true;
		} 
		else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 5000, 10,
					locationGPSListener);
			result = true;
			isGPSListening = true;
			isSearchingGPS = true;
		}

		_currentLocation = getCurrentLocation2(_app);
		
		return result;

	}
	
	public boolean isGPSListening(){
		return isGPSListening;
	}
	
	public boolean isNetworkListening(){
		return isNetworkListening;
	}

	/**
	 * Unlike enableLocationListeners, this does not set isGPSListening.
	 */
	public boolean enableGPSLocationProvider() {
		boolean result = false;

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 5000, 10,
					locationGPSListener);
			result = true;
			isSearchingGPS = true;
		}
		return result;
	}

	/**
	 * Neither isNetworkListening nor the stored fix is changed here.
	 */
	public boolean enableNetworkLocationProvider() {
		boolean result = false;
		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 10000, 10,
					locationListener);
			result = true;
		}
		return result;
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {

		boolean shouldUpdate = false;

		if (currentBestLocation == null) {
			// A new location is always better than no location
			shouldUpdate = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// The fix is compared against a ±120000 ms window: newer by more wins, older by more
			// loses, and fixes within the window go on to the accuracy checks.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				shouldUpdate = true;
				// If the new location is more than two minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				shouldUpdate = false;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				// Accuracy is in meters and the delta is truncated to an int. A fix wins if it is
				// more accurate, or newer and not less accurate, or newer, from the same provider
				// and at most 200 m worse. For example, a fix 30 s newer and 150 m worse is
				// accepted only from the same provider.
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					shouldUpdate = true;
				} else if (isNewer && !isLessAccurate) {
					shouldUpdate = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					shouldUpdate = true;
				}
			}
		}
		return shouldUpdate;
	}

	/**
	 * Null-safe comparison: two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Any non-null _fixedLocation takes precedence and becomes the Location's provider name; the
	 * fixed coordinates default to 0.0 if never set.
	 */
	public Location getCurrentLocation() {

		Location currentLoc;

		if (_fixedLocation == null) {
			currentLoc = getRealLocation();
		} else {
			currentLoc = new Location(_fixedLocation);
			currentLoc.setLatitude(_fixedLat);
			currentLoc.setLongitude(_fixedLng);
		}

		return currentLoc;

	}

	/**
	 * Returns the last accepted fix, or the last-known seed from enableLocationListeners; it may
	 * be null.
	 */
	public Location getRealLocation() {

		return _currentLocation;

	}

	public int getRadius() {
		return _radius;
	}

	/**
	 * Only updates the in-memory value; the radius is persisted elsewhere.
	 */
	public void setRadius(int radius) {
		this._radius = radius;
	}

	public String getFixedLocation() {
		return _fixedLocation;
	}

	public void setFixedLocation(String fixedLocation) {
		_fixedLocation = fixedLocation;
	}

	public double getFixedLat() {
		return _fixedLat;
	}

	public void setFixedLat(double fixedLat) {
		_fixedLat = fixedLat;
	}

	public double getFixedLng() {
		return _fixedLng;
	}

	public void setFixedLng(double fixedLng) {
		_fixedLng = fixedLng;
	}

	/**
	 * Only clears the reference, so the next getInstance with a non-null app builds a new loader.
	 * Provider registrations made by the old instance are not touched here.
	 */
	public static void destroyInstance() {
		instance = null;
	}
}
