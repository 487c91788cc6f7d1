/*
 * Loads one offer or product, identified by offer, location and server ids, on a worker thread and
 * reports the outcome through a LoadingGCMOfferProdListener whose callbacks run on the main
 * thread. Each call to loadGCMOfferProd first shuts down any earlier pool through cancelLoading,
 * then builds a fresh static pool and submits a single runnable, so only the latest request stays
 * active. The runnable builds the URL, posts onStart through the top-level activity, parses the
 * response with the JSON or XML parser, and posts onComplete or onError.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.OfferXmlParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ActivityStackCounter;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MilanGCMPromoProdLoader {
    private static final String MY_DEBUG_TAG = "MilanGCMPromoProdLoader";
    /**
     * Shared across calls; it is replaced on every load and set to null by cancelLoading.
     */
    private static ThreadPoolExecutor mloadThreadPool;

    public static void loadGCMOfferProd(final String offer_id,final String location_id,final String server_id, final Boolean isProduct, final LoadingGCMOfferProdListener listener) {

        cancelLoading();


        //Instantiates the queue of Runnables
        BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();

        // The core and maximum sizes both equal the processor count, though each pool receives
        // only one task.
        int NUMBER_OF_CORES =  Runtime.getRuntime().availableProcessors();
        // Sets the amount of time an idle thread waits before terminating
        int KEEP_ALIVE_TIME = 2;
        // Sets the Time Unit to seconds
        TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

        // Creates a thread pool manager
        mloadThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES,       // Initial pool size
                NUMBER_OF_CORES,       // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mDecodeWorkQueue);

        Runnable loadRunnable= new Runnable() {

            public void run() {
                try {
                    MilanApp milanapp = MilanApp.getInstance();
                    // If this is null, runOnUiThread throws and the outer catch reports the error
                    // to the listener on the main thread.
                    final Activity activity = ActivityStackCounter.getInstance().getTopLevelActivity();
                    // Moves the current Thread into the background
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    // building our url
                    String str_url;
                    // isProduct selects the product or the offer URL; both take the same three ids
                    // and the app's format flag.
                    if (isProduct){
                        str_url = UrlUtil.composeProductUrl(milanapp, offer_id,location_id,server_id, milanapp.useJSON());
                    }else{
                        str_url = UrlUtil.composeOfferUrl(milanapp, offer_id,location_id,server_id, milanapp.useJSON());
                    }


                    // onStart is posted only after the URL has been built, so a failure before
                    // this point reaches the listener as onError with no preceding onStart.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Log.d(MY_DEBUG_TAG, "Starting Load Offer or Product: " + offer_id);
                                if (listener!=null)
                                    listener.onStart();
                            } catch (Exception e) {

                                Log.e("MilanGCMPromoProdLoader:Offer or Product Loader Thread", (e.getMessage() != null)? e.getMessage() : "Null Exception in pre download task");
                            }

                        }
                    });

                    Offer offer=new Offer();
                    // parsing data
                    if (milanapp.useJSON()){
                        OffersJSONParser offersJSONParser = new OffersJSONParser(str_url, milanapp);
                        ArrayList<Offer> offers=offersJSONParser.parse();
                        // An empty JSON result keeps the fresh Offer created above, which then
                        // goes through the same id check as any other result.
                        if (offers.size()>0)
                            offer=offers.get(0);
                    }else {
                        OfferXmlParser offerXmlParser = new OfferXmlParser(str_url, milanapp);
                        offer =offerXmlParser.parse();
                    }

                    final Offer return_offer = offer;


                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Log.d(MY_DEBUG_TAG, "Finished Loading Offer or Product: " + offer_id);
                                if(listener!=null){
                                    // An id of -1 is treated as no offer and is reported as
                                    // onError with an empty message.
                                    if (return_offer.getId() != -1){
                                        if (return_offer.getTimed()==null)
                                            return_offer.setTimed("false");
                                        listener.onComplete(return_offer);
                                    }else{
                                        listener.onError("");
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("MilanGCMPromoProdLoader:Offer or Product Loader Thread", (e.getMessage() != null)? e.getMessage() : "Null Exception in post download task");
                                if(listener!=null)
                                    listener.onError(e.getMessage());
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.e("MilanGCMPromoProdLoader:Location Loader Thread", (e.getMessage() != null)? e.getMessage() : "Null Exception in post download task");
                    final String error = e.getMessage();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (listener!=null)
                                listener.onError(error);
                        }
                    });
                }
            }
        };
        mloadThreadPool.execute(loadRunnable);

    }

    /**
     * shutdownNow interrupts the running load, but callbacks already posted to the main thread
     * still run, and any exception from the shutdown is swallowed.
     */
    public static void cancelLoading(){
        try{
            if (mloadThreadPool!=null && !mloadThreadPool.isShutdown()) {
                mloadThreadPool.shutdownNow();
                mloadThreadPool=null;
            }
        }catch(Exception e){}
    }


    /**
     * Callbacks arrive in the order onStart, then onComplete or onError, each on the main thread;
     * onError can arrive without onStart when building the URL or reaching the activity fails.
     */
    public interface LoadingGCMOfferProdListener {

        public void onStart();
        public void onComplete(Offer offer);
        public void onError(String error);
    }

}
