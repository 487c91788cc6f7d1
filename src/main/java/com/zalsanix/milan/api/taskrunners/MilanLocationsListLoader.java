/*
 * Loads one page of locations for a category, parsed as JSON, and stores it in
 * LocationsListsCacheManager under a key built from the category's parent id and id. The page
 * numbers are taken from the response metadata and decide whether the cached set is started or
 * extended. The key and the page counts then go to the listener. On error, a message is sent
 * through publishProgress and the list is null.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.Process;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;
import java.util.Date;

public class MilanLocationsListLoader extends MilanLocationsBaseLoader {

	private Category _cat;
			
	public MilanLocationsListLoader(LoadingDataInterfaces.LoadingLocationListDataListener listener, Category cat, MilanApp app, int pageNumber) {
		
		this._app = app;
		// The requested page is used as given, not incremented, and is later overwritten by the
		// response metadata.
		this._page = pageNumber;
		this._cat = cat;
		// Example: parent id 3 and id 12 give the key "3~12", used by both the callbacks and the
		// cache.
		this._key = String.format("%s~%s", new Object[]{String.valueOf(this._cat.getParent_id()), String.valueOf(this._cat.getId())});
	    this._listener = listener;
	    
	} // End constructor.
	
	protected void onPreExecute() { 
		
    	super.onPreExecute();
    	    	
    	if (_listener != null) {
    		_listener.onPreExecute(_key);
    	} // End if.
	    	    	
    } // End onPreExecute.
	
	@Override
	protected ArrayList<Loc> doInBackground(Void... params) {
		
		ArrayList<Loc> list = null;
		
		try {
			
			Process.setThreadPriority(8);
			
			String url = UrlUtil.composeLocationsUrl(_app, this._cat.getId(), this._page, _app.useJSON());
			
			LocationsJSONParser locJSONParser = new LocationsJSONParser(url, _app);
			
			list = locJSONParser.parse();
			
			_page =  ((Integer)(locJSONParser.getMetaData().get("metadata_page"))).intValue();
			_pages = ((Integer)(locJSONParser.getMetaData().get("metadata_pages"))).intValue();
			
		} catch (Exception e) {
		
		// publishProgress hands the message to onProgressUpdate on the UI thread.
		publishProgress("Error: " + e.getMessage()+ " - while generating the list.");
		list = null;
		
		} // End try-catch.
		
		return list; 	
		
	} // End doInBackground.
	
	protected void onProgressUpdate(String... values) {
	    		
		super.onProgressUpdate(values);
		
		if (_listener != null) {
			_listener.onProgressUpdate(_key, values[0]);
		} // End if.
		
    } // End onProgressUpdate.
    
    protected void onPostExecute(ArrayList<Loc> result) {
    	
    	super.onPostExecute(result);
    	
    	// Only exactly 1 starts a fresh set; any other value, 0 included, appends to the existing
    	// one.
    	if (_page == 1) {
    		LocationsListsCacheManager.getInstance().addLocationDataSet(_key, result, new Date(), _page, _pages);
    	} else {
    		LocationsListsCacheManager.getInstance().addMoreToSet(_key, result, _page, _pages);
    	} // End if-else.
    	
    	if (_listener != null) {
    		_listener.onPostExecute(_key, _page, _pages);
    	} // End if.
    	
    } // End onPostExecute.

} // End MilanLocationsListLoader class.
