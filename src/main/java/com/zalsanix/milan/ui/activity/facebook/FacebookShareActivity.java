/*
 * Shares a link or attachment, with an optional message, to the user's Facebook wall through the
 * legacy Facebook SDK dialogs. onCreate reads the two intent extras and loads the app's R$string
 * class by reflection, then obtainFacebookObject restores a saved token. With a valid session it
 * posts at once; otherwise it runs an authorize dialog whose listener saves the new credentials
 * and then posts. postToWall builds its parameters from the shared fields contentToShare and
 * messageToPost and opens the stream.publish dialog, whose listener reports the outcome and closes
 * the activity. Toasts appear only when configurable_locale is "en".
 */
package com.zalsanix.milan.ui.activity.facebook;

import android.os.Bundle;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zalsanix.milan.api.utils.FacebookTokenUtil;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.managers.FacebookObjectManager;
import com.zalsanix.milan.ui.objects.MilanBaseActivity;

public class FacebookShareActivity extends MilanBaseActivity {

    /**
     * Single permission requested when no valid stored session exists.
     */
    private static final String[] PERMISSIONS = { "publish_stream" };
    private Facebook facebook;
    private String contentToShare = "";
    private String messageToPost;
    private Class<?> rClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.milan_lib_ui_facebook_share_layout);
        try {
            // Loads the string resource class of the running package rather than the library's own
            // R, so the Facebook app id can be looked up by name in the host app. If that class
            // cannot be found, the error is toasted and the activity closes before any extras are
            // read.
            rClass = Class.forName(this.getPackageName() + ".R$string");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A missing extras bundle throws NullPointerException, which is swallowed, leaving
        // contentToShare empty and messageToPost null.
        try {
            contentToShare = getIntent().getExtras().getString(
                    "facebook.attachment");
        } catch (NullPointerException e) {
        } catch (Exception e) {
            // do nothing
        }
        try {
            messageToPost = getIntent().getExtras().getString(
                    "facebookMessage");
        } catch (NullPointerException e) {
        } catch (Exception e) {
            // do nothing
        }

        obtainFacebookObject();
    }

    private void obtainFacebookObject() {

        // The token and expiry saved by an earlier login are restored before the session check, so
        // a returning user with a valid session skips the login dialog.
        facebook = new Facebook(this.getString(ResourceUtils
                .getResourceByName(rClass, "facebook_app_id")));
        facebook.setAccessToken(FacebookTokenUtil
                .restoreFacebookToken(FacebookShareActivity.this));
        facebook.setAccessExpires(FacebookTokenUtil
                .restoreFacebookExpiration(FacebookShareActivity.this));

        if (facebook.isSessionValid() && facebook != null) {
            FacebookObjectManager.getInstance().setFacebook(facebook);
            postToWall(messageToPost);
        } else {
            // FORCE_DIALOG_AUTH makes the SDK log in through its web dialog; the result arrives in
            // LoginDialogListener.
            facebook.authorize(FacebookShareActivity.this, PERMISSIONS,
                    Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
        }
    }

    class LoginDialogListener implements Facebook.DialogListener {

        public void onComplete(Bundle values) {
            // Saves the fresh credentials so the next share can reuse them through
            // obtainFacebookObject.
            FacebookTokenUtil.saveFacebookCredentials(facebook
                    .getAccessToken(), facebook.getAccessExpires(),
                    FacebookShareActivity.this);
            if (messageToPost != null || contentToShare != null) {
                postToWall(messageToPost);
            }
        }

        public void onFacebookError(FacebookError e) {
            if (FacebookShareActivity.this
                    .getString(R.string.configurable_locale).contentEquals("en")) {
                showToast("Authentication with Facebook failed..");
            }
        }

        public void onError(DialogError e) {
            if (FacebookShareActivity.this
                    .getString(R.string.configurable_locale).contentEquals("en")) {
                showToast("Authentication with Facebook failed..");
            }
        }

        public void onCancel() {
            if (FacebookShareActivity.this
                    .getString(R.string.configurable_locale).contentEquals("en")) {
                showToast("Authentication with Facebook cancelled..");
            }
            finish();
        }
    }

    private void postToWall(String messageToPost) {
        Bundle parameters = new Bundle();
        // A value that URLUtil accepts as a URL goes out as link; any other non-null value,
        // including the empty default, goes out as attachment.
        if (URLUtil.isValidUrl(contentToShare)) {
            parameters.putString("link",
                    contentToShare);
        } else if (contentToShare != null) {
            parameters.putString("attachment",
                    contentToShare);
        }
        if (messageToPost != null) {
            parameters.putString("message",
                    messageToPost);
        }

        facebook.dialog(FacebookShareActivity.this,
                "stream.publish",
                parameters,
                new WallPostDialogListener());
    }

    class WallPostDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            // The dialog reports success by returning a post_id; completion without one is treated
            // as the user dismissing the post.
            final String postId = values.getString("post_id");
            if (FacebookShareActivity.this.getString(R.string.configurable_locale)
                    .contentEquals("en")) {
                if (postId != null) {
                    showToast("Message posted to your facebook wall..");
                } else {
                    showToast("Wall post cancelled..");
                }
            }
            // Every outcome of the post dialog closes the activity, so it never stays on screen
            // after sharing.
            FacebookShareActivity.this.finish();
        }

        public void onFacebookError(FacebookError e) {
            if (FacebookShareActivity.this
                    .getString(R.string.configurable_locale).contentEquals("en")) {
                showToast("Something went wrong while trying to post..");
            }
            e.printStackTrace();
            FacebookShareActivity.this.finish();
        }

        public void onError(DialogError e) {
            if (FacebookShareActivity.this
                    .getString(R.string.configurable_locale).contentEquals("en")) {
                showToast("Something went wrong while trying to post..");
            }
            e.printStackTrace();
            FacebookShareActivity.this.finish();
        }

        public void onCancel() {
            if (FacebookShareActivity.this
                    .getString(R.string.configurable_locale).contentEquals("en")) {
                showToast("Wall post cancelled..");
            }
            FacebookShareActivity.this.finish();
        }
    }

    private void showToast(String message) {
        // Uses the application context so the toast is not tied to this activity, which finish()
        // closes right after the post-dialog toasts.
        int toastDuration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getApplicationContext(), message,
                toastDuration);
        toast.show();
    }

}
