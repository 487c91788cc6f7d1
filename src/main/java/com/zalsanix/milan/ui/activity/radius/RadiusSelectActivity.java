/*
 * Lets the user choose a search radius and a location, either by typing an address or by using the
 * device's own location, then saves the choice and finishes with RESULT_OK so the caller can
 * reload. The radius field opens a selection dialog instead of the keyboard; the chosen value goes
 * to RadiusSettingsPersistor and to the shared LocationLoader singleton. A typed address is
 * geocoded on a background task, first with the platform Geocoder and, if that throws, with the
 * Google Geocoding web API; the coordinates go to LocationSettingsPersistor and to
 * LocationLoader's fixed-location fields. The OK button clears those fixed fields and waits on
 * another background task for a real device location, sending the user to the system location
 * settings when no provider delivers one. Both tasks share one progress dialog field and end the
 * activity the same way: set the "HadSetLocation" preference, reload the app data, set the result
 * and finish.
 */
package com.zalsanix.milan.ui.activity.radius;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.persistence.RadiusSettingsPersistor;
import com.zalsanix.milan.api.radius.RadiusValues;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.CustomAlertDialog;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadiusSelectActivity extends MilanGoogleTrackingActivity {

	/**
	 * txtRadius only shows the radius, which is picked from a dialog; txtAddress holds free text
	 * that is geocoded when the set-address button is pressed.
	 */
	private EditText txtRadius, txtAddress;
	private MilanSelectDialog selectDialog;
	private CustomAlertDialog progressDialog;
	/**
	 * Written by GetLocationFromAddress.doInBackground on its worker thread and read in
	 * onPostExecute to decide between finishing and showing an error.
	 */
	private boolean isValidLocation = false;
	private List<Address> addressList = null;
	/**
	 * Address to geocode. It is restored from persisted settings in onResume and replaced by the
	 * field text when the set-address button is pressed; the background task reads it.
	 */
	private String locationAddress;
	private GetLocationFromAddress getLocation;
	/**
	 * Set by the first touch on the radius field, so that later focus changes also open the radius
	 * dialog.
	 */
	private boolean initialTouch;
	private MilanApp app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_radius_select_layout);
		final HeaderTextView header = (HeaderTextView) findViewById(R.id.titleBarTitle);
		header.setText(R.string.title_location_settings);

		txtRadius = (EditText) findViewById(R.id.txt_radius);
		txtAddress = (EditText) findViewById(R.id.radius_select_address_et);
		app = (MilanApp)this.getApplication();
		Button cancelButton = (Button) findViewById(R.id.radius_select_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the keyboard before leaving so it does not stay on screen over the calling
				// activity.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtAddress.getWindowToken(), 0);
				RadiusSelectActivity.this.setResult(Activity.RESULT_CANCELED);
				RadiusSelectActivity.this.finish();
			}
		});

		Button okButton = (Button) findViewById(R.id.radius_select_button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtAddress.getWindowToken(), 0);
				// Clearing the fixed location, latitude and longitude makes the device location
				// the source again, instead of an address entered earlier.
				final LocationLoader locationLoader = LocationLoader.getInstance(app);
				locationLoader.setFixedLocation(null);
				locationLoader.setFixedLat(0);
				locationLoader.setFixedLng(0);
				// A true result starts the wait for a real location. Otherwise the user is sent to
				// the system location settings with request code 0, and onActivityResult checks
				// the providers again on return.
				if (LocationLoader.getInstance(app)
						.enableLocationManager(true)) {
	
					GetLocationAndResume resumeTask = new GetLocationAndResume();
					resumeTask.execute();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.warning_enable_network_provider,
							Toast.LENGTH_LONG).show();
					final Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				}

			}
		});

		Button setAddressButton = (Button) findViewById(R.id.radius_select_button_setaddress);
		setAddressButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field never reaches the geocoder; the toast is the only feedback.
				if (txtAddress.getText().length() > 0) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtAddress.getWindowToken(), 0);
					locationAddress = txtAddress.getText().toString();
					// Reset before the task starts, so a result from an earlier attempt cannot
					// count as success.
					isValidLocation = false;
					getAddress(locationAddress, true);
				} else {
					Toast.makeText(getApplicationContext(), "Field is Empty!",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// Touch, click and focus listeners all lead to processClick, which shows the radius dialog
		// instead of the soft keyboard.
		txtRadius.setOnTouchListener(onTextTouch);
		txtRadius.setOnClickListener(onTextClick);
		txtRadius.setOnFocusChangeListener(onTextFocusChange);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Retrieve the values from the persisted location settings
		locationAddress = LocationSettingsPersistor.restoreAddress(this);
		// Only a persisted address that is not empty is copied into the field, so whatever the
		// layout puts there stays otherwise.
		if (locationAddress != null && locationAddress.length() > 0) {
			EditText location = (EditText) findViewById(R.id.radius_select_address_et);
			location.setText(locationAddress);
		}
		// The unit label depends on LocationLoader's current radius: a radius of 1 or less gets
		// R.string.unit and anything larger gets R.string.units. The number shown is the persisted
		// radius.
		if(LocationLoader.getInstance(milanapp).getRadius() > 1){
			txtRadius.setText(RadiusSettingsPersistor.restoreRadius(this.getApplicationContext())+" "+getString(R.string.units));
		}
		else{
			txtRadius.setText(RadiusSettingsPersistor.restoreRadius(this.getApplicationContext())+" "+getString(R.string.unit));
		}


	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		RadiusSelectActivity.this.setResult(Activity.RESULT_CANCELED);
		RadiusSelectActivity.this.finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is used only for the location-settings screen, so returning from it
		// retries the provider check and, when it succeeds, the wait for a location.
		if (requestCode == 0) { // Intent fired to check for GPS enabled
			if (LocationLoader.getInstance(app)
					.enableLocationManager(true)) {

				GetLocationAndResume resumeTask = new GetLocationAndResume();
				resumeTask.execute();

			} else {
				Toast.makeText(getApplicationContext(),
						R.string.warning_enable_network_provider,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Retrieves location information from the specified address
	 * 
	 * @param strAddress
	 *            The address to geocode
	 * @param fromText
	 *            Flag if the address is from text entry or from location manager
	 */
	private void getAddress(String strAddress, boolean fromText) {
		// Only starts the asynchronous geocode. The result arrives later in
		// GetLocationFromAddress.onPostExecute, so callers must not read isValidLocation right
		// after this returns.
		try {
			locationAddress = strAddress;
			getLocation = new GetLocationFromAddress();
			getLocation.execute(fromText);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns true if the address is valid and was geocoded.
	 * 
	 * @param youraddress
	 *            The address to geocode
	 * @return True if the address was verified, false if not.
	 */
	private boolean getLatLongFromAddress(String youraddress) {
		// Fallback geocoder that calls the Google Geocoding web API directly. It runs only on
		// GetLocationFromAddress's background thread, because it does blocking network I/O and
		// writes persisted settings and LocationLoader.
		String searchQuery = new String();
		try {
			searchQuery = URLEncoder.encode(youraddress, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The address must be URL-encoded because it becomes a query parameter. The API key comes
		// from a string resource.
		String str_url = new StringBuilder("https://maps.google.com/maps/api/geocode/json?address=").append(searchQuery)
				.append("&sensor=false&key=").append(getString(R.string.google_geocode_api_key)).toString();
		// Log the request without the API key
		Log.d("Google Geocoder API Request", str_url.substring(0, str_url.indexOf("&key=")));
		StringBuilder stringBuilder = new StringBuilder();
		try {

			// Below API level 9 the Apache HttpClient path is used; newer devices use
			// HttpURLConnection. Both paths fill the same stringBuilder with the response body.
			if (Build.VERSION.SDK_INT < 9) {

				try {
					HttpGet httpGet = new HttpGet(str_url);
					HttpClient client = new DefaultHttpClient();
					HttpResponse response;

					response = client.execute(httpGet);
					int resCode = response.getStatusLine().getStatusCode();
					String reason = response.getStatusLine().getReasonPhrase();
					Log.d("Google Geocoder API Response", String.format("StatusCode=%s \n Message: %s", resCode, reason));
					HttpEntity entity = response.getEntity();
					InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
					int b;
					// The body is read one char at a time through a UTF-8 reader, so multi-byte
					// characters in addresses decode correctly.
					while ((b = stream.read()) != -1) {
						stringBuilder.append((char) b);
					}
					stream.close();

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				HttpURLConnection conn = null;
				URL url = new URL(str_url);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestProperty("Content-Language", "en-US");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(false);

				// The status code and message are only logged; a non-200 status does not stop the
				// method. If the body cannot be read, the exception is caught below and the
				// builder stays empty.
				int resCode = conn.getResponseCode();
				String reason = conn.getResponseMessage();
				Log.d("Google Geocoder API Response", String.format("StatusCode=%s \n Message: %s", resCode, reason));
				InputStream in = conn.getInputStream();
				try {
					InputStreamReader reader = new InputStreamReader(in, "UTF-8");
					int b;
					while ((b = reader.read()) != -1) {
						stringBuilder.append((char) b);
					}
				} finally {
					// The finally block closes the stream and drops the connection even when
					// reading fails partway.
					in.close();
					conn.disconnect();
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e("RadiusSelect:getLatLongFromAddress", (e.getMessage() != null) ? e.getMessage() : "Malformed URL!");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("RadiusSelect:getLatLongFromAddress", (e.getMessage() != null) ? e.getMessage() : "IO Exception");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("RadiusSelect:getLatLongFromAddress", (e.getMessage() != null) ? e.getMessage() : "Null Exception");
		}

		// Network exceptions above are only logged, so parsing always runs. An empty or partial
		// body makes the JSONObject constructor throw JSONException, and the method returns false.
		double longitude = 0.0d;
		double latitude = 0.0d;
		String formatAddress = null;
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject = new JSONObject(stringBuilder.toString());
			// All three values come from the first entry of "results"; an empty results array
			// throws JSONException at getJSONObject(0), and the method returns false.
			longitude = ((JSONArray) jsonObject.get("results"))
					.getJSONObject(0).getJSONObject("geometry")
					.getJSONObject("location").getDouble("lng");

			latitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lat");

			// The saved address is the long_name of the first address component, not the full
			// formatted address.
			formatAddress = ((JSONArray) jsonObject.get("results"))
					.getJSONObject(0).getJSONArray("address_components")
					.getJSONObject(0).getString("long_name");
			// The result is written to persisted settings and to the LocationLoader fixed fields,
			// the same two places the Geocoder path in doInBackground writes.
			LocationSettingsPersistor.saveLatitudeAndLongitude(this, latitude, longitude);
			LocationSettingsPersistor.saveAddress(milanapp, formatAddress);
			final LocationLoader locationLoader = LocationLoader.getInstance(app);
			locationLoader.setFixedLocation(formatAddress);
			locationLoader.setFixedLat(latitude);
			locationLoader.setFixedLng(longitude);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Handles the click for the Milan library logo bar.
	 * 
	 * @param v
	 *            The view clicked.
	 */
	public void onClickHome(View v) {
		// The logo bar acts like the back key, so the activity ends with RESULT_CANCELED.
		onBackPressed();
	}

	/**
	 * Body of the click procedure for the text boxes. This allows a custom
	 * select dialog to be popped up.
	 * 
	 * @param v The view clicked that needs to process the click event.
	 */
	private void processClick(View v) {
		// Opens the dialog only for the radius field while it has focus, so a focus change that
		// removes focus does nothing.
		if (v.getId() == R.id.txt_radius && v.hasFocus()) {
			String[] strLabels = null;
			try {
				// If the labels cannot be loaded the exception is only printed, and the dialog is
				// built with strLabels still null.
				strLabels = RadiusValues.getRadiusValuesForUi(this
						.getApplicationContext());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			// The selection index passed to dialogItemSelected is used directly as an index into
			// RadiusValues.RADIUS_VALUES, so the labels must be in the same order as that array.
			selectDialog = new MilanSelectDialog(this, strLabels, 0, dialogItemSelected, getString(R.string.select_location_radius));
			selectDialog.show();

		}
	}

	View.OnTouchListener onTextTouch = new View.OnTouchListener() {

		// Consumes every touch and forwards it to the field by hand, so focus and cursor handling
		// still happen.
		public boolean onTouch(View v, MotionEvent event) {

			EditText et = (EditText) v;
			// For any field other than the address field, the input type is set to TYPE_NULL while
			// the touch is handled, which stops the soft keyboard from opening, and is then set
			// back. Without restoring it the field would stay non-editable.
			if (et.getId() != R.id.radius_select_address_et) {
				// Save the original input type as the keyboard "flashes" when
				// it no longer needs to display.
				int inType = et.getInputType();
				et.setInputType(InputType.TYPE_NULL);
				et.onTouchEvent(event);
				et.setInputType(inType);
			} else {
				et.onTouchEvent(event);
			}
			initialTouch = true;
			return true;
		}
	};

	View.OnFocusChangeListener onTextFocusChange = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			// Setting the input type to TYPE_NULL and back again clears any keyboard state left
			// from the focus change. The dialog opens only after the field has been touched once,
			// so focus arriving without a touch does not open it.
			EditText et = (EditText) v;
			int inType = et.getInputType();
			et.setInputType(InputType.TYPE_NULL);
			et.setInputType(inType);
			if (initialTouch)
				processClick(v);
		}
	};

	View.OnClickListener onTextClick = new View.OnClickListener() {

		public void onClick(View v) {
			processClick(v);
		}
	};

	/**
	 * Geocodes locationAddress with a progress dialog showing. The Boolean parameter says whether
	 * the text entered by the user should be saved as the address. Cancelling the dialog cancels
	 * the task.
	 */
	private class GetLocationFromAddress extends
			AsyncTask<Boolean, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomAlertDialog.initForLoading(
					RadiusSelectActivity.this, "",
					getString(R.string.progress_text_retrieving_data));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					GetLocationFromAddress.this.cancel(true);
				}
			});
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Boolean... fromText) {
			Geocoder coder = null;
			try {
				coder = new Geocoder(RadiusSelectActivity.this, Locale.getDefault());
				isValidLocation = false;
				// Up to 10 Geocoder attempts are made; the loop stops at the first non-empty
				// result. If all ten return nothing, isValidLocation stays false and the web
				// fallback is not tried.
				for (int i = 0; i < 10; i++) {
					addressList = coder
							.getFromLocationName(locationAddress, 1);
					Log.d("Google Geocoder", "Searching Address: " +locationAddress);
					if (addressList != null && addressList.size() > 0) {
						// Only text entry saves the address line the Geocoder returned; the other
						// case saves the string literal given below. In both cases the coordinates
						// come from the first match.
						if (fromText[0]) {
							LocationSettingsPersistor.saveAddress(
									RadiusSelectActivity.this,
									addressList.get(0).getAddressLine(0));
						} else {
							LocationSettingsPersistor.saveAddress(
									RadiusSelectActivity.this,
	
									"");
						}
						LocationSettingsPersistor.saveLatitudeAndLongitude(
								RadiusSelectActivity.this, addressList.get(0)
										.getLatitude(), addressList.get(0)
										.getLongitude());
						// The first match also becomes LocationLoader's fixed location, which is
						// shown in the success toast in onPostExecute.
						final LocationLoader locationLoader = LocationLoader.getInstance(app);
						locationLoader.setFixedLocation(addressList.get(0).getAddressLine(0));
						locationLoader.setFixedLat(addressList.get(0).getLatitude());
						locationLoader.setFixedLng(addressList.get(0).getLongitude());
						isValidLocation = true;
						break;
					}

				}
			} catch (Exception ex) {
				if(ex.getMessage()!= null){
					Log.e("Google Geocoder", ex.getMessage());
				}
				ex.printStackTrace();
				// Any exception from the Geocoder, for example when the platform service is
				// unavailable, falls back to getLatLongFromAddress, and its return value decides
				// success.
				isValidLocation = getLatLongFromAddress(locationAddress);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Shows the location error text together with the first progress value as a short
			// toast.
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.warning_error_getting_location)
							+ "\n" + values[0], Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancelling from the progress dialog only removes the dialog; the activity stays open
			// so the user can try again.
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();
			try {
				// On success the "HadSetLocation" flag is set and the app data is reloaded before
				// finishing with RESULT_OK. On failure the activity stays open and the toast shows
				// the address that failed.
				if (isValidLocation) {
					final LocationLoader locationLoader = LocationLoader.getInstance(app);
					Toast.makeText(
							getApplicationContext(),
							"Fixed Location: " + locationLoader.getFixedLocation()
									+ "\n" + "lat "
									+ locationLoader.getFixedLat() + ", "
									+ "lng " + locationLoader.getFixedLng(),
							Toast.LENGTH_LONG).show();
					SharedPreferences.Editor e = LocationSettingsPersistor
							.obtainSharedPreferences(
									RadiusSelectActivity.this.getApplicationContext())
							.edit();
	
					e.putBoolean("HadSetLocation", true);
					e.commit();
					milanapp.reloadData();
					RadiusSelectActivity.this.setResult(Activity.RESULT_OK);
					RadiusSelectActivity.this.finish();
				} else {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.warning_error_getting_coordinates)
									+ ": " + locationAddress, Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception ex) {
				if (ex.getMessage() != null) {
					Log.e("Get Location From Address (Post Execute)",
							ex.getMessage());
				}
				ex.printStackTrace();
			}
		}

	}

	AdapterView.OnItemClickListener dialogItemSelected = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int selection, long id) {
			try {
				// The field shows the bare numeric value without a unit label; the label is only
				// added in onResume. Any failure while setting the text is ignored so the value is
				// still saved below.
				txtRadius.setText(String.valueOf(RadiusValues.RADIUS_VALUES[selection]));
			} catch (Exception ex) {

			}

			// The radius is saved in two places: persisted for later sessions and in the
			// LocationLoader singleton for the current session.
			RadiusSettingsPersistor.saveRadius(RadiusSelectActivity.this,
					RadiusValues.RADIUS_VALUES[selection]);
			LocationLoader.getInstance(app).setRadius(RadiusValues.RADIUS_VALUES[selection]);

			selectDialog.dismiss();

		}
		}; 
	

	/**
	 * Waits in the background for LocationLoader to report a real device location and then
	 * finishes the activity. When the wait is cancelled, by the user or by the timeout,
	 * onCancelled chooses a fallback from the providers that are listening.
	 */
	private class GetLocationAndResume extends AsyncTask<Void, Void, Void> {

		/**
		 * Read once in onPreExecute on the UI thread, so the background loop and the callbacks use
		 * the same singleton.
		 */
		LocationLoader locationLoader;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			locationLoader = LocationLoader.getInstance(app);
			progressDialog = CustomAlertDialog.initForLoading(RadiusSelectActivity.this, "", getString(R.string.progress_text_retrieving_data));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					GetLocationAndResume.this.cancel(true);
				}
			});
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				int time = 0;
				// Wait at least 1.3 seconds and until a real location is known; give up after 10 seconds
				while(time < 1300 || (locationLoader.getRealLocation() == null)){
					Thread.sleep(100);
					time += 100;
					if(time > 10000){
						// Timeout signal: onProgressUpdate cancels the task on the UI thread.
						// Cancelling with interruption breaks the sleep, the exception is
						// swallowed, and AsyncTask then calls onCancelled instead of
						// onPostExecute.
						publishProgress();
					}
				}
			} catch (Exception ex) {
				// No implementation needed
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// cancel(true) interrupts the sleeping worker, which ends the polling loop.
			this.cancel(true);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressDialog.dismiss();
			// With no current location, the branch depends on the providers LocationLoader is
			// listening to. Network listening leads to the settings screen. GPS listening leads to
			// switching to the network provider and starting a new wait, or to the settings screen
			// if that provider cannot be enabled. With neither listening, the settings screen
			// opens as well.
			if(locationLoader.getCurrentLocation() == null){
				if(locationLoader.isNetworkListening()){
					Toast.makeText(RadiusSelectActivity.this, R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
					Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
					final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Request code 0 makes onActivityResult check the providers again and restart
					// the wait when the user returns.
					startActivityForResult(intent, 0);
				}
				else if(locationLoader.isGPSListening()){
					locationLoader.enableLocationManager(false);
					if(locationLoader.enableNetworkLocationProvider()){
						GetLocationAndResume resumeTask = new GetLocationAndResume();
						resumeTask.execute();
					}
					else{
						Toast.makeText(RadiusSelectActivity.this, R.string.warning_gps_trouble, Toast.LENGTH_LONG).show();
						Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
						final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, 0);
					}
				}
				else{ // No location provider found
					Toast.makeText(RadiusSelectActivity.this, R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
					Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
					final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);

				}
			}
			else{ // Found a location
			// A location was found despite the cancel, so this finishes exactly as onPostExecute
			// does, writing the same persisted coordinates and setting the same flag.
			LocationSettingsPersistor.saveLatitudeAndLongitude(getApplication(), -999.0, -999.0);
			SharedPreferences.Editor e = LocationSettingsPersistor
					.obtainSharedPreferences(
							RadiusSelectActivity.this
									.getApplicationContext()).edit();

			e.putBoolean("HadSetLocation", true);
			e.commit();
			RadiusSelectActivity.this.setResult(Activity.RESULT_OK);
			((MilanApp)RadiusSelectActivity.this.getApplication()).reloadData();
			RadiusSelectActivity.this.finish();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Reached only when the loop ended normally, which means at least 1.3 seconds passed
			// and a real location was known.
			progressDialog.dismiss();
			// Clear any manual location settings
			LocationSettingsPersistor.saveLatitudeAndLongitude(getApplication(), -999.0, -999.0);
			SharedPreferences.Editor e = LocationSettingsPersistor
					.obtainSharedPreferences(
							RadiusSelectActivity.this
									.getApplicationContext()).edit();

			e.putBoolean("HadSetLocation", true);
			e.commit();
			RadiusSelectActivity.this.setResult(Activity.RESULT_OK);
			milanapp.reloadData();
			RadiusSelectActivity.this.finish();
		}
	}
}
