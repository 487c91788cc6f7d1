/*
 * Lets the user choose between live device location and a picked location before the home activity
 * opens. onPostCreate decides whether to open the location picker at once, go home directly, or
 * leave the two buttons on screen. Picker results come back through onActivityResult, and each
 * route home goes through openHomeActivity, which adds a group tag extra for the two list
 * activities. A help dialog appears on the first resume only.
 */
package com.zalsanix.milan.ui.activity.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.PresetLocationsListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.LBProductSearchImageListActivity;
import com.zalsanix.milan.ui.activity.lists.ProductSearchImageListActivity;
import com.zalsanix.milan.ui.helper.MilanHelpDialog;

public class StartupScreenActivity extends Activity{
	
	/**
	 * Request code for the location picker, used by both the button and onPostCreate.
	 */
	private static int RADIUS_SELECT= 16;
	
	private Button btnGPS, btnSelectLocation;
	private MilanApp _app;
	private MilanHelpDialog dialog_help;
	
	private boolean openLocationSelect;
	
	View.OnClickListener OCL = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Choosing device location clears the area setting; this path opens home without
			// finishing, so this screen stays below it.
			if(v.getId()==R.id.btnGPS){
				LocationSettingsPersistor.shouldUseArea(_app, false);
				openHomeActivity();
			}
			else if(v.getId()==R.id.btnLocationSelect){
				Intent intent = new Intent(_app, _app.getLocationSelectClass());
				startActivityForResult(intent, RADIUS_SELECT);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_startup_screen);
		btnGPS = (Button) findViewById(R.id.btnGPS);
		btnSelectLocation = (Button) findViewById(R.id.btnLocationSelect);
		btnGPS.setOnClickListener(OCL);
		btnSelectLocation.setOnClickListener(OCL);
		openLocationSelect = false;
		
		// Set by SplashScreenActivity.openStartupActivity; stays false when the extra is absent.
		if(getIntent().getExtras()!=null)openLocationSelect  = getIntent().getExtras().getBoolean("OpenLocationSelect");
		_app = MilanApp.getInstance();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		PresetLocationsListManager presetLocations = PresetLocationsListManager.getInstance(_app, null);
		
		if(openLocationSelect){
			Intent intent = new Intent(_app, _app.getLocationSelectClass());
			startActivityForResult(intent, RADIUS_SELECT);
		}else{
			// Automatic routing happens only when no preset list is loaded or loading; otherwise
			// nothing is launched and the buttons wait for a choice.
			if(!presetLocations.getHasList()&& !presetLocations.isLoadingLocations()){
				// A saved fixed location goes straight home after the app reloads its data.
				if(LocationSettingsPersistor.hasFixedLocation(_app)){
					double lat = LocationSettingsPersistor.restoreLatitude(_app);
					double lng = LocationSettingsPersistor.restoreLongitude(_app);
					LocationLoader locationLoader = LocationLoader.getInstance(_app);
					Toast.makeText(getApplicationContext(), "Fixed Location: "+locationLoader.getFixedLocation()+ " \nlat "+lat +", lng " +lng, Toast.LENGTH_LONG).show();
					_app.reloadData();
					finish();
					openHomeActivity();
				}else{
					boolean hasSetLocation = LocationSettingsPersistor.obtainSharedPreferences(_app).getBoolean("HadSetLocation", false);
					boolean skipLocationSelect = getString(R.string.skip_location_select).contentEquals("true");
					// The picker opens only if the user never set a location and the
					// skip_location_select string is not "true"; otherwise live location is turned
					// on with a forced update and home opens.
					if(!hasSetLocation && !skipLocationSelect){
						Intent intent = new Intent(_app, _app.getLocationSelectClass());
						startActivityForResult(intent, RADIUS_SELECT);
					}else{
						LocationLoader locationLoader = LocationLoader.getInstance(_app);
						locationLoader.enableLocationManager(true);
						locationLoader.setShouldForceUpdate(true);
						finish();
						openHomeActivity();
					}
					
				}
			}
		}		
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
		SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		// The flag lives in this activity's private preferences and is saved right after the
		// dialog shows, so later resumes skip it.
		if(!p.getBoolean("HelpFileSeen", false)){
			dialog_help = new MilanHelpDialog(this, R.style.CustomDialogTheme);
			dialog_help.show();
			
			e.putBoolean("HelpFileSeen", true);
			e.commit();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==RADIUS_SELECT){
			// A confirmed pick opens home. A cancelled one closes this screen without opening
			// home, and any other result code leaves it open.
			if(resultCode == Activity.RESULT_OK){
				openHomeActivity();
				finish();
			}else if(resultCode==Activity.RESULT_CANCELED){
				finish();
			}
		}
	}	
	
	@SuppressWarnings({"unchecked"})
	private void openHomeActivity(){
		try{
			Class<Activity> activity = (Class<Activity>) _app.getHomeActivityClass();
			Intent i = new Intent(this, activity);
			
			// Of the groups the app reports as loading, the first match in the order food,
			// default, psa, onna, then the empty tag becomes group_name_tag; if none match, no
			// extra is added.
			if(activity.equals(LBProductSearchImageListActivity.class)){
				if(_app.isLoadingForLocationsHaving("food")){
					i.putExtra("group_name_tag", "food");
				}else if(_app.isLoadingForLocationsHaving("default")){
					i.putExtra("group_name_tag", "default");
				}else if(_app.isLoadingForLocationsHaving("psa")){
					i.putExtra("group_name_tag", "psa");
				}else if(_app.isLoadingForLocationsHaving("onna")){
					i.putExtra("group_name_tag", "onna");
				}else if(_app.isLoadingForLocationsHaving("")){
					i.putExtra("group_name_tag", "");
				}
			}else if(activity.equals(ProductSearchImageListActivity.class)){
				if(_app.isLoadingForProduct("food")){
					i.putExtra("group_name_tag", "food");
				}else if(_app.isLoadingForProduct("default")){
					i.putExtra("group_name_tag", "default");
				}else if(_app.isLoadingForProduct("psa")){
					i.putExtra("group_name_tag", "psa");
				}else if(_app.isLoadingForProduct("onna")){
					i.putExtra("group_name_tag", "onna");
				}else if(_app.isLoadingForProduct("")){
					i.putExtra("group_name_tag", "");
				}
			}
			
			startActivity(i);
		}
		catch(Exception e){
			// Failures are only logged, with "Null" used when the exception has no message, and no
			// activity is started.
			Log.e("StartUpActivity:StartHomeActivity", e.getMessage()!=null?e.getMessage():"Null");
		}
	}

}
