/*
 * Keeps the shared list of saved locations and coordinates syncing them with the server.
 * updateSavedLocationsToServer sends the locally persisted ids through
 * MilanUpdateSavedLocationsLoader. When that finishes, its internal listener starts
 * updateSavedLocationsFromServer, which runs MilanSavedLocationsLoader. Both internal listeners
 * forward events to the caller's LoadingSavedLocationsListener, tagging start and end with
 * UPDATE_TO_SERVER or UPDATE_FROM_SERVER so one listener can tell the steps apart. On a fetch
 * while initialLoad is set and no ids are stored, the ids of locationList are persisted as the
 * starting set.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.persistence.SavedLocationsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanSavedLocationsLoader;
import com.zalsanix.milan.api.taskrunners.MilanUpdateSavedLocationsLoader;

import java.util.ArrayList;

/**
 * 
 * @description Manager Class Use to Hold onto a List
 * of Current Saved Locations. Provides Method to Return
 * Full List of Saved Locations as well has Methods to
 * Update Saved Locations On Server and Update Location
 * Data From Server.
 *
 */
public class SavedLocationsListManager {
	
	
	/**
	 * Stays the same object for the instance's life, because setLocationList copies into it.
	 * References from getLocationList therefore see every update.
	 */
	private ArrayList<Loc> locationList;
	/**
	 * The outside callback, replaced by the overloads that take a listener. When it is null,
	 * events are dropped.
	 */
	private LoadingSavedLocationsListener _listener;
	private MilanSavedLocationsLoader savedLocationsLoader;
	private MilanUpdateSavedLocationsLoader updateLocationsLoader;
	
	/**
	 * True until the first time ids are seeded into the persistor, and only the from-server
	 * listener clears it.
	 */
	private Boolean initialLoad;
	
	/**
	 * Passed to the outside listener to say which step an event belongs to.
	 */
	public static final int UPDATE_TO_SERVER = 0,
							UPDATE_FROM_SERVER = 1;
	
	private MilanApp _app;
	
	
	
	
	private SavedLocationsListManager(MilanApp app) {
		this._app = app;
		this.locationList = new ArrayList<Loc>();
		this.initialLoad = true;
		
	}
	
	
	private static SavedLocationsListManager instance = null;
	public static SavedLocationsListManager getInstance(MilanApp app) {
		
		if(SavedLocationsListManager.instance == null) {
			SavedLocationsListManager.instance = new SavedLocationsListManager(app);
		}
		
		return SavedLocationsListManager.instance;
		
	}
	
	
	/**
	 * Uses clear and addAll instead of reassigning, so lists already handed out stay current.
	 */
	public void setLocationList(ArrayList<Loc> loc_list) {
		this.locationList.clear();
		this.locationList.addAll(loc_list);
	}
	
	
	public boolean getHasList() {
		return !this.locationList.isEmpty();
	}
	
	
	public ArrayList<Loc> getLocationList() {
		return this.locationList;
	}
	
	
	public void setLoadingListener(LoadingSavedLocationsListener listener) {
		this._listener = listener;
	}
	
	
	/**
	 * The loader gets the internal listener, not the caller's, so id seeding runs before the
	 * caller hears onPostExecute.
	 */
	public void updateSavedLocationsFromServer() {

		if(this.savedLocationsLoader != null && this.savedLocationsLoader.getStatus() == AsyncTask.Status.RUNNING) {
			this.savedLocationsLoader.cancel(true);
		}
		
		this.savedLocationsLoader = new MilanSavedLocationsLoader(this._app, this._update_from_server_listener);
		this.savedLocationsLoader.execute();
		
	}
	
	
	/**
	 * Replaces the stored listener even when the argument is null.
	 */
	public void updateSavedLocationsFromServer(LoadingSavedLocationsListener listener) {
		this._listener = listener;
		
		this.updateSavedLocationsFromServer();
		
	}
	
	
	/**
	 * The persisted ids are passed to the loader as an Object array of execute parameters.
	 */
	public void updateSavedLocationsToServer() {
		
		if(this.updateLocationsLoader != null && this.updateLocationsLoader.getStatus() == AsyncTask.Status.RUNNING) {
			this.updateLocationsLoader.cancel(true);
		}
		
		this.updateLocationsLoader = new MilanUpdateSavedLocationsLoader(this._app, this._update_to_server_listener);
		this.updateLocationsLoader.execute(SavedLocationsPersistor.getAllIds(this._app).toArray());
		
		
	}
	
	
	public void updateSavedLocationsToServer(LoadingSavedLocationsListener listener) {
		this._listener = listener;
		
		this.updateSavedLocationsToServer();
		
	}
	
	
	/**
	 * Checks only the from-server fetch, not the to-server update.
	 */
	public boolean isLoadingLocations() {
		
		if(this.savedLocationsLoader != null && this.savedLocationsLoader.getStatus() == AsyncTask.Status.RUNNING) {
			return true;
		}
		
		return false;
		
	}
	
	
	/**
	 * Cancels only the fetch loader, through its own cancelLoading.
	 */
	public void cancelLoadingLocations() {
		
		if(this.savedLocationsLoader != null) {
			this.savedLocationsLoader.cancelLoading();
		}
		
	}
	
	
	private LoadingDataInterfaces.LoadingDataListener _update_from_server_listener = new LoadingDataInterfaces.LoadingDataListener() {
		
		@Override
		public void onProgressUpdate(String update) {
			if(SavedLocationsListManager.this._listener != null) {
				SavedLocationsListManager.this._listener.onProgressUpdate(update);
			}
		}
		
		@Override
		public void onPreExecute() {
			if(SavedLocationsListManager.this._listener != null) {
				SavedLocationsListManager.this._listener.onPreExecute(UPDATE_FROM_SERVER);
			}
		}
		
		@Override
		public void onPostExecute() {
			
			// Runs only while initialLoad is true and the persistor holds no ids. It then stores
			// the string ids of the current locationList. If ids already exist, nothing is written
			// and initialLoad stays true.
			if(SavedLocationsListManager.this.initialLoad && 
					SavedLocationsPersistor.getAllIds(SavedLocationsListManager.this._app).isEmpty()) {
				ArrayList<String> loc_ids = new ArrayList<String>();
				
				for(Loc loc : SavedLocationsListManager.this.locationList) {
					loc_ids.add(String.valueOf(loc.getId()));
				}
				
				SavedLocationsPersistor.addIds(SavedLocationsListManager.this._app, loc_ids);
				SavedLocationsListManager.this.initialLoad = false;
			}
			
			if(SavedLocationsListManager.this._listener != null) {
				SavedLocationsListManager.this._listener.onPostExecute(UPDATE_FROM_SERVER);
			}
		}
	};
	
	
	
