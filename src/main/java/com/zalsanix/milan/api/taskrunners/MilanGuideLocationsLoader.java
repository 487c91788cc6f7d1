/*
 * Loads one page of guide locations on a background thread and stores it in the shared
 * GuideLocationsListManager singleton, reporting start, errors and finish to an optional listener.
 * The stored page number is incremented before the request, so passing the last loaded page
 * fetches the next one. The saved area narrows the URL only when an area string is stored and the
 * area setting is on. The app's JSON flag picks the JSON or the XML parser. The parsed page is
 * appended when the manager already has a list and this is a later page; otherwise it replaces the
 * list.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.os.Process;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.parsers.GuideLocationsXmlParser;
import com.zalsanix.milan.api.parsers.json.GuideJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.UrlUtil;

public class MilanGuideLocationsLoader extends AsyncTask<Void, String, Void>{

	private MilanApp _app;
	/**
	 * Replaceable through setListener; a null listener means every callback is skipped.
	 */
	LoadingDataInterfaces.LoadingDataListener _listener;
	
	/**
	 * Holds the last loaded page; doInBackground raises it by one before building the URL.
	 */
	int _pageNum = 0;
	
	public MilanGuideLocationsLoader(MilanApp app, int pageNumber, LoadingDataInterfaces.LoadingDataListener listener) {
		
		this._app = app;
		this._pageNum = pageNumber;
		this._listener = listener;
		
	}
	
	public void setListener(LoadingDataInterfaces.LoadingDataListener listener) {
		this._listener = listener;
	}
	
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		if (_listener != null) {
			_listener.onPreExecute();
		}
		
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			
			// A positive value lowers this worker thread's priority below the default of 0.
			Process.setThreadPriority(8);
			
			// Constructed with 0, the request is for page 1, which then replaces the list;
			// constructed with 2, page 3 is requested and appended.
			_pageNum++;
			
			String area = LocationSettingsPersistor.restoreArea(_app);
			boolean hasArea = false;
			
			// A null or empty area counts as no area, so the URL falls back to the unfiltered
			// form.
			if ((area != null) && (area.length () > 0)) {
				
				hasArea = true;
				
			} // End if.
			
			boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);		
			
			String url;
			
			if (hasArea && useArea) {
				
				url = UrlUtil.composeLocationGuidesUrl(_app, _pageNum, area);
				
			} else {
				
				url = UrlUtil.composeLocationGuidesUrl(_app, _pageNum);
				
			} // End else.
			
			GuideLocationsListManager guideManager = GuideLocationsListManager.getInstance();
			
			if (_app.useJSON()) {
				
				GuideJSONParser guideJSONParser = new GuideJSONParser(url, _app);
				
				// If parse throws, neither call is reached, so the manager keeps whatever list it
				// held before.
				if ((guideManager.getHasList()) && (_pageNum > 1)) {
					
					guideManager.addToGuideLocationsList(guideJSONParser.parse());
					
				} else {
					
					guideManager.setGuideLocationsList(guideJSONParser.parse());
					
				}
				
			} else {
				
				GuideLocationsXmlParser guideLocationsXmlParser = new GuideLocationsXmlParser(url, _app);
				
				if ((guideManager.getHasList()) && (_pageNum > 1)) {
					
					guideManager.addToGuideLocationsList(guideLocationsXmlParser.parse());
					
				} else {
					
					guideManager.setGuideLocationsList(guideLocationsXmlParser.parse());
					
				}
				
			} // End if-else.
			
		} catch (Exception e) {
			
			if (_listener != null) {
				// Sending the message through publishProgress delivers it in onProgressUpdate on
				// the UI thread; with no listener nobody would receive it.
				publishProgress("Error Loading Guide Locations: " + e.getMessage());
			}
			// After cancel, onCancelled runs instead of onPostExecute, and it tells the listener
			// the run finished.
			cancel(true);	
			
		} 
		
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
	
	@Override
	protected void onCancelled() {
		
		super.onCancelled();
		
		if (_listener != null) {
			// A cancelled run ends with the same callback as a normal finish, so the listener sees
			// no separate cancel signal.
			_listener.onPostExecute();
		}
		
	} // End onCancelled.

} // End MilanGuideLocationsLoader class.
