/*
 * Runs paged store-location loads on a shared background thread pool and reports each one to a
 * listener registered under a string key. Each load stores its listener and a Runnable under the
 * key, then submits that Runnable. The Runnable builds a URL, posts onStart to the UI thread of
 * the top-level activity, and parses the response on the pool thread. It then posts onComplete
 * with the locations and page counts, or onError on failure. The static key-to-listener and
 * key-to-task tables are shared by loading, isLoading and the cancel methods.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.ActivityStackCounter;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * All state is static, so every caller shares one listener table, one task table and one pool.
 */
public class MilanStoreLocationsHavingLoader {

	//Listeners by loading key
	static Hashtable<String, LoadingDataInterfaces.LoadingStoreLocationsListener> _listeners = new Hashtable<String, LoadingDataInterfaces.LoadingStoreLocationsListener>();

	/**
	 * Holds the Runnable currently registered for each key, so a key counts as loading while it
	 * has an entry here.
	 */
	static Hashtable<String, Runnable> _tasks = new Hashtable<String, Runnable>();
	private final static String MY_DEBUG_TAG = "MilanStoreLocationLoader"; 

	// A queue of Runnables
	private static BlockingQueue<Runnable> mDecodeWorkQueue;

	// A managed pool of background download threads
	private static ThreadPoolExecutor mloadThreadPool = null; 

	//Add Loading Listener
	public static void setLoadingListener(String group_name, LoadingDataInterfaces.LoadingStoreLocationsListener listener) {
		// A null listener is ignored rather than stored, so any listener already registered for
		// the key stays in place.
		if (listener != null)
			_listeners.put(group_name, listener);
	}

	//Remove Loading Listener
	public static void removeLoadingListener(String group_name) {
		_listeners.remove(group_name);
	}

