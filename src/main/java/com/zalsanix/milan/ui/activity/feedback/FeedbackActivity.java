/*
 * Collects a free-text feedback comment about one location and sends it in the background through
 * FeedbackAssistant. onCreate reads the Loc from the intent, hides the header map and wires the
 * send button. Empty text shows an error alert; otherwise the post thread is started, and a
 * thank-you alert closes the screen once it is confirmed.
 */
package com.zalsanix.milan.ui.activity.feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.assistants.FeedbackAssistant;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.MilanBaseActivity;

public class FeedbackActivity extends MilanBaseActivity {

    public void onClickHome(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_feedback_layout);


        // The intent must carry extras with a Loc under this key. Only its id is kept, stored in a
        // final variable so the click handler can use it.
        final Loc currentLoc = (Loc) getIntent().getExtras().getParcelable("com.zalsanix.milan.api.pojos.Loc");
        final int currentLocId = currentLoc.getId();

        final EditText feedbackEditText = (EditText) findViewById(R.id.feedback_comments);
        (findViewById(R.id.header_map_container)).setVisibility(View.GONE);
        Button sendButton = (Button) findViewById(R.id.feedback_send_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (feedbackEditText.getText() == null || feedbackEditText.getText().length() == 0) {
                    showAlert(getString(R.string.error), getString(R.string.feedback_entertext),
                            null);
                } else {

                    // The campaign id and the login name and password all come from configurable
                    // string resources and are sent along with the comment.
                    FeedbackAssistant.runPostFeedbackThread(FeedbackActivity.this,
                            UrlUtil.composeFeedbackUrl((MilanApp)getApplication()), currentLocId,
                            getString(R.string.configurable_campaign_id),
                            feedbackEditText.getText().toString(),
                            getString(R.string.configurable_login_name),
                            getString(R.string.configurable_login_password));

                    // Shown right after the thread is started, without waiting for the post to
                    // finish; confirming it closes the activity.
                    showAlert(getString(R.string.feedback_success),
                            getString(R.string.feedback_thankyou), new DialogResponseListener() {
                                public void onDialogPositiveResponse(int value) {
                                    finish();
                                }
                            });

                }
            }
        });
        ((TextView) findViewById(R.id.titleBarTitle)).setText(R.string.menu_feedback_and_support);
    }
}
