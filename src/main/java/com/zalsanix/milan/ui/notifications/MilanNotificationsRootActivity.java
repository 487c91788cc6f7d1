package com.zalsanix.milan.ui.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.utils.ActivityStackCounter;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.ProductDetailsShowActivity;
import com.zalsanix.milan.ui.objects.MilanBaseActivity;

import java.util.ArrayList;

/**
 * The Class MilanNotificationsRootActivity.
 */
public class MilanNotificationsRootActivity extends MilanBaseActivity 
{
	AsyncTask<Void, Void, Boolean> mRegisterTask;
	/**
	 * Each flag is persisted in its own preference file by the save and restore methods below.
	 */
	protected boolean isWarned=false;
	protected boolean isNewVersion=false;
	protected boolean isNotificationsOn = false;
	protected boolean isReceiverRegistered=false;
	//to store whether the user has been warned
	protected static final String REGISTER_FLAG = "register_flag";
	//preference file name
	protected static final String REGISTER_KEY = "register_token";
	//to store and compare app versions
	protected static final String VERSION_KEY = "version_key";
	/**
	 * Under VERSION_KEY, this key holds the versionName written by the last
	 * saveNotificationsPreference.
	 */
	protected static final String PREV_APP_VERSION = "version";
	//to check if notifications are on/off
	protected static final String NOTIFICATIONS_FLAG = "notifications_flag";
	//preference file name
	protected static final String NOTIFICATIONS_KEY = "notifications_token";
	/**
	 * Same file name as NOTIFICATIONS_KEY. onStart therefore reads the flag that
	 * saveNotificationsPreference writes.
	 */
	protected static final String NOTIFICATIONS_TOKEN = "notifications_token";
	//a list to store received message ids to avoid receiving same message twice
	private static ArrayList<String> receivedIDs;
	
	/**
	* Checks whether a required configuration parameter has been set.
	*/
	protected void checkNotNull(Object reference, String name)
	{
		// Only null is rejected.
		if (reference == null) 
		{
		    throw new NullPointerException(getString(R.string.error_config, name));
		}			
	}
	
