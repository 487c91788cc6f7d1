/*
 * Runs the Twitter OAuth sign-in that comes before sharing. On creation it restores saved access
 * keys; if they exist, it builds the shared Twitter client and goes straight to
 * TwitterTweetActivity. Otherwise RequestTokenTask fetches a request token in the background and
 * loads its authentication URL into a WebView, whose client watches for the callback URL. The
 * callback's oauth_verifier drives SaveOAuthKeysTask, which exchanges the stored request token for
 * an access token, persists it, registers a Twitter object with TwitterObjectManager and launches
 * the tweet screen. The host package's R$string and R$drawable are resolved by reflection first,
 * because the consumer key, secret and icon are looked up by name from them.
 */
package com.zalsanix.milan.ui.activity.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.TwitterKeysUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.managers.TwitterObjectManager;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAuthActivity extends Activity {
	
	private static final String TAG = "TwitterOauthActivity";
	
	/**
	 * Extra keys read in onCreate and forwarded to TwitterTweetActivity; the strings equal that
	 * class's own keys, so the values pass through unchanged.
	 */
	public static final String TWEET_TEXT = "content.to.tweet";
	public static final String REAUTHORIZE = "reauthorize";
	public static final String TWEET_IMAGE = "image.to.tweet";
	
	/**
	 * The token fields start empty rather than null; restoreOAuthKeys overwrites them before
	 * onCreate tests them, and SaveOAuthKeysTask later fills them from the access token.
	 */
	private String oAuthToken = "";
	private String oAuthTokenSecret = "";
	/**
	 * Taken from the callback URL and used by SaveOAuthKeysTask together with REQUEST_TOKEN.
	 */
	private String oAuthVerifier = "";
	
	private String contentToTweet;
	private String imageToTweet;
	
	/**
	 * Shared by the WebView client and both tasks; each showProgressDialog call replaces it with a
	 * new dialog.
	 */
	private ProgressDialog m_ProgressDialog = null;
	
	private WebView twitterAuthWebView;
	private RequestTokenTask requestTokenTask;
	private SaveOAuthKeysTask saveOAthKeysTask;
	
	/**
	 * The host app's R$string and R$drawable classes, loaded by name in onCreate so ResourceUtils
	 * can find resources by name instead of through this library's R.
	 */
	private Class<?> rClass;
	private Class<?> rdClass;
	
	/**
	 * Written on the background thread by RequestTokenTask and read later by SaveOAuthKeysTask, so
	 * the verifier is exchanged against this same token.
	 */
	private RequestToken REQUEST_TOKEN;
	
	/**
	 * Shows the progress dialog while pages load and intercepts navigation to finish the OAuth
	 * exchange.
	 */
	private WebViewClient wvc = new WebViewClient() {
		
		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// No null check is needed here, because RequestTokenTask.onPreExecute has created the
			// dialog before any page starts loading.
			if (!m_ProgressDialog.isShowing()) {
				showProgressDialog();
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "@ shouldOverrideUrlLoading()");
			boolean override = false;

			Uri uri = Uri.parse(url);
			// When both token fields hold values, any intercepted URL closes the activity.
			// Otherwise only a URL that begins with the configured callback string is taken over.
			// Returning true keeps the WebView from loading it.
			if ((oAuthToken != null) && (oAuthTokenSecret != null)) {
				finish();
				override = true;
			} else if ((uri != null) && (uri.toString().startsWith(getResources().getString(R.string.twitter_callback_url)))) {
				// getQueryParameter returns null when the callback has no oauth_verifier
				// parameter.
				oAuthVerifier = uri.getQueryParameter("oauth_verifier");
				
				saveOAthKeysTask = new SaveOAuthKeysTask();
				saveOAthKeysTask.execute();
				override = true;
			}

			return override;
		};
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Dismissed after every page, so the dialog covers only load time.
			m_ProgressDialog.dismiss();
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_web_view_twitter_authorization);
		
		// A missing key yields a null string, which is forwarded as is.
		Bundle b = getIntent().getExtras();
		contentToTweet = b.getString(TWEET_TEXT);
		imageToTweet = b.getString(TWEET_IMAGE);
		
		try {
			// Nested classes are looked up by their binary name, with $ as the separator.
			rClass = Class.forName(getPackageName()+".R$string");
			rdClass = Class.forName(getPackageName()+".R$drawable"); 
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		restoreOAuthKeys();
		// The request-token flow starts only when both restored values are null; any other
		// combination goes straight to the tweet screen.
		if ((oAuthToken == null) && (oAuthTokenSecret == null)) {
			requestTokenTask = new RequestTokenTask();
			requestTokenTask.execute();
		} else {
			launchTwitterTweetActivity();
		}
		
	}
	
	/**
	 * Called from RequestTokenTask.onPostExecute with the authentication URL; the login page needs
	 * JavaScript.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void resumeStartup(String url) {
		
		twitterAuthWebView = (WebView) findViewById(R.id.twitter_auth_web_view);
		twitterAuthWebView.getSettings().setJavaScriptEnabled(true);
		twitterAuthWebView.setWebViewClient(wvc);
		twitterAuthWebView.setWebChromeClient(new WebChromeClient() {
			// Alerts are confirmed without being shown, so the page script continues.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				result.confirm();
				return true;
			};
			
			// Uses the page title as the dialog message while a page is loading.
			public void onReceivedTitle(WebView view, String title) {
				if (m_ProgressDialog != null) {
					m_ProgressDialog.setMessage(title);
				}
			}
		});
		twitterAuthWebView.loadUrl(url);
	
	}
	
	/**
	 * finish() removes this screen from the back stack, so Back from the tweet screen does not
	 * return to it.
	 */
	private void launchTwitterTweetActivity() {
		Bundle b = new Bundle();
		b.putString(TWEET_TEXT, contentToTweet);
		b.putString(TWEET_IMAGE, imageToTweet);
		Intent tweet = new Intent(getApplicationContext(), TwitterTweetActivity.class);
		tweet.putExtras(b);
		startActivity(tweet);
		finish();
	}

	/**
	 * Needs rClass and both token fields set first. The client is stored in the
	 * TwitterObjectManager singleton, where TwitterTweetActivity reads it. Any exception,
	 * including a missing key resource, shows a toast and closes the activity.
	 */
	private void createTwitterObject() {
		ConfigurationBuilder confBuilder = new ConfigurationBuilder();
		confBuilder.setOAuthAccessToken(oAuthToken);
		confBuilder.setOAuthAccessTokenSecret(oAuthTokenSecret);
		try {
			confBuilder.setOAuthConsumerKey(getString(ResourceUtils.getResourceByName(rClass, "twitter_consumer_key")));
			confBuilder.setOAuthConsumerSecret(getString(ResourceUtils.getResourceByName(rClass, "twitter_consumer_secret")));
			Twitter twitter = new TwitterFactory(confBuilder.build()).getInstance();
			TwitterObjectManager.getInstance().setTwitterObj(twitter);  
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "twitter key or secret was not found!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void restoreOAuthKeys() {
		oAuthToken = TwitterKeysUtil.restoreOAuthToken(this);
		oAuthTokenSecret = TwitterKeysUtil.restoreOAuthSecret(this);
		if ((oAuthToken != null) && (oAuthTokenSecret != null)) {
			createTwitterObject();
		}
	}

	private void showProgressDialog() {
		m_ProgressDialog = ProgressDialog.show(TwitterAuthActivity.this, 
				getString(R.string.progress_text_please_wait), 
				getString(R.string.progress_text_retrieving_data), 
				true);
		
		m_ProgressDialog.setCancelable(true);
		m_ProgressDialog.setIndeterminate(true);
		
		m_ProgressDialog.setIcon(ResourceUtils.getResourceByName(rdClass, "twitter_icon"));
		// Cancelling the dialog aborts the activity only while RequestTokenTask is running; at
		// other times the dialog just closes.
		m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				if ((requestTokenTask != null) && (requestTokenTask.getStatus() == AsyncTask.Status.RUNNING)) {
					requestTokenTask.cancel(true);
					finish();
				}
			}
		});
	}
	
	/**
	 * Exchanges REQUEST_TOKEN and oAuthVerifier for an access token off the UI thread, and yields
	 * true only when the exchange completed.
	 */
	private class SaveOAuthKeysTask extends AsyncTask<Void, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows a dialog only when one already exists and is hidden.
			if ((m_ProgressDialog != null) && (!m_ProgressDialog.isShowing())) {
				showProgressDialog();
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean status = false;
			
			// A fresh client with no access token; the consumer key and secret must be set before
			// the exchange.
			Twitter twitter = new TwitterFactory().getInstance();
			try {
				twitter.setOAuthConsumer(
						getString(ResourceUtils.getResourceByName(rClass, "twitter_consumer_key")), 
						getString(ResourceUtils.getResourceByName(rClass, "twitter_consumer_secret")));
				
				AccessToken at = twitter.getOAuthAccessToken(REQUEST_TOKEN, oAuthVerifier);
				oAuthToken = at.getToken();
				oAuthTokenSecret = at.getTokenSecret();
				status = true;
			} catch (TwitterException e) {
				e.printStackTrace();
				// The failure is handed to onProgressUpdate so the toast and finish happen on the
				// UI thread.
				publishProgress(e.getMessage());
			} catch (NullPointerException e) {
				e.printStackTrace();
				publishProgress(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e.getMessage());
			}
			
			return status;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if (m_ProgressDialog != null) {
				if (m_ProgressDialog.isShowing()) {
					m_ProgressDialog.dismiss();
				}
			}
			// A null exception message is appended as the text "null".
			Toast.makeText(getApplicationContext(), getString(R.string.twitter_oauth_fail)+": "+values[0], Toast.LENGTH_LONG).show();
			finish();
			// Once the task is cancelled, AsyncTask delivers the false result to onCancelled
			// instead of onPostExecute, so no second failure toast appears.
			cancel(true);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				if ((m_ProgressDialog != null) && (m_ProgressDialog.isShowing())) {
					m_ProgressDialog.dismiss();
				}
				// The order matters: createTwitterObject reads the token fields just filled, and
				// the launch must follow it so the tweet screen finds the client.
				TwitterKeysUtil.saveOAuthKeys(TwitterAuthActivity.this, oAuthToken, oAuthTokenSecret);
				createTwitterObject();
				launchTwitterTweetActivity();
			} else {
				Toast.makeText(getApplicationContext(), R.string.twitter_oauth_fail, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Obtains a request token and returns its authentication URL, or null on failure.
	 */
	private class RequestTokenTask extends AsyncTask<Void, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Twitter redirects to this callback after login, where shouldOverrideUrlLoading
			// catches it.
			Uri callBackURI = Uri.parse(getString(R.string.twitter_callback_url));
			
			try {
				
				Twitter twitter = new TwitterFactory().getInstance();
				String key = getString(ResourceUtils.getResourceByName(rClass, "twitter_consumer_key"));
				String secret = getString(ResourceUtils.getResourceByName(rClass, "twitter_consumer_secret"));
				
				twitter.setOAuthConsumer(key, secret);
				
				REQUEST_TOKEN = twitter.getOAuthRequestToken(callBackURI.toString());
	            return REQUEST_TOKEN.getAuthenticationURL();
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
				publishProgress(e.getMessage());
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
				Log.e("Milan Twitter Share Error: ", e.getMessage()+"\n\n"+e.getStackTrace());
				publishProgress(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e.getMessage());
			}
			
			// Reached only after a failure that was already published; onPostExecute ignores null.
			return null;
		}
		
		@Override
		protected void onPostExecute(String url) {
			super.onPostExecute(url);
			// A null or empty URL leaves the WebView unloaded; onProgressUpdate has already
			// handled the failure.
			if ((url != null) && (url.length() > 0)) {
				resumeStartup(url);
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Relies on the dialog created in onPreExecute.
			m_ProgressDialog.dismiss();
			Toast.makeText(getApplicationContext(), "Error obtaining Oauth Url: "+values[0], Toast.LENGTH_LONG).show();
			cancel(true);
			finish();
		}
	}
}
