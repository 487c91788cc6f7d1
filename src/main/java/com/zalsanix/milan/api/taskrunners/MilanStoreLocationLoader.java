/*
 * Loads one store location off the main thread and hands it to a listener on the UI thread.
 * loadStoreLocation first calls cancelLoading, which shuts down any earlier pool, then builds a
 * new pool and submits one runnable. That runnable builds the URL, fetches through the JSON or XML
 * parser as the app setting picks, fills in untimed offers, stores the result in the shared
 * location cache and posts onComplete. The static pool field is the state both methods share, and
 * worker failures reach the listener as onError.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ActivityStackCounter;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MilanStoreLocationLoader {

	private static final String MY_DEBUG_TAG = "MilanStoreLocationLoader";
	/**
	 * Pool of the latest request; it is null until the first load and again after cancelLoading.
	 */
	private static ThreadPoolExecutor mloadThreadPool;

	/**
	 * onStart and onComplete are posted through the top activity's runOnUiThread, while onError
	 * from the worker's catch goes through a main-looper Handler.
	 */
	public static interface LoadingStoreLocationListener {
		public void onStart();

		public void onComplete(Loc loc);

		public void onError(String errorMessage);
	}

	public static void loadStoreLocation(final Integer locationId, final float click_price, final LoadingStoreLocationListener listener) {

		cancelLoading();

		BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
		// Sets the amount of time an idle thread will wait for a task before
		// terminating
		int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
		final int KEEP_ALIVE_TIME = 2;
		final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

		// Core and maximum size are both the processor count, though each pool only ever gets the
		// single runnable below.
		mloadThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, // Initial pool
																	// size
				NUMBER_OF_CORES, // Max pool size
				KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDecodeWorkQueue);
		
		Runnable locationLoaderRunnable = new Runnable() {

			public void run() {
				try {
					final MilanApp milanapp = MilanApp.getInstance();
					// The top-level activity must be non-null. Otherwise the run throws and the
					// listener gets onError without onStart.
					final Activity activity = ActivityStackCounter.getInstance().getTopLevelActivity();
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					String url = UrlUtil.composeLocationUrl(milanapp, locationId, click_price, milanapp.useJSON());
					// onStart is posted, not awaited, so parsing goes on at once; both posts share
					// the main thread's queue, so onStart still runs before onComplete.
					activity.runOnUiThread(new Runnable() {

						public void run() {
							try {
								Log.d("LB Product Search Images", "Starting Load Location: " + String.valueOf(locationId));
								if (listener != null) {
									listener.onStart();
								}
							} catch (Exception e) {
								// TODO: fix handling of exceptions
								Log.e("MilanStoreLocationLoader:Location Loader Thread" , (e.getMessage() != null ? e.getMessage() : "Null Exception in pre download task"));
							}
						}

					});
					
					Loc loc = null;
					if (milanapp.useJSON()){
						LocationsJSONParser jsonParser = new LocationsJSONParser(url, milanapp);
						ArrayList<Loc> locs = jsonParser.parse();
						if(locs.size() > 0){
							loc = locs.get(0);
						}
					}
					else{
						LocationXmlParser parser = new LocationXmlParser(url, milanapp);
						loc = parser.parse(-1);
					}
					// A null from the XML parser and an empty JSON list both end here, so the
					// outer catch sends onError with this message.
					if (loc == null) {
						throw new IllegalStateException("No location returned for id " + String.valueOf(locationId));
					}
					
					// An offer whose timed flag is null gets "false" and a time left of "0", so
					// readers of the cached location do not see null there.
					if(loc.getOffers().size() > 0){
						for(Offer offer : loc.getOffers()){
							if(offer.getTimed() == null){
								offer.setTimed("false");
								offer.setTime_left("0");
							}
						}
					}
					
					final OfferLocationCacheManager locationsCache = OfferLocationCacheManager.getInstance();
					// The cache key is the requested id, not loc.getId(); onComplete reads the
					// location back from the cache by that same id.
					locationsCache.addLocation(locationId, loc);

					activity.runOnUiThread(new Runnable() {

						public void run() {
							try {
								Log.d("MilanStoreLocationLoader", "Finished Loading Location: " + String.valueOf(locationId));
								if (listener != null) {
									listener.onComplete(locationsCache.getOfferLocations().get(locationId));
								}
							} catch (Exception e) {
								// TODO: fix handling of exceptions
								Log.e("MilanStoreLocationLoader:Location Loader Thread", (e.getMessage() != null ? e.getMessage() : "Null Exception in post download task"));
								if (listener != null) {
									// onError is also reached for failures inside this UI block.
									// Failures while loading are reported from the outer handler.
									listener.onError(e.getMessage());
								}
							}
						}

					});
												
				} catch (Exception e) {
					Log.e("MilanStoreLocationLoader:Location Loader Thread" , (e.getMessage() != null ? e.getMessage() : "Null Exception in post download task"));
					final String errorMessage = e.getMessage();
					if (listener != null) {
						// A Handler on the main looper is used because the activity may be the
						// null that made the run fail.
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							public void run() {
								listener.onError(errorMessage);
							}

						});
					}
				}
			}
		};

		mloadThreadPool.execute(locationLoaderRunnable);
	}
	
	public static void cancelLoading() {
		try {
			if (mloadThreadPool != null && !mloadThreadPool.isShutdown()) {
				// shutdownNow interrupts a running load and drops queued work. Resetting the field
				// lets the next request build a fresh pool, and any exception here is ignored so
				// loading still goes on.
				mloadThreadPool.shutdownNow();
				mloadThreadPool = null;
			}
		} catch (Exception e) {
			// ignored
		}
	}

}
