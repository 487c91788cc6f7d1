/*
 * Shared fields and cancellation for loaders that return a list of Loc. Subclasses set the key,
 * page, app and listener and override doInBackground, which returns null here.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;

public class MilanLocationsBaseLoader extends
		AsyncTask<Void, String, ArrayList<Loc>> {

	protected String _key;
	protected int _page;
	protected int _pages;
	protected LoadingDataInterfaces.LoadingLocationListDataListener _listener;	
	protected MilanApp _app;
		
	public void setListener (LoadingDataInterfaces.LoadingLocationListDataListener listener) {
		
		this._listener = listener;
		
	} // End setListener.
	
	public void cancelLoading () {    	
		
		// Only a running task is cancelled; a pending or finished one is left as it is.
		if (getStatus() == (AsyncTask.Status.RUNNING)) {
			
			this.cancel(true);
			
		} // End if.
		
	} // End cancelLoading.
	
	@Override
	protected ArrayList<Loc> doInBackground(Void... params) {
		
		return null;
		
	}

}
