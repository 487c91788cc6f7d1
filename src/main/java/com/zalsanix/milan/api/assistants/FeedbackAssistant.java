/*
 * Builds an XML feedback document from a location id, a campaign id, the device id and the user's
 * text, posts it with HTTP Basic credentials on a background thread, and shows a success or
 * failure toast afterwards. runPostFeedbackThread composes the XML on the caller's thread. It then
 * starts a worker thread that calls postFeedback, and the boolean result picks which of two
 * prepared runnables is handed to the activity's runOnUiThread. postFeedback uses the Apache
 * HttpClient below API level 9 and HttpURLConnection from 9 on, and reports false on any
 * exception.
 */
package com.zalsanix.milan.api.assistants;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.ResourceUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;

public class FeedbackAssistant {

	private static final String TAG = "FeedbackAssistant";
	
	/**
	 * Only the user text is escaped; location_id and campaign_id go in as given. The inner element
	 * reuses the name feedback. A null feedback is appended by StringBuffer as the text null. For
	 * example, location 7, campaign c1 and text a<b give
	 * <feedback><location_id>7</location_id><campaign_id>c1</campaign_id><udid>…</udid><feedback>a&lt;b</feedback></feedback>.
	 */
	private static String composeFeedbackXmlContent(Activity activity, int location_id, String campaign_id, String feedback) {
		StringBuffer sb = new StringBuffer();		
		sb.append("<feedback>");
		sb.append("<location_id>").append(location_id).append("</location_id>");
		sb.append("<campaign_id>").append(campaign_id).append("</campaign_id>");
		sb.append("<udid>").append(DeviceUtil.getUUID(activity)).append("</udid>");
		// user text is escaped so it cannot break the XML
		sb.append("<feedback>").append(feedback != null ? TextUtils.htmlEncode(feedback) : feedback).append("</feedback>");
		sb.append("</feedback>");		
		
		Log.d(TAG, "@ composeFeedbackXmlContent: " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Returns true only when the server answers with an accepted status code. Any exception from
	 * either transport is caught below, logged, and turned into false, so callers never see a
	 * throw.
	 */
	private static boolean postFeedback(String str_url, String xml, 
										String loginName, String loginPassword
										) {
		
		boolean isPostSuccessful = false;
		try {
			
			URL url = null;
			int statusCode = 0;
			String statusMessage = null;
			
			if (Build.VERSION.SDK_INT < 9) {				
				try {
					StringEntity se = new StringEntity(xml, "UTF-8");
					se.setContentType("text/xml");
					HttpPost httppost = new HttpPost(str_url);					
					httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");					
					httppost.setEntity(se);
					DefaultHttpClient httpclient = new DefaultHttpClient();
					try {
					// AuthScope(null, -1) matches any host and any port, so these credentials are
					// offered to whatever server challenges the request.
					httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(loginName, loginPassword));
					BasicHttpResponse httpResponse = (BasicHttpResponse)httpclient.execute(httppost);
					
					statusCode = httpResponse.getStatusLine().getStatusCode();
					statusMessage = httpResponse.getStatusLine().getReasonPhrase();			
					} finally {
						// Shutting down in finally releases the client's connections even when
						// execute throws.
						httpclient.getConnectionManager().shutdown();
					}
					
					// On this older path only 200 and 201 count as success, while the
					// HttpURLConnection path also accepts 202.
					isPostSuccessful = (statusCode == HttpURLConnection.HTTP_OK) || 
					   				   (statusCode == HttpURLConnection.HTTP_CREATED) ; 
							
					Log.d("Post FeedBack Staus",String.format("StatusCode=%s \n Message: %s", String.valueOf(statusCode), statusMessage));
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace(); 
					isPostSuccessful = false;
				}
			} else {
				url = new URL(str_url);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				
				// The Basic header is built by hand as base64 of name:password. NO_WRAP keeps the
				// result on one line, because a line break would corrupt the header. For example,
				// u and p give u:p, which encodes to dTpw and is sent as Basic dTpw.
				final String userNamePass = String.format("%s:%s", loginName, loginPassword);
				final byte[] userNamePassInBytes = userNamePass.getBytes();				
				final byte[] userNamePassBase64 = Base64.encode(userNamePassInBytes, Base64.NO_WRAP);
				StringBuilder basicAuthString = new StringBuilder("Basic ");
				basicAuthString.append(new String(userNamePassBase64));
				
				connection.setRequestProperty("Authorization", basicAuthString.toString());
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");						
				connection.setRequestProperty("Content-Length", "" + Integer.toString(xml.getBytes().length));
				connection.setRequestProperty("Content-Language", "en-US");							
				
				connection.setUseCaches (false);
				connection.setDoInput(true);
				// setDoOutput(true) must be set before getOutputStream, or the connection will not
				// accept a request body.
				connection.setDoOutput(true);				
				
				try {
				OutputStream os = connection.getOutputStream ();
				try {
					os.write (xml.getBytes("UTF-8"));
					os.flush ();
				} finally {
					os.close ();
				}
				
				// Asking for the response code after the body is written is what completes the
				// request and reads the status line.
				statusCode = connection.getResponseCode();
				statusMessage = connection.getResponseMessage();
				
				isPostSuccessful = (statusCode == HttpURLConnection.HTTP_OK) || 
					   			   (statusCode == HttpURLConnection.HTTP_CREATED) || 
					   			   (statusCode == HttpURLConnection.HTTP_ACCEPTED);
				
				Log.d("Post FeedBack Staus",String.format("StatusCode=%s \n Message: %s", String.valueOf(statusCode), statusMessage));
				
				} finally {
					// Disconnecting in finally frees the connection whether writing or reading
					// succeeded or threw.
					connection.disconnect();
				}
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			isPostSuccessful = false;
			Log.e("Post FeedBack", e.getMessage() != null ? e.getMessage() : "Malformed URL!");
		} catch (IOException e) {
			e.printStackTrace();
			isPostSuccessful = false;
			Log.e("Post FeedBack", e.getMessage() != null ? e.getMessage() : "IO Exception");
		} catch (Exception e) {
			e.printStackTrace();
			isPostSuccessful = false;
			Log.e("Post FeedBack", e.getMessage() != null ? e.getMessage() : "Null Exception");
		}

		Log.d(TAG, "@ Post FeedBack: " + isPostSuccessful);
		return isPostSuccessful;
	}
		
	/**
	 * Returns at once; the network call and the toast happen later. The activity is used here for
	 * the device id and later for runOnUiThread.
	 */
	static public void runPostFeedbackThread(Activity activity, final String url, final int location_id, final String campaign_id, 
											 final String feedback, 
    									     final String loginName, final String loginPassword) {
		
		final String xml = composeFeedbackXmlContent(activity, location_id, campaign_id, feedback); 
    	
    	final Activity act = activity;
    	final Application app = activity.getApplication();
    	
    	// These Thread objects are never started. They only serve as Runnables whose run()
    	// executes on the UI thread through runOnUiThread.
    	final Thread positiveResult = new Thread(new Runnable() {
			@SuppressWarnings("rawtypes")
			@Override
			public void run() {
				
				try {
					
					// The host app's generated R$string class is found by package name at run
					// time, and the string is looked up by name through ResourceUtils. If the
					// class or resource is missing, the error is only printed and no toast
					// appears.
					Class rClazz = Class.forName(new StringBuilder(app.getPackageName()).append(".R$string").toString());
					Toast toast = Toast.makeText(app, ResourceUtils.getResourceByName(rClazz, "feedback_success"), Toast.LENGTH_SHORT);
	        		toast.show();
					
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {					
					e.printStackTrace();
				}
			}});     	
    	
    	final Thread negativeResult = new Thread(new Runnable() {
			
			@SuppressWarnings({ "rawtypes" })
			@Override
			public void run() {
				
				try {
					
					Class rClazz = Class.forName(new StringBuilder(app.getPackageName()).append(".R$string").toString());
					Toast toast = Toast.makeText(app, ResourceUtils.getResourceByName(rClazz, "feedback_failed"), Toast.LENGTH_SHORT);
	        		toast.show();
	        		
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {					
					e.printStackTrace();
				}
			}});
    	
    	// Start the send feedback thread
    	Thread sendFeedbackThread = new Thread() {    		
    		
    		@Override    		
    		public void run() {
    			// Runs on the worker thread, so the blocking post stays off the UI thread, and
    			// only the chosen toast runnable crosses back.
    			boolean success = postFeedback(url, xml, loginName, loginPassword);	
    			if (success)
    				act.runOnUiThread(positiveResult);
    			else
    				act.runOnUiThread(negativeResult); 
    		}    		
    	};    	
    	sendFeedbackThread.start();   	
    				
    	return;
	}		
}
