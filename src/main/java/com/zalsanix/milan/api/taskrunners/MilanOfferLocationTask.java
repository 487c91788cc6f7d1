package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces.LoadingDataListener;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

/**
 * AsyncTask that loads the locations of the given offers which are not yet
 * cached and adds them to the location cache.
 */
public class MilanOfferLocationTask extends AsyncTask<Object, String, ArrayList<Loc>> {
	/**
	 * Listener for AsyncTask activity
	 */
	private LoadingDataListener _listener;
	/**
	 * Task shared between calls. It is cleared in onCancelled and onPostExecute so the next
	 * getInstance builds a fresh one.
	 */
	private static MilanOfferLocationTask instance = null;
	private MilanApp _app = null;
	private String str_loadingdata = "";

	private MilanOfferLocationTask(MilanApp app, LoadingDataListener listener) {
		super();
		_listener = listener;
		_app = app;
	}

	/**
	 * Returns the held task, or makes one if none is held. When a task is already held, the app
	 * and listener passed here are ignored.
	 */
	public static MilanOfferLocationTask getInstance(MilanApp app, LoadingDataListener listener) {
		if (instance == null) {
			instance = new MilanOfferLocationTask(app, listener);
		}
		return instance;
	}

	/**
	 * Cancels and replaces the held task only while it is RUNNING. A pending or finished held task
	 * is returned as it is.
	 */
	public static MilanOfferLocationTask getNewInstance(MilanApp app, LoadingDataListener listener) {
		if (instance == null) {
			instance = new MilanOfferLocationTask(app, listener);
		} else {
			if (instance.getStatus() == Status.RUNNING) {
				instance.cancel(true);
				instance = new MilanOfferLocationTask(app, listener);
			}
		}
		return instance;
	}

	public void setListener(LoadingDataListener listener) {
		_listener = listener;
	}

	public void removeListener() {
		_listener = null;
	}

	public void cancelLoading() {
		if (this.getStatus() == Status.RUNNING) {
			this.cancel(true);
		}
	}

	/**
	 * Runs on the UI thread before {@link #doInBackground}.
	 * 
	 * @see AsyncTask#onPreExecute
	 * @see #onPostExecute
	 * @see #doInBackground
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (_listener != null)
			_listener.onPreExecute();
		try {
			// The id is looked up by name in the R class of the running app's package, so it
			// resolves against whichever app hosts this code.
			Class<?> res = Class.forName(_app.getPackageName() + ".R$string");
			str_loadingdata = _app.getString(ResourceUtils.getResourceByName(res, "progress_text_retrieving_data"));
		} catch (ClassNotFoundException e) {
			// A message starting with "Error:" makes onProgressUpdate cancel this task.
			publishProgress("Error: " + e.getMessage());
		}
	}

	/**
	 * Override this method to perform a computation on a background thread. The
	 * specified parameters are the parameters passed to
	 * {@link #execute(Object[])} by the caller of this task.
	 * 
	 * This method can call {@link #publishProgress} to publish updates on the UI
	 * thread.
	 * 
	 * @param params
	 *            The parameters of the task.
	 * @return A result, defined by the subclass of this task.
	 * @see #onPreExecute()
	 * @see #onPostExecute
	 */
	@Override
	protected ArrayList<Loc> doInBackground(Object... params) {
		ArrayList<Loc> locs = new ArrayList<Loc>();
		try {

			// BACKGROUND (10) plus MORE_FAVORABLE (-1) gives priority 9, one step above plain
			// background.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
			ArrayList<String> ids = new ArrayList<String>();
			publishProgress((str_loadingdata != null ? str_loadingdata : "Loading Data..."));
			OfferLocationCacheManager offerLocations = OfferLocationCacheManager.getInstance();
			Offer offer = null;
			// collect the location ids of offers that are not cached yet
			if (offerLocations != null && params != null) {
				for (Object obj : params) {
					// Only exact Offer instances count. Subclasses and other objects in params are
					// skipped.
					if (obj.getClass() == Offer.class) {
						offer = (Offer) obj;
						// Locations already cached by id are not requested again. Two offers
						// sharing an uncached location add that id twice.
						if (!offerLocations.getOfferLocations().containsKey(offer.getLocation_id())) {
							ids.add(String.valueOf(offer.getLocation_id()));
						}
					}
				}
			}
			String[] str_ids = new String[ids.size()];
			for (int i = 0; i < ids.size(); i++) {
				str_ids[i] = ids.get(i);
			}

			// The request is made even when no id is uncached, with an empty array.
			String url = UrlUtil.composeLocationsUrl(_app, str_ids, _app.useJSON());
			if (_app.useJSON()) {
				LocationsJSONParser locJsonParser = new LocationsJSONParser(url, _app);
				locs.addAll(locJsonParser.parse());
			} else {
				LocationsXmlParser parser = new LocationsXmlParser(url, _app);

				try {
					// XML failures are only logged and leave locs empty, so nothing is cached.
					locs.addAll(parser.parse(0));
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("MilanOfferLocationTask_LocationsXmlParser", String.valueOf(e.getMessage()));
				}
			}
			// Each returned location is cached under its own id.
			if (!locs.isEmpty()) {
				for (Loc loc : locs) {
					offerLocations.addLocation(loc.getId(), loc);
				}
				return locs;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("MilanOfferLocationTask doInBackground P2", String.valueOf(e.getMessage()));
		}
		// Never null. On failure the list is empty, or holds whatever was added before the
		// exception.
		return locs;
	}

	/**
	 * Runs on the UI thread after {@link #publishProgress} is invoked. The
	 * specified values are the values passed to {@link #publishProgress}.
	 * 
	 * @param values
	 *            The values indicating progress.
	 * @see #publishProgress
	 * @see #doInBackground
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if (_listener != null) {
			_listener.onProgressUpdate(values[0]);
		}
		// values[0] must not be null. An error published from onPreExecute ends the task here.
		if (values[0].contains("Error:")) {
			// stop it
			cancel(true);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Clears the shared instance, if it is still this task, so a later getInstance starts a new task.
		if (instance == this) {
			MilanOfferLocationTask.removeInstance();
		}
	}

	/**
	 * Runs on the UI thread after {@link #doInBackground}.
	 * 
	 * @param result
	 *            The result of the operation computed by
	 *            {@link #doInBackground}.
	 * @see #onPreExecute
	 * @see #doInBackground
	 */
	@Override
	protected void onPostExecute(ArrayList<Loc> result) {
		super.onPostExecute(result);
		if (_listener != null) {
			_listener.onPostExecute();
		}
		MilanOfferLocationTask.removeInstance();
	}

	public static void removeInstance() {
		instance = null;
	}

}
