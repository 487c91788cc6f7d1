/*
 * Lets the user pick where results are centred: a preset state and optional area, a typed address,
 * or the device's own position, plus a search radius. State, area and radius are chosen through
 * MilanSelectDialog lists. The dialogs are opened by processClick, and their picks are routed by
 * the isEditing flags and the shared temp_values array. Typed addresses and state names are
 * geocoded on a background task; the device position comes from a second task that waits for a
 * LocationLoader fix. Each successful path stores its choice through the persistor classes, sets
 * RESULT_OK and finishes. The state and area pickers are only wired once
 * PresetLocationsListManager reports a loaded list, either right away in onPostCreate or later
 * through presetLoaderListener.
 */
package com.zalsanix.milan.ui.activity.radius;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.PresetLocationsListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.persistence.RadiusSettingsPersistor;
import com.zalsanix.milan.api.radius.RadiusValues;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Location Selection Screen.
 * 
 * Allows the user to select his State and Area (if there are areas for the selected state).
 *
 */
public class LocationSelectActivity extends MilanGoogleTrackingActivity{
	/**
	 * Values shown in the open state or area dialog; dialogItemSelected indexes into it by
	 * position, so it must match the list the current dialog was built from. The radius dialog
	 * uses a local array instead, so this keeps the previous state or area list.
	 */
	String [] temp_values;
	private ProgressDialog progressDialog;
	private Button btnSetAddress;
	private Button btnUseGPS;
	int selectedRadius;
	private EditText txtState;
	private EditText txtArea;
	private EditText txtAddress;
	private EditText txtRadius;
	private ImageView ivStateDownArrow;
	private ImageView ivAreaDownArrow;
	private LocationLoader locationLoader;
	private PresetLocationsListManager _presetLocationsManager;
	/**
	 * Positions preselected when the state and area dialogs open; both drop back to 0 when the
	 * location is cleared, and the area index also drops to 0 whenever a new state is picked.
	 */
	private int selectedStateIndex;
	private int selectedAreaIndex;
	/**
	 * At most one of these three flags is set at a time; processClick sets it and
	 * dialogItemSelected reads it to decide whether a pick is a state, an area or a radius.
	 */
	private boolean isEditingState;
	private boolean isEditingArea;
	private boolean isEditingRadius;
	private MilanSelectDialog selectDialog;
	private MilanApp app;
	/**
	 * Binds the views and attaches listeners. The state and area pickers stay unwired here because
	 * the preset list may not be loaded yet.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_select_location);
		
		app = (MilanApp)getApplication();
		// The listener passed here receives the preset loading callbacks; the location loader is
		// the same shared instance the tasks and buttons use later.
		_presetLocationsManager = PresetLocationsListManager.getInstance(app, presetLoaderListener);
		locationLoader = LocationLoader.getInstance(app);
		
		txtState = (EditText) findViewById(R.id.txt_state);
        txtArea = (EditText) findViewById(R.id.txt_area);
        txtAddress = (EditText) findViewById(R.id.txt_address);
        txtRadius = (EditText) findViewById(R.id.txt_radius);
        txtAddress.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS); 
        txtAddress.setOnKeyListener(onKeyEnter);
        ivStateDownArrow = (ImageView) findViewById(R.id.img_state_down_arrow);
        ivAreaDownArrow = (ImageView) findViewById(R.id.img_area_down_arrow);
        btnSetAddress = (Button) findViewById(R.id.radius_select_button_ok);
        btnUseGPS = (Button) findViewById(R.id.radius_select_button_setaddress);

        // Every field except the address goes through onTextTouch, which gives it touches under a
        // null input type, so tapping a picker field focuses it without making it an editable text
        // box.
        txtState.setOnTouchListener(onTextTouch);
        txtArea.setOnTouchListener(onTextTouch);
        txtRadius.setOnTouchListener(onTextTouch);
        txtAddress.setOnTouchListener(onTextTouch);
        findViewById(R.id.img_location_clear).setOnClickListener(onTextClick);
        findViewById(R.id.img_address_clear).setOnClickListener(onTextClick);
        txtRadius.setOnClickListener(onTextClick);
        txtRadius.setOnFocusChangeListener(onTextFocusChange);
        // Keeps the soft keyboard hidden when the screen opens, so only the address field brings
        // it up on demand.
        getWindow().setSoftInputMode(
		      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
       	
        selectedStateIndex = 0;
        selectedAreaIndex = 0;
	}
	
	/**
	 * Wiring that depends on the preset list runs here, after onCreate has bound all views. With a
	 * loaded list the state picker is enabled and saved choices restored. While a load is running
	 * both buttons are detached, and presetLoaderListener.onPostExecute attaches them again when
	 * it ends. With no list and no load running, a load is started.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		btnSetAddress.setOnClickListener(onButtonClick);
        btnUseGPS.setOnClickListener(onButtonClick);
		if(_presetLocationsManager.getHasList()){
			txtState.setOnClickListener(onTextClick);
			txtState.setOnFocusChangeListener(onTextFocusChange);
			ivStateDownArrow.setVisibility(View.VISIBLE);
			restoreSelections();
		}else{
			if(_presetLocationsManager.isLoadingLocations()) {
				txtState.setHint(getResources().getString(R.string.progress_text_please_wait));
				btnSetAddress.setOnClickListener(null);
		        btnUseGPS.setOnClickListener(null);
			} else {
				_presetLocationsManager.startLoadingPresetLocations();
			}
		}

	}
	/**
	 * Request code 0 is the system location settings screen opened by the GPS paths below. On
	 * return the location manager is tried again, and on success the fix-waiting task runs again;
	 * other request codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case 0: //Intent that handles switching to the android location preferences screen.			
				if(LocationLoader.getInstance(this.app).enableLocationManager(true)){
					GetLocationAndResume task = new GetLocationAndResume();
					task.execute();
				}else{ //We couldn't enable the network provider, or there was some issue with that request.
					Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
				}
				break;
		}	
	}
	
	/**
	 * Leaves without changing anything, reporting RESULT_CANCELED to the caller.
	 */
	public void onClickHome(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Central handler for the clear icons and the picker fields. The clear icons wipe the stored
	 * address or the stored state, area and cities together. The picker branches only act when the
	 * field holds focus, so a focus loss reported through onTextFocusChange opens no dialog.
	 */
	private void processClick(View v) {
		if(v.getId() == R.id.img_address_clear) {
			txtAddress.setText("");
			LocationSettingsPersistor.saveAddress(getApplication(), "");
		} else if(v.getId() == R.id.img_location_clear) {
			txtState.setText("");
			txtArea.setText("");
			((EditText)findViewById(R.id.txt_selected_location)).setText("----");
			LocationSettingsPersistor.saveState(getApplication(), "");
			LocationSettingsPersistor.saveArea(getApplication(), "");
			LocationSettingsPersistor.saveCities(getApplication(), new String[]{});
			selectedStateIndex = 0;
			selectedAreaIndex = 0;
		} else if((v.getId() == R.id.txt_state ||  v.getId() == R.id.img_state_down_arrow) && v.hasFocus()) {
			isEditingState = true;
			isEditingArea = false;
			isEditingRadius = false;
			if(_presetLocationsManager.getHasList()){
			   	ArrayList<String> preliminary_values = _presetLocationsManager.getStates();
		       	temp_values = new String[preliminary_values.size()];
		       	for (int xx=0;xx<preliminary_values.size();xx++){
		    		temp_values[xx]=preliminary_values.get(xx);
		    	}
		       	// The same array is passed twice, once as the shown labels and once as the values,
		       	// with the current state preselected.
		       	selectDialog = new MilanSelectDialog(this, 
  		    			temp_values, 
  		    			temp_values, 
  		    			selectedStateIndex, 
  		    			dialogItemSelected, 
  		    			getString(R.string.select_location_set_state));
       	   	selectDialog.show();
			}
		} else if((v.getId() == R.id.txt_area  || v.getId() == R.id.img_area_down_arrow) && v.hasFocus()) {
			isEditingArea = true;
			isEditingState = false;
			isEditingRadius = false;
			String state = txtState.getText().toString();
			if(state.length() > 0) {
				if(_presetLocationsManager.getHasAreas(state)){
			   		ArrayList<String> preliminary_values = _presetLocationsManager.getAreas(state);
			       	temp_values = new String[preliminary_values.size()];
			       	for (int xx=0;xx< preliminary_values.size();xx++){
			    		temp_values[xx]=preliminary_values.get(xx);
			    	}
			       	selectDialog = new MilanSelectDialog(this, 
	       	   			temp_values, 
	       	   			temp_values, 
	       	   			selectedAreaIndex, 
	       	   			dialogItemSelected, 
	       	   			getString(R.string.select_location_choose_area));
			    	selectDialog.show();
				}
			}
		} else if(v.getId() == R.id.txt_radius && v.hasFocus()) {
			isEditingRadius = true;
			isEditingArea = false;
			isEditingState = false;
			// This local array shadows the field, so temp_values still holds the last state or
			// area list after the radius dialog opens.
			String [] temp_values = null;
			try {
				temp_values = RadiusValues.getRadiusValuesForUi(this.getApplicationContext());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			selectDialog = new MilanSelectDialog(this, 
 	    			temp_values, 
 	    			0, 
 	    			dialogItemSelected, 
 	    			getString(R.string.select_location_radius));
			selectDialog.show();
		}
	}

	/**
	 * Fills the fields from stored settings. A stored state or area is only shown if it is still
	 * in the preset list, and its position becomes the dialog preselection. The summary field
	 * reads "state > area", or just the state, or stays empty. A NoSuchFieldError is ignored, and
	 * any other exception shows its message in a toast.
	 */
	private void restoreSelections(){
		String state = LocationSettingsPersistor.restoreState(getApplicationContext());
        try{
        	EditText locationSelectedTextView = ((EditText)findViewById(R.id.txt_selected_location));
        	String locationFormat = "";
        	
			if(_presetLocationsManager.getStates().contains(state)){
	        	txtState.setText(state);
	    		txtState.setOnFocusChangeListener(onTextFocusChange);
	    		locationFormat += state;
	        	selectedStateIndex = _presetLocationsManager.getStates().indexOf(state);
	    		// Area picking is only enabled for states that have areas, which mirrors what
	    		// dialogItemSelected does after a fresh state pick.
	    		if(_presetLocationsManager.getHasAreas(state)) {
	    			txtArea.setOnClickListener(onTextClick);
	    			txtArea.setOnFocusChangeListener(onTextFocusChange);
	    			ivAreaDownArrow.setVisibility(View.VISIBLE);
	    			String area = LocationSettingsPersistor.restoreArea(getApplicationContext());
	    			if(_presetLocationsManager.getAreas(state).contains(area)){
	    				txtArea.setText(area);
	    				locationFormat += " > " + area;
	    				selectedAreaIndex = _presetLocationsManager.getAreas(state).indexOf(area);
	    				// Restoring an area clears the stored cities, as a fresh area pick does.
	    				LocationSettingsPersistor.saveCities(getApplicationContext(), new String[]{});
	    			}	
	    		}
			}
			locationSelectedTextView.setText(locationFormat);
			locationAddress = LocationSettingsPersistor.restoreAddress(this);
			if(locationAddress != null && locationAddress.length() > 0) txtAddress.setText(locationAddress);
	    	// Picks the singular or plural unit label: a stored 5 shows "5" plus the units string,
	    	// while 1 or 0 shows the singular unit string.
	    	int radius = RadiusSettingsPersistor.restoreRadius(getApplicationContext());
	    	if(radius > 1){
	    		txtRadius.setText(String.valueOf(RadiusSettingsPersistor.restoreRadius(getApplicationContext()))+ " " + getString(R.string.units));	    		
	        }else{
	        	txtRadius.setText(String.valueOf(RadiusSettingsPersistor.restoreRadius(getApplicationContext()))+ " " + getString(R.string.unit));
	        }
        }catch(NoSuchFieldError e) {} 
        catch(Exception ex){Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();}
	}
	
	/**
	 * Handles a pick in whichever dialog is open, using the isEditing flag set when it was opened.
	 * Picking a state stores it and, when the state has areas, swaps temp_values to the area list
	 * and opens the area dialog at once. Picking an area stores it and clears the cities. Picking
	 * a radius stores it and passes it to the location loader.
	 */
	OnItemClickListener dialogItemSelected = new OnItemClickListener(){
        @Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(isEditingState){
				selectedAreaIndex = 0;//Reset the area if the state is changed.
				selectedStateIndex = position;
				isEditingState = false;				
				// The pick is read from temp_values before the array is replaced with the area
				// list below.
				txtState.setText(temp_values[position]);
				LocationSettingsPersistor.saveState(getApplicationContext(), temp_values[position]);
				String state = temp_values[position];
				if(_presetLocationsManager.getHasAreas(state)){
					ArrayList<String> areas = _presetLocationsManager.getAreas(state);
			    	temp_values = new String[areas.size()];				    			    	
			    	for (int x=0;x<areas.size();x++){
			    		temp_values[x]=areas.get(x);
			    	}	
			    	// The state dialog is closed and an area dialog replaces it. Setting
			    	// isEditingArea makes the next pick land in the area branch without another
			    	// tap.
			    	selectDialog.dismiss();
			    	selectDialog = new MilanSelectDialog(LocationSelectActivity.this, 
			    			temp_values, 
			    			temp_values, 
			    			selectedAreaIndex, 
			    			dialogItemSelected, 
			    			getString(R.string.select_location_choose_area));
			    	selectDialog.show();
			    	txtArea.setOnClickListener(onTextClick);
			    	txtArea.setOnFocusChangeListener(onTextFocusChange);
			    	ivAreaDownArrow.setVisibility(View.VISIBLE);
			    	isEditingArea = true;
				} else { //Disable the area selection if it's unavailable for that state.
					selectDialog.dismiss();
					txtArea.setText("");
					txtArea.setOnClickListener(null);
					txtArea.setOnFocusChangeListener(null);
					ivAreaDownArrow.setVisibility(View.GONE);
					// With no areas for this state, an area pick cannot happen until a state with
					// areas is chosen.
					temp_values = null;
				}
				// After a state change the summary shows only the state, because the previous area
				// no longer applies.
				try{
		        	EditText locationSelectedTextView = ((EditText)findViewById(R.id.txt_selected_location));
		        	if(locationSelectedTextView != null){
		        		String locationFormat = "";		        	
						if(txtState.getText().length() > 0) locationFormat += txtState.getText();
						locationSelectedTextView.setText(locationFormat);
		        	}
		        }catch(NoSuchFieldError e) {} 
		        catch(Exception ex){Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();}
			}else if(isEditingArea){
				// Position indexes temp_values, which holds the area list for the state in the
				// state field at this point.
				selectedAreaIndex = position;
				isEditingArea = false;
				txtArea.setText(temp_values[position]);
				LocationSettingsPersistor.saveArea(getApplicationContext(), temp_values[position]);
				LocationSettingsPersistor.saveCities(getApplicationContext(), new String[]{});
				selectDialog.dismiss();
				try{
		        	EditText locationSelectedTextView = ((EditText)findViewById(R.id.txt_selected_location));
		        	if(locationSelectedTextView != null){
		        		String locationFormat = txtState.getText().toString();		        	
						if(txtArea.getText().length() > 0) locationFormat += " > " + txtArea.getText();
						locationSelectedTextView.setText(locationFormat);
		        	}
		        }catch(NoSuchFieldError e) {} 
		        catch(Exception ex){Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();}
			}else if(isEditingRadius){
				// The shown radius is set inside its own try, so a failure there still lets the
				// value be stored and passed on. The stored value comes from RADIUS_VALUES by
				// position, not from the dialog's label list.
				isEditingRadius = false;
				try {
					txtRadius.setText(String.valueOf(RadiusValues.RADIUS_VALUES[position]));
				} catch(Exception ex) {}
				RadiusSettingsPersistor.saveRadius(LocationSelectActivity.this, RadiusValues.RADIUS_VALUES[position]);
				locationLoader.setRadius(RadiusValues.RADIUS_VALUES[position]);
				selectDialog.dismiss();
			}
		}
	};
	
	/**
	 * Clears every editing flag when the dialog it is attached to closes, so a later stray pick is
	 * routed nowhere.
	 */
	DialogInterface.OnDismissListener dismissDialog = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			isEditingArea = false;
			isEditingState = false;
			isEditingRadius = false;
		}
	};
    
    
    /**
     * Written by GetLocationFromAddress on its background thread and read again in its
     * onPostExecute. locationAddress holds the text being geocoded, set by getAddress before the
     * task starts.
     */
    private List<Address> addressList = null;
	private String locationAddress;
    GetLocationFromAddress getLocation;
    
    /**
     * Waits in the background for LocationLoader to report a real fix, then finishes the screen
     * with RESULT_OK. On timeout or user cancel it falls through onCancelled, which tries the
     * current location, then the network provider, then the system settings screen.
     */
    private class GetLocationAndResume extends AsyncTask<Void, Void, Void> {
    	LocationLoader locationLoader; 
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            locationLoader = LocationLoader.getInstance(app);
            progressDialog = ProgressDialog.show(LocationSelectActivity.this, getString(R.string.progress_text_please_wait), getString(R.string.progress_text_retrieving_data), true);
            // Cancelling the progress dialog cancels the task, so onCancelled runs instead of
            // onPostExecute.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					GetLocationAndResume.this.cancel(true);
				}
            });
        }
 
        /**
         * Polls every 100 ms and always waits at least 13 rounds, which is 1300 ms, even if a fix
         * is already there. Once time passes 10000 ms, which is after the 101st sleep at 10100,
         * each round publishes progress, and onProgressUpdate cancels the task. An exception, such
         * as the sleep being interrupted, also publishes progress.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
        	 try {
             	int time = 0;
             	while((time < 1300) || (locationLoader.getRealLocation() == null)) { //Ensure that we'll give the GPS at least some time to get a reading
                 	Thread.sleep(100);
                 	time += 100;
                 	//10 second timeout.
                 	if(time > 10000){ //If the GPS is unable to get a reading.
                 		publishProgress();
                 	}
                }
				return null;
			} catch (Exception e) {
				publishProgress();
			}
        	return null;
        }
        
        /**
         * Used only as a cancel signal from the background loop; cancel runs here on the UI
         * thread.
         */
        @Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
			this.cancel(true);
		}
        
        /**
         * A cancelled wait still counts as success if the loader has any current location.
         * Otherwise the network path sends the user to location settings, and a GPS that got no
         * fix is switched off in favour of the network provider and waited on again. If no
         * provider is listening, or the network provider cannot be enabled, the settings screen
         * opens with request code 0.
         */
        @Override
		protected void onCancelled() {
        	super.onCancelled();
        	if (progressDialog!=null){
        		progressDialog.dismiss();
        	}
        	
        	if(locationLoader.getCurrentLocation() != null) {
        		setResult(Activity.RESULT_OK);
        		LocationSettingsPersistor.shouldUseArea(app, false);
    			LocationLoader.getInstance(app).setShouldForceUpdate(true);
    			finish();
        	}else {    	
        		if(locationLoader.isNetworkListening()){
        			Toast.makeText(LocationSelectActivity.this, R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
    				Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
    		    	Intent i= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    		    	startActivityForResult(i,0);
        		}else {        	
        			if(locationLoader.isGPSListening()) {
        				locationLoader.enableLocationManager(false);
        				//GPS didn't get a fix or was unable to be enabled on the phone.
        				//Now we lookup the network information
        				if(locationLoader.enableNetworkLocationProvider()){
        					GetLocationAndResume task = new GetLocationAndResume();
        					task.execute();
        					return;
        				}else{
        					Toast.makeText(LocationSelectActivity.this, R.string.warning_gps_trouble, Toast.LENGTH_LONG).show();
            				Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
            		    	Intent i= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            		    	startActivityForResult(i,0);
        				}        				
        			}else {
        				Toast.makeText(LocationSelectActivity.this, R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
        				Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
        		    	Intent i= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        		    	startActivityForResult(i,0);
        			}
        		}
        	}
		}
 
        /**
         * Reached only when the loop ended normally, after at least 1300 ms with a real location.
         * The result is marked as not using the preset area, and the loader is told to force an
         * update.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(progressDialog != null) progressDialog.dismiss();
            LocationSettingsPersistor.shouldUseArea(app, false);
            setResult(Activity.RESULT_OK);
            LocationLoader.getInstance(app).setShouldForceUpdate(true);
            finish();
        }
    }
    
    /**
     * Geocodes only the state text, not the area, and marks the stored settings to use the preset
     * area before the lookup begins.
     */
    private void getAddressFromSelections(){
    	LocationSettingsPersistor.shouldUseArea(app, true);
		getAddress(txtState.getText().toString(), true);
    }
    
    /**
     * Uses the stored radius, sets the stored cities to a single empty string, then geocodes the
     * typed text. An empty field only shows a toast.
     */
    private void getAddressFromText() {
    	if(txtAddress.getText().length() > 0) {
			int selectedRadius = RadiusSettingsPersistor.restoreRadius(getApplicationContext());
			LocationSettingsPersistor.saveCities(getApplicationContext(), new String[] {""});
			LocationLoader.getInstance(app).setRadius(selectedRadius);

	        getAddress(txtAddress.getText().toString(), false);			    
		} else {
			Toast.makeText(getApplicationContext(),"Field is Empty!",Toast.LENGTH_LONG).show();
		}
	
    }
    
    /**
     * The setaddress button prefers the typed address and falls back to the chosen state; with
     * both empty it does nothing. The ok button drops any fixed address and coordinates and
     * switches to the device position. It waits for a fix if the location manager can be enabled,
     * and otherwise opens location settings with request code 0.
     */
    OnClickListener onButtonClick = new OnClickListener(){
 
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.radius_select_button_setaddress) {
            	if(txtAddress.getText().length() > 0) {
            		getAddressFromText();
            	} else if(txtState.getText().length() > 0) {
            		getAddressFromSelections();
            	}
            } else if(v.getId() == R.id.radius_select_button_ok) {
            		int selectedRadius = RadiusSettingsPersistor.restoreRadius(getApplicationContext());
        			LocationSettingsPersistor.saveAddress(LocationSelectActivity.this, "");
        			LocationSettingsPersistor.saveCities(getApplicationContext(), new String[] {});
        			LocationLoader locationLoader = LocationLoader.getInstance(app);
        			// Resets the fixed location to null with coordinates 0, 0 before waiting for a
        			// real fix.
        			locationLoader.setFixedLocation(null);
        			locationLoader.setFixedLat(0);
        			locationLoader.setFixedLng(0);
            		if(LocationLoader.getInstance(app).enableLocationManager(true)){
            			locationLoader.setRadius(selectedRadius);
            			GetLocationAndResume task = new GetLocationAndResume();
            			task.execute();
            		}else{
            			Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
            		    Intent i= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            		    startActivityForResult(i,0);
            		}
            }
        }
    };
    
    /**
     * Stores the text in locationAddress for the background task, which reads that field rather
     * than a parameter. The flag travels as the task's only argument.
     */
    private void getAddress(String address, boolean isAreaSelection){
        try{
        	locationAddress = address;
            //Execute an AsyncTask to make sure that the UI doesn't seem to lock up.
            getLocation = new GetLocationFromAddress();
            getLocation.execute(new Boolean[]{isAreaSelection});
            
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Geocodes locationAddress off the UI thread. The first match becomes the fixed location and
     * stored coordinates, and the screen then reloads app data and finishes; an area lookup with
     * no match falls back to the device position.
     */
    private class GetLocationFromAddress extends AsyncTask<Boolean, String, Void> {
    	private boolean _useArea = false;
    	private boolean _isValidLocation = false;
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            progressDialog = ProgressDialog.show(LocationSelectActivity.this, getString(R.string.progress_text_please_wait), getString(R.string.progress_text_retrieving_data), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					GetLocationFromAddress.this.cancel(true);
				}
            });
        }
 
        /**
         * Makes up to 10 lookups of one result each and stops at the first non-empty one. If all
         * 10 come back empty, _isValidLocation stays false. An exception stops the loop, and its
         * message is sent to onProgressUpdate for a toast.
         */
        @Override
        protected Void doInBackground(Boolean... isAreaSelection) {
			try {
				Geocoder coder = new Geocoder(getBaseContext(), Locale.getDefault());
				_isValidLocation = false;
				_useArea = isAreaSelection[0];
				for(int i = 0; i < 10; i++) {
					addressList = coder.getFromLocationName(locationAddress, 1);    
					if(addressList != null && addressList.size() > 0) {
						// A successful lookup clears the stored address text and keeps the first
						// match's coordinates, address line and latitude and longitude on the
						// loader.
						LocationSettingsPersistor.saveAddress(LocationSelectActivity.this, "");
						LocationSettingsPersistor.saveLatitudeAndLongitude(LocationSelectActivity.this, 
								addressList.get(0).getLatitude(), addressList.get(0).getLongitude());
						LocationLoader locationLoader = LocationLoader.getInstance(app);
						locationLoader.setFixedLocation(addressList.get(0).getAddressLine(0));
						locationLoader.setFixedLat(addressList.get(0).getLatitude()); 
						locationLoader.setFixedLng(addressList.get(0).getLongitude());
						_isValidLocation = true;
						return null;
					}
				}
			} catch(Exception e) {
				publishProgress(e.getMessage());
				_isValidLocation = false;
			}
        	return null;
        }
        
        /**
         * Only reached from the exception path above, so progress[0] is the exception message,
         * which may be null.
         */
        @Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			Toast.makeText(getApplicationContext(), getString(R.string.warning_error_getting_location) + "\n" + progress[0],Toast.LENGTH_LONG).show();
		}
        
        /**
         * Cancelling closes the dialog and leaves the screen open; nothing found so far is
         * applied.
         */
        @Override
		protected void onCancelled() {
        	super.onCancelled();
        	if (progressDialog!=null){
        		progressDialog.dismiss();
        	}
		}
 
        /**
         * Runs on the UI thread after the lookup loop; _useArea decides both the stored flag and
         * whether a failed lookup may fall back.
         */
        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        	if(progressDialog != null) progressDialog.dismiss();
        	try{
	            if(_isValidLocation){
	            	Toast.makeText(getApplicationContext(), "lat " + addressList.get(0).getLatitude() + ", lng " + addressList.get(0).getLongitude(),Toast.LENGTH_LONG).show();
	        		LocationSettingsPersistor.shouldUseArea(app, _useArea);
	        		app.reloadData();
	    			setResult(Activity.RESULT_OK);
	    			finish();
	            } else {
	            	// An area selection that could not be geocoded falls back to the device's
	            	// current location with an empty fixed location. If getRealLocation()
	            	// returns null, the catch below shows the coordinates error toast instead and
	            	// the screen stays open.
	            	if(_useArea){
            			LocationSettingsPersistor.saveAddress(LocationSelectActivity.this, "");
            			LocationLoader locationLoader = LocationLoader.getInstance(app);
            			locationLoader.setFixedLocation("");
            			locationLoader.setFixedLat(locationLoader.getRealLocation().getLatitude()); 
            			locationLoader.setFixedLng(locationLoader.getRealLocation().getLongitude());
            			locationLoader.setRadius(RadiusSettingsPersistor.restoreRadius(app));
            			LocationSettingsPersistor.shouldUseArea(app, _useArea);
                		app.reloadData();
            			setResult(Activity.RESULT_OK);
            			finish();
	        		} else {
	        			Toast.makeText(getApplicationContext(), "Unable to find coordinates for " + locationAddress,Toast.LENGTH_LONG).show();
	        		}
	            }
        	}catch(Exception ex){
        		Toast.makeText(getApplicationContext(), R.string.warning_error_getting_coordinates,Toast.LENGTH_SHORT).show();
        	}
        }
    }
    
    /**
     * Enter on key down hides the soft keyboard and consumes the key. Every other key, and the key
     * up of Enter, is left to the view.
     */
    protected OnKeyListener onKeyEnter = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
			    switch (keyCode)
			    {
			    case KeyEvent.KEYCODE_ENTER:
			    	InputMethodManager imm = (InputMethodManager)getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(v.getWindowToken(),0); 
			        return true;	  
			    default:
				return false;
			    }	
			 }
			return false;
		}
	};
    
    /**
     * Resets the input type through TYPE_NULL as onTextTouch does. Once any field has been
     * touched, a focus change is treated like a click, so focusing a picker field opens its
     * dialog.
     */
    View.OnFocusChangeListener onTextFocusChange = new View.OnFocusChangeListener() {		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText txt = (EditText)v;
			int type = txt.getInputType();
			txt.setInputType(InputType.TYPE_NULL);
			txt.setInputType(type);
			if(initialTouch) processClick(v);
		}
	};
    /**
     * Stays false until the first touch, so focus changes before the user touches anything do not
     * open dialogs.
     */
    private boolean initialTouch;
	/**
	 * Consumes the touch and feeds it to the field itself. The address field gets it with its own
	 * input type so it stays typable. Every other field gets it while its type is TYPE_NULL, and
	 * the type is restored afterwards.
	 */
	View.OnTouchListener onTextTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			EditText txt = (EditText)v;
			if(txt == txtAddress) {
				txt.onTouchEvent(event);
			} else {
				int type = txt.getInputType();
				txt.setInputType(InputType.TYPE_NULL);
				txt.onTouchEvent(event);
				txt.setInputType(type);
			}
			initialTouch = true;
			return true;
		}
	};
	
	View.OnClickListener onTextClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			processClick(v);
		}
	};
	
    /**
     * Callbacks from the preset location loader. The start of a load disables both pickers and
     * shows a wait hint. The end enables the state picker and restores saved choices if a list
     * exists, or keeps both pickers disabled. A reported error shows a fixed toast and ignores the
     * error text.
     */
    LoadingDataInterfaces.LoadingDataListener presetLoaderListener = new LoadingDataInterfaces.LoadingDataListener(){
		@Override
		public void onProgressUpdate(String error) {
			Toast.makeText(getApplication(), "Error: Trouble Loading Preset Locations.", Toast.LENGTH_SHORT).show();	
		}

		@Override
		public void onPreExecute() {
			txtState.setHint(getString(R.string.progress_text_please_wait));
			txtState.setOnClickListener(null);
			txtState.setOnFocusChangeListener(null);
			txtArea.setOnClickListener(null);
			txtArea.setOnFocusChangeListener(null);			
			ivStateDownArrow.setVisibility(View.GONE);
			ivAreaDownArrow.setVisibility(View.GONE);
			
        
		}
		@Override
		public void onPostExecute() {
			if(_presetLocationsManager.getHasList()){
				txtState.setOnClickListener(onTextClick);
				txtState.setOnFocusChangeListener(onTextFocusChange);
				ivStateDownArrow.setVisibility(View.VISIBLE);
				restoreSelections();
				txtState.setHint("");
			} else {
				txtState.setOnClickListener(null);
				txtState.setOnFocusChangeListener(null);
				txtArea.setOnClickListener(null);
				txtArea.setOnFocusChangeListener(null);				
				ivStateDownArrow.setVisibility(View.GONE);
				ivAreaDownArrow.setVisibility(View.GONE);
			}
			// Both buttons are attached again on every completion, undoing the detach done in
			// onPostCreate while a load was running.
			btnSetAddress.setOnClickListener(onButtonClick);
			btnUseGPS.setOnClickListener(onButtonClick);
		}    	
    };
}
