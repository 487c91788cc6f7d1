/*
 * Fetches one page of offers for a set of favorite ids in the background, in JSON or XML according
 * to the app setting, gives any offer with no timed value the value "false", and stores the result
 * in FavoriteOffersListManager. Progress and errors reach the optional listener on the UI thread.
 * onPostExecute follows every run that is not cancelled, including a failed one.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

public class MilanFavoriteOffersLoader extends AsyncTask<Object, String, Void> {

    private MilanApp _app;
    LoadingDataInterfaces.LoadingDataListener _listener;

    public MilanFavoriteOffersLoader(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener) {
        _app = app;
        _listener=listener;
    }

    public void setListener(LoadingDataInterfaces.LoadingDataListener _listener) {
        this._listener = _listener;
    }

    /**
     * Cancels only while the task is running; cancel(true) may interrupt the network call, and a
     * cancelled task skips onPostExecute.
     */
    public void cancelLoading(){
        if(this.getStatus()== Status.RUNNING){
            this.cancel(true);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(_listener!=null){
            _listener.onPreExecute();
        }
    }

    @Override
    protected Void doInBackground(Object... params) {
        try {
            android.os.Process.setThreadPriority(8);
            // Callers must pass the ids as Object[], then the page number and the results per page
            // as Integer, in that order; anything else throws and is reported as an error.
            Object[] ids=(Object[])params[0];
            int pageNumber=(Integer)params[1];
            int resultsPerPage=(Integer)params[2];
            String url= UrlUtil.composeFavoriteOffersUrl(_app,ids,pageNumber,resultsPerPage, _app.useJSON());
            ArrayList<Offer> offers=new ArrayList<Offer>();
            if (_app.useJSON()){
                OffersJSONParser offersJSONParser=new OffersJSONParser(url,_app);
                offers.addAll(offersJSONParser.parse());
            }else{
                OffersXmlParser offersXmlParser=new OffersXmlParser(url,_app);
                offers.addAll(offersXmlParser.parse());
            }

            for (Offer offer:offers) {
                if (offer.getTimed()==null)
                    offer.setTimed("false");

            }
            // The same listener is passed to the manager's getInstance, and the list is stored
            // only when the whole fetch has succeeded.
            FavoriteOffersListManager.getInstance(_app, _listener).setOfferList(offers);
        } catch (Exception ex) {
            // Reported through publishProgress so the listener is called on the UI thread.
            publishProgress("Error Loading Favorites: " + ex.getMessage());
        }
        return null;
    }

    protected void onProgressUpdate(String... args) {
        super.onProgressUpdate(args);
        if(_listener!=null){
            _listener.onProgressUpdate(args[0]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // execute cleaner to make sure our area is fresh
        new MilanLocationCacheCleaner(true).execute();

        if(_listener!=null){
            _listener.onPostExecute();
        }
    }

}
