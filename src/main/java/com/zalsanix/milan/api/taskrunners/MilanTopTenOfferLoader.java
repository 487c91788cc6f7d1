/*
 * Fetches one page of offers in the background, parses it as JSON or XML depending on the
 * application setting, and replaces the shared offer list with the result. It looks up the
 * listener from MilanTaskRunnerManager at pre- and post-execute instead of storing one, so
 * listener changes made through the manager reach a task that is already running. After loading it
 * starts a location cache cleaner.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

public class MilanTopTenOfferLoader extends AsyncTask<Void, String, Void>{

	private MilanApp _app;
	private MilanTaskRunnerManager _runnerManager;
	int _pageNum = 0;
	
	public MilanTopTenOfferLoader(MilanApp application, int page)
	{
		_pageNum = page;
		_app = application;
		// With a non-null application this returns the existing manager, or creates one if none
		// exists.
		_runnerManager = MilanTaskRunnerManager.getInstance(_app);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if (_runnerManager.getTopTenOffersListener() != null)
		{
			_runnerManager.getTopTenOffersListener().onPreExecute();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try
      	{
			android.os.Process.setThreadPriority (8);
			// Incremented on the background thread, so a manager call with page 0 puts page 1 in
			// the URL.
			_pageNum += 1;
			
			boolean hasArea = false;
			
			String area = LocationSettingsPersistor.restoreArea(_app);
			if ((area != null) && (area.length() > 0)) 
			{
				hasArea = true;
			}
			
			boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
			String urlString = "";
			//only when both area and useArea are set does url need to compose with area parameter 
			if (hasArea && useArea) 
			{
				urlString = UrlUtil.composeOffersUrl(_app, _pageNum, area);				
			} 
			else 
			{
				// Without an area, the URL builder is told whether JSON is in use; the area form
				// takes no such flag.
				urlString = UrlUtil.composeOffersUrl(_app, _pageNum,
						_app.useJSON());
			}

			ArrayList<Offer> offersList = new ArrayList<Offer>();
			
			if (_app.useJSON() == true) 
			{
				OffersJSONParser offersJSON_Parser = new OffersJSONParser(urlString,
						_app);

				offersList.addAll(offersJSON_Parser.parse());
			}
			else 
			{
				OffersXmlParser offersXmlParser = new OffersXmlParser(urlString,
						_app);
				offersList.addAll(offersXmlParser.parse());

			}

			// Reached only when parsing succeeded; on any exception the previous offer list stays
			// in place.
			OfferListManager.getInstance().setOfferList(offersList);
			Log.i("ARRAY", "" + OfferListManager.getInstance().getOfferList().size());
      	}
      	catch (Exception e) 
      	{
      		// Failures are only logged: onPostExecute still runs, and the listener sees a normal
      		// completion.
      		Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
      		e.printStackTrace();
      	}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// fire location cache cleaner in background
		MilanLocationCacheCleaner locationCacheCleaner = new MilanLocationCacheCleaner(true);
		locationCacheCleaner.execute();

		if (_runnerManager.getTopTenOffersListener() != null)
		{
			_runnerManager.getTopTenOffersListener().onPostExecute();
		}
	}
}
