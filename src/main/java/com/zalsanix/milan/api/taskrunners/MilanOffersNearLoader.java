package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces.LoadingDataListener;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

import java.util.ArrayList;

/**
 * Loads one page of nearby offers, optionally filtered by keywords and group, into
 * OffersNearListManager. The response is always parsed as JSON.
 */
public class MilanOffersNearLoader extends AsyncTask<Object, String, Void> {

	LoadingDataListener _listener;
	private MilanApp _app;
	private String _group;
	private String _keywords;


	public MilanOffersNearLoader(MilanApp app, LoadingDataListener listener) {
		// Store the Listener reference passed to constructor.
		_app = app;
		_listener = listener;
	}
	
	public MilanOffersNearLoader(MilanApp app, LoadingDataListener listener, String keywords, String group) {
		_app = app;
		_listener = listener;
		_keywords = keywords;
		_group = group;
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
	protected Void doInBackground(Object... numbers) {
		try {
			android.os.Process.setThreadPriority(8);

			// params[0] is the page number and params[1] the results per page, both Integer. A
			// missing or non-Integer value throws and is reported through the catch below.
			int pageNumber = ((Integer)numbers[0]).intValue();
			int resultsPerPage = ((Integer)numbers[1]).intValue();
			String area = LocationSettingsPersistor.restoreArea(_app);
			boolean hasArea = false;
			// The area is used only if it is non-null, non-empty and enabled in settings.
			if(area != null){
				if(area.length() > 0){
					hasArea = true;
				}
			}
			boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
			
			String url = "";
			if(hasArea && useArea){
				 url = UrlUtil_Extended.composeOffersNearUrl(_app, resultsPerPage, pageNumber, area,_keywords,_group);
			}else{
				 // Only this overload gets useJSON. Either way the response below is parsed as
				 // JSON.
				 url = UrlUtil_Extended.composeOffersNearUrl(_app, resultsPerPage, pageNumber,_keywords,_group,_app.useJSON());
			}
			
			ArrayList<Offer> offers = new ArrayList<Offer>();
			
			OffersJSONParser jsonParser = new OffersJSONParser(url, _app);
			offers.addAll(jsonParser.parse());
			// The page reported by the server replaces the requested page number.
			pageNumber = (Integer) jsonParser.getMetaData().get("metadata_page");
			int pages = (Integer) jsonParser.getMetaData().get("metadata_pages");
			OffersNearListManager offersNear = OffersNearListManager.getInstance(_app);
			// Whether to append or replace depends on the manager's current page, not the page
			// just fetched.
			if (offersNear.getPageNum() > 1) {
				offersNear.addOfferList(offers, pageNumber, pages);
			} else {
				offersNear.setOfferList(offers, pageNumber, pages);
			}
		} catch (Exception ex) {
			// report the error message to the listener
			if (_listener != null) {
				// This is passed through publishProgress so the listener runs on the UI thread.
				publishProgress("Error Loading Offers Near: " + ex.getMessage());
			}
		}

		return null;

	}

	/**
	 * Runs on the UI thread after {@link #doInBackground}.
	 * 
	 * @param _void
	 *            The result of the operation computed by
	 *            {@link #doInBackground}.
	 * @see #onPreExecute
	 * @see #doInBackground
	 */
	protected void onPostExecute(Void _void) {

		super.onPostExecute(_void);

		// Signal the end of the download.
		if (_listener != null)
			_listener.onPostExecute();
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

}