	private LoadingDataInterfaces.LoadingDataListener _update_to_server_listener = new LoadingDataInterfaces.LoadingDataListener() {
		
		@Override
		public void onProgressUpdate(String update) {
			if(SavedLocationsListManager.this._listener != null) {
				SavedLocationsListManager.this._listener.onProgressUpdate(update);
			}
		}
		
		@Override
		public void onPreExecute() {
			if(SavedLocationsListManager.this._listener != null) {
				SavedLocationsListManager.this._listener.onPreExecute(UPDATE_TO_SERVER);
			}
		}
		
		// The caller is told the to-server step ended before the fetch starts, so the next event
		// it sees is onPreExecute with UPDATE_FROM_SERVER.
		@Override
		public void onPostExecute() {
			if(SavedLocationsListManager.this._listener != null) {
				SavedLocationsListManager.this._listener.onPostExecute(UPDATE_TO_SERVER);
			}
			
			// Now do what follows with next step in the Update Process
			SavedLocationsListManager.this.updateSavedLocationsFromServer();
			
		}
	};
	
	
	
	/**
	 * Clears in place, so lists handed out earlier also empty.
	 */
	public void destroyList() {
		this.locationList.clear();
	}
	
	
	/**
	 * Must be called only after getInstance has created an instance. It cancels a running fetch
	 * before dropping the singleton.
	 */
	public static void destroyInstance() {
		SavedLocationsListManager.instance.locationList = null;
		
		if(SavedLocationsListManager.instance.isLoadingLocations()) {
			SavedLocationsListManager.instance.cancelLoadingLocations();
		}
		
		SavedLocationsListManager.instance.savedLocationsLoader = null;
		SavedLocationsListManager.instance = null;
	}
	
	
	/**
	 * update_method_id is UPDATE_TO_SERVER or UPDATE_FROM_SERVER.
	 */
	public interface LoadingSavedLocationsListener {
		public void onProgressUpdate(String update);
		public void onPreExecute(int update_method_id);
		public void onPostExecute(int update_method_id);
	}
	
	
	
}
