/*
 * Loads one page of locations that match keywords within a group, always parsed as JSON, and files
 * the result in LocationsListsCacheManager under the group key. doInBackground replaces _page and
 * _pages with the page metadata from the response. onPostExecute then starts a new cached set for
 * page 1 or lower, or appends for later pages, and passes the key and both counts to the listener.
 * On failure the list is null, the page fields keep their earlier values, and that null still goes
 * through the same cache call.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.Process;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.ActivityStackCounter;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

import java.util.ArrayList;
import java.util.Date;

public class MilanLocationsHavingLoader extends MilanLocationsBaseLoader {

	private String _keywords;

	public MilanLocationsHavingLoader(MilanApp app, 
			LoadingDataInterfaces.LoadingLocationListDataListener listener, 
			String keywords, 
			String group, 
			Integer page) {
		
		this._app = app;
		this._listener = listener;
		this._keywords = keywords;
		// The group doubles as the key for listener callbacks and for the cache.
		this._key = group;
		this._page = page;
		
	} // End MilanLocationsHavingLoader constructor.
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		if (_listener != null) {
			_listener.onPreExecute(_key);
		}
		
	} // End onPreExecute.

	@Override
	protected ArrayList<Loc> doInBackground(Void... params) {
		
		ArrayList<Loc> list = null;
		
		try {
			
			Process.setThreadPriority(8);
			
			String url = UrlUtil_Extended.composeLocationsHavingUrl(_app, _keywords, _key, 4, _page, _app.useJSON());
			
			LocationsJSONParser locJSONParser = new LocationsJSONParser(url, _app);
			
			list = locJSONParser.parse();
			
			// A metadata value that isn't an Integer makes the cast throw, and the catch below
			// reports it.
			_page =  ((Integer)(locJSONParser.getMetaData().get("metadata_page"))).intValue();
			_pages = ((Integer)(locJSONParser.getMetaData().get("metadata_pages"))).intValue();
		
		} catch (Exception ex) {
			
			// onProgressUpdate is called directly here instead of through publishProgress, so it
			// runs on the worker thread right away.
			onProgressUpdate(new String[] {"Error Loading Locations Having: " + ex.getMessage()});
			list = null;
			
		} // End try-catch.
		
		return list;
		
	} // End doInBackground method.
	
	protected void onProgressUpdate(String... values) {
		    		
		super.onProgressUpdate(values);
		
		if (_listener != null) {
			
    		final String msg = values[0];
    		
    		try {
    			
    			// Called from the background thread as well, so the listener is notified on the UI thread.
    			ActivityStackCounter.getInstance().getTopLevelActivity().runOnUiThread(new Runnable() {
    				public void run() {
    					_listener.onProgressUpdate(_key, msg);
    				} // End run method.
    			}); // End ActivityStackCounter.getInstance().getTopLevelActivity().runOnUiThread.    			
    			
    		} catch (Exception e) {
    			
    			// If no top-level activity is available or posting fails, the message is only
    			// logged together with its key.
    			Log.e("MilanLocationsHavingLoader", msg + "\n For Key " + _key);
    			
    		} // End try-catch.
    		
		} // End if.
		
    } // End onProgressUpdate method.
    
    protected void onPostExecute(ArrayList<Loc> result) {
    	
    	super.onPostExecute(result);
    	
    	// Example: metadata page 3 appends to the set for the key; page 1 starts a new set stamped
    	// with the current date.
    	if (_page > 1) {
    		LocationsListsCacheManager.getInstance().addMoreToSet(_key, result, _page, _pages);
    	} else {
    		LocationsListsCacheManager.getInstance().addLocationDataSet(_key, result, new Date(), _page, _pages);
    	} // End if-else.
    	
    	if (_listener != null) {
    		_listener.onPostExecute(_key, _page, _pages);
    	} // End if.
    	
    } // End onPostExecute.
	
} // End MilanLocationsHavingLoader class.
