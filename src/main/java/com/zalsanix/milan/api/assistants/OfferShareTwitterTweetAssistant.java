/*
 * Asks the server for a short offer URL and combines it with caller text and the offer headline
 * into tweet text, which is delivered to a listener on the UI thread. runObtainShareTextThread
 * builds the request URL and XML on the caller's thread, then starts a worker that calls
 * composeTweetShareText. That method posts the XML with MilanApp's Basic credentials, reads the
 * mini_offer_url element from the reply, and stores the result, or null on any failure, in the
 * static TWEET_SHARE_TEXT. The worker holds the class lock across that call and the read of the
 * field, so concurrent requests cannot overwrite each other's result in between.
 */
package com.zalsanix.milan.api.assistants;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.utils.ActivityStackCounter;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OfferShareTwitterTweetAssistant {

    private static final String TAG = "TwitterTweetAssistant";
    /**
     * Receives the composed share text, or null when the request or parsing failed; the shown code
     * calls it on the UI thread.
     */
    public interface TwitterShareMessageGeneratorListener {
        public void onMessageGenerated(String message);
    }

    /**
     * The campaign comes from the app object and share_type is always Twitter. For example, offer
     * 5 and category 2 give
     * <offer_share><offer_id>5</offer_id><campaign_id>…</campaign_id><share_type>Twitter</share_type><udid>…</udid><category_id>2</category_id></offer_share>.
     */
    private static String composeTwitterTweetXmlContent(MilanApp context, int offer_id, int category_id) {
        StringBuffer sb = new StringBuffer();
        sb.append("<offer_share>");
        sb.append("<offer_id>").append(offer_id).append("</offer_id>");
        sb.append("<campaign_id>").append(context.getCampaignId()).append("</campaign_id>");
        sb.append("<share_type>").append("Twitter").append("</share_type>");
        sb.append("<udid>").append(DeviceUtil.getUUID(context)).append("</udid>");
        sb.append("<category_id>").append(category_id).append("</category_id>");
        sb.append("</offer_share>");

        Log.i(TAG,"xml: " + sb.toString());
        return sb.toString();
    }
    /**
     * This is the only output of composeTweetShareText. It is shared by all callers, which is why
     * the worker reads it inside the same synchronized block that wrote it.
     */
    static String TWEET_SHARE_TEXT;
    /**
     * Returns nothing; the outcome is left in TWEET_SHARE_TEXT, and every failure path sets it to
     * null. The shown caller holds the class lock around this call.
     */
    static void composeTweetShareText(MilanApp context, String str_url, String xml, String toShareText, String offerHeadline) {
        try {

            URL url = null;
            int statusCode = 0;
            String statusMessage = null;
            boolean isPostSuccessful = false;

            // Below API level 9 the reply body is parsed without checking the status code. A body
            // that is not XML throws and ends in null via the catch below.
            if (Build.VERSION.SDK_INT < 9) {
                try {
                    StringEntity se = new StringEntity(xml, "UTF-8");
                    se.setContentType("text/xml");
                    HttpPost httppost = new HttpPost(str_url);
                    httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
                    httppost.setEntity(se);
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    try {
                    httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(
                            context.getMilanUserName(), context.getMilanPassword()));
                    BasicHttpResponse httpResponse = (BasicHttpResponse)httpclient.execute(httppost);

                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document doc = db.parse(new InputSource(httpResponse.getEntity().getContent()));
                    doc.getDocumentElement().normalize();
                    Element ele = doc.getDocumentElement();
                    NodeList nl = ele.getElementsByTagName("mini_offer_url");
                    // Takes the text of the first mini_offer_url element. If the element or its
                    // text is absent, item(0) returns null and the resulting NullPointerException
                    // is caught, leaving null.
                    String shareURL = nl.item(0).getChildNodes().item(0).getNodeValue(); // Value of <mini_offer_url>
                    // The result has the form toShareText, space, short URL, space, headline. For
                    // example, Look, S and H give "Look S H"; a null part appears as the text
                    // null.
                    StringBuffer shareTextBuffer = new StringBuffer();
                    shareTextBuffer.append(toShareText);
                    shareTextBuffer.append(' ');
                    shareTextBuffer.append(shareURL);
                    shareTextBuffer.append(' ');
                    shareTextBuffer.append(offerHeadline);
                    TWEET_SHARE_TEXT = shareTextBuffer.toString();
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("composeTweetShareText", e.getMessage() != null ? e.getMessage() : "Null Exception");
                    // This inner catch covers every exception on the older path, so the outer
                    // catches only apply to the API 9+ branch.
                    TWEET_SHARE_TEXT = null;
                }
            } else {
                // This is the API 9+ path. It sends the same hand-built Basic header and XML body
                // as the feedback post.
                url = new URL(str_url);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                final String userNamePass = String.format("%s:%s", context.getMilanUserName(), context.getMilanPassword());
                final byte[] userNamePassInBytes = userNamePass.getBytes();
                final byte[] userNamePassBase64 = Base64.encode(userNamePassInBytes, Base64.NO_WRAP);
                StringBuilder basicAuthString = new StringBuilder("Basic ");
                basicAuthString.append(new String(userNamePassBase64));

                connection.setRequestProperty("Authorization", basicAuthString.toString());
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                connection.setRequestProperty("Content-Length", "" + Integer.toString(xml.getBytes().length));
                connection.setRequestProperty("Content-Language", "en-US");

                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                try {
                OutputStream os = connection.getOutputStream();
                os.write(xml.getBytes("UTF-8"));
                os.flush();
                os.close();

                statusCode = connection.getResponseCode();
                statusMessage = connection.getResponseMessage();

                // 200, 201 or 202 count as success. Only then is the response body read and
                // parsed.
                isPostSuccessful = (statusCode == HttpURLConnection.HTTP_OK) ||
                        (statusCode == HttpURLConnection.HTTP_CREATED) ||
                        (statusCode == HttpURLConnection.HTTP_ACCEPTED);

                Log.d("Post FeedBack Staus",String.format("StatusCode=%s \n Message: %s", String.valueOf(statusCode), statusMessage));
                if(isPostSuccessful) {
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    // The input stream is closed in finally even if parsing throws; the parse
                    // error then reaches the outer catch and sets null.
                    InputStream is = connection.getInputStream();
                    Document doc;
                    try {
                        doc = db.parse(new InputSource(is));
                    } finally {
                        is.close();
                    }
                    doc.getDocumentElement().normalize();
                    Element ele = doc.getDocumentElement();
                    NodeList nl = ele.getElementsByTagName("mini_offer_url");
                    String shareURL = nl.item(0).getChildNodes().item(0).getNodeValue(); // Value of <mini_offer_url>
                    StringBuffer shareTextBuffer = new StringBuffer();
                    shareTextBuffer.append(toShareText);
                    shareTextBuffer.append(' ');
                    shareTextBuffer.append(shareURL);
                    shareTextBuffer.append(' ');
                    shareTextBuffer.append(offerHeadline);
                    TWEET_SHARE_TEXT = shareTextBuffer.toString();
                } else {
                    // Any other status leaves null, which the listener receives as the share text.
                    TWEET_SHARE_TEXT = null;
                }

                } finally {
                    // Disconnecting in finally releases the connection on success, failure and
                    // exceptions alike.
                    connection.disconnect();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            TWEET_SHARE_TEXT = null;
            Log.e("composeTweetShareText", e.getMessage() != null ? e.getMessage() : "Malformed URL!");
        } catch (IOException e) {
            e.printStackTrace();
            TWEET_SHARE_TEXT = null;
            Log.e("composeTweetShareText", e.getMessage() != null ? e.getMessage() : "IO Exception");
        } catch (Exception e) {
            e.printStackTrace();
            TWEET_SHARE_TEXT = null;
            Log.e("composeTweetShareText", e.getMessage() != null ? e.getMessage() : "Null Exception");
        }
    }

    /**
     * Returns immediately, and the listener is called later. The request URL comes from UrlUtil
     * and the XML is built before the thread starts, so the context is used on both threads.
     */
    public static void runObtainShareTextThread(final MilanApp context,
                                                final int offer_id,
                                                final int category_id,
                                                final String offerHeadline,
                                                final String toShareText,
                                                final TwitterShareMessageGeneratorListener listener
                                               ) {
        final String url = UrlUtil.composeOfferSharesUrl(context);
        final String xml = composeTwitterTweetXmlContent(context, offer_id, category_id);
        Log.i(TAG,"url: " + url);

        // Start the compose twitter tweet text thread
        Thread composeTweetTextThread = new Thread() {

            @Override
            public void run() {

                final String shareText;
                // The lock spans both the network call and the copy into a local variable. Without
                // it, a second request could replace TWEET_SHARE_TEXT before this thread reads it.
                synchronized (OfferShareTwitterTweetAssistant.class) {
                    composeTweetShareText(context, url, xml, toShareText, offerHeadline);
                    shareText = TWEET_SHARE_TEXT;
                }
                // With a null listener the result is discarded. Otherwise it is posted through the
                // top-level activity from ActivityStackCounter, so the callback runs on the UI
                // thread.
                if (listener != null) {
                    ActivityStackCounter.getInstance().getTopLevelActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMessageGenerated(shareText);
                        }
                    });
                }
            }
        };
        composeTweetTextThread.start();
        // This runs right after start(), so the worker has usually not written the field yet. The
        // logged value may be null or an earlier request's text.
        Log.d(TAG,"tweet share text: " + TWEET_SHARE_TEXT);
    }
}
