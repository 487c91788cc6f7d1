/*
 * Fetches campaign slide data off the main thread and stores the parsed list in the shared
 * CampaignPicturesManager, passing the AsyncTask lifecycle callbacks on to an optional listener.
 * The background step picks the URL from saved location settings, parses the response and hands
 * the result to the manager itself. onPostExecute only notifies the listener. setListener can swap
 * the listener, so each callback goes to whichever listener is set when it fires.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.parsers.CampaignPicturesXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.UrlUtil;

/**
 * 
 * AsyncTask that loads Campaign Pictures for the application
 *
 */
public class MilanCampaignPicturesLoader extends AsyncTask<Object, String, Void>
{

    MilanApp _app;

    LoadingDataInterfaces.LoadingDataListener _listener;

    public MilanCampaignPicturesLoader(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener)
    {
        _app = app;
        _listener = listener;
    }

    public void setListener(LoadingDataInterfaces.LoadingDataListener listener)
    {
        _listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (_listener != null)
            _listener.onPreExecute();
    }
    
    
    
    // load in background
    @Override
    protected Void doInBackground(Object... params)
    {
        // lower the priority of the loading thread
        android.os.Process.setThreadPriority(8);

        boolean hasArea = false;
        String area = LocationSettingsPersistor.restoreArea(_app);
        // An area counts only when the saved value is non-null and non-empty. Otherwise the URL
        // without an area is used, even if using the area is enabled.
        hasArea = (area != null && area.length() > 0) ? true : false;

        boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);

        String url;
        if (hasArea && useArea)
        {
            url = UrlUtil.composeOfferSlidesUrl(_app, area);
        }
        else
        {
            url = UrlUtil.composeOfferSlidesUrl(_app);
        }
        
        CampaignPicturesXmlParser campaignPicsXmlParser = new CampaignPicturesXmlParser(url, _app);
        
        // The manager is updated here, on the background thread, before onPostExecute runs.
        CampaignPicturesManager.getInstance().setCampaignPictureList(campaignPicsXmlParser.parse());

        return null;
    }

    
    
    // called after progress update is published (if at least one occured)
    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
        if (_listener != null)
            _listener.onProgressUpdate(values[0]);
    }

    // called after loading has finished; notifies the listener
    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        
        
        if (_listener != null)
            _listener.onPostExecute();
    }

}
