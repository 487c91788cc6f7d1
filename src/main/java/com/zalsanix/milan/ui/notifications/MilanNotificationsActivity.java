package com.zalsanix.milan.ui.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.c2dm.C2DMessaging;
import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.utils.APNServerRegistrar;
import com.zalsanix.milan.ui.R;

/**
 * The Class MilanNotificationsActivity.
 */
public class MilanNotificationsActivity extends MilanNotificationsRootActivity
{
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_notifications);
		//heading
		((TextView)findViewById(R.id.titleBarTitle)).setText(R.string.notification_title);

		((TextView)findViewById(R.id.tvNotification_info)).setText(getString(R.string.notification_message_1)+" "+getString(R.string.app_name)+" "+getString(R.string.notification_message_2));
		//restore isNotificationsOn from sharedPreferences
		restoreNotificationsPreference();
		//restore isWarned from sharedPreferences
		restoreRegisterPreference();
		//get state of toggle button from saved preferences and apply changes
		final ToggleButton togglebutton=(ToggleButton)findViewById(R.id.tbNotificationButton);
		// The toggle starts checked only when the saved flag is on and GCM reports the device
		// registered both locally and on the server.
		togglebutton.setChecked(isNotificationsOn && GCMRegistrar.isRegistered(getApplicationContext()) && GCMRegistrar.isRegisteredOnServer(getApplicationContext()));
		//register or unregister after toggle button state is changed
		togglebutton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Below API level 8 the toggle is forced back off with a message. Nothing is saved
				// in this branch.
				if (Build.VERSION.SDK_INT < 8)
		    	{
		    		Toast.makeText(MilanNotificationsActivity.this, R.string.notification_message_not_available, Toast.LENGTH_SHORT).show();
		    		togglebutton.setChecked(false);
		    	}
		    	else
		    	{
		    		boolean on = togglebutton.isChecked();
		    		if(on)
		    		{
		    			String sender_id=getString(R.string.configurable_sender_id);
					    // Throws NullPointerException with the config error text if either value
					    // is null. An empty value passes.
					    checkNotNull(getString(R.string.app_root_url_release), "SERVER_URL");
					    checkNotNull(sender_id, "SENDER_ID");
					    final Context context = getApplicationContext();
					    // checkDevice and checkManifest throw when the device or manifest cannot
					    // use GCM, so a failure here stops the click before any registration. A
					    // device without GCM gets a message and the toggle goes back off.
					    try {
					    	GCMRegistrar.checkDevice(getApplicationContext());
					    } catch (UnsupportedOperationException e) {
					    	Toast.makeText(MilanNotificationsActivity.this, R.string.notification_message_not_available, Toast.LENGTH_SHORT).show();
					    	togglebutton.setChecked(false);
					    	return;
					    }
					    GCMRegistrar.checkManifest(context);
					    // Only broadcasts sent with the app's C2D_MESSAGE permission reach the
					    // receiver.
					    registerMessageReceiver();
					    GCMRegistrar.register(context, sender_id);
					    // register() works asynchronously. Right after a first registration the
					    // stored id is usually still empty, and that is taken as the first
					    // turn-on.
					    final String regId = GCMRegistrar.getRegistrationId(context);
					    if (regId.equals("")) 
					    {
					    	//First turn on, ask the user for confirmation
					    	String message=String.format("%s %s %s", getString(R.string.notification_message_first_boot_1), getString(R.string.app_name),getString(R.string.notification_message_first_boot_2));
					    	showConfirmationDialog(
					    			getString(R.string.notification_title),
					    			message, 
					    			null,
					    			null,
					    			new DialogResponseListener()
					    			{
					    				public void onDialogPositiveResponse(int responseCode)
					    				{
					    					switch(responseCode)
					    					{
					    					// Code 1111 keeps notifications on. 3333 turns them
					    					// off, unregisters and unchecks the toggle. Any other
					    					// code changes nothing.
					    					case 1111:
					    						isWarned=true;
					    						isNotificationsOn=true;
					    						saveRegisterPreference();
					    						saveNotificationsPreference();
					    						break;
					    					case 3333:
					    						isWarned=true;
					    						isNotificationsOn=false;
					    						saveRegisterPreference();
					    						saveNotificationsPreference();
					    						GCMRegistrar.unregister(context);
					    						unregisterMessageReceiver();
					    						togglebutton.setChecked(isNotificationsOn);
					    						break;
					    					}
					    				}
					    			});
					    } 
					    else 
					    {
					    	if (GCMRegistrar.isRegisteredOnServer(context)) 
					    	{
					    	}
				        	// With an id already stored, each turn-on sends it to the server again
				        	// and registers the receiver if it is not registered yet.
				        	APNServerRegistrar.registerOnAPNServer(getApplicationContext(), regId);
				    		registerMessageReceiver();
				    		//make isNotificationsOn as true making notifications on
				    		isNotificationsOn=true;
				    		isWarned=true;
					    }
		    		}
		    		else//when clicked off
		    		{
		    			if(GCMRegistrar.isRegistered(getApplicationContext()))
		    			{
		    			}
		    			// Turning off always unregisters, whatever the registered state.
		    			GCMRegistrar.unregister(getApplicationContext());
		    			unregisterMessageReceiver();
		    			isNotificationsOn=false;
		    			isWarned=true;
		    		}
		    		// Runs after every click past the API check. On a first turn-on the dialog
		    		// answers later, so this saves the flags unchanged and the dialog listener
		    		// saves them again.
		    		saveNotificationsPreference();
		    		saveRegisterPreference();
		    	}	
			}
		});
	}
	
	/**
	 * Close this screen on clicking home icon
	 *
	 * @param v view of home button on title bar
	 */
	public void onClickHome(View v) 
	{
		finish();
	}
	
	private void registerMessageReceiver()
	{
		if (!isReceiverRegistered)
		{
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.zalsanix.android.gcm.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
	}
	
	private void unregisterMessageReceiver()
	{
		if (isReceiverRegistered)
		{
			unregisterReceiver(mHandleMessageReceiver);
		}
	}
	
	/**
	 * Register.
	 *
	 * @param view the view
	 */
	public void register(View view)
	{
		Log.e("Super", "Starting registration");
		// A C2DM registration is requested only when no id is stored yet.
		String id=C2DMessaging.getRegistrationId(this);
		Log.d("id", id);
		if(id.length()==0)
		{
		String regEmail=getString(R.string.c2dm_reg_email);
		C2DMessaging.register(this, regEmail);
		}
	}
	
	/**
	 * Unregister.
	 *
	 * @param view the view
	 */
	public void unregister(View view)
	{
		Log.e("Super", "Starting unregister");
		String id=C2DMessaging.getRegistrationId(this);
		Log.d("id", id);
		// Unregistering is requested only when an id is stored.
		if(id.length()!=0)
		{
			Log.d("inside if", id);
			C2DMessaging.unregister(this);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContextWrapper#unregisterReceiver(android.content.BroadcastReceiver)
	 */
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		super.unregisterReceiver(receiver);
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContextWrapper#registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter)
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		return super.registerReceiver(receiver, filter);
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContextWrapper#registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter, java.lang.String, android.os.Handler)
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter, String broadcastPermission,
			Handler scheduler) {
		return super.registerReceiver(receiver, filter, broadcastPermission,
				scheduler);
	}
}
