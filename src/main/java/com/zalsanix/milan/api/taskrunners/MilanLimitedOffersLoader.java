/*
 * Fetches one page of time-limited offers in the background and replaces the list in
 * LimitedTimeOfferListManager with it; pages are never appended. Listener calls go to whatever
 * listener MilanTaskRunnerManager holds at each callback, not one stored here, so it can change
 * while the task runs. When the task finishes, it starts a MilanLocationCacheCleaner with clearAll
 * set before telling the listener it is done. Errors are only logged, and onPostExecute still runs
 * afterwards.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.UrlUtil;

public class MilanLimitedOffersLoader extends AsyncTask<Void, String, Void> {

	private MilanApp _app;
	/**
	 * Fetched once in the constructor; its listener getter is read again at every callback.
	 */
	MilanTaskRunnerManager _runnerManager;
	
	int _pageNum = 0;
	
	public MilanLimitedOffersLoader(MilanApp app, int pageNumber) {
		
		this._pageNum = pageNumber;
		this._app = app;
		this._runnerManager = MilanTaskRunnerManager.getInstance(this._app);
		
	}
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		if (_runnerManager.getLimitedOffersListener() != null) {
			_runnerManager.getLimitedOffersListener().onPreExecute();
		}
		
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			
			Process.setThreadPriority(8);
			// As in the guide loader, a constructor value of 0 requests page 1.
			_pageNum++;
			
			String area = LocationSettingsPersistor.restoreArea(_app);
			boolean hasArea = false;
			
			if (area == null || area.length() <= 0) { hasArea = false; }
			else { hasArea = true; }
			boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
			
			String url;
			
			// Only the branch without an area passes the JSON flag to the URL builder.
			if (hasArea && useArea) { url = UrlUtil.composeTimeLimitedDealsUrl(_app, _pageNum, area); } 
			else { url = UrlUtil.composeTimeLimitedDealsUrl(_app, _pageNum, _app.useJSON()); }
			
			LimitedTimeOfferListManager timeLimitedManager = LimitedTimeOfferListManager.getInstance();
			
			if (_app.useJSON()) {
				
				OffersJSONParser offersJSONParser = new OffersJSONParser(url, _app);
				
				// A later page replaces, not extends, the list, so loading page 2 drops the offers
				// of page 1.
				timeLimitedManager.setLimitedTimeOfferList(offersJSONParser.parse());
				
			} else {
				
				OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app);
				
				timeLimitedManager.setLimitedTimeOfferList(offersXmlParser.parse());
				
			} // End if-else.
			
			Log.i("ARRAY", "" + timeLimitedManager.getLimitedTimeOfferList().size());
			
		} catch (Exception e) {
			
			// String.valueOf turns a null exception message into the text "null" before it is
			// logged.
			Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
			e.printStackTrace();
			
		} // End try-catch.
		
		return null;
		
	} // END doInBackground.
	
	protected void onProgressUpdate(String... values) {
		
		super.onProgressUpdate(values);
		
	} // END onProgressUpdate.

	protected void onPostExecute(Void result) {
		
		super.onPostExecute(result);
		
		// Clearing the cached offer locations.
		(new MilanLocationCacheCleaner(true)).execute();
		
		// The cleaner runs on its own task, so the listener may be told the load is done before
		// the cache is cleared.
		if (_runnerManager.getLimitedOffersListener() != null) {
			_runnerManager.getLimitedOffersListener().onPostExecute();
		}
		
	} // END onPostExecute.

} // END MilanLimitedOffersLoader class.
