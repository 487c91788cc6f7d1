/*
 * Tells the server that an offer was shared, with a share type such as Twitter, Facebook or Email.
 * postRegistration starts a RegistrationThread. That thread calls
 * composeOfferShowShareRegistrationXmlContent to build an XML body and runRegistration to POST it
 * with basic credentials from the MilanApp singleton. It then passes the boolean result to the
 * listener on the UI thread. runRegistration uses Apache HttpClient on SDK versions below 9 and
 * HttpURLConnection on later ones.
 */
package com.zalsanix.milan.api.assistants;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;

public class OfferShowShareRegistrationAssistant {
	/**
	 * Package-private so RegistrationThread can call it. Inside an offer_share element it writes,
	 * in order, the offer ID, the app singleton's campaign ID, the given share type, the device
	 * UUID and the category ID.
	 */
	static String composeOfferShowShareRegistrationXmlContent(Offer currentOffer, String shareType){
		final MilanApp app = MilanApp.getInstance();
		StringBuffer offerShareRegXmlBodyBuffer = new StringBuffer();
		offerShareRegXmlBodyBuffer.append("<offer_share>");
		offerShareRegXmlBodyBuffer.append("<offer_id>");
		offerShareRegXmlBodyBuffer.append(currentOffer.getId());
		offerShareRegXmlBodyBuffer.append("</offer_id>");
		offerShareRegXmlBodyBuffer.append("<campaign_id>");
		offerShareRegXmlBodyBuffer.append(app.getCampaignId());
		offerShareRegXmlBodyBuffer.append("</campaign_id>");
		offerShareRegXmlBodyBuffer.append("<share_type>");
		offerShareRegXmlBodyBuffer.append(shareType);
		offerShareRegXmlBodyBuffer.append("</share_type>");
		offerShareRegXmlBodyBuffer.append("<udid>");
		offerShareRegXmlBodyBuffer.append(DeviceUtil.getUUID(app));
		offerShareRegXmlBodyBuffer.append("</udid>");
		offerShareRegXmlBodyBuffer.append("<category_id>");
		offerShareRegXmlBodyBuffer.append(currentOffer.getCategory_id());
		offerShareRegXmlBodyBuffer.append("</category_id>");
		offerShareRegXmlBodyBuffer.append("</offer_share>");
		
		return offerShareRegXmlBodyBuffer.toString();
	}
	
