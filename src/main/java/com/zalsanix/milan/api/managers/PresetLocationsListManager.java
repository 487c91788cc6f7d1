/*
 * Holds a three-level table of preset locations, mapping state to area to a list of cities, shared
 * through a single instance. startLoadingPresetLocations runs the inner PresetLocationsLoader,
 * which resolves a URL from a string resource, parses it off the UI thread and replaces the table.
 * When it finishes it sets hasList and notifies the current listener. Errors go to the listener's
 * onProgressUpdate, or to a Toast when there is no listener. The getters read the table and return
 * copies of its key sets or city lists. Later getInstance calls rebind app and listener when those
 * arguments are non-null.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.parsers.PresetLocationsXMLParser;
import com.zalsanix.milan.api.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @class Static Singleton Instance Class to Hold Preset Locations.
 * 
 */
public class PresetLocationsListManager {
	
	/**
	 * Maps state to a map of area to cities. It starts empty and insertion-ordered, and is
	 * replaced wholesale by the parser's result during a load.
	 */
	private Map<String, Map<String, ArrayList<String>>> _presetLocations;
	private LoadingDataInterfaces.LoadingDataListener _listener;
	/**
	 * Written only by onPostExecute and by destroyInstance, so it stays false until a load ends
	 * with a non-empty table.
	 */
	private boolean hasList;
	private PresetLocationsLoader presetLocationsLoader;
	MilanApp _app;
	
	
	/**
	 * A null app or listener leaves that field unset.
	 */
	private PresetLocationsListManager(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener) {
		
		this.hasList = false;
		
		if(app != null) {
			this._app = app;
		}
		
		if(listener != null) {
			this._listener = listener;
		}
		
		this._presetLocations = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, ArrayList<String>>>());
		
	}
	
	
	private static PresetLocationsListManager instance = null;
	/**
	 * On later calls a non-null listener or app replaces the stored one, so the newest caller gets
	 * the callbacks; passing null keeps the previous value.
	 */
	public static PresetLocationsListManager getInstance(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener) {
		
		if(PresetLocationsListManager.instance == null) {
			PresetLocationsListManager.instance = new PresetLocationsListManager(app, listener);
		} else {
			
			if(listener != null) {
				PresetLocationsListManager.instance._listener = listener;
			}
			
			if(app != null) {
				PresetLocationsListManager.instance._app = app;
			}
			
		}
		
		return PresetLocationsListManager.instance;
		
	}
	
	
	public void setLoadingLocationsListener(LoadingDataInterfaces.LoadingDataListener listener) {
		
		this._listener = listener;
		
	}
	
	
	public boolean getHasList() {
		return this.hasList;
	}
	
	
	/**
	 * The state must be a key of the table, for example one returned by getStates.
	 */
	public boolean getHasAreas(String state) {
		
		return !this._presetLocations.get(state).isEmpty();
		
	}
	
	
	/**
	 * True only when the state has areas, the named area exists in it and its city list is
	 * non-empty. The state must be a key of the table.
	 */
	public boolean getHasCities(String area, String state) {
		
		if(!this._presetLocations.get(state).isEmpty() && 
				this._presetLocations.get(state).get(area) != null &&
				!this._presetLocations.get(state).get(area).isEmpty()) {
			return true;
		}
		
		return false;
		
	}
	
	
	/**
	 * Returns a new list, so callers can change it without touching the table. The order follows
	 * the map's iteration order.
	 */
	public ArrayList<String> getStates() {
		return new ArrayList<String>(this._presetLocations.keySet());
	}
	
	
	public ArrayList<String> getAreas(String state) {
		return new ArrayList<String>(this._presetLocations.get(state).keySet());
	}
	
	
	/**
	 * A copy of the area's city list.
	 */
	public ArrayList<String> getCities(String area, String state) {
		return new ArrayList<String>(this._presetLocations.get(state).get(area));
	}
	
	
	/**
	 * A new loader is created on each call because an AsyncTask can only execute once; one still
	 * running is cancelled first.
	 */
	public void startLoadingPresetLocations() {
		
		if(this.presetLocationsLoader != null && this.presetLocationsLoader.getStatus() == AsyncTask.Status.RUNNING) {
			this.presetLocationsLoader.cancel(true);
		}
		
		this.presetLocationsLoader = new PresetLocationsLoader();
		this.presetLocationsLoader.execute();
		
	}
	
	
	public boolean isLoadingLocations() {
		
		if(this.presetLocationsLoader != null && this.presetLocationsLoader.getStatus() == AsyncTask.Status.RUNNING) {
			return true;
		}
		
		return false;
		
	}
	
	
	/**
	 * Cancels a running loader, clears the table and flag, and drops the singleton so getInstance
	 * builds a new one.
	 */
	public static void destroyInstance() {
		
		PresetLocationsListManager.instance._presetLocations = null;
		PresetLocationsListManager.instance.hasList = false;
		if(PresetLocationsListManager.instance.presetLocationsLoader != null) {
			if(PresetLocationsListManager.instance.presetLocationsLoader.getStatus() == AsyncTask.Status.RUNNING) {
				PresetLocationsListManager.instance.presetLocationsLoader.cancel(true);
			}
			
			PresetLocationsListManager.instance.presetLocationsLoader = null;
		}
		PresetLocationsListManager.instance = null;
	}
	
	
	/**
	 * Takes no parameters and publishes String progress messages that are shown as errors.
	 */
	private class PresetLocationsLoader extends AsyncTask<Void, String, Void> {

		String url;
		
		
		/**
		 * Finds the app package's generated R$string class by reflection, so this code can read
		 * the app's "app_preset_locations_url" string without a compile-time R. If that class is
		 * missing, url stays empty, the error is reported at once on the constructing thread and
		 * the task is marked cancelled.
		 */
		public PresetLocationsLoader() {
			this.url = "";
			try {
				Class<?> R = Class.forName(PresetLocationsListManager.this._app.getPackageName() + ".R$string");
				this.url = PresetLocationsListManager.this._app.getString(ResourceUtils.getResourceByName(R, "app_preset_locations_url"));
			} catch(ClassNotFoundException e) {
				e.printStackTrace();
				
				if(PresetLocationsListManager.this._listener != null) {
					PresetLocationsListManager.this._listener.onProgressUpdate(
	    						"Error Loading Preset Locations: " + e.getMessage());
	    			} else {
	    				Toast.makeText(PresetLocationsListManager.this._app, 
	    						"Preset Locations Parser Error: " + e.getMessage(), 
	    						Toast.LENGTH_LONG).show();
	    			}
				
				//cancel this process
				this.cancel(true);
				
			}
			
		}
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(PresetLocationsListManager.this._listener != null) {
				PresetLocationsListManager.this._listener.onPreExecute();
			}
			
		}
		
		
		/**
		 * Parsing runs on the worker thread. Any exception becomes a progress message because the
		 * listener and Toast are reached on the UI thread through publishProgress. After a failure
		 * the previous table is kept.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				PresetLocationsXMLParser locations_parser = new PresetLocationsXMLParser(this.url, PresetLocationsListManager.this._app);
				PresetLocationsListManager.this._presetLocations = locations_parser.parse();
			} catch(Exception e) {
				// Reported on the UI thread through onProgressUpdate.
				publishProgress("Preset Locations Parser Error: " + e.getMessage());
			}
			
			return null;
			
		}
		
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first message is used, because each publishProgress call here sends exactly
			// one.
			super.onProgressUpdate(values);
			
			if(PresetLocationsListManager.this._listener != null) {
				PresetLocationsListManager.this._listener.onProgressUpdate(values[0]);
			} else {
				Toast.makeText(PresetLocationsListManager.this._app, values[0], Toast.LENGTH_LONG).show();
			}
			
		}
		
		
		/**
		 * hasList is set before the listener is told, so the listener's onPostExecute already sees
		 * the new getHasList value.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(!PresetLocationsListManager.this._presetLocations.isEmpty()) {
				PresetLocationsListManager.this.hasList = true;
			} else {
				PresetLocationsListManager.this.hasList = false;
			}
			
			if(PresetLocationsListManager.this._listener != null) {
				PresetLocationsListManager.this._listener.onPostExecute();
			}
			
		}
		
		
	}

}