	/**
	 * Hands a loading failure to the key's listener on the main thread.
	 */
	private static void postError(final String key, final String error) {
		// The listener is looked up only when the posted Runnable runs, so a listener removed in
		// the meantime receives nothing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (_listeners.containsKey(key)) {
					_listeners.get(key).onError(error, key);
				}
			}
		});
	}

	/*
	 * Loading store locations matching keywords
	 * @param group_name key of the loading task and listener
	 * @param page page to load
	 * @param keywords search keywords
	 * @param listener loading listener
	 */
	public static void loadStoreLocationsHaving(final String group_name, final Integer page, final String keywords, LoadingDataInterfaces.LoadingStoreLocationsListener listener) {
		// Registering the listener before submitting lets onStart, which is posted from the pool
		// thread, find it.
		if (listener != null) {
			_listeners.put(group_name, listener);
		}

		// Instantiates the queue of Runnables as a LinkedBlockingQueue
		if (mDecodeWorkQueue == null) {
			mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
		}

		// Creates a new thread pool manager that will execute threads concurrently. 
		if (mloadThreadPool == null) {
			// Core and maximum size are both the processor count and the queue is unbounded, so
			// with 4 cores a fifth concurrent load waits in the queue. The keep-alive time only
			// applies to threads above the core size, and this pool never creates any.
			int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
			int KEEP_ALIVE_TIME = 2;
			TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
			mloadThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDecodeWorkQueue);
		}

		// A later load with the same key replaces the stored Runnable, but the earlier one still
		// runs if it is already queued or running.
		_tasks.put(group_name, new Runnable() {
			public void run() {
				try {

					final MilanApp milanApp = MilanApp.getInstance();
					final Activity activity = ActivityStackCounter.getInstance().getTopLevelActivity();
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

					String url = UrlUtil_Extended.composeLocationsHavingUrl(milanApp, keywords, group_name, 4, page, true);

					// runOnUiThread called from this pool thread queues the call, so onStart is
					// queued before the onComplete posted later from the same thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								Log.d("LB Product Search Images", "Starting Load Locations Having: " + group_name);
								if (_listeners.containsKey(group_name)) {
									_listeners.get(group_name).onStart(group_name);
								}
							} catch (Exception e) {
								Log.e(MY_DEBUG_TAG + ":" + "Locations Having Loader Thread", (e.getMessage()!= null) ? e.getMessage() : "Null Exception in pre download task");
							}
						}
					});

					// Parsing runs here on the pool thread, between the two UI-thread posts.
					LocationsJSONParser locJSONParser = new LocationsJSONParser(url, milanApp);
					final ArrayList<Loc> locations = locJSONParser.parse();
					// This page comes from the response metadata and shadows the page parameter,
					// so listeners get the page the server reports. A missing metadata entry
					// unboxes null and throws, which is caught below and reported to the listener
					// through onError.
					final int page = (Integer) (locJSONParser.getMetaData().get("metadata_page"));
					final int pages = (Integer) (locJSONParser.getMetaData().get("metadata_pages"));

					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {

								Log.d(MY_DEBUG_TAG, "Finished Loading Locations Having: " + group_name);

								if (_listeners.containsKey(group_name)) {
									_listeners.get(group_name).onComplete(locations, page, pages, group_name);
								}

							} catch (Exception e) {
								// This onError call is reached only when onStart-free completion handling
								// throws, such as an exception from the listener's own onComplete.
								Log.e(MY_DEBUG_TAG + ":" + "Locations Having Loader Thread", (e.getMessage()!= null) ? e.getMessage() : "Null Exception in post download task");
								if (_listeners.containsKey(group_name)) {
									_listeners.get(group_name).onError(e.getMessage(), group_name);
								}
							}
						}
					});

				} catch (Exception e) {
					// Failures before the UI posts, including a null top-level activity or missing
					// metadata, reach the listener through postError on the main looper.
					Log.e(MY_DEBUG_TAG + ":" + "Locations Having Loader Thread", (e.getMessage()!= null) ? e.getMessage() : "Null Exception in post download task");
					postError(group_name, e.getMessage());
				}

				// The identity check removes only this Runnable's own entry. A newer task stored
				// under the same key stays registered, and isLoading keeps reporting it.
				synchronized (_tasks) {
					if (_tasks.get(group_name) == this) {
						_tasks.remove(group_name);
					}
				}
			}
		});

		try {
			// Submits whatever is stored for the key at this moment, normally the Runnable just
			// put above.
			mloadThreadPool.execute(_tasks.get(group_name));
		} catch (RejectedExecutionException e){
			Log.e(MY_DEBUG_TAG + ":" + "Submit Thread", (e.getMessage()!= null) ? e.getMessage() : "Rejected Task");
		} catch (Exception e){
			Log.e(MY_DEBUG_TAG + ":" + "Submit Thread", (e.getMessage()!= null) ? e.getMessage() : "Null Future Task");
		}
	}

	public static void loadStoreLocationFromCategory(final Category cat, final Integer page, LoadingDataInterfaces.LoadingStoreLocationsListener listener) {
		// The key joins parent id and id with a tilde, so parent 3 and id 12 give "3~12". That is
		// the string to pass to isLoading and cancelLoading.
		final String key = new StringBuilder(String.valueOf(cat.getParent_id())).append("~").append(cat.getId()).toString();
		
		if (listener != null) {
			_listeners.put(key, listener);
		}

		// Instantiates the queue of Runnables as a LinkedBlockingQueue
		if (mDecodeWorkQueue == null) {
			mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
		}

		// Creates a new thread pool manager that will execute threads concurrently. 
		if (mloadThreadPool == null) {
			int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
			int KEEP_ALIVE_TIME = 2;
			TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
			mloadThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDecodeWorkQueue);
		}

		_tasks.put(key, new Runnable() {
			public void run() {
				try {

					final MilanApp milanApp = MilanApp.getInstance();
					final Activity activity = ActivityStackCounter.getInstance().getTopLevelActivity();
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

					// Unlike the keyword search, this URL is built from the category id and page
					// only.
					String url = UrlUtil.composeLocationsUrl(milanApp, cat.getId(), page, true);

					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								Log.d("LB Product Search Images", "Starting Load Locations: " + key);
								if (_listeners.containsKey(key)) {
									_listeners.get(key).onStart(key);
								}
							} catch (Exception e) {
								Log.e(MY_DEBUG_TAG + ":" + "Locations Loader Thread", (e.getMessage()!= null) ? e.getMessage() : "Null Exception in pre download task");
							}
						}
					});

					LocationsJSONParser locJSONParser = new LocationsJSONParser(url, milanApp);
					final ArrayList<Loc> locations = locJSONParser.parse();
					final int page = (Integer) (locJSONParser.getMetaData().get("metadata_page"));
					final int pages = (Integer) (locJSONParser.getMetaData().get("metadata_pages"));

					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {

								Log.d(MY_DEBUG_TAG, "Finished Loading Locations: " + key);

								if (_listeners.containsKey(key)) {
									_listeners.get(key).onComplete(locations, page, pages, key);
								}

							} catch (Exception e) {
								Log.e(MY_DEBUG_TAG + ":" + "Locations Loader Thread", (e.getMessage()!= null) ? e.getMessage() : "Null Exception in post download task");
								if (_listeners.containsKey(key)) {
									_listeners.get(key).onError(e.getMessage(), key);
								}
							}
						}
					});

				} catch (Exception e) {
					Log.e(MY_DEBUG_TAG + ":" + "Locations Loader Thread", (e.getMessage()!= null) ? e.getMessage() : "Null Exception in post download task");
					// Errors here are reported under the composed category key, not a
					// caller-supplied name.
					postError(key, e.getMessage());
				}

				synchronized (_tasks) {
					if (_tasks.get(key) == this) {
						_tasks.remove(key);
					}
				}
			}
		});

		try {
			mloadThreadPool.execute(_tasks.get(key));
		} catch (RejectedExecutionException e){
			Log.e(MY_DEBUG_TAG + ":" + "Submit Thread", (e.getMessage()!= null) ? e.getMessage() : "Rejected Task");
		} 
	}

	/*
	 * Check if currently loading
	 */
	public static boolean isLoading(String key) {
		// True from the moment a load stores its Runnable until that Runnable finishes or the key
		// is cancelled.
		return _tasks.containsKey(key);
	}

	/*
	 * Cancel loading the locations for a key
	 * @param key
	 */
	public static void cancelLoading(String key) {
		try {	
			if (_listeners.containsKey(key)) {
				// Removing the listener first means callbacks already posted or posted later for
				// this key find no listener and do nothing.
				_listeners.remove(key);
			}
			if (mloadThreadPool != null && !mloadThreadPool.isShutdown()) {
				// remove only takes the task out of the queue if it has not started; a running
				// task keeps going, but its results are no longer delivered.
				mloadThreadPool.remove(_tasks.get(key));
				// purge drops cancelled Future tasks from the queue; the plain Runnables stored
				// here are handled by remove above.
				mloadThreadPool.purge();
				_tasks.remove(key);
			}
		} catch (Exception e) {
			Log.e(MY_DEBUG_TAG + ":" + "Cancel Thread", (e.getMessage()!= null) ? e.getMessage() : "Null Exception in cancel");
		}
	}

	/*
	 * Cancel all loading tasks
	 */
	public static void cancelAll() {
		try {
			// Listeners are cleared before shutdown so callbacks already queued on the UI thread
			// find nothing to call.
			_listeners.clear();
			if (mloadThreadPool != null && !mloadThreadPool.isShutdown()) {
				// shutdownNow interrupts running threads and discards queued tasks. The pool
				// cannot be restarted after this, so it is nulled for the next load to create a
				// new one.
				mloadThreadPool.shutdownNow();
				mloadThreadPool = null;
				// A new queue is created along with the new pool on the next load.
				mDecodeWorkQueue = null;
			}
			// Clearing the table makes isLoading return false for every key, even if an
			// interrupted Runnable is still finishing.
			_tasks.clear();
		} catch (Exception e) {

		}
	}
}
