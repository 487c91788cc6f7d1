package com.galvalin.hawaiimag.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.galvalin.hawaiimag.Dashboard;
import com.galvalin.hawaiimag.R;

/**
 * Posts a message and link to the user's wall, logging in first when no valid stored session
 * exists. Every outcome ends by closing the activity.
 */
public class FacebookShareActivity extends Dashboard {
    /** The Facebook SDK requires one or more permissions when authenticating 
     * (allowing an application to post to user's wall is one of them). */
    private static final String[] PERMISSIONS = new String[] {"publish_stream"};

    /** Key of the Facebook access token in the shared preferences. */
    private static final String TOKEN = "access_token";

    /** This is the key to access the Facebook authentication credentials in 
     * the shared preferences; thus it must be unique. */
    private static final String KEY = "facebook-credentials";

    /** Key of the Facebook token's expiry in the shared preferences. */
    private static final String EXPIRES = "expires_in";

    /** The facebook agent responsible for authentication etc. */
    private Facebook facebook;

    /** The message to share, passed to the activity on creation. */
    private String messageToPost;
    
    /** The content to share as well as a link as a preview in Facebook. */
    private String contentToShare = "";

    /** Attempts to save the credentials to the shared preferences. */
    public boolean saveCredentials(Facebook facebook) {
        // Token and expiry share one private preferences file named by KEY. commit() writes
        // synchronously and returns false if the write fails.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();            
        editor.putString(TOKEN, facebook.getAccessToken());
        editor.putLong(EXPIRES, facebook.getAccessExpires());
        return editor.commit();                
    }

    /** Attempts to restore the facebook credentials from the shared 
     * preferences. */
    public boolean restoreCredentials(Facebook facebook) {
        SharedPreferences sharedPreferences = 
                getApplicationContext().getSharedPreferences(KEY, 
                Context.MODE_PRIVATE);
        // Missing values restore as a null token and an expiry of 0. The return value tells
        // whether the restored session is usable.
        facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
        facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
        
        return facebook.isSessionValid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        // Attempt to initialize Facebook and reload credentials if available 
        facebook = new Facebook(getResources().
                getString(R.string.facebook_app_id));
        
        // The result is ignored here because share() checks the session again.
        restoreCredentials(facebook);
        
        // Hide title bar and set main layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.facebook_share_layout);        
        
        setTrackerName("HM Facebook Share");

        // Attempt to load saved content
        try {
            // A missing bundle throws NullPointerException, which keeps the "" default. A missing
            // "content" key sets null, which fails the URL check and uses the default link.
            final Bundle extras = getIntent().getExtras();
            contentToShare = extras.getString("content");
        } 
        
        // Catch occurs when bundle does not exist or has null contents
        catch (NullPointerException e) {
        } 
        
        // Just In Case catch
        catch (Exception e) {
        }

        // Attempt to retrieve the message passed to the Intent, or empty 
        // string on failure
        final Intent callingIntent = getIntent();
        // messageToPost is never null after this block, so the null check in the login listener
        // always passes.
        messageToPost = callingIntent.getStringExtra("facebookMessage");
        if (messageToPost == null) {
            messageToPost = "";
        }
        
        // Sharing starts as soon as the activity is created, with no user action needed.
        share();
    }
    
    /** Called when the user does not want to share on Facebook. */
    public void doNotShare(View button) {
        finish();          
    }

    /** Action for sharing via the Facebook SDK. */
    public void share() {
        // Make sure user is logged in.
        if (! facebook.isSessionValid()) {
            loginAndPostToWall();
        } else {
            postToWall(messageToPost);
        }
    }

    public void loginAndPostToWall() {
        // Login runs through the SDK dialog. On success the listener saves the credentials and
        // then posts.
        facebook.authorize(this, PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, 
                new LoginDialogListener());
    }

    @SuppressWarnings("deprecation")
    public void postToWall(String message) {
        Bundle parameters = new Bundle();
        parameters.putString("message", message);
        
        // Append the content to share if it is available and valid 
        // otherwise use a default url for display
        if(URLUtil.isValidUrl(contentToShare)){
            parameters.putString("link", contentToShare);
        }
        else{
            parameters.putString("link", 
                    "http://www.tropicpress.example/");      
        }
        
        // The outcome is delivered to WallPostDialogListener.
        facebook.dialog(this, "stream.publish", parameters, 
                new WallPostDialogListener());
    }

    /** Convenience method to show a toast. */
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, 
                Toast.LENGTH_SHORT).show();     
        // Showing any toast here also ends the activity.
        finish();
    }

    @SuppressWarnings("deprecation")
    class LoginDialogListener implements Facebook.DialogListener {
        @Override
        public void onComplete(Bundle values) {
            // Credentials are stored before posting so a later share can skip the login.
            saveCredentials(facebook);
            if (messageToPost != null){
               postToWall(messageToPost);
            }
        }

        @Override
        public void onFacebookError(FacebookError error) {
            showToast("Authentication with Facebook failed..");
            finish();
        }
        @Override
        public void onError(DialogError error) {
            showToast("Authentication with Facebook failed..");
            finish();
        }
        @Override
        public void onCancel() {
            showToast("Authentication with Facebook cancelled..");
            finish();                    
        }
    }

    @SuppressWarnings("deprecation")
    class WallPostDialogListener implements Facebook.DialogListener {
        @Override
        public void onComplete(Bundle values) {
            // A completed dialog without "post_id" is reported as cancelled.
            final String postId = values.getString("post_id");
            if (postId != null) {
                showToast("Message posted to your facebook wall..");                                            
            }
            else {
                showToast("Wall post cancelled..");                    
            } finish();               
        } 

        @Override
        public void onFacebookError(FacebookError e) {
            showToast("Something went wrong while trying to post..");
            e.printStackTrace();
            finish();
        }
        @Override
        public void onError(DialogError e) {
            showToast("Something went wrong while trying to post..");
            e.printStackTrace();
            finish();
        }
        @Override
        public void onCancel() {
            showToast("Wall post cancelled..");
            finish();
        }
    }
}
