/*
 * Shows a themed dialog in one of three modes chosen at construction: a loading prompt with a
 * progress bar, a message with one button, or a confirmation with two buttons. The static
 * factories call private constructors, which only store the title, message, button labels and
 * listener. No views exist until onCreate inflates the layout and sets it up for the mode. After
 * the first layout pass, a one-shot listener measures the dialog. If it is close to the available
 * height, the message is made to scroll between the title and the buttons.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.ui.R;

/**
 * <p>A custom dialog for loading, message and confirmation prompts.
 * </p>
 */
public class CustomAlertDialog extends Dialog {
    /**
     * View references, all null until onCreate looks them up, so any code using them before the
     * dialog is first created sees null.
     */
    TextView tv_dialog_title;
    TextView tv_dialog_message;
    LinearLayout ly_message_body;
    ProgressBar pb_dialog_loader;
    RelativeLayout ly_select_options;
    Button btn_dialog_positive;
    Button btn_dialog_negative;
    View v_dialog_opts_divider;
    View v_dialog_divider;
    ImageView iv_dialog_overlay;

    /**
     * These flags choose the onCreate branch. Loading takes priority over message-only, and when
     * both are false the dialog is a two-button confirmation.
     */
    boolean isLoadingDialog = false;
    boolean isMessageOnly = false;
    /**
     * Values stored by the constructors and applied to the views in onCreate; a null or empty
     * title hides the title view in every mode.
     */
    String _title;
    String _message;
    String _button_label_positive;
    String _button_label_negative;
    /**
     * May be null; each button click checks it before calling.
     */
    DialogResponseListener _responseListener;

    /**
     * Loading dialog with no buttons; a null or empty message shows the please-wait string
     * instead.
     */
    public static CustomAlertDialog initForLoading(Context context, String title, String message) {
        CustomAlertDialog dl = new CustomAlertDialog(context, title, message);
        return dl;
    }

    /**
     * Single button labelled OK; the listener receives 2222 when it is pressed.
     */
    public static CustomAlertDialog initForMessage(Context context, String title, String message, DialogResponseListener responseListener) {
        CustomAlertDialog dl = new CustomAlertDialog(context, title, message, responseListener, true);
        return dl;
    }

    /**
     * Two-button dialog whose yes/no labels come from string resources.
     */
    public static CustomAlertDialog initForConfirmation(Context context, String title, String message, DialogResponseListener responseListener) {
        CustomAlertDialog dl = new CustomAlertDialog(context, title, message, responseListener, false);
        return dl;
    }

    /**
     * Null or empty labels fall back to the yes/no resources in onCreate.
     */
    public static CustomAlertDialog initForConfirmation(Context context, String title, String message, String positive_label, String negative_label, DialogResponseListener responseListener) {
        CustomAlertDialog dl = new CustomAlertDialog(context, title, message, positive_label, negative_label, responseListener);
        return dl;
    }

    private CustomAlertDialog(Context context, String title, String message) {
        super(context, R.style.CustomDialogTheme);
        isLoadingDialog = true;
        _title = title;
        _message = message;
    }

    /**
     * isMessage picks between a fixed OK label and the resource yes/no pair; the negative label
     * stays null for message dialogs because that button is hidden.
     */
    private CustomAlertDialog(Context context, String title, String message, DialogResponseListener responseListener, boolean isMessage) {
        super(context, R.style.CustomDialogTheme);
        isMessageOnly = isMessage;
        if (isMessage) {
            _button_label_positive = "OK";
        } else {
            _button_label_positive = context.getString(R.string.yes);
            _button_label_negative = context.getString(R.string.no);
        }
        _title = title;
        _message = message;
        _responseListener = responseListener;
    }

    /**
     * Leaves both mode flags false, so onCreate builds the confirmation layout with these labels.
     */
    private CustomAlertDialog(Context context, String title, String message, String positive_label, String negative_label, DialogResponseListener responseListener) {
        super(context, R.style.CustomDialogTheme);
        _title = title;
        _message = message;
        _button_label_positive = positive_label;
        _button_label_negative = negative_label;
        _responseListener = responseListener;
    }

