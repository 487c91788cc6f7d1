package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces.LoadingDataListener;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

/**
 * Fetches the saved locations and replaces the list held by SavedLocationsListManager.
 */
public class MilanSavedLocationsLoader extends AsyncTask<Void, String, Void> {

	LoadingDataListener _listener;
	private MilanApp _app;

	public MilanSavedLocationsLoader(MilanApp app, LoadingDataListener listener) {
		// Store the Listener reference passed to constructor.
		_app = app;
		_listener = listener;
	}

	public void setListener(LoadingDataListener listener) {
		_listener = listener;
	}

	public void cancelLoading() {
		if (this.getStatus() == Status.RUNNING) {
			this.cancel(true);
		}
	}

	protected void onPreExecute() {

		super.onPreExecute();
		// Signal the beginning of the download for a progress indicator.
		if (_listener != null)
			_listener.onPreExecute();

	}

	@Override
	protected Void doInBackground(Void... v) {
		try {
			android.os.Process.setThreadPriority(8);

			String url = UrlUtil.composeGetSavedLocationsUrl(_app, _app.useJSON());
			ArrayList<Loc> tempLocs = new ArrayList<Loc>();
			if (_app.useJSON()){
				LocationsJSONParser jsonParser = new LocationsJSONParser(url, _app);
				tempLocs.addAll(jsonParser.parse());
			}else{
				LocationsXmlParser parser = new LocationsXmlParser(url, _app);
				try {
					// XML parse errors are only logged. The list below is then replaced with an
					// empty one.
					tempLocs.addAll(parser.parse(-5));
				} catch (Exception e) {
					Log.e("Get Saved Locations Loader Error", String.valueOf(e.getMessage()));
				}
			}
			// This replaces rather than merges, and it runs even when nothing was parsed, clearing
			// the earlier list.
			SavedLocationsListManager.getInstance(_app).setLocationList(tempLocs);
			return null;

		} catch (Exception ex) {
			// report the error message to the listener
			if (_listener != null) {
				publishProgress("Error Loading Saved Locations: " + ex.getMessage());
			}
		}

		return null;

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
	protected void onProgressUpdate(String... values) {

		super.onProgressUpdate(values);

		// Signal the progress update.
		if (_listener != null)
			_listener.onProgressUpdate(values[0]);
	}

	/**
	 * Runs on the UI thread after {@link #doInBackground}.
	 * 
	 * @param v
	 *            The result of the operation computed by
	 *            {@link #doInBackground}.
	 * @see #onPreExecute
	 * @see #doInBackground
	 */
	protected void onPostExecute(Void v) {

		super.onPostExecute(v);

		// Signal the end of the download.
		if (_listener != null)
			_listener.onPostExecute();
	}

}
