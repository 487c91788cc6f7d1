/*
 * Lets a signed-in user edit and send a tweet, optionally with an image, using the Twitter client
 * that TwitterAuthActivity stored in TwitterObjectManager. onCreate reads the text and image
 * extras, starts a background lookup of the user's screen name and avatar when saved keys exist,
 * and wires a live character counter plus the tweet and sign-out buttons. UpdateTwitterTask posts
 * the status off the UI thread. Sign-out, and any failure whose message lacks "403", clears the
 * saved keys and sends the user back to TwitterAuthActivity with the same extras. The image
 * preview loads in onPostCreate and must be showing before a tweet with media can be sent.
 */
package com.zalsanix.milan.ui.activity.twitter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.api.utils.TwitterKeysUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.managers.TwitterObjectManager;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TwitterTweetActivity extends Activity{
	
	/**
	 * These match TwitterAuthActivity's extra keys, so bundles pass between the two screens
	 * unchanged.
	 */
	public static final String TWEET_TEXT = "content.to.tweet";
	public static final String TWEET_IMAGE = "image.to.tweet";
	
	private String contentToTweet;
	private String imageToTweet;

	private EditText twitterText;
	private TextView twitterTextCount;
	
	private Button btnTweet;
	private ProgressBar pbTweet;
	private ProgressBar pb_profile_icon;
	
	private ImageView iv_profile_icon;
	private ImageView iv_tweet_image;
	
	private UpdateTwitterTask updateTwitterTask;
	/**
	 * Set on a background thread by setScreenName and read in the UI runnable it posts afterwards.
	 */
	private User user;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_twitter_tweet);
		pbTweet = (ProgressBar) findViewById(R.id.pb_tweet_indicator);
		btnTweet = (Button) findViewById(R.id.twitter_tweet_button);
		pb_profile_icon = (ProgressBar) findViewById(R.id.pb_profile_icon);
		iv_profile_icon = (ImageView) findViewById(R.id.iv_profile_icon);
		iv_tweet_image = (ImageView) findViewById(R.id.iv_tweet_image);
		
		((TextView)findViewById(R.id.titleBarTitle)).setText(getString(R.string.share_menu_twitter)+" "+getString(R.string.share));
		((ImageButton)findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);
		
		// If the intent has no extras, the exception lands in the catch below; the screen-name
		// lookup is skipped, but the rest of onCreate still runs with null content.
		try {
			contentToTweet = getIntent().getExtras().getString(TWEET_TEXT);
			imageToTweet = getIntent().getExtras().getString(TWEET_IMAGE);
			
			String oAuthToken = TwitterKeysUtil.restoreOAuthToken(this);
			String oAuthTokenSecret = TwitterKeysUtil.restoreOAuthSecret(this);
			
			if ((oAuthToken!=null) && (oAuthTokenSecret!=null)) {
				// The outer thread only starts another thread that runs setScreenName, so the
				// network lookups stay off the UI thread.
				Thread getScreenName = new Thread(new Runnable() {
					public void run() {
						try {
							new Thread(setScreenName).start();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				});
				getScreenName.start();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		twitterTextCount = (TextView) findViewById(R.id.twitter_text_count);
		twitterText = (EditText) findViewById(R.id.twitter_text_edit_text);
		twitterText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The limit is 117 with an image and 140 without, 23 fewer when an image is
				// attached. For example, 120 characters with an image shows "120/117" in red,
				// while the same text without an image shows "120/140" in black. The counter only
				// colours the text; it does not block sending.
				if(imageToTweet!=null && imageToTweet.length() > 0){
					twitterTextCount.setText(String.valueOf(String.valueOf(s.length()))+"/117");
					if (s.length() > 117) {
						twitterText.setTextColor(Color.RED);
						twitterTextCount.setTextColor(Color.RED);
					} else {
						twitterText.setTextColor(Color.BLACK);
						twitterTextCount.setTextColor(Color.BLACK);
					}
				}else{
					twitterTextCount.setText(String.valueOf(String.valueOf(s.length()))+"/140");
					if (s.length() > 140) {
						twitterText.setTextColor(Color.RED);
						twitterTextCount.setTextColor(Color.RED);
					} else {
						twitterText.setTextColor(Color.BLACK);
						twitterTextCount.setTextColor(Color.BLACK);
					}
				}
			}
		});
		// Set after the watcher is attached, so the counter reflects the initial text at once.
		twitterText.setText(contentToTweet);
		
		btnTweet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTwitterTask = new UpdateTwitterTask();
				updateTwitterTask.execute();
			}
		});
		
		findViewById(R.id.twitter_signout_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null keys are saved before reopening the auth screen with the same text and
				// image.
				TwitterKeysUtil.saveOAuthKeys(TwitterTweetActivity.this, null, null);
				
				Bundle b = new Bundle();
				b.putString(TWEET_TEXT, contentToTweet);
				b.putString(TWEET_IMAGE, imageToTweet);
				Intent auth = new Intent(TwitterTweetActivity.this, TwitterAuthActivity.class);
				auth.putExtras(b);
				startActivity(auth);
				finish();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The preview's drawable later decides whether a tweet with media may be sent.
		if(imageToTweet!=null && imageToTweet.length() > 0){
			ImageLoaderUtil.setImageToImageView(iv_tweet_image, pbTweet, imageToTweet);
		}
		
	}
	
	/**
	 * Fetches the user's id and profile, then posts the screen name and avatar to the UI thread.
	 * Only IllegalStateException and TwitterException are caught here.
	 */
	Runnable setScreenName = new Runnable() {
		public void run() {
			
			Twitter twitter = TwitterObjectManager.getInstance().getTwitterObj();
			try {
				long userID = twitter.getId();
				user = twitter.showUser(userID);
				
				runOnUiThread(new Runnable() {
					public void run() {
						((TextView)findViewById(R.id.twitter_text_signed_in_as)).setText(user.getScreenName());
						ImageLoaderUtil.setImageToImageView(iv_profile_icon, pb_profile_icon,user.getProfileImageURL(), 150, 150, 1);
					}
				});
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
	};
	
	public void onClickHome(View v) {
		onBackPressed();
	}
	
	/**
	 * Sends the edited text, plus the cached image file when one is set, as a single status
	 * update.
	 */
	private class UpdateTwitterTask extends AsyncTask<Void, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(TwitterTweetActivity.this, R.string.progress_text_please_wait, Toast.LENGTH_LONG).show();
			// Hiding the button blocks a second tap while sending; onCancelled or onPostExecute
			// shows it again.
			btnTweet.setVisibility(View.INVISIBLE);
			pbTweet.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean status = false;
			
			try {
				Twitter twitter = TwitterObjectManager.getInstance().getTwitterObj();
				// Trimmed, so leading and trailing whitespace is not sent.
				String tweetText = twitterText.getText().toString().trim();
				StatusUpdate statusUpdate = new StatusUpdate(tweetText);
				if (imageToTweet!=null && imageToTweet.length() > 0){
					/*
					 * The image has to finish loading before it can be attached
					 */
					if (iv_tweet_image.getDrawable() == null) {
						// Toasts must be posted to the UI thread from here. Returning false also
						// leads onPostExecute to show the generic failure toast.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), "Image still loading! Please try again in a moment.", Toast.LENGTH_LONG).show();
							}
						});
						return false;
					}
					
					try {
						
						String url = imageToTweet;
						String filePath = MilanApp.getInstance().getFilesDir().getAbsolutePath();
						
						// The file is named from the URL via ImageLoaderUtil, with a .jpg suffix,
						// in the app's files directory.
						File file = new File(filePath, String.format("%s.jpg", ImageLoaderUtil.getFileNameFromUrl(url)));
						statusUpdate.setMedia(file);

					}
					catch (Exception e) {
						// A media error is only logged, and the tweet is then sent as text alone.
						Log.e("UpdateTwitterTask", (e.getMessage() != null ? String.format("%s\nCould Not Add Media File!", e.getMessage()) : "Could Not Add Media File!"));
					}
					
				}
				twitter.updateStatus(statusUpdate);
				status = true;
			} catch (NullPointerException e) {
				e.printStackTrace();
				// Failures go through onProgressUpdate, which decides between reauthorizing and
				// staying on this screen.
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
			Toast.makeText(TwitterTweetActivity.this, getString(R.string.twitter_tweet_fail)+" - "+values[0], Toast.LENGTH_LONG).show();
			
			// A null message, or any message without "403", clears the keys and restarts sign-in.
			// A message containing "403" keeps the keys, so the user stays here and can edit the
			// text.
			if(values[0] == null || !values[0].contains("403")){
				TwitterKeysUtil.saveOAuthKeys(TwitterTweetActivity.this, null, null);
				Bundle b = new Bundle();
				b.putString(TWEET_TEXT, contentToTweet);
				b.putString(TWEET_IMAGE, imageToTweet);
				Intent auth = new Intent(TwitterTweetActivity.this, TwitterAuthActivity.class);
				auth.putExtras(b);
				startActivity(auth);
				finish();
			}
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which restores
			// the button without a second failure toast.
			cancel(true);
		}
		
		@Override
		protected void onCancelled(Boolean result) {
			super.onCancelled(result);
			btnTweet.setVisibility(View.VISIBLE);
			pbTweet.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPostExecute(Boolean status) {
			super.onPostExecute(status);
			
			btnTweet.setVisibility(View.VISIBLE);
			pbTweet.setVisibility(View.GONE);
			
			if (status) {
				// onPostExecute already runs on the UI thread, so runOnUiThread runs these at
				// once.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.twitter_tweet_success), Toast.LENGTH_LONG).show();
						finish();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.twitter_tweet_fail), Toast.LENGTH_LONG).show();
					}
				});
				
			}
		}
	}
}
