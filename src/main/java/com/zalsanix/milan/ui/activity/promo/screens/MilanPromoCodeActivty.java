/*
 * Runs the promo-code screen: the user submits or skips a code, the code and a "submitted" flag
 * are kept in private SharedPreferences, and a MilanPromoLoader fetches the promo when it is not
 * already stored. After a successful load or a skip, processNotifications sets up GCM push
 * registration, possibly asking the user first, and then calls startUp. startUp opens either
 * location selection or the home screen and finishes this screen. When the uses_home string
 * resource is "true", onCreate skips the promo form entirely and goes straight to startUp.
 */
package com.zalsanix.milan.ui.activity.promo.screens;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.PromoProvider;
import com.zalsanix.milan.api.taskrunners.MilanPromoLoader;
import com.zalsanix.milan.api.utils.APNServerRegistrar;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

public class MilanPromoCodeActivty extends MilanGoogleTrackingActivity implements View.OnKeyListener {

	Button btnSubmit ;
	Button btnSkip;
	EditText txtCode ;
	TextView lblCaption;
	ProgressBar pbLoader ;

	/**
	 * Keys inside the preference file named by PROMO_PREF_KEY: PROMO_CODE_KEY holds the last code
	 * that loaded a promo, and PROMO_DID_SUBMIT_KEY records whether the last action was a submit
	 * rather than a skip.
	 */
	public static String PROMO_CODE_KEY = "code";
	public static String PROMO_PREF_KEY = "Deal_Piranha_Code";
	public static String PROMO_DID_SUBMIT_KEY = "submitted";
	MilanPromoLoader promoLoader;
	SharedPreferences sp ;
	/**
	 * One editor is shared by every method, and edits only persist when commit is called, which is
	 * why several paths commit explicitly.
	 */
	SharedPreferences.Editor edit ;