    /**
     * Delegates to Dialog without adding behaviour, as do the cancel, back and focus overrides
     * below.
     */
    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void cancel() {
        super.cancel();
    }


    /**
     * Runs once from the global layout listener, when real heights are known; before layout
     * getHeight returns 0. Example at density 2: the margin is 160 px, so a 1000 px wrapper in a
     * 1100 px body gives 1160 >= 1100 and the message becomes scrollable, while a 700 px wrapper
     * gives 860 and nothing changes. Any failure is shown as a short toast instead of propagating.
     */
    private void updateLayoutParams() {
        try {
            View wrapper = findViewById(R.id.rl_dialog_wrapper);
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            int sHeight = findViewById(R.id.custom_alert_dialog_body).getHeight();
            int wHeight = wrapper.getHeight();
            // Dialog nearly fills the screen: make the message body scrollable between title and buttons
            if ((wHeight + (80.0f * dm.density)) >= sHeight) {
                // The message body is stretched between the title and the options row, so its
                // height is fixed by them rather than by its text.
                RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lparams.addRule(RelativeLayout.ABOVE, R.id.ly_select_options);
                lparams.addRule(RelativeLayout.BELOW, R.id.tv_dialog_title);
                lparams.bottomMargin = Math.round(6 * dm.density);
                ly_message_body.setLayoutParams(lparams);
                int padding = Math.round(10 * dm.density);
                ly_message_body.setPadding(padding, padding, padding, padding);
                ly_message_body.setOrientation(LinearLayout.HORIZONTAL);
                ly_message_body.setGravity(Gravity.CENTER_HORIZONTAL);

                // Pinning the options row to the parent bottom keeps the buttons visible while the
                // message fills the space above.
                RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lparams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ly_select_options.setLayoutParams(lparams1);

                // Without a movement method, a TextView clipped to a fixed height would not scroll
                // its overflowing text.
                tv_dialog_message.setMovementMethod(new ScrollingMovementMethod());
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "Update Layout Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views can only be looked up after setContentView, which is why the constructors merely
        // store values.
        setContentView(R.layout.alertdialog);
        tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
        tv_dialog_message = (TextView) findViewById(R.id.tv_dialog_message);
        ly_message_body = (LinearLayout) findViewById(R.id.ly_message_body);
        pb_dialog_loader = (ProgressBar) findViewById(R.id.pb_dialog_loader);
        ly_select_options = (RelativeLayout) findViewById(R.id.ly_select_options);
        btn_dialog_positive = (Button) findViewById(R.id.btn_dialog_positive);
        btn_dialog_negative = (Button) findViewById(R.id.btn_dialog_negative);
        v_dialog_opts_divider = findViewById(R.id.v_dialog_opts_divider);
        v_dialog_divider = findViewById(R.id.v_dialog_divider);
        iv_dialog_overlay = (ImageView) findViewById(R.id.iv_dialog_overlay);

        if (isLoadingDialog) {
            v_dialog_opts_divider.setVisibility(View.GONE);
            ly_select_options.setVisibility(View.GONE);
            pb_dialog_loader.setVisibility(View.VISIBLE);

            // The overlay covers the title through the message body, since this mode has no button
            // row.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_dialog_overlay.getLayoutParams());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ly_message_body);
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.tv_dialog_title);
            iv_dialog_overlay.setLayoutParams(params);

            if (_title != null && _title.length() > 0) {
                tv_dialog_title.setText(_title);
                tv_dialog_title.setVisibility(View.VISIBLE);
            } else tv_dialog_title.setVisibility(View.GONE);
            if (_message != null && _message.length() > 0) {
                tv_dialog_message.setText(_message);
            } else {
                // A loading dialog always shows some text: the please-wait string when no message
                // was given.
                tv_dialog_message.setText(R.string.progress_text_please_wait);
            }
        } else if (isMessageOnly) {
            if (_title != null && _title.length() > 0) {
                tv_dialog_title.setText(_title);
                tv_dialog_title.setVisibility(View.VISIBLE);
            } else tv_dialog_title.setVisibility(View.GONE);
            if (_message != null && _message.length() > 0) {
                tv_dialog_message.setText(_message);
            } else tv_dialog_message.setVisibility(View.GONE);

            // In message mode the overlay reaches down to the visible button row.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_dialog_overlay.getLayoutParams());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ly_select_options);
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.tv_dialog_title);
            iv_dialog_overlay.setLayoutParams(params);

            pb_dialog_loader.setVisibility(View.GONE);
            ly_select_options.setVisibility(View.VISIBLE);

            btn_dialog_positive.setText(_button_label_positive);
            btn_dialog_positive.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs, so the listener is called
                    // while the dialog is already closing; every button uses this order.
                    dismiss();
                    if (_responseListener != null) {
                        _responseListener.onDialogPositiveResponse(2222);
                    }
                }
            });

            // Only the positive button is kept; the second divider and the negative button are
            // hidden.
            v_dialog_divider.setVisibility(View.GONE);
            btn_dialog_negative.setVisibility(View.GONE);
        } else {
            v_dialog_opts_divider.setVisibility(View.VISIBLE);
            ly_select_options.setVisibility(View.VISIBLE);
            pb_dialog_loader.setVisibility(View.GONE);
            if (_title != null && _title.length() > 0) {
                tv_dialog_title.setText(_title);
                tv_dialog_title.setVisibility(View.VISIBLE);
            } else tv_dialog_title.setVisibility(View.GONE);
            if (_message != null && _message.length() > 0) {
                tv_dialog_message.setText(_message);
            } else tv_dialog_message.setVisibility(View.GONE);

            // Labels are checked again here because the six-argument factory accepts any strings,
            // including null or empty ones.
            if (_button_label_positive != null && _button_label_positive.length() > 0) {
                btn_dialog_positive.setText(_button_label_positive);
            } else btn_dialog_positive.setText(R.string.yes);
            if (_button_label_negative != null && _button_label_negative.length() > 0) {
                btn_dialog_negative.setText(_button_label_negative);
            } else btn_dialog_negative.setText(R.string.no);

            btn_dialog_positive.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                    if (_responseListener != null) {
                        // Positive reports 1111, negative 3333 (below), and the message-mode OK
                        // reports 2222. The negative button also calls onDialogPositiveResponse,
                        // so listeners tell the buttons apart only by this code.
                        _responseListener.onDialogPositiveResponse(1111);
                    }
                }
            });
            btn_dialog_negative.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                    if (_responseListener != null) {
                        _responseListener.onDialogPositiveResponse(3333);
                    }
                }
            });
        }

        // Heights are not known inside onCreate, so measuring waits for the first layout pass of
        // the message body.
        ViewTreeObserver vto = ly_message_body.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateLayoutParams();
                ViewTreeObserver obs = ly_message_body.getViewTreeObserver();
                // The listener removes itself after one run, so later relayouts do not reapply the
                // rules. API levels below 16 only have the older method name.
                if (Build.VERSION.SDK_INT < 16) {
                    obs.removeGlobalOnLayoutListener(this);
                } else {
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });
    }


    /**
     * Changes the shown title of a loading dialog only; other modes ignore it. Before onCreate the
     * view is null, the exception is swallowed, and the title is not stored.
     */
    public void setTitle(String title) {
        try {
            if (isLoadingDialog) tv_dialog_title.setText(title);
        } catch (Exception e) {
        }
    }

    /**
     * Like setTitle, this only affects loading dialogs. A message set before onCreate is kept
     * and shown when the dialog is created.
     */
    public void setMessage(String message) {
        try {
            if (isLoadingDialog) {
                _message = message;
                // Storing first matters: before onCreate this setText throws on the null view, and
                // the catch drops only the view update.
                tv_dialog_message.setText(message);
            }
        } catch (Exception e) {
        }
    }
}
