/*
 * Base activity that keeps a shared count of live activities through ActivityStackCounter and
 * manages three kinds of dialog: loading, alert and confirmation. onCreate re-runs app
 * initialization when the count is zero and the app reports it is not initialized, then registers
 * the activity and keeps the key it gets back. onDestroy uses that key to unregister; when the
 * count reaches zero it tears down app instances, deletes temp images and cancels store-location
 * loads. Subclasses call the protected show, update and dismiss methods. Each dialog field holds
 * only the most recently shown dialog of its kind, and onDestroy dismisses it if it is still
 * showing.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.taskrunners.MilanStoreLocationsHavingLoader;
import com.zalsanix.milan.api.utils.ActivityStackCounter;
import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.ui.R;

/**
 * Root activity: tracks the activity stack and shows the common dialogs.
 */
public class MilanBaseActivity extends Activity {

    /**
     * Most recent loading dialog; updateLoadingDialogMessage, dismissLoadingDialog and
     * isShowingLoading read this field, so only this one can be updated or dismissed.
     */
    private CustomAlertDialog m_ProgressDialog = null;
    private CustomAlertDialog m_alertDialog = null;
    private CustomAlertDialog m_confirmDialog = null;

    /**
     * Key returned by incrementCount in onCreate; onDestroy passes it back to decrementCount so
     * that this activity's entry is the one removed.
     */
    private String activitykey;