	/* (non-Javadoc)
	 * @see com.zalsanix.milan.ui.objects.MilanBaseActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		try
		{
			// The receiver is unregistered only if it is still registered.
			if(isReceiverRegistered) unregisterReceiver(mHandleMessageReceiver);
			isReceiverRegistered=false;
			Log.i("Registered Receiver", "false");
			// Ids are cleared only when the stack counter reports no activities left.
			if(ActivityStackCounter.getInstance().getStackCount()==0)//when destroying last activity of stack
			{
				receivedIDs.clear();
			}
		}
		catch (Exception e) 
		{
            Log.e("Notifications Root Activity", "Error unregistring Receiver: " + e.getMessage());
        }
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if(isReceiverRegistered)
		{
			// super. skips the subclasses' overrides: APP_LinksPage's would show its toggle off,
			// and onStart registers again.
			super.unregisterReceiver(mHandleMessageReceiver);
			isReceiverRegistered=false;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalsanix.milan.ui.objects.MilanBaseActivity#onStart()
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		//initializing the list of received ids to avoid duplicate message alerts.
		if(receivedIDs==null) receivedIDs=new ArrayList<String>();
		// The receiver is registered only when the saved flag is on and this instance has not
		// registered it already.
		if(getApplicationContext().getSharedPreferences(NOTIFICATIONS_TOKEN, 0).getBoolean(NOTIFICATIONS_FLAG, false) && !isReceiverRegistered)
		{
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.zalsanix.android.gcm.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
			isReceiverRegistered=true;
			Log.i("Registered Receiver", "true");
		}
	}
	
	/**
	 * Creating broadcast receiver for receiving push notification messages
	 */
	protected final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
	    {
	    	// Expects a "message" bundle extra. The title falls back to notification_title when
	    	// the bundle has no "title".
	    	Bundle values = intent.getExtras().getBundle("message");
	    	String title=getString(R.string.notification_title);
	    	if(values.containsKey("title"))
	    	{
	    		title =values.getString("title");
	    	}
	    	final String newMessage =values.getString("body");
	    	String msg_id=values.getString("mid");//message id
	    	// With no "mid" the offer id serves as the message id. A message lacking both is
	    	// never treated as a duplicate.
	    	if(msg_id==null)
	    	{
	    		msg_id=values.getString("offer_id");//fall back to the offer id
	    	}
	    	if(msg_id==null || !receivedIDs.contains(msg_id))//to avoid receiving same message twice
	    	{
	    		//adding message id to the receivedIds array - so that message alerts won't be repeated
				receivedIDs.add(msg_id);
		        final String offer_id=values.getString("offer_id");
		        final String location_id=values.getString("location_id");
		        final String group_name =values.getString("offer_group");// group offers
		        // Without an offer id a plain alert is shown. With one, "offer_group" decides
		        // whether response 1111 opens the product screen or the offer screen.
		        if(offer_id==null)// For group Notifications/ Text Notifications
		        {
		        	//show alert
		        	showAlert(title, newMessage, null);
		        }
		        else if(offer_id!=null)//For single offers
		        {
		        	DialogResponseListener dialogResponse;
		        	if(group_name!=null)
		        	{
		        		dialogResponse=new DialogResponseListener() 
				        {
							public void onDialogPositiveResponse(int responseCode)
							{
								if(responseCode==1111)
								{
									Intent intent= new Intent(milanapp, ProductDetailsShowActivity.class);
									intent.putExtra("product_id", offer_id);
									intent.putExtra("product_location_id", location_id);
									startActivity(intent);
								}
							}
				        };
		        	}
		        	else
		        	{
			        	dialogResponse=new DialogResponseListener() 
			        	{
							public void onDialogPositiveResponse(int responseCode)
							{
								if(responseCode==1111)
								{
									Intent intent= new Intent(milanapp, OfferDetailsShowActivity.class);
									intent.putExtra("offer_id", offer_id);
									intent.putExtra("offer_location_id", location_id);
									intent.putExtra("from_coupon_book", false);
									startActivity(intent);
								}
							}
						};
		        	}
		        	//show dialog
					showConfirmationDialog(
							title,
							newMessage,
							getString(R.string.view_details),
							getString(R.string.cancel), 
							dialogResponse);
		        }
	    	}
	    }
	};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#registerForContextMenu(android.view.View)
	 */
	@Override
	public void registerForContextMenu(View view) {
	super.registerForContextMenu(view);
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContextWrapper#registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter)
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		if(receiver==mHandleMessageReceiver) isReceiverRegistered=true;
		return super.registerReceiver(receiver, filter);
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContextWrapper#registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter, java.lang.String, android.os.Handler)
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter, String broadcastPermission,
			Handler scheduler) {
		if(receiver==mHandleMessageReceiver) isReceiverRegistered=true;
		return super.registerReceiver(receiver, filter, broadcastPermission,
				scheduler);
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContextWrapper#unregisterReceiver(android.content.BroadcastReceiver)
	 */
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		super.unregisterReceiver(receiver);
		if(receiver==mHandleMessageReceiver) isReceiverRegistered=false;
	}
	
	//store notification preference and app version in application private storage
	/**
	 * Save notifications preference.
	 *
	 * @return true, if successful
	 */
	public boolean saveNotificationsPreference()
	{
	    // The version is written to its own file and committed first. If getPackageInfo throws, no
	    // version is stored but the flag is still committed. The return value reflects only the
	    // flag commit.
	    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(NOTIFICATIONS_KEY, 0).edit();
	    editor.putBoolean(NOTIFICATIONS_FLAG, isNotificationsOn);
	    try
		{
			//Store the current app version
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Reset because the stored version now matches the running one.
			this.isNewVersion=false;
			SharedPreferences v_sp_edit=this.getSharedPreferences(VERSION_KEY, 0);
			SharedPreferences.Editor v_editor=v_sp_edit.edit();
			v_editor.putString(PREV_APP_VERSION, pInfo.versionName);
			v_editor.commit();
		}
		catch (Exception e) 
		{
            Log.e("Save Prev App Version", e.getMessage());
        }
	    return editor.commit();
	}
	
	/**
	 * Restore notifications preference.
	 *
	 * @return true, if successful
	 */
	//restore notification preference from application private storage
	public boolean restoreNotificationsPreference()
	{
		SharedPreferences sp = getApplicationContext().getSharedPreferences(NOTIFICATIONS_KEY,0);
		// Off when the flag was never saved.
		this.isNotificationsOn=sp.getBoolean(NOTIFICATIONS_FLAG, false);
		return true;
	}
	
	/**
	 * Save register preference.
	 *
	 * @return true, if successful
	 */
	//store isWarned on application private storage
	public boolean saveRegisterPreference()
	{
	    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(REGISTER_KEY, 0).edit();
	    editor.putBoolean(REGISTER_FLAG, isWarned);
	    return editor.commit();
	}
	
	/**
	 * Restore register preference.
	 *
	 * @return true, if successful
	 */
	//restore isWarned from application private storage
	public boolean restoreRegisterPreference()
	{
		SharedPreferences sp = getApplicationContext().getSharedPreferences(REGISTER_KEY,0);
		// False when never saved.
		this.isWarned=sp.getBoolean(REGISTER_FLAG, false);

		//Compare the current app version with the stored one
		SharedPreferences v_sp=this.getSharedPreferences(VERSION_KEY, 0);
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionName = pInfo.versionName;
			// True when the running versionName differs from the stored one. With none stored, the
			// default is compared, so a first run also counts as new. If anything here throws,
			// isNewVersion keeps its previous value.
			this.isNewVersion=(!versionName.contentEquals(v_sp.getString(PREV_APP_VERSION, "")))?true:false;
		}
		catch (Exception e) 
		{
            Log.e("Restore Reg pref Error", e.getMessage());
        }
		return true;
	}
}
