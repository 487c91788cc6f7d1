/*
 * Loads one page of nearby locations and adds it to the LocationsNearListManager singleton,
 * notifying an optional listener. The page number and page size come from execute's arguments,
 * params[0] being the page and params[1] the results per page, both as Integer. When an area is
 * saved and enabled, the URL uses the area; otherwise the keywords and category ids from the
 * second constructor are sent, and after the first constructor both are null. The app's JSON flag
 * chooses the parser, and the result is appended whenever the manager already has a list.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.os.Process;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

import java.util.ArrayList;

public class MilanLocationsNearLoader extends AsyncTask<Object, String, Void> {

	private MilanApp _app;
	LoadingDataInterfaces.LoadingDataListener _listener;
	
	private Object[] _category_ids;
	private String _keywords;
	
	/**
	 * Leaves _keywords and _category_ids null, so the URL without an area carries no filters from
	 * this task.
	 */
	public MilanLocationsNearLoader(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener) {
		
		this._app = app;
		this._listener = listener;
		
	} // End MilanLocationsNearLoader constructor.
	
	public MilanLocationsNearLoader(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener, String keywords, Object[] category_ids) {
		
		this._app = app;
		this._listener = listener;
		this._keywords = keywords;
		this._category_ids = category_ids;
		
	}
	
	public void setListener (LoadingDataInterfaces.LoadingDataListener listener) {
		
		this._listener = listener;
		
	} // End setListener.
	
	/**
	 * After cancel, AsyncTask calls onCancelled instead of onPostExecute, and this class does not
	 * override it, so the listener gets no finish callback for a cancelled run.
	 */
	public void cancelLoading () {    	
	
	if (getStatus() == (AsyncTask.Status.RUNNING)) {
		
		this.cancel(true);
		
	} // End if.
	
	} // End cancelLoading.
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		if (_listener != null) {
			_listener.onPreExecute();
		}
		
	} // End onPreExecute.
	
	@Override
	protected Void doInBackground(Object... params) {
		
		try {
			
			Process.setThreadPriority(8);
			
			// Locations near type parameter values.
			int pageNumber =  ((Integer) params[0]).intValue();
			int resultsPerPage  = ((Integer) params[1]).intValue();
			
			// Location areas parameter values.			
			String area = LocationSettingsPersistor.restoreArea(_app);
			boolean hasArea = false;
			
			// A null or empty area means the URL is built from categories and keywords instead.
			if (area != null) {
				if (area.length() > 0) {
					hasArea = true;
				}
			} // End if.
			
			boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
			
			String url;
			
			if (hasArea && useArea) {
				url = UrlUtil_Extended.composeLocationsNearUrl(_app, resultsPerPage, pageNumber, area);
			} else {
				url = UrlUtil_Extended.composeLocationsNearUrl(_app, _category_ids, _keywords, resultsPerPage, pageNumber, _app.useJSON());
			} // End if-else.
			
			// Both parser branches replace this empty list.
			ArrayList<Loc> locations = new ArrayList<Loc>();
			LocationsNearListManager locationManager = LocationsNearListManager.getInstance(_app);
			
			if (_app.useJSON()) {
				LocationsJSONParser locJSONParser = new LocationsJSONParser(url, _app);
				locations = locJSONParser.parse();
			} else {
				LocationsXmlParser parser = new LocationsXmlParser(url, _app);
				locations = parser.parse(-4);
			} // End if-else.
			
			// Because any existing list is extended, loading page 1 again appends to the old
			// results; this loader never replaces a list the manager already has.
			if (locationManager.getHasList()) {
				locationManager.addLocationList(locations);
			} else {			
				locationManager.setLocationList(locations);
			} // End inner if-else.
			
		} catch (Exception ex) {
			
			// There is no cancel here, so after an error the listener gets both the message and
			// the usual onPostExecute.
			if (_listener != null) {
				publishProgress("Error Loading Locations Near: " + ex.getMessage());
			}
			
		} // End try-catch.
		
		return null;
		
	} // End doInBackground.
	
	protected void onProgressUpdate(String... values) {
		
		super.onProgressUpdate(values);
		
		if (_listener != null) {
			// Only the first value is forwarded.
			_listener.onProgressUpdate(values[0]);
		}
		
	} // End onProgressUpdate.
	
	protected void onPostExecute(Void result) {
		
		super.onPostExecute(result);
		
		if (_listener != null) {
			_listener.onPostExecute();
		}
		
	} // End onPostExecute.

} // End MilanLocationsNearLoader class.
