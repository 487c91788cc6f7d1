/*
 * Reports user activity (location clicks, offer clicks, phone-number taps and bulk location or
 * offer views) to a remote API as XML POST requests. Each public method starts a new AsyncTask, so
 * the work runs off the calling thread. Each task reads the current and real locations from
 * LocationLoader and the device id from DeviceUtil, then builds an XML body. It passes that body
 * to the shared runRequest helper, which sends it with the app's credentials. Results and failures
 * are only logged and never returned to the caller.
 */
package com.zalsanix.milan.api.utils;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class TrackUtil {
	/**
	 * Created on the first GetInstance call and reused after that; the class holds no other state,
	 * so every caller shares this one object.
	 */
	private static TrackUtil instance = null;
	private static final String MY_DEBUG_TAG = "Track Click Utils";
	
	/**
	 * Lazily builds the single instance; the private constructor makes this the only way to get
	 * one.
	 */
	public static TrackUtil GetInstance(){
		if (instance==null){
			instance = new TrackUtil();
		}
		return instance;
	}
	
	private TrackUtil(){
		
	}
	
	/**
	 * The arguments must stay in this order, because TrackLocationClickTask casts params[0], [1]
	 * and [2] to Loc, String and MilanApp. A fresh task is created on each call because an
	 * AsyncTask instance can be executed only once.
	 */
	public void trackLocationClick(Loc loc, String category_id, MilanApp app){
		new TrackLocationClickTask().execute(loc, category_id, app);
	}
	
	/**
	 * Only two arguments are passed here; the category id is taken from the Offer itself inside
	 * the task.
	 */
	public void trackOfferClick(Offer offer, MilanApp app){
		new TrackOfferClickTask().execute(offer, app);
	}
	
	public void trackPhoneNumberClick(Loc loc, String category_id, MilanApp app){
		new TrackPhoneClickTask().execute(loc, category_id, app);
	}
	
	/**
	 * The list is read later on a background thread, so the caller should not change it while the
	 * task may still be running.
	 */
	public void recordLocationsViewed(ArrayList<Loc> locs, String categoryId, MilanApp app){
		new RecordLocationsViewedTask().execute(locs,categoryId,app);
	}
	
	public void recordOffersViewed(ArrayList<String> offer_ids, String categoryId, MilanApp app){
		new RecordOffersViewedTask().execute(offer_ids,categoryId,app);
	}
	
	/**
	 * Posts one location_view record that covers many locations at once, sending the ids as a
	 * single comma-separated field.
	 */
	private class RecordLocationsViewedTask extends AsyncTask<Object, Void, Void>{
		@Override
		protected Void doInBackground(Object... params) {
			ArrayList<Loc> locs = (ArrayList<Loc>) params[0];
			String categoryId = (String) params[1];
			MilanApp app = (MilanApp) params[2];
			
			// userLocation is dereferenced below without a check, so the loader must already have
			// a current fix; realLocation may be null and is handled further down.
			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realLocation = LocationLoader.getInstance(app).getRealLocation();
			
			String str_url = app.getApiUrl()+"/api/brand/location_views/bulk_create.xml";		
			String xml="<location_view>";
			xml+="<phone_number>"+DeviceUtil.getUUID(app)+"</phone_number>";
			xml+="<location_ids>";
			// Puts a comma after every id except the one at the last index, so ids 4, 7 and 9
			// become "4,7,9".
			for (Loc loc : locs){
				if (locs.indexOf(loc)==locs.size()-1)
					xml+=loc.getId();
				else
					xml+=loc.getId()+",";
			}
			xml+="</location_ids>";
			xml+="<campaign_id>"+app.getCampaignId()+"</campaign_id>";
			xml+="<category_id>"+categoryId+"</category_id>";
			// Plain string concatenation prints doubles with Double.toString, so a latitude of
			// 40.7 is sent as "40.7".
			xml+="<lat>"+userLocation.getLatitude()+"</lat>";
			xml+="<lng>"+userLocation.getLongitude()+"</lng>";
			// When no real location is available, user_lat and user_lng repeat the current
			// location, so the server always receives both fields.
			if (realLocation!=null){
				xml+="<user_lat>"+realLocation.getLatitude()+"</user_lat>";
				xml+="<user_lng>"+realLocation.getLongitude()+"</user_lng>";
			}
			else{
				xml+="<user_lat>"+userLocation.getLatitude()+"</user_lat>";
				xml+="<user_lng>"+userLocation.getLongitude()+"</user_lng>";	
			}
			xml+="</location_view>";
			Log.d("RecordLocationsViewedTask XML Request", "URL:"+str_url+"\nXML:"+xml);
			// Blocks this background thread until runRequest finishes; any failure is logged
			// inside runRequest and not seen here.
			runRequest("RecordLocationsViewedTask Status", str_url,xml,app.getMilanUserName(),app.getMilanPassword());
			return null;
		}
	}
	
	/**
	 * Same request shape as RecordLocationsViewedTask, but the ids are offer id strings that are
	 * sent exactly as given.
	 */
	private class RecordOffersViewedTask extends AsyncTask<Object, Void, Void>{
		@Override
		protected Void doInBackground(Object... params) {
			ArrayList<String> offer_ids = (ArrayList<String>) params[0];
			String categoryId = (String) params[1];
			MilanApp app = (MilanApp) params[2];
			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realLocation = LocationLoader.getInstance(app).getRealLocation();

			String str_url = app.getApiUrl()+"/api/brand/offer_views/bulk_create.xml";		
			String xml="<offer_view>";
			xml+="<phone_number>"+DeviceUtil.getUUID(app)+"</phone_number>";
			xml+="<offer_ids>";
			// Uses the same last-index rule for commas, so ids "a" and "b" become "a,b".
			for (String offer_id : offer_ids){
				if (offer_ids.indexOf(offer_id)==offer_ids.size()-1)
					xml+=offer_id;
				else
					xml+=offer_id+",";
			}
			xml+="</offer_ids>";
			xml+="<campaign_id>"+app.getCampaignId()+"</campaign_id>";
			xml+="<category_id>"+categoryId+"</category_id>";
			
			xml+="<lat>"+userLocation.getLatitude()+"</lat>";
			xml+="<lng>"+userLocation.getLongitude()+"</lng>";
			if (realLocation!=null){
				xml+="<user_lat>"+realLocation.getLatitude()+"</user_lat>";
				xml+="<user_lng>"+realLocation.getLongitude()+"</user_lng>";
			}
			else{
				xml+="<user_lat>"+userLocation.getLatitude()+"</user_lat>";
				xml+="<user_lng>"+userLocation.getLongitude()+"</user_lng>";	
			}
			xml+="</offer_view>";
			Log.d("RecordOffersViewedTask XML Request", "URL:"+str_url+"\nXML:"+xml);
			runRequest("RecordOffersViewedTask Status", str_url,xml,app.getMilanUserName(),app.getMilanPassword());
			return null;
		}
	}

	private class TrackPhoneClickTask extends AsyncTask<Object, Integer, Void>{
		@Override
		protected Void doInBackground(Object... params) {
			// The location is cast first because its formatted phone number is needed right away;
			// that number is trimmed so stray spaces are not sent as part of target_number.
			Loc loc = (Loc) params[0];	
			String phoneNum = loc.getFormatted_phone_number().trim();
			String categoryId = (String) params[1];
			MilanApp app = (MilanApp) params[2];
			
			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realLocation = LocationLoader.getInstance(app).getRealLocation();
			String str_url = String.format("%s/api/brand/phone_calls.xml", app.getApiUrl());
			StringBuilder sb_xml = new StringBuilder();
			sb_xml.append("<phone_call>");
			// The device id goes in a udid element here, while the other tasks send it as
			// phone_number.
			sb_xml.append(String.format("<udid>%s</udid>", DeviceUtil.getUUID(app)));
			sb_xml.append(String.format("<target_number>%s</target_number>", phoneNum)); 
			sb_xml.append(String.format("<campaign_id>%s</campaign_id>", app.getCampaignId())); 
			sb_xml.append(String.format("<category_id>%s</category_id>", categoryId)); 
			sb_xml.append(String.format("<location_id>%s</location_id>", loc.getId())); 
			// Locale.US makes %f use a decimal point whatever the device locale, and %f always
			// prints six decimals, so 40.7 becomes "40.700000".
			sb_xml.append(String.format(Locale.US, "<lat>%f</lat>", userLocation.getLatitude())); 
			sb_xml.append(String.format(Locale.US, "<lng>%f</lng>", userLocation.getLongitude())); 
			if (realLocation!=null){
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", realLocation.getLatitude())); 
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", realLocation.getLongitude()));
			}
			else{
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", userLocation.getLatitude())); 
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", userLocation.getLongitude()));
			}
			sb_xml.append("</phone_call>");
			Log.d("TrackPhoneClick XML Request", "URL:"+str_url+"\nXML:"+sb_xml.toString());		
			runRequest("TrackPhoneClick Status", str_url,sb_xml.toString(),app.getMilanUserName(),app.getMilanPassword());		
			return null;
		}
	}
	
	/**
	 * Sends one offer_click; the category and location ids come from the Offer, not from the
	 * caller.
	 */
	private class TrackOfferClickTask extends AsyncTask<Object, Integer, Void>{
		@Override
		protected Void doInBackground(Object... params) {
			Offer offer = (Offer) params[0];	
			MilanApp app = (MilanApp) params[1];
			
			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realLocation = LocationLoader.getInstance(app).getRealLocation();
			String str_url = String.format("%s/api/brand/offer_clicks.xml", app.getApiUrl());
			StringBuilder sb_xml = new StringBuilder();
			sb_xml.append("<offer_click>");
			sb_xml.append(String.format("<phone_number>%s</phone_number>", DeviceUtil.getUUID(app)));
			sb_xml.append(String.format("<campaign_id>%s</campaign_id>", app.getCampaignId())); 
			sb_xml.append(String.format("<category_id>%s</category_id>", offer.getCategory_id())); 
			sb_xml.append(String.format("<offer_id>%s</offer_id>", offer.getId())); 
			// %s with a double uses String.valueOf, giving the same text as concatenation, for
			// example "40.7".
			sb_xml.append(String.format("<lat>%s</lat>", userLocation.getLatitude())); 
			sb_xml.append(String.format("<lng>%s</lng>", userLocation.getLongitude()));
			if (realLocation!=null){
				sb_xml.append(String.format("<user_lat>%s</user_lat>", realLocation.getLatitude()));
				sb_xml.append(String.format("<user_lng>%s</user_lng>", realLocation.getLongitude()));
			}
			else{
				sb_xml.append(String.format("<user_lat>%s</user_lat>", userLocation.getLatitude()));
				sb_xml.append(String.format("<user_lng>%s</user_lng>", userLocation.getLongitude()));
			}
			sb_xml.append(String.format("<location_id>%s</location_id>", offer.getLocation_id()));
			// A positive click price is rounded to two decimals with a decimal point, so 0.2
			// becomes "0.20"; zero or a negative price sends the fixed rate 0.05 instead.
			if (offer.getLocation_click_price()>0){
				sb_xml.append(String.format(Locale.US, "<rate>%.2f</rate>", offer.getLocation_click_price()));
			}
			else{
				sb_xml.append("<rate>0.05</rate>");
			}
			sb_xml.append("</offer_click>");
			Log.d("TrackOfferClick XML Request", "URL:"+str_url+"\nXML:"+sb_xml.toString());
			runRequest("TrackOfferClick Status", str_url,sb_xml.toString(),app.getMilanUserName(),app.getMilanPassword());
			return null;
		}
	}

	/**
	 * Sends one location_click for a single location under the given category, always with the
	 * fixed rate 0.15.
	 */
	private class TrackLocationClickTask extends AsyncTask<Object, Integer, Void>{
		@Override
		protected Void doInBackground(Object... params) {
			Loc loc = (Loc) params[0];	
			String category_id = (String) params[1];
			MilanApp app = (MilanApp) params[2];
			
			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realLocation = LocationLoader.getInstance(app).getRealLocation();
			String str_url = String.format("%s/api/brand/location_clicks.xml", app.getApiUrl());
			StringBuilder sb_xml = new StringBuilder();
			sb_xml.append("<location_click>");
			sb_xml.append(String.format("<phone_number>%s</phone_number>", DeviceUtil.getUUID(app)));
			sb_xml.append(String.format("<location_id>%s</location_id>", loc.getId()));
			sb_xml.append(String.format("<campaign_id>%s</campaign_id>", app.getCampaignId())); 
			sb_xml.append(String.format("<category_id>%s</category_id>", category_id)); 
			sb_xml.append(String.format("<lat>%s</lat>", String.valueOf(userLocation.getLatitude()))); 
			sb_xml.append(String.format("<lng>%s</lng>", String.valueOf(userLocation.getLongitude())));
			if (realLocation!=null){
				sb_xml.append(String.format("<user_lat>%s</user_lat>", String.valueOf(realLocation.getLatitude())));
				sb_xml.append(String.format("<user_lng>%s</user_lng>", String.valueOf(realLocation.getLongitude())));
			}
			else{
				sb_xml.append(String.format("<user_lat>%s</user_lat>", String.valueOf(userLocation.getLatitude())));
				sb_xml.append(String.format("<user_lng>%s</user_lng>", String.valueOf(userLocation.getLongitude())));
			}
			sb_xml.append("<rate>0.15</rate>");
			sb_xml.append("</location_click>");
			Log.d("TrackLocationClick XML Request", "URL:"+str_url+"\nXML:"+sb_xml.toString());
			runRequest("TrackLocationClick Status", str_url,sb_xml.toString(),app.getMilanUserName(),app.getMilanPassword());
			return null;
		}
	}

	/**
	 * Sends the XML body as a POST with HTTP credentials and logs the status code and reason
	 * phrase. It swallows every exception after logging it, so the calling task always returns
	 * normally.
	 */
	@SuppressLint("NewApi")
	private static void runRequest(String debugTag, String str_url, String xml, String username, String password){
		try {
			int statusCode = 200;
			
			// Devices below API level 9 use the Apache HttpClient path; newer ones use
			// HttpURLConnection with a Basic header that is set up front.
			if (Build.VERSION.SDK_INT < 9){
				try{
					HttpPost httppost = new HttpPost(new URL(str_url).toString());
					StringEntity se = new StringEntity(xml.toString(),HTTP.UTF_8);
					// The entity's content type and the explicit header below both declare
					// text/xml; the body is encoded as UTF-8 by the StringEntity.
					se.setContentType("text/xml");
					httppost.setEntity(se);
					httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
					DefaultHttpClient httpClient = new DefaultHttpClient();
					try {
					// AuthScope(null, -1) matches any host and port. HttpClient supplies these
					// credentials when the server answers with an authentication challenge.
					httpClient.getCredentialsProvider().setCredentials(
								new AuthScope(null, -1),
								new UsernamePasswordCredentials(username,password)
					);
					
					HttpResponse httpResponse = httpClient.execute(httppost);
					statusCode = httpResponse.getStatusLine().getStatusCode();
					String message = httpResponse.getStatusLine().getReasonPhrase();
					Log.d(debugTag, String.format("StatusCode=%s \n Message: %s", String.valueOf(statusCode),message));
					} finally {
						// Runs in finally so the client's connections are released whether execute
						// succeeds or throws.
						httpClient.getConnectionManager().shutdown();
					}
				}
				catch(Exception ex){
					// Errors on this path are caught here, so they never reach the outer catch
					// blocks below.
					Log.e(MY_DEBUG_TAG, ex.toString());
					ex.printStackTrace();
				}
			}
			else{
				URL url = new URL(str_url);
				String str_xml = xml.toString();
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
				// Encodes "username:password" for the Basic scheme; NO_WRAP keeps the result on a
				// single line, which the header value needs.
				byte encodedBytes[] = Base64.encode(String.format("%s:%s",username,password).getBytes(), Base64.NO_WRAP);
				String authorization = "Basic " + new String(encodedBytes);
				conn.setRequestProperty("Authorization", authorization);
				
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
		        // The length is taken from getBytes() in the platform default charset, while the
		        // body below is written as UTF-8.
		        conn.setRequestProperty("Content-Length", "" + Long.toString(str_xml.getBytes().length));
		        conn.setRequestProperty("Content-Language", "en-US");
		
		        // setDoOutput(true) must be called before getOutputStream, or the connection will
		        // not accept a request body.
		        conn.setUseCaches(false);
		        conn.setDoInput(true);
		        conn.setDoOutput(true);
		    
		        try {
		        //Send request
		        OutputStream os = conn.getOutputStream();
		        // Writes the whole body and closes the stream before the response code is read,
		        // which completes the request.
		        os.write(str_xml.getBytes("UTF-8"));
		        os.flush();
		        os.close();
		        
		        //Make connection
		        conn.connect();
		        //Get Response
		        statusCode = conn.getResponseCode();
		        String message = conn.getResponseMessage();
		        Log.d(debugTag, String.format("StatusCode=%s \n Message: %s", String.valueOf(statusCode),message));
		        } finally {
		        // Runs in finally so the connection is released even when writing or reading the
		        // response throws.
		        conn.disconnect();
		        }
			}
		} catch (MalformedURLException ex) {
			// The three catch blocks differ only in the fallback text, which is logged when the
			// exception has no message.
			ex.printStackTrace();
			Log.e("RecordLocationsViewedTask", (ex.getMessage()!=null)?ex.getMessage():"Malformed URL!");
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.e("RecordLocationsViewedTask", (ex.getMessage()!=null)?ex.getMessage():"IO Exception");
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("RecordLocationsViewedTask", (ex.getMessage()!=null)?ex.getMessage():"Null Exception");
		}
	}
}