	/**
	 * Request code for the location selection screen, matched again in onActivityResult.
	 */
	private static int RADIUS_SELECT = 16;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.milan_lib_ui_layout_promo_code);
        this.setTrackerName("Promo Code Screen");

        btnSubmit = (Button) findViewById(R.id.btn_promo_submit);
        btnSkip = (Button) findViewById(R.id.btn_promo_skip);
        lblCaption = (TextView) findViewById(R.id.lbl_promo_caption);
        pbLoader = (ProgressBar) findViewById(R.id.pbPromoLoader);
        txtCode = (EditText) findViewById(R.id.txt_promo_code);

        btnSkip.setOnClickListener(OCL);
        btnSubmit.setOnClickListener(OCL);
	    PromoProvider.getInstance(this);
	    sp = getSharedPreferences(PROMO_PREF_KEY, Context.MODE_PRIVATE);
	    edit = sp.edit();

	    // Preferences are restored before the branches below read isNotificationsOn.
	    restoreNotificationsPreference();
	    restoreRegisterPreference();

	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
	    // The resource is compared as literal text; on "true" the submitted flag is cleared and
	    // the promo singleton dropped before routing on.
	    if (this.getString(R.string.uses_home).contentEquals("true")){
			edit.putBoolean(PROMO_DID_SUBMIT_KEY, false);
			edit.commit();
			PromoProvider.destroyInstance();
			startUp();
		}
	    else {
	        // Both keys must exist before the saved code is prefilled. For example, a saved "ABC"
	        // with submitted true re-runs submitCode automatically, while an empty code or a prior
	        // skip instead turns off an active GCM registration.
	        if (sp.contains(PROMO_CODE_KEY) && sp.contains(PROMO_DID_SUBMIT_KEY)){
	        	txtCode.setText(sp.getString(PROMO_CODE_KEY, ""));
	        	if (!(sp.getString(PROMO_CODE_KEY, "").contentEquals("")) && sp.getBoolean(PROMO_DID_SUBMIT_KEY, false)){ submitCode(); }
	        	else {
	        		if (isNotificationsOn && (GCMRegistrar.isRegistered(this.getApplicationContext()))){
						isNotificationsOn = false;
						GCMRegistrar.unregister(this.getApplicationContext());
						saveNotificationsPreference();
					}
	        	}
	        }
	        // The Enter-key listener is attached only when the promo form is actually used.
	        txtCode.setOnKeyListener(this);
		}
	}

	View.OnClickListener OCL = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(txtCode.getWindowToken(), 0);
		    txtCode.clearFocus();
			if (v.getId() == btnSubmit.getId()){
				submitCode();
			} else if (v.getId() == btnSkip.getId()){
				// Skip clears the submitted flag so the next launch won't auto-submit, and
				// destroys the promo singleton so no promo data carries forward.
				edit.putBoolean(PROMO_DID_SUBMIT_KEY, false);
				edit.commit();
				PromoProvider.destroyInstance();
				processNotifications();
			}
		}
	};

	/**
	 * The flag is set to true before any load, and the single commit at the end persists it on
	 * both branches. The loader runs when the typed code differs from the saved one (default
	 * "NO_CODE" when none is saved) or when the restored promo has none. For example, typed "ABC",
	 * saved "ABC" and a restored promo present skips the network and goes straight to
	 * processNotifications.
	 */
	private void submitCode(){
		InputMethodManager imm = (InputMethodManager)getSystemService(
	      Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(txtCode.getWindowToken(), 0);
	    PromoProvider promo = PromoProvider.restorePromoData(this.getApplicationContext());
		edit.putBoolean(PROMO_DID_SUBMIT_KEY, true);
		String submitPromoCode = txtCode.getText().toString();
		String savedPromo = sp.getString(PROMO_CODE_KEY,"NO_CODE");
		if (!(submitPromoCode.contentEquals(savedPromo)) || (!promo.hasPromo())){		//are they the same and do i have a promo?
			promoLoader = new MilanPromoLoader(this.milanapp, loadingPromoInit);
			promoLoader.execute(txtCode.getText().toString());
		} else {
			processNotifications();
		}
		edit.commit();
	}

	LoadingDataInterfaces.LoadingDataListener loadingPromoInit = new LoadingDataInterfaces.LoadingDataListener() {

		@Override
		public void onProgressUpdate(String msg) {
		}

		// Hides the form and shows the spinner while the loader runs.
		@Override
		public void onPreExecute() {
			btnSkip.setVisibility(View.GONE);
			btnSubmit.setVisibility(View.GONE);
			txtCode.setVisibility(View.GONE);
			lblCaption.setText(R.string.promo_loading_caption);
	        pbLoader.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPostExecute() {
			pbLoader.setVisibility(View.GONE);
			PromoProvider promo = PromoProvider.getInstance(MilanPromoCodeActivty.this);
			if (promo.hasPromo()){
				// The code is saved only on success, so a failed code never matches savedPromo
				// later and is always reloaded.
				edit.putString(PROMO_CODE_KEY, txtCode.getText().toString());
				edit.commit();
				PromoProvider.savePromoData(getApplicationContext());
				processNotifications();
			} else {
				// On failure the form comes back, but the submitted flag committed in submitCode
				// remains true.
				Toast.makeText(getApplicationContext(), "Sorry, Promo Code Matches No Records. Please try again.", Toast.LENGTH_LONG).show();
				btnSkip.setVisibility(View.VISIBLE);
				btnSubmit.setVisibility(View.VISIBLE);
				txtCode.setVisibility(View.VISIBLE);
				lblCaption.setText(R.string.promo_caption);
			}
		}
	};

	/**
	 * Location selection is opened for a result unless the HadSetLocation flag is set or
	 * skip_location_select is "true". Otherwise a persisted fixed location is pushed into
	 * LocationLoader and the near lists are started, or, without one, live location is enabled
	 * with a forced update. Either way this screen finishes and home opens.
	 */
	private void startUp(){
		SharedPreferences sp = LocationSettingsPersistor.obtainSharedPreferences(getApplicationContext());
		boolean hasSetLocation = sp.getBoolean("HadSetLocation", false);
		boolean skipLocationSelect = getString(R.string.skip_location_select).contentEquals("true");

		if (!hasSetLocation && !skipLocationSelect){
			Intent intent = new Intent(getApplicationContext(), milanapp.getLocationSelectClass());
            startActivityForResult(intent, RADIUS_SELECT);
		} else {
			if (LocationSettingsPersistor.hasFixedLocation(this.getApplicationContext())){
				double lat = LocationSettingsPersistor.restoreLatitude(this.getApplicationContext());
				double lng = LocationSettingsPersistor.restoreLongitude(this.getApplicationContext());
				LocationLoader locationLoader = LocationLoader.getInstance(milanapp);
				locationLoader.setFixedLocation(LocationSettingsPersistor.restoreAddress(this.getApplicationContext()));
				locationLoader.setFixedLat(lat);
				locationLoader.setFixedLng(lng);
				Toast.makeText(getApplicationContext(), "Fixed Location: "+locationLoader.getFixedLocation()+" \nlat "+lat+", lng "+lng, Toast.LENGTH_LONG).show();
				LocationsNearListManager.getInstance(milanapp).startLoadingLocationsNear(null, 10);
				OffersNearListManager.getInstance(milanapp).startLoadingOffersNear(null, 10);

				((MilanApp)this.getApplication()).reloadData();

				// Finishing first keeps this screen out of the back stack behind the home screen.
				this.finish();
				Intent i = new Intent(getApplicationContext(), milanapp.getHomeActivityClass());
				startActivity(i);
			} else {
				LocationLoader locationLoader = LocationLoader.getInstance(this.milanapp);
				locationLoader.enableLocationManager(true);
				locationLoader.setShouldForceUpdate(true);

				this.finish();
				Intent intent = new Intent(getApplicationContext(), milanapp.getHomeActivityClass());
				startActivity(intent);
			}
		}
	}

	/**
	 * A location chosen in the selection opened by startUp() leads on to the home screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result moves on; a cancelled selection leaves this screen showing.
		if (requestCode == RADIUS_SELECT && resultCode == RESULT_OK) {
			this.finish();
			startActivity(new Intent(getApplicationContext(), milanapp.getHomeActivityClass()));
		}
	}

	private void processNotifications(){
	  // Below Froyo, none of the registration runs and startUp is not called; only the preference
	  // saves at the end execute.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
		  restoreNotificationsPreference();
		  restoreRegisterPreference();
		  // When the user has already opted in and is registered, the only steps left are the
		  // server registration check, the receiver and startUp.
		  if (this.isNotificationsOn && (GCMRegistrar.isRegistered(this.getApplicationContext()))){
			  if (!GCMRegistrar.isRegisteredOnServer(this.getApplicationContext())){
				  APNServerRegistrar.registerOnAPNServer(this.getApplicationContext(), GCMRegistrar.getRegistrationId(this.getApplicationContext()));
			  }
			  registerReceiver(mHandleMessageReceiver, new IntentFilter("com.zalsanix.android.gcm.DISPLAY_MESSAGE"));
			  this.startUp();
		  }
		  else {								// GCM Registration
			  String sender_id = getString(R.string.configurable_sender_id);
			  checkNotNull(getString(R.string.app_root_url_release), "SERVER_URL");
			  checkNotNull(sender_id, "SENDER_ID");

			  // These GCM library checks throw when the device or manifest cannot use GCM, before
			  // any registration is attempted.
			  GCMRegistrar.checkDevice(this.getApplicationContext());
			  GCMRegistrar.checkManifest(this.getApplicationContext());
			  registerReceiver(mHandleMessageReceiver, new IntentFilter("com.zalsanix.android.gcm.DISPLAY_MESSAGE"));

			  String regId = GCMRegistrar.getRegistrationId(this.getApplicationContext());
			  // An empty registration id means the device is not yet registered. If the user has
			  // not been warned, a dialog asks; both answers mark them warned, save preferences
			  // and call startUp, and only Yes registers with the sender id. An already warned
			  // user is registered silently.
			  if (regId.equals("")){	//the first time around
				  if (!this.isWarned){
					  AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(this.getString(R.string.notification_title));
						builder.setMessage(this.getString(R.string.notification_message_first_boot_1)+" "+this.getString(R.string.app_name)+" "+this.getString(R.string.notification_message_first_boot_2));
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								isWarned = true;
								isNotificationsOn = true;
								saveRegisterPreference();
								saveNotificationsPreference();
								GCMRegistrar.register(getApplicationContext(), sender_id);
								startUp();
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								isWarned = true;
								isNotificationsOn = false;
								dialog.cancel();
								saveRegisterPreference();
								saveNotificationsPreference();
								if (GCMRegistrar.isRegistered(getApplicationContext())){ GCMRegistrar.unregister(getApplicationContext()); }
								startUp();
							}
						});
						// If the dialog cannot be shown, only a toast appears and startUp is not
						// reached from this branch.
						try {
							builder.show();
						} catch (Exception ex){
							Toast.makeText(getApplicationContext(), "Error Showing Dialog: "+ex.getMessage(), Toast.LENGTH_LONG).show();
						}
				  } else {
					  this.isWarned = true;
					  this.isNotificationsOn = true;
					  GCMRegistrar.register(this.getApplicationContext(), sender_id);
					  startUp();
				  }
			  }
			  else {
				  // An existing registration id is sent to the server only if the library reports
				  // it is not yet registered there.
				  if (!GCMRegistrar.isRegisteredOnServer(this.getApplicationContext())){
					  APNServerRegistrar.registerOnAPNServer(this.getApplicationContext(), regId);
				  }
				  this.isNotificationsOn = true;
                  startUp();
			  }
		  }
	  }

	  // These saves run right away, before any dialog answer; the dialog handlers save again once
	  // the user chooses.
	  saveNotificationsPreference();
	  saveRegisterPreference();
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		// Enter is consumed on both key down and key up, but submitCode runs only on ACTION_UP, so
		// one press submits once.
		boolean handled = false;
		switch (keyCode){
		case KeyEvent.KEYCODE_ENTER:
			if (keyEvent.getAction() == KeyEvent.ACTION_UP){ submitCode(); }
			handled = true;
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * These overrides only delegate to the superclass and return its result unchanged.
	 */
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		super.unregisterReceiver(receiver);
	}
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter){
		Intent reg = super.registerReceiver(receiver, filter);
		return reg;
	}
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler){
		Intent reg = super.registerReceiver(receiver, filter, permission, handler);
		return reg;
	}

}