	protected ActivityStackCounter actCounter;
	protected MilanApp milanapp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shared counter from getInstance; every activity built on this class registers with it.
		actCounter = ActivityStackCounter.getInstance();
		milanapp = (MilanApp) getApplication();
		// Only an activity that finds the count at zero can re-initialize, and only when the app
		// says it is not initialized; later activities see a count above zero and skip this.
		if(actCounter.getStackCount() == 0 && !milanapp.getIsInitialized()){
			Log.e("Milan Base Activity", "Re-Initializing App Instances");
			milanapp.initialize();
		}
		// Registration comes after the init check so that the first activity still sees a count of
		// zero.
		activitykey = actCounter.incrementCount(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	public String getActivityKey(){
		return activitykey;
	}

	@Override
	protected void onDestroy() {
		//Canceling Cancelable Tasks
		actCounter.decrementCount(activitykey);
		// Only the last activity to be destroyed releases shared app state; e.g. with two
		// activities open, destroying one drops the count to 1 and nothing is torn down.
		if(actCounter.getStackCount() == 0){
			Log.e("Milan Base Activity", "Canceling Tasks and Destroying Instances!");
			milanapp.deconstructInstances();
			ImageLoaderUtil.deleteAllTempImages(milanapp);
			MilanStoreLocationsHavingLoader.cancelAll();

		}

		//END of Canceling Tasks
        dismissLoadingDialog();
        // Dialogs still showing are dismissed before super.onDestroy so that their windows do not
        // outlive the activity.
        if (m_alertDialog != null && m_alertDialog.isShowing()) m_alertDialog.dismiss();
        if (m_confirmDialog != null && m_confirmDialog.isShowing()) m_confirmDialog.dismiss();
        super.onDestroy();
        // Requests garbage collection once the dialogs and, for the last activity, the shared
        // instances have been released.
        System.gc();
    }

    /**
     * Shows No Network connection Dialog with custom text
     */
    protected void showNoNetworkDialog(boolean retry, final DialogResponseListener responseListener){
        // The message is the app name, a space, then the no-network warning text.
        final String message = this.getString(R.string.app_name) + " "
                + getString(R.string.warning_message_no_network);
        // With retry, the user gets Retry and Exit buttons reported through the same listener;
        // without it, a single-button alert.
        if(retry)
            this.showConfirmationDialog(getString(R.string.warning_title_no_network),
                    message, getString(R.string.menu_retry),
                    getString(R.string.menu_exit),
                    responseListener);
        else
            showAlert(getString(R.string.warning_title_no_network),
                    message,
                    responseListener);
    }

    /**
     * Shows a confirmation dialog that can be cancelled with the back key
     * when a cancel listener is given
     */
    protected void showConfirmationDialog(String title, String message, String yes_label,
                                              String no_label, DialogResponseListener responseListener,
                                              DialogInterface.OnCancelListener cancel_listener) {
        try{
            // A null or empty yes_label selects the initForConfirmation overload that takes no
            // button labels, so no_label is ignored in that case.
            if(yes_label != null && !yes_label.isEmpty()){
                m_confirmDialog=CustomAlertDialog.initForConfirmation(this, title, message, yes_label, no_label, responseListener);
            } else {
                m_confirmDialog=CustomAlertDialog.initForConfirmation(this, title, message, responseListener);
            }

            // The back key cancels only when a cancel listener is given; without one the dialog
            // keeps its default cancel setting.
            if(cancel_listener != null){
                m_confirmDialog.setCancelable(true);
                m_confirmDialog.setOnCancelListener(cancel_listener);
                m_confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP and skipping cancelled events keeps a single back
                    // press from cancelling twice, once on key down and once on key up.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        dialog.cancel();
                        return true;
                    }
                    return false;
                    }
                });
            }
            m_confirmDialog.show();
        } catch (Exception e) {
            // Any exception while building or showing is logged and swallowed, so the caller gets
            // neither a dialog nor an exception.
            e.printStackTrace();
            if (e.getMessage() != null)
                Log.e("Show Loading Dialog ERROR", e.getMessage());
            else
                Log.e("Show Loading Dialog ERROR", "Unknown See Stack Trace Above");
        }
    }


    /**
     * Shows a confirmation dialog that cannot be cancelled
     */
    protected void showConfirmationDialog(String title, String message, String yes_label,
                                              String no_label, DialogResponseListener responseListener) {
        try{

            if(yes_label != null && !yes_label.isEmpty()){
                m_confirmDialog=CustomAlertDialog.initForConfirmation(this, title, message, yes_label, no_label, responseListener);
            } else {
                m_confirmDialog=CustomAlertDialog.initForConfirmation(this, title, message, responseListener);
            }
            // Unlike the six-argument overload, this one always turns off back-key cancelling.
            m_confirmDialog.setCancelable(false);
            m_confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                Log.e("Show Loading Dialog ERROR", e.getMessage());
            else
                Log.e("Show Loading Dialog ERROR", "Unknown See Stack Trace Above");
        }
    }

    /**
     * Shows a loading dialog
     */
    protected void showLoadingDialog(String title, String message,
									 DialogInterface.OnCancelListener cancel) {
        try{
            // The field is overwritten, so later update and dismiss calls reach only this newest
            // loading dialog.
            m_ProgressDialog=CustomAlertDialog.initForLoading(this, title, message);
            if(cancel != null){
				m_ProgressDialog.setCancelable(true);
				m_ProgressDialog.setOnCancelListener(cancel);
				m_ProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
							&& !event.isCanceled()) {
							dialog.cancel();
							return true;
						}
						return false;
					}
				});
			}
			m_ProgressDialog.setCancelable(false);
            m_ProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                Log.e("Show Loading Dialog ERROR", e.getMessage());
            else
                Log.e("Show Loading Dialog ERROR", "Unknown See Stack Trace Above");
        }
    }
    
    /**
     * Updates loading dialog Message
     */
    protected void updateLoadingDialogMessage(String message){
    	// Does nothing when no loading dialog has been shown or when it has already gone.
    	if(m_ProgressDialog != null && m_ProgressDialog.isShowing()){
    		m_ProgressDialog.setMessage(message);
    	}
    }
    
    /**
     * Dismiss loading dialog
     */
    protected void dismissLoadingDialog(){
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
            m_ProgressDialog.dismiss();
    }

    /**
     * Shows an alert dialog
     */
    protected void showAlert(String title, String message, DialogResponseListener responseListener) {
        try{
            // Alerts are always cancellable; the back key cancels on release, as in the
            // confirmation dialog.
            m_alertDialog = CustomAlertDialog.initForMessage(this, title, message, responseListener);
            m_alertDialog.setCancelable(true);
            m_alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
					        && !event.isCanceled()) {
					    dialog.cancel();
					    return true;
				    }
				    return false;
			    }
		    });
            m_alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                Log.e("Show Alert Dialog ERROR", e.getMessage());
            else
                Log.e("Show Alert Dialog ERROR", "Unknown See Stack Trace Above");
        }
    }

    /**
     *
     * @return boolean true if loading dialog is showing or false if not
     */
    public boolean isShowingLoading(){
        // Returns false when no loading dialog has ever been created.
        if(m_ProgressDialog != null)return m_ProgressDialog.isShowing();
        else return false;
    }

}
