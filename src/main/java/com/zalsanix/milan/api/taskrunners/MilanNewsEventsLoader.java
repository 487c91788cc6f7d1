/*
 * Fetches news and events in the background, always through the XML parser, and replaces the
 * NewsEventsListManager list with the result; there is no paging. The URL includes the saved area
 * only when one is stored and the area setting is on. The listener hears onPreExecute, any error
 * message, and then onPostExecute. That last call comes from the normal finish, or from
 * onCancelled when an error has cancelled the task.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.os.Process;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.parsers.NewsEventsXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.UrlUtil;

public class MilanNewsEventsLoader extends AsyncTask<Object, String, Void> {

	private MilanApp _app;
	LoadingDataInterfaces.LoadingDataListener _listener;
	
	public MilanNewsEventsLoader(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener) {
		
		this._app = app;
		this._listener = listener;
		
	}
	
	/**
	 * Replaces the listener used by every later callback; null silences them.
	 */
	public void setListener(LoadingDataInterfaces.LoadingDataListener listener) {
		
		this._listener = listener;
		
	}
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		if (_listener != null) {
			_listener.onPreExecute();
		}
		
	}
	
	@Override
	protected Void doInBackground(Object... params) {
		
		try {
			
			Process.setThreadPriority(8);			
			
			String area = LocationSettingsPersistor.restoreArea(_app);
			boolean hasArea = false;
			
			// A null or empty area falls back to the URL without an area.
			if ((area != null) && (area.length () > 0)) {
				
				hasArea = true;
				
			} // End if.
			
			boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);		
			
			String url;
			
			if (hasArea && useArea) {
				
				url = UrlUtil.composeNewsEventsUrl(_app, area);
				
			} else {
				
				url = UrlUtil.composeNewsEventsUrl(_app);
				
			} // End else.
			
			NewsEventsXmlParser newsEventsXmlParser = new NewsEventsXmlParser(url, _app);
			
			// If parse throws, this call isn't reached and the previous list stays in the manager.
			NewsEventsListManager.getInstance().setNewsEventsList(newsEventsXmlParser.parse());
			
		} catch (Exception e) {
			
			if (_listener != null) {
				// The message goes through publishProgress only when a listener exists to receive
				// it.
				publishProgress("Error Loading News & Events: " + e.getMessage());
			}
			
			// After cancel, onCancelled runs instead of onPostExecute, and it tells the listener
			// the run finished.
			cancel(true);			
			
		} // End try-catch.
		
		return null;
		
	} // End doInBackground method.
	
	protected void onProgressUpdate(String... values) {
		
		super.onProgressUpdate(values);
		
		if (_listener != null) {
			// Only the first value is forwarded.
			_listener.onProgressUpdate(values[0]);
		}
		
	} // End onProgressUpdate method.
	
	protected void onPostExecute(Void result) {
		
		super.onPostExecute(result);
		
		if (_listener != null) {
			_listener.onPostExecute();
		}
		
	} // End onPostExecute method.
	
	@Override
	protected void onCancelled() {
		
		super.onCancelled();
		
		if (_listener != null) {
			// Sends the same finish callback as onPostExecute, so the listener is always told a
			// run has ended.
			_listener.onPostExecute();
		}
		
	} // End onCancelled method.

} // End MilanNewsEventsLoader class.
