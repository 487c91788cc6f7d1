/*
 * Posts a tweet through twitter4j using OAuth, with the text prefilled from the "content" extra.
 * onCreate restores stored access keys; when both are absent, obtainOAuth fetches a request token
 * and opens the browser login, and the callback URI in onNewIntent supplies a verifier. tryToTweet
 * then trades the static request token and the verifier for access keys, saves them to shared
 * preferences, builds the posting client and refills the text box. The send button runs tryToTweet
 * and the status update on a background thread and reports the outcome with toasts on the UI
 * thread.
 */
package com.galvalin.hawaiimag.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalin.hawaiimag.Dashboard;
import com.galvalin.hawaiimag.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterShareAcitivity extends Dashboard {

    private static final String TWITTER_O_AUTH_KEYS = "twitter_o_auth_keys";
    private static final String O_AUTH_TOKEN = "o_auth_token";
    private static final String O_AUTH_TOKEN_SECRET = "o_auth_token_secret";

    private String oAuthToken = "";
    private String oAuthTokenSecret = "";
    /**
     * Static, so the token fetched before the browser login is still present when the callback
     * reaches this or a new instance.
     */
    private static RequestToken REQUEST_TOKEN;

    private EditText twitterText;

    private static final String TAG = "TwitterShareAcitivity";

    /**
     * Set from the callback URI and used to obtain the access token.
     */
    private String oauthVerifier;
    private String contentToShare = "";

    private Uri callbackUri = null;
    /**
     * Built by tryToTweet; stays null until that succeeds.
     */
    private Twitter updateStatusTwitter;

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    private boolean saveOAuthKeys() {
        SharedPreferences.Editor editor = getApplicationContext()
                .getSharedPreferences(TWITTER_O_AUTH_KEYS, Context.MODE_PRIVATE)
                .edit();

        editor.putString(O_AUTH_TOKEN, oAuthToken);
        editor.putString(O_AUTH_TOKEN_SECRET, oAuthTokenSecret);
        return editor.commit();
    }

    /**
     * Missing entries come back as null, and both keys being null is what obtainOAuth, tryToTweet
     * and onNewIntent take to mean authorization is still needed; the result is always true.
     */
    private boolean restoreOAuthKeys() {

        SharedPreferences getPrefs = getApplicationContext() // gets the prefs
                .getSharedPreferences(TWITTER_O_AUTH_KEYS, MODE_PRIVATE);

        oAuthToken = getPrefs.getString(O_AUTH_TOKEN, null);
        oAuthTokenSecret = getPrefs.getString(O_AUTH_TOKEN_SECRET, null);
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_share_layout);
        setTrackerName("HM Twitter Share");

        callbackUri = Uri.parse(getResources().getString(
                R.string.twitter_callback_url));

        try {
            // Missing extras throw NullPointerException, which is swallowed, leaving
            // contentToShare at its initial value.
            contentToShare = getIntent().getExtras().getString("content");
        } catch (NullPointerException npe) {
        } catch (Exception e) {
        }

        final TextView twitterTextCount = (TextView) findViewById(R.id.twitter_text_count);
        twitterText = (EditText) findViewById(R.id.twitter_text_edit_text);

        // Shows the characters remaining out of 140; for example, 20 typed characters leave 120,
        // and the count goes negative past the limit.
        twitterTextCount.setText(String.valueOf(140 - twitterText.length()));
        twitterText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable s) {
                twitterTextCount.setText(String.valueOf(140 - s.length()));
            }
        });

        // Keys must be restored first, because obtainOAuth decides between the login flow and
        // prefilling the text based on them.
        restoreOAuthKeys();
        obtainOAuth();

        Button sendButton = (Button) findViewById(R.id.twitter_tweet_button);
        sendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // tryToTweet refills the text box, so the user's text is read first. The network
                // calls run off the UI thread.
                final String edited = twitterText.getText().toString();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            tryToTweet();
                            // If tryToTweet failed before building the client, updateStatusTwitter
                            // can still be null here, and the NullPointerException branch then
                            // shows the OAuth failure message.
                            updateStatusTwitter.updateStatus(edited);
                            showTweetSuccessToast();
                        } catch (TwitterException e) {
                            e.printStackTrace();
                            showTwitterExceptionToast();
                        } catch (NullPointerException npe) {
                            Log.e(TAG, "err: " + npe.getMessage());
                            npe.printStackTrace();
                            showExceptionToast();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showExceptionToast();
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        // The verifier is taken only while no keys are stored and the URI starts with the
        // configured callback URL; any other intent still triggers tryToTweet.
        if (oAuthToken == null && oAuthTokenSecret == null && uri != null
                && uri.toString().startsWith(getResources().getString(R.string.twitter_callback_url))) {
            oauthVerifier = uri.getQueryParameter("oauth_verifier");
        }

        new Thread(new Runnable() {
            public void run() {
                tryToTweet();
            }
        }).start();
    }

    private void obtainOAuth() {
        // Both tokens null means nothing was stored, so login is needed; otherwise the stored keys
        // are reused and only the text is filled.
        if (oAuthToken == null && oAuthTokenSecret == null) {
            final Twitter twitter = new TwitterFactory().getInstance();

            // The request token is fetched off the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        twitter.setOAuthConsumer(
                                getResources().getString(R.string.twitter_consumer_key),
                                getResources().getString(R.string.twitter_consumer_secret));

                        // The callback URL passed here is where the login page redirects, carrying
                        // the verifier that onNewIntent reads from a matching URI.
                        REQUEST_TOKEN = twitter.getOAuthRequestToken(callbackUri
                                .toString());

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(REQUEST_TOKEN.getAuthenticationURL()));
                        startActivity(intent);

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            setTweetText();
        }
    }

    /**
     * Exchanges the request token and verifier for access keys only when none are stored, then
     * builds the posting client from the access keys plus the app's consumer key and secret. Every
     * exception is caught and printed here, so callers never see a failure from this method.
     */
    private void tryToTweet() {
        try {
            if (oAuthToken == null && oAuthTokenSecret == null) {
                Twitter tt = new TwitterFactory().getInstance();

                tt.setOAuthConsumer(
                        getResources().getString(R.string.twitter_consumer_key),
                        getResources().getString(R.string.twitter_consumer_secret));

                AccessToken accessToken = tt.getOAuthAccessToken(
                        REQUEST_TOKEN, oauthVerifier);

                oAuthToken = accessToken.getToken();
                oAuthTokenSecret = accessToken.getTokenSecret();
                saveOAuthKeys();
            }

            // Runs on both paths, so stored keys build a client without repeating the token
            // exchange.
            ConfigurationBuilder confbuilder = new ConfigurationBuilder();
            confbuilder.setOAuthAccessToken(oAuthToken)
                    .setOAuthAccessTokenSecret(oAuthTokenSecret)
                    .setOAuthConsumerKey(getResources().getString(R.string.twitter_consumer_key))
                    .setOAuthConsumerSecret(getResources().getString(R.string.twitter_consumer_secret));

            updateStatusTwitter = new TwitterFactory(confbuilder.build())
                    .getInstance();

            setTweetText();

            // The returned token is discarded; any exception from this call lands in the catch
            // below.
            updateStatusTwitter.getOAuthAccessToken().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setTweetText() {
        // Appends the current time in milliseconds, e.g. "Hawaii Mag Android Tweet: Surf @
        // 1300000000000", so repeated shares of the same content differ.
        // tryToTweet calls this off the UI thread, so the text is set on it.
        runOnUiThread(new Runnable() {
            public void run() {
                twitterText.setText("Hawaii Mag Android Tweet: " + contentToShare + " @ " + System.currentTimeMillis());
            }
        });
    }

    /**
     * Used for any failure other than a TwitterException, including the null-client case from the
     * send thread.
     */
    private void showExceptionToast() {
        showToast(R.string.twitter_oauth_fail);
    }

    private void showTwitterExceptionToast() {
        showToast(R.string.twitter_tweet_fail);
    }

    private void showTweetSuccessToast() {
        showToast(R.string.twitter_tweet_success);
    }

    /**
     * The send thread calls the toasts, so they are shown on the UI thread.
     */
    private void showToast(final int message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(TwitterShareAcitivity.this,
                        getResources().getString(message),
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
