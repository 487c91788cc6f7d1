/*
 * Runs one rating POST off the UI thread and reports whether the server accepted it.
 * OfferShowRatingAssistant queues it on a thread pool. run sends the XML with basic credentials,
 * using Apache HttpClient below SDK 9 or HttpURLConnection from 9 on, and turns the status code
 * into a boolean. It then posts a PostRatingFinishedRunnable to the top activity from
 * ActivityStackCounter, so the listener is called on the UI thread.
 */
package com.zalsanix.milan.api.assistants;

import android.app.Activity;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zalsanix.milan.api.utils.ActivityStackCounter;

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

class PostRatingTask implements Runnable {
    private final String xml;
    private final String url;
    private final OfferShowRatingAssistant.PostRatingListener listener;
    private final String loginName;
    private final String loginPassword;

    PostRatingTask(String xml, String url, String loginName, String loginPassword, OfferShowRatingAssistant.PostRatingListener listener) {
        this.xml = xml;
        this.url = url;
        this.loginName = loginName;
        this.loginPassword = loginPassword;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Keeps the network work below the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Stays false unless a success status is read, so any exception leaves the result as
        // failure.
        boolean isPostSuccessful = false;
        try {
            // The two branches accept different codes: 200 and 201 below SDK 9, and 200, 201 and
            // 202 from 9 on. A 202 reply is a failure on the first path and a success on the
            // second.
            if(Build.VERSION.SDK_INT<9){
                int statusCode;
                String message;
                try {
                    StringEntity se = new StringEntity(xml, "UTF-8");
                    se.setContentType("text/xml");

                    HttpPost httppost = new HttpPost(url);
                    httppost.setHeader("Content-Type","text/xml;charset=UTF-8");

                    httppost.setEntity(se);

                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    try {
                    // AuthScope(null, -1) matches any host and port, so these credentials answer
                    // any challenge.
                    httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1),
                            new UsernamePasswordCredentials(loginName, loginPassword));

                    BasicHttpResponse httpResponse =  (BasicHttpResponse)httpclient.execute(httppost);

                    statusCode = httpResponse.getStatusLine().getStatusCode();
                    message = httpResponse.getStatusLine().getReasonPhrase();
                    } finally {
                        // Shuts the client down before the status is checked, whether execute
                        // returned or threw.
                        httpclient.getConnectionManager().shutdown();
                    }
                    if(statusCode==HttpURLConnection.HTTP_OK || statusCode==HttpURLConnection.HTTP_CREATED){
                        isPostSuccessful = true;
                    }
                    Log.d("Post Rating Staus", String.format("StatusCode=%s \n Message: %s", String.valueOf(statusCode), message));

                } catch (UnsupportedEncodingException e) {
                    // Only an UnsupportedEncodingException from the StringEntity is printed here;
                    // other exceptions from execute reach the outer catches. Both leave the result
                    // false.
                    e.printStackTrace();
                }

            } else {
                URL url = new URL(this.url);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                // "name:password" is base64-encoded with NO_WRAP so the Authorization header
                // carries no line break.
                byte[] r = Base64.encode(String.format("%s:%s", loginName, loginPassword).getBytes(), Base64.NO_WRAP) ;
                String value = "Basic " + new String(r);
                conn.setRequestProperty("Authorization", value);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","text/xml;charset=UTF-8");
                conn.setRequestProperty("Content-Length", "" + Integer.toString(xml.getBytes().length));
                conn.setRequestProperty("Content-Language", "en-US");

                conn.setUseCaches (false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The finally disconnects even when writing the body or reading the reply throws.
                try {
                //Send request
                OutputStream wr = conn.getOutputStream ();
                wr.write (xml.getBytes("UTF-8"));
                wr.flush ();
                wr.close ();

                // Blocks until the server replies.
                int statusCode = conn.getResponseCode();
                String message = conn.getResponseMessage();

                if(statusCode==HttpURLConnection.HTTP_OK || statusCode==HttpURLConnection.HTTP_CREATED || statusCode==HttpURLConnection.HTTP_ACCEPTED){
                    isPostSuccessful = true;
                }
                Log.d("Post Rating Staus", String.format("StatusCode=%s \n Message: %s", String.valueOf(statusCode), message));

                } finally {
                    conn.disconnect();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("PostRating", e.getMessage()!=null?e.getMessage():"Malformed URL!");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PostRating", e.getMessage()!=null?e.getMessage():"IO Exception");
        } catch (Exception e){
            e.printStackTrace();
            Log.e("PostRating", e.getMessage()!=null?e.getMessage():"Null Exception");
        }

        // Runs after every outcome, including caught exceptions.
        Log.d("OfferShowAssistant", new StringBuilder("@ postRating: ").append(isPostSuccessful).toString() );
        final ActivityStackCounter activityStackCounter = ActivityStackCounter.getInstance();
        Activity topActivity = activityStackCounter.getTopLevelActivity();
        // If no activity is on top, nothing is posted and the listener is never called.
        if(topActivity!=null ){
            topActivity.runOnUiThread(new PostRatingFinishedRunnable(this, listener, isPostSuccessful));
        }
    }


}