	/**
	 * Blocks for the whole network round trip and is called from RegistrationThread. Returns true
	 * only for a success status. Any other status returns false, and so does any exception, which
	 * is logged rather than thrown.
	 */
	static boolean runRegistration(String offerShowShareRegistrationXmlContnet){
		MilanApp app = MilanApp.getInstance();
		 try {
			 String str_url = UrlUtil.composeOfferShareRegistrationUrl(app);
			 HttpURLConnection conn = null;
			 boolean isRegistrationSuccess = false;
			 // SDK versions below 9 take the Apache HttpClient path; later ones use
			 // HttpURLConnection.
			 if(Build.VERSION.SDK_INT<9){
				 int status=0;
				 String message="";
				 DefaultHttpClient httpclient = new DefaultHttpClient();
				 try {
					 StringEntity se;
					 se = new StringEntity(offerShowShareRegistrationXmlContnet, "UTF-8");
					 se.setContentType("text/xml");
					
					 HttpPost httppost = new HttpPost(str_url);
				     httppost.setHeader("Content-Type","text/xml;charset=UTF-8");
					
					 httppost.setEntity(se);
				
				     // AuthScope(null, -1) matches any host and port, so these credentials answer
				     // whichever server challenges the request.
				     httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1),
			                new UsernamePasswordCredentials(app.getMilanUserName(), app.getMilanPassword()));

					 BasicHttpResponse httpResponse =  (BasicHttpResponse)httpclient.execute(httppost);
						status = httpResponse.getStatusLine().getStatusCode();
						message = httpResponse.getStatusLine().getReasonPhrase();
						
						// On this path only 200 and 201 count as success. A 202 returns false
						// here, while the HttpURLConnection path below also accepts 202.
						if(status==HttpURLConnection.HTTP_OK || status==HttpURLConnection.HTTP_CREATED){
							isRegistrationSuccess = true;
						}
						Log.d("Offer Share Registration Response", String.format("StatusCode=%s \n Message: %s", String.valueOf(status), message));
					
				 } catch (Exception e) {
					e.printStackTrace();
					Log.e("Run Offer Share Registration", e.getMessage()!=null?e.getMessage():"Null Exception");
					
				 } finally {
					 // Releases the client's connections whether execute returned or threw.
					 httpclient.getConnectionManager().shutdown();
				 }
				return isRegistrationSuccess;
			 }else {
				 conn = (HttpURLConnection)new URL(str_url).openConnection();
				 
				 // Builds the basic auth header by hand: "name:password" is base64-encoded with
				 // NO_WRAP so the header value has no line break.
				 byte[] r = Base64.encode(String.format("%s:%s",app.getMilanUserName(), app.getMilanPassword()).getBytes(), Base64.NO_WRAP) ;
				 String value = "Basic " + new String(r);
				 conn.setRequestProperty("Authorization", value);
				 
				 conn.setRequestMethod("POST");
				 conn.setRequestProperty("Content-Type","text/xml;charset=UTF-8");
				 conn.setRequestProperty("Content-Length", "" + Integer.toString(offerShowShareRegistrationXmlContnet.getBytes().length));
				 conn.setRequestProperty("Content-Language", "en-US");
		
				 conn.setUseCaches (false);
				 conn.setDoInput(true);
				 conn.setDoOutput(true);
	 
				 //Send request
				 try {
				 // Taking the output stream opens the connection and sends the headers set above,
				 // which can no longer change.
				 OutputStream os = conn.getOutputStream();
				 try {
					 os.write(offerShowShareRegistrationXmlContnet.getBytes("UTF-8"));
					 os.flush();
				 } finally {
					 os.close();
				 }
	
				 // Waits for the server's reply; on this path 200, 201 and 202 all count as
				 // success.
				 int responseCode = conn.getResponseCode();
				 String responseMessage = conn.getResponseMessage();
				 
				 if(responseCode==HttpURLConnection.HTTP_OK || responseCode==HttpURLConnection.HTTP_CREATED || responseCode==HttpURLConnection.HTTP_ACCEPTED){
						isRegistrationSuccess = true;
				 }
				 Log.d("Offer Share Registration Response", String.format("StatusCode=%s \n Message: %s", String.valueOf(responseCode), responseMessage));
				 } finally {
					 // Disconnects even when writing or reading throws, before the exception
					 // reaches the outer catches.
					 conn.disconnect();
				 }
				 
				 return isRegistrationSuccess;
			 }
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e("Run Offer Share Registration", e.getMessage()!=null?e.getMessage():"Malformed URL!");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Run Offer Share Registration", e.getMessage()!=null?e.getMessage():"IO Exception");
		} catch (Exception e){
			e.printStackTrace();
			Log.e("Run Offer Share Registration", e.getMessage()!=null?e.getMessage():"Null Exception");
		}
		 
		 // Reached only after one of the catches above has run.
		 return false;
	}
	
	/**
	 * Share type names that callers pass to postRegistration; they are sent as the share_type
	 * element.
	 */
	public static final String TWITTER = "Twitter";
	public static final String FACEBOOK = "Facebook";
	public static final String EMAIL = "Email";
	
	
	/**
	 * Returns at once; each call starts a new thread.
	 */
	public static void postRegistration(Offer currentOffer, String shareType, final OfferShowShareRegistrationListener listener){
		Thread r = new RegistrationThread(currentOffer, shareType, listener);
		r.start();
	}
	
	
	/**
	 * Receives true when the server accepted the registration. It is called on the top activity's
	 * UI thread, and not at all if the listener is null or no activity is on top.
	 */
	public static interface OfferShowShareRegistrationListener{
		public void onRegistered(boolean isRegistered);
	}
	
	
	
}
