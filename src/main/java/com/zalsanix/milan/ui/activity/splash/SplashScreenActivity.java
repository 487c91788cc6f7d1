/*
 * Gates app launch on network and location. On each resume it checks connectivity, turns on the
 * shared LocationLoader and runs a StartUpApp background wait for a fix, then calls beginApp,
 * which sets up GCM push before opening the configured startup activity. When a check fails,
 * dialogs send the user to system location settings (request code 0) or the location picker
 * (RADIUS_SELECT), and onActivityResult restarts the wait. The startup field is shared by the
 * lifecycle methods and the task: onPause cancels and clears it, and the task's callbacks act only
 * while they belong to the current task.
 */
package com.zalsanix.milan.ui.activity.splash;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.APNServerRegistrar;
import com.zalsanix.milan.api.utils.NetworkUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.notifications.MilanNotificationsRootActivity;

public class SplashScreenActivity extends MilanNotificationsRootActivity {
	
	/**
	 * The shared loader, taken from milanapp in onCreate; the task polls it for fixed and current
	 * locations, and onDestroy turns its location manager off.
	 */
	private LocationLoader locationLoader;
	public static final int RADIUS_SELECT = 1;
	AsyncTask<Void, Void, Boolean> mRegisterTask;
	
	/**
	 * The wait now running, or null after onPause; each StartUpApp callback compares itself with
	 * this field, so a stale task does nothing.
	 */
	private StartUpApp startup;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.milan_lib_ui_splash_screen_layout);
		locationLoader =  LocationLoader.getInstance(milanapp);
		
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume unless a wait is already under way, so returning from a dialog or
		// another activity restarts the whole check sequence.
		if(startup == null || startup.getStatus() == AsyncTask.Status.FINISHED)runStartUp();
	}

	/**
	 * Offline, the no-network dialog calls this again on response 1111 and closes the activity on
	 * 3333. Online, enableLocationManager(true) returning false means no provider could start, so
	 * the user is asked to fix settings instead of waiting.
	 */
	private void runStartUp(){
		if(NetworkUtil.isOnline(milanapp)){
			LocationLoader ll = LocationLoader.getInstance(milanapp);
			if(!ll.enableLocationManager(true)){
				showNoLocationProviderDialog();
			}else{
				startup = new StartUpApp();
				startup.execute();
				}
			}
			else {
				showNoNetworkDialog(true, new DialogResponseListener(){
					@Override
					public void onDialogPositiveResponse(
							int responseCode) {
						switch(responseCode){
							case 1111: runStartUp(); break;
							case 3333: finish(); break;
						}
					}
				});
			}
	}
	
	/**
	 * Response 1111 opens system location settings under request code 0, and 3333 opens the app's
	 * location picker under RADIUS_SELECT; in both cases onActivityResult carries on. Cancelling
	 * the dialog exits the activity.
	 */
	private void showNoLocationProviderDialog(){
		String message = String.format("%s %s %s", getString(R.string.warning_no_location_providers_1), getString(R.string.app_name), getString(R.string.warning_no_location_providers_2));
		showConfirmationDialog(getString(R.string.warning_no_location_providers_title),message,
				getString(R.string.menu_location_settings),
				getString(R.string.select_location_set_location),
				new DialogResponseListener(){

					@Override
					public void onDialogPositiveResponse(int responseCode) {
						switch(responseCode){
						case 1111: 
							Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, 0);
							break;
						case 3333: 
							Intent i = new Intent(SplashScreenActivity.this, milanapp.getLocationSelectClass());
							startActivityForResult(i, RADIUS_SELECT);
							break;
					}
					}}, new DialogInterface.OnCancelListener(){

						@Override
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(milanapp, "Location Services App Exit", Toast.LENGTH_SHORT).show();
							
							SplashScreenActivity.this.finish();
						}});
	}
	
	/**
	 * Retry (1111) re-enables the loader and restarts the wait. The network option (3333) switches
	 * the loader to the network provider alone if that provider is enabled, and otherwise opens
	 * location settings under request code 0. Cancelling falls back to the no-provider dialog.
	 */
	private void showGPSRetryDialog(){
		showConfirmationDialog(getString(R.string.warning_no_location_providers_title),getString(R.string.warning_gps_trouble),
				getString(R.string.menu_retry),
				getString(R.string.menu_use_network),
				new DialogResponseListener(){

					@Override
					public void onDialogPositiveResponse(int responseCode) {
						switch(responseCode){
						case 1111: 
							LocationLoader ll = LocationLoader.getInstance(milanapp);
							if(!ll.enableLocationManager(true)){
								showNoLocationProviderDialog();
							}else{
								startup = new StartUpApp();
								startup.execute();
								}
							break;
						case 3333: 
							LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
								
								// Turned off first so that only the network provider listens
								// afterwards; if enableNetworkLocationProvider fails, no task
								// starts.
								locationLoader.enableLocationManager(false);
								
								if(locationLoader.enableNetworkLocationProvider()){
									startup = new StartUpApp();
									startup.execute();
								}
							}else{
								Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
								Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(intent, 0);
							}
							break;
					}
					}}, new DialogInterface.OnCancelListener(){

						@Override
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(milanapp, "Location Services App Exit", Toast.LENGTH_SHORT).show();
							showNoLocationProviderDialog();
						}});
	}
	
	/**
	 * Runs before onResume on return, so a task started here is still pending or running when
	 * onResume checks, and no second task starts. The result code is not examined.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LocationLoader ll = LocationLoader.getInstance(milanapp);
		if(requestCode == 0){
			
			// Disabling and then enabling makes the loader pick up providers the user may have
			// just switched on.
			ll.enableLocationManager(false);
			if(!ll.enableLocationManager(true)){
				showNoLocationProviderDialog();
			}else{
				startup = new StartUpApp();
				startup.execute();
				}
			
		}else if(requestCode == 1){
			ll.enableLocationManager(false);
			if(!ll.enableLocationManager(true)){
				// The manager could not start, so the flow continues only if a fixed location
				// exists in memory or in saved settings.
				if(locationLoader.getFixedLocation() ==null && !LocationSettingsPersistor.hasFixedLocation(milanapp)){
					showNoLocationProviderDialog();
				}else{
					beginApp();
				}
			}else{
				// With providers running, a fixed location skips the wait; otherwise the task
				// waits for a live fix.
				if(locationLoader.getFixedLocation() ==null && !LocationSettingsPersistor.hasFixedLocation(milanapp)){
					startup = new StartUpApp();
					startup.execute();
				}else{
					beginApp();
				}
			}
		}
	}
	
	/**
	 * The OpenLocationSelect extra is added only when the class is StartupScreenActivity, which
	 * reads it in onCreate. Finishing keeps Back from returning to the splash.
	 */
	private void openStartupActivity(boolean openLocationSelect){
		@SuppressWarnings("rawtypes")
		Class startActivity = milanapp.getStartupActivityClass();
		Intent i = new Intent(milanapp, startActivity);
		if(startActivity==StartupScreenActivity.class)i.putExtra("OpenLocationSelect", openLocationSelect);
		startActivity(i);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the field before onCancelled is delivered makes the cancelled task's guard
		// return early, so leaving the screen shows no dialog; onResume then starts a fresh wait.
		if(startup != null){
			startup.cancel(true);
			startup = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocationLoader ll = LocationLoader.getInstance(milanapp);
		ll.enableLocationManager(false);
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void beginApp(){
		// Push setup is skipped below Froyo or when the uses_promo string is "true".
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO && !getString(com.zalsanix.milan.ui.R.string.uses_promo).contentEquals("true")){
			restoreNotificationsPreference();
			restoreRegisterPreference();
			// Notifications are on and a GCM registration exists: re-register, make sure the
			// server has the registration id, listen for display-message broadcasts and move on
			// without a prompt.
			if(isNotificationsOn && GCMRegistrar.isRegistered(getApplicationContext())){ //Check With Server... Do work...
	    		Log.i("Already Registered", "Checking Server and Register Receiver");
	    		GCMRegistrar.register(getApplicationContext(), getString(R.string.configurable_sender_id));
	    		if (!GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
	    			APNServerRegistrar.registerOnAPNServer(getApplicationContext(),
	                        GCMRegistrar.getRegistrationId(getApplicationContext()));
	    		}
	    		registerReceiver(mHandleMessageReceiver, new IntentFilter(
	                    "com.zalsanix.android.gcm.DISPLAY_MESSAGE"));
	    		openStartupActivity(false);
	    	}
			else{
	    		final String sender_id = getString(R.string.configurable_sender_id);
	    		checkNotNull(getString(R.string.app_root_url_release), "SERVER_URL");
	    		checkNotNull(sender_id, "SENDER_ID");
	    		// Make sure the device has the proper dependencies.
	            GCMRegistrar.checkDevice(getApplicationContext());
	            // Make sure the manifest was properly set.
	            GCMRegistrar.checkManifest(getApplicationContext());
	            registerReceiver(mHandleMessageReceiver, new IntentFilter(
	                    "com.zalsanix.android.gcm.DISPLAY_MESSAGE"));
	            final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
	            if (regId.equals("")) {
	            	// Once warned and on the same version, the prompt is skipped and no
	            	// registration is attempted.
	            	if(isWarned && !isNewVersion){
	            		openStartupActivity(false);
	            	}else{
	            		String message = String.format("%s %s %s", getString(R.string.notification_message_first_boot_1), getString(R.string.app_name), getString(R.string.notification_message_first_boot_2));
	            		// Both answers record the warning and save the choice before moving on;
	            		// 1111 registers with GCM, and 3333 turns notifications off and removes
	            		// any existing registration.
	            		showConfirmationDialog(getString(R.string.notification_title), message,null,null, new DialogResponseListener(){

							@Override
							public void onDialogPositiveResponse(int responseCode) {
								switch(responseCode){
								case 1111:
									isWarned = true;
									isNotificationsOn = true;
									saveRegisterPreference();
									saveNotificationsPreference();
									GCMRegistrar.register(getApplicationContext(), sender_id);
									openStartupActivity(false);
									break;
								case 3333:
									isWarned = true;
									isNotificationsOn = false;
									saveRegisterPreference();
									saveNotificationsPreference();
									if (GCMRegistrar.isRegistered(getApplicationContext())) {
						                    GCMRegistrar.unregister(getApplicationContext());
						            }
									openStartupActivity(false);
									break;
								}
							}});
	            	}
	            	
	            } else {
	            		Log.i("Already Registered", "Checking Server and Register Receiver");
	            		
		                    // Device is already registered on GCM, needs to check if it is
		                    // registered on our server as well.
		                    if (GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
		                        // Skips registration.	                      
		                    } else {
		                        APNServerRegistrar.registerOnAPNServer(getApplicationContext(),regId);
		                    }
		            
		            // An existing registration id turns notifications on, overriding the restored
		            // preference.
		            isNotificationsOn = true;
		            saveNotificationsPreference();
		            openStartupActivity(false);
	            }
	    	}
		}else{
			openStartupActivity(false);
		}
	}
	
	/**
	 * Waits off the UI thread for a usable location. onPostExecute and onCancelled make the same
	 * decision, so a timeout ends the same way as a normal finish.
	 */
	private class StartUpApp extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try{
				int waited  = 0;
				// With no fixed location, it polls every 100 ms until at least 1000 ms have passed
				// and a current location exists: a fix at 400 ms still waits until 1000 ms, and a
				// fix at 2300 ms ends the loop at 2300 ms. A fixed location costs only a 300 ms
				// pause.
				if(locationLoader.getFixedLocation() ==null && !LocationSettingsPersistor.hasFixedLocation(milanapp)){
					while(waited<1000 || locationLoader.getCurrentLocation() == null){
						Thread.sleep(100);
						waited+=100;
						// Once waited reaches 10100 ms, each pass publishes progress until
						// onProgressUpdate's cancel interrupts this thread and the sleep throws.
						if(waited>10000){
							publishProgress();
						}
					}
				}
				else Thread.sleep(300);
				
			}catch(Exception e){
				// Any exception, including the timeout interrupt, marks the task cancelled, so
				// onCancelled runs instead of onPostExecute.
				cancel(true);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Cancelling with interruption from the UI thread is how the ten-second limit takes
			// effect.
			cancel(true);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Ignores a task that onPause cleared or that a newer task replaced.
			if(startup != this) return;
			try{
				// With no fix, only GPS listening offers the GPS retry; network listening or
				// nothing listening shows the no-provider dialog and a network toast. Any
				// exception while deciding leads to beginApp.
				if(locationLoader.getCurrentLocation() ==null){
					if(locationLoader.isNetworkListening()){
						showNoLocationProviderDialog();
						Toast.makeText(getApplicationContext(), R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
					}else if(locationLoader.isGPSListening()){
						showGPSRetryDialog();
					}else{
						showNoLocationProviderDialog();
						Toast.makeText(getApplicationContext(), R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
					}
				}else beginApp();
			}catch(Exception e){
				beginApp();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Uses the same guard and decision as onCancelled.
			if(startup != this) return;
			try{
				if(locationLoader.getCurrentLocation() ==null){
					if(locationLoader.isNetworkListening()){
						showNoLocationProviderDialog();
						Toast.makeText(getApplicationContext(), R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
					}else if(locationLoader.isGPSListening()){
						showGPSRetryDialog();
					}else{
						showNoLocationProviderDialog();
						Toast.makeText(getApplicationContext(), R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
					}
				}else beginApp();
			}catch(Exception e){
				beginApp();
			}
		}
	}
}
