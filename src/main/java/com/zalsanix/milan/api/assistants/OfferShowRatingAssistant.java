/*
 * Posts a rating of an offer to the ratings endpoint in the background. Each public post method
 * builds the endpoint URL and an XML rating body from the app's campaign ID, the offer and a fixed
 * rating value. It then passes these, with the app's login name and password, to postRating.
 * postRating queues a PostRatingTask on a new thread pool and returns at once. The task's result
 * reaches the caller through PostRatingListener, on the UI thread of the top activity.
 */
package com.zalsanix.milan.api.assistants;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OfferShowRatingAssistant {
	private static final String TAG = "OfferShowAssistant";
	/**
	 * Rating values are sent as text inside the value element; positive and negative sit
	 * symmetrically around the neutral "0".
	 */
	private static final String POSITIVE_RATING = "5.0";
	private static final String NEUTRAL_RATING = "0";
	private static final String NEGATIVE_RATING = "-5.0";
	
	
	/**
	 * Builds the body by plain concatenation inside a rating element, in this order: offer ID,
	 * campaign ID, rating value, device UUID, category ID. Values are appended as they are, so a
	 * null object value appears as the text null.
	 */
	private static String composeOfferRatingXmlContent(MilanApp app, Offer offer, String campaignId, String ratingValue){
		 StringBuffer offerRatingXmlBodyBuffer = new StringBuffer();
		 offerRatingXmlBodyBuffer.append("<rating>");
		 offerRatingXmlBodyBuffer.append("<offer_id>");
		 offerRatingXmlBodyBuffer.append(offer.getId());
		 offerRatingXmlBodyBuffer.append("</offer_id>");
		 offerRatingXmlBodyBuffer.append("<campaign_id>");
		 offerRatingXmlBodyBuffer.append(campaignId);
		 offerRatingXmlBodyBuffer.append("</campaign_id>");
		 offerRatingXmlBodyBuffer.append("<value>");
		 offerRatingXmlBodyBuffer.append(ratingValue);
		 offerRatingXmlBodyBuffer.append("</value>");
		 offerRatingXmlBodyBuffer.append("<udid>");
		 offerRatingXmlBodyBuffer.append(DeviceUtil.getUUID(app));
		 offerRatingXmlBodyBuffer.append("</udid>");
		 offerRatingXmlBodyBuffer.append("<category_id>");
		 offerRatingXmlBodyBuffer.append(offer.getCategory_id());
		 offerRatingXmlBodyBuffer.append("</category_id>");
		 offerRatingXmlBodyBuffer.append("</rating>");
		 Log.d(TAG, "@ composeOfferXmlContent: "+offerRatingXmlBodyBuffer.toString());
		 return offerRatingXmlBodyBuffer.toString();
	}
	
	
	/**
	 * Returns before the post completes; the caller learns the outcome only through the listener.
	 */
	private static void postRating(String url, String xml, String username, String password, PostRatingListener listener){
		// Instantiates a queue of Runnables as a blocking queue //
        BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();

        // Gets the number of available cores
        // (not always the same as the maximum number of cores)
        int NUMBER_OF_CORES =
                Runtime.getRuntime().availableProcessors();
        // Sets the amount of time an idle thread waits before terminating
        int KEEP_ALIVE_TIME = 1;
        // Sets the Time Unit to seconds
        TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

        // Creates a thread pool manager
        ThreadPoolExecutor mDecodeThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES,       // Initial pool size
                NUMBER_OF_CORES,       // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mDecodeWorkQueue);

        mDecodeThreadPool.execute(new PostRatingTask(xml, url, username, password, listener));
        // The pool serves a single task; let its thread end once the task is done
        mDecodeThreadPool.shutdown();
	}
	
	/**
	 * Sends NEUTRAL_RATING; postPositiveRating and postNegativeRating differ only in the rating
	 * value they pass.
	 */
	public static void postNeutralRating(MilanApp app, Offer offer, PostRatingListener listener){
		String url = UrlUtil.composeOfferRatingsUrl(app);
		String xml = composeOfferRatingXmlContent(app, offer, app.getCampaignId(), NEUTRAL_RATING);
		
		postRating(url, xml, app.getMilanUserName(), app.getMilanPassword(), listener);
	}
	
	public static void postPositiveRating(MilanApp app, Offer offer, PostRatingListener listener){
		String url = UrlUtil.composeOfferRatingsUrl(app);
		String xml = composeOfferRatingXmlContent(app, offer, app.getCampaignId(), POSITIVE_RATING);
		
		postRating(url, xml, app.getMilanUserName(), app.getMilanPassword(), listener);
	}
	
	public static void postNegativeRating(MilanApp app, Offer offer, PostRatingListener listener){
		String url = UrlUtil.composeOfferRatingsUrl(app);
		String xml = composeOfferRatingXmlContent(app, offer, app.getCampaignId(), NEGATIVE_RATING);
		
		postRating(url, xml, app.getMilanUserName(), app.getMilanPassword(), listener);
	}
	
	
	/**
	 * Gets true when the server answered with a success status, and false for any other status or
	 * a caught exception. It is not called when no activity is on top.
	 */
	public static interface PostRatingListener{
		void onPostFinished(boolean isPostSuccessful);
	}
	
}
