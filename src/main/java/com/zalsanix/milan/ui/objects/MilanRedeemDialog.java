/*
 * Non-cancellable dialog that redeems a coupon in two steps on one layout: an input step asks for
 * the redeem code, then a confirmation step asks whether to proceed. isValidation records the
 * current step and decides what each button does. On the input step, positive moves to
 * confirmation and negative dismisses the dialog and reports BUTTON_NEGATIVE. On confirmation,
 * positive reports BUTTON_POSITIVE and negative returns to input. The caller reads the code with
 * getRedeemInput and can switch a loading view on and off with showLoading, which restores the
 * current step afterwards.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.ui.R;

public class MilanRedeemDialog extends Dialog {
	private LinearLayout ly_dialog_header;
	private TextView tv_dialog_title,tv_dialog_message;
	private EditText tv_dialog_input;
	private Button btn_dialog_negative,btn_dialog_positive;
	private ProgressBar pb_dialog_loader;
	private RelativeLayout ly_select_options;
	private ImageView iv_dialog_overlay;
	/**
	 * Title for the input step, and the title restored after loading.
	 */
	private String _title = "Enter Redeem Code";
	private String  _message_body = "You are about to redeem this coupon. This will no longer be valid for use after exceeding the max times this coupon can be redeemed. \n\n Do you wish to proceed?";
	/**
	 * True on the confirmation step, false on the input step.
	 */
	Boolean isValidation = false;
	Boolean isLoading = false;
	DialogResponseListener _responseListener;
	
	public MilanRedeemDialog(Context context,DialogResponseListener responseListener) {
		super(context, R.style.CustomDialogTheme);
		_responseListener = responseListener;
		// The back key and outside touches cannot close it; only the negative button on the input
		// step dismisses it here.
		setCancelable(false);
	}
	
	public static MilanRedeemDialog init(Context context, DialogResponseListener responseListener){
		return new MilanRedeemDialog(context,responseListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views exist only after setContentView, so getRedeemInput and showLoading need the
		// dialog to have been created, e.g. shown, first.
		setContentView(R.layout.redeemdialog);
		ly_dialog_header = (LinearLayout)findViewById(R.id.ly_dialog_header);
		tv_dialog_input = (EditText)findViewById(R.id.tv_dialog_input);
		tv_dialog_title = (TextView)findViewById(R.id.tv_dialog_title);
		tv_dialog_message = (TextView)findViewById(R.id.tv_dialog_message);
		pb_dialog_loader = (ProgressBar)findViewById(R.id.pb_dialog_loader);
		ly_select_options = (RelativeLayout)findViewById(R.id.ly_select_options);
		btn_dialog_positive = (Button) findViewById(R.id.btn_dialog_positive);
		btn_dialog_negative = (Button) findViewById(R.id.btn_dialog_negative);
		iv_dialog_overlay = (ImageView)findViewById(R.id.iv_dialog_overlay);
		
		// Every creation of the dialog starts on the input step.
		showRedeemInput();
		
		btn_dialog_positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isValidation){
					// The dialog stays open after a confirmed redeem; the listener has to dismiss
					// it or call showLoading.
					if(_responseListener != null)_responseListener.onDialogPositiveResponse(DialogInterface.BUTTON_POSITIVE);
				}
				else showConfirmation();
			}
		});
		
		btn_dialog_negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isValidation)
					showRedeemInput();
				else
				{
					// The dialog is dismissed before the listener is notified, so the listener
					// sees it already closed.
					MilanRedeemDialog.this.dismiss();
					if(_responseListener != null)_responseListener.onDialogPositiveResponse(DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
	}
	
	public String getRedeemInput(){
		return tv_dialog_input.getText().toString();
	}
	
	private void  showRedeemInput()
	{
		isValidation = false;
		// The input field and the message swap visibility between the two steps; the typed code
		// stays in the EditText when going back from confirmation.
		tv_dialog_input.setVisibility(View.VISIBLE);
		tv_dialog_message.setVisibility(View.GONE);
		tv_dialog_title.setText(_title);
		
		btn_dialog_negative.setText(R.string.cancel);
		btn_dialog_positive.setText(R.string.promo_btn_submit);
	}
	
	private void  showConfirmation()
	{
		isValidation = true;
		tv_dialog_input.setVisibility(View.GONE);
		tv_dialog_message.setVisibility(View.VISIBLE);
		tv_dialog_message.setText(_message_body);
		
		btn_dialog_negative.setText(R.string.no);
		btn_dialog_positive.setText(R.string.yes);
	}
	
	public void showLoading(Boolean show){
		if(show){
			// Loading hides the header, the input and the buttons, and reuses the message view for
			// the progress text.
			ly_dialog_header.setVisibility(View.GONE);
			tv_dialog_input.setVisibility(View.GONE);
			tv_dialog_message.setVisibility(View.VISIBLE);
			ly_select_options.setVisibility(View.GONE);
			tv_dialog_title.setText(R.string.progress_text_please_wait);
			tv_dialog_message.setText(R.string.progress_text_retrieving_data);
			pb_dialog_loader.setVisibility(View.VISIBLE);
			
			// Copies the overlay's current size and re-anchors it so that it spans from the header
			// to the body while loading.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iv_dialog_overlay.getLayoutParams());
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.ly_dialog_body);
			layoutParams.addRule(RelativeLayout.ALIGN_TOP,R.id.ly_dialog_header);
			iv_dialog_overlay.setLayoutParams(layoutParams);
		}else{
			ly_dialog_header.setVisibility(View.VISIBLE);
			ly_select_options.setVisibility(View.VISIBLE);
			tv_dialog_title.setText(_title);
			tv_dialog_message.setText(_message_body);
			pb_dialog_loader.setVisibility(View.GONE);
			
			// Re-anchors the overlay down to the buttons, which are visible again.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iv_dialog_overlay.getLayoutParams());
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.ly_select_options);
			layoutParams.addRule(RelativeLayout.ALIGN_TOP,R.id.ly_dialog_header);
			iv_dialog_overlay.setLayoutParams(layoutParams);
			
			// Reapplies the views and labels of the current step that loading changed; on
			// confirmation the title stays _title because showConfirmation does not set it.
			if(isValidation)showConfirmation();else showRedeemInput();
		}
		isLoading = show;
	}

}
