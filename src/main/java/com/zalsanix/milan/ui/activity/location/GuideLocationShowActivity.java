/*
 * Displays one guide location handed over in the launching intent, and lets the user map, call,
 * browse or share it. onCreate reads the parcelable and looks up the views. onPostCreate fills the
 * texts, hides every row whose value is empty and attaches the shared click listener only to rows
 * it shows. Before any click can happen, onPostCreate also rewrites the location's URL so it
 * carries a scheme, and the website row and all share actions then use that rewritten URL. Sharing
 * goes through the options menu, which the header share button opens and which is offered only
 * when the URL is non-empty.
 */
package com.zalsanix.milan.ui.activity.location;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;
import com.zalsanix.milan.ui.objects.CustomGallerySliderView;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

import java.text.DateFormat;
import java.util.ArrayList;

public class GuideLocationShowActivity extends MilanGoogleTrackingActivity implements IShareActivity {

	/**
	 * Extra key under which the caller must put the GuideLocation parcelable; onCreate reads it
	 * back with the same key.
	 */
	public static String GUIDE_LOCATION = "com.zalsanix.milan.api.pojos.GuideLocation";

	/**
	 * Set once in onCreate from the intent extras; onPostCreate may replace its URL with a
	 * prefixed form.
	 */
	private GuideLocation _currentGuideLocation;

	private TextView tv_guide_title;
	private TextView tv_guide_description;
	private TextView tv_table_value_address;
	private TextView tv_table_value_phone;
	private TextView tv_updated;
	private CustomGallerySliderView guide_gallery;
	/**
	 * Built in onCreate with MEDIUM date and time styles and the app's locale, and used only to
	 * format the updated-at value.
	 */
	DateFormat df;

	private RelativeLayout rl_row_address;
	private RelativeLayout rl_row_phone;
	private RelativeLayout rl_row_website;

	public void onClickHome(View v) {
		finish();
	}

	/**
	 * One listener serves every clickable row and the header buttons, chosen by view id; the
	 * address row and the map button both lead to openMap.
	 */
	View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.rl_row_address)
			{
				openMap();
			}
			else if (v.getId() == R.id.rl_row_phone)
			{
				// Use the Tel: with the value....
				String phoneNumber = "tel:" + _currentGuideLocation.get_phone_number();
				// ACTION_CALL places the call directly rather than showing the dialer, so the app
				// needs the CALL_PHONE permission.
				Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
				startActivity(phoneIntent);
				Toast.makeText(getApplicationContext(), "About to dial: " + _currentGuideLocation.get_phone_number(), Toast.LENGTH_LONG).show();
			}
			else if (v.getId() == R.id.rl_row_website)
			{
				Intent webIntent = new Intent(GuideLocationShowActivity.this, WebSiteViewerActivity.class);
				webIntent.putExtra(WebSiteViewerActivity.URL, _currentGuideLocation.get_url());
				webIntent.putExtra("trackerViewName", _currentGuideLocation.get_name() + " Guide Web Link");
				startActivity(webIntent);
			}
			else if (v.getId() == R.id.mapBttn)
			{
				openMap();
			}
			else if (v.getId() == R.id.header_button_share)
			{
				// The share button only opens the menu; onPrepareOptionsMenu still decides whether
				// the menu appears.
				openOptionsMenu();
			}
        }
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Reports the stop to the application's tracker after the superclass has handled onStop.
		MilanApp.getTracker().activityStop(this);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_guide_location_show);
		// get the DateFormat for this application, based on the locale
		this.df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ((MilanApp)this.getApplication()).getAppLocale());

		// The launching intent is expected to carry the location under GUIDE_LOCATION; the tracker
		// name is built from it straight away.
		Bundle thisBundle = this.getIntent().getExtras();
		this._currentGuideLocation = thisBundle.getParcelable(GuideLocationShowActivity.GUIDE_LOCATION);
		this.setTrackerName("Guide Location: " + _currentGuideLocation.get_name());
		this.tv_guide_title = (TextView) this.findViewById(R.id.tvGuideTitle);
		this.tv_guide_description = (TextView) this.findViewById(R.id.tv_guide_description);
		this.tv_table_value_address = (TextView) this.findViewById(R.id.tv_table_value_address);
		this.tv_table_value_phone = (TextView) this.findViewById(R.id.tv_table_value_phone);
		this.tv_updated = (TextView) this.findViewById(R.id.tv_updated);
		this.guide_gallery = (CustomGallerySliderView) this.findViewById(R.id.gallery_images);

		this.findViewById(R.id.mapBttn).setOnClickListener(onButtonClick);
		this.findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
		// The share header is wired and shown only for a non-empty URL, the same test
		// onPrepareOptionsMenu applies.
		if (!this._currentGuideLocation.get_url().contentEquals("")) {
			this.findViewById(R.id.header_button_share).setOnClickListener(onButtonClick);
			this.findViewById(R.id.header_share_container).setVisibility(View.VISIBLE);
		}
		
		((TextView)this.findViewById(R.id.titleBarTitle)).setText(R.string.title_guide);

		this.rl_row_address = (RelativeLayout)this.findViewById(R.id.rl_row_address);
		this.rl_row_phone = (RelativeLayout)this.findViewById(R.id.rl_row_phone);
		this.rl_row_website = (RelativeLayout)this.findViewById(R.id.rl_row_website);
		
		((ImageButton)this.findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// With no location to show, the activity closes instead of filling the views.
		if (this._currentGuideLocation != null) {

			if (!this._currentGuideLocation.getTitle().contentEquals("")) {
				this.tv_guide_title.setText(this._currentGuideLocation.getTitle());				
			}
			else {
				this.tv_guide_title.setVisibility(View.GONE);
			}
			
			// The address row appears only when address1 is non-empty. City, state and zip are
			// appended even if blank, e.g. "1 Main St\nSpringfield, IL 62701", or "1 Main St\n,  "
			// when all three are empty.
			if (!this._currentGuideLocation.get_address1().contentEquals("")) {
				StringBuilder alm_info = new StringBuilder(this._currentGuideLocation.get_address1());
				alm_info.append("\n");
				alm_info.append(this._currentGuideLocation.get_city());
				alm_info.append(", ");
				alm_info.append(this._currentGuideLocation.get_state());
				alm_info.append(" ");
				alm_info.append(this._currentGuideLocation.get_zip());
				this.rl_row_address.setOnClickListener(onButtonClick);
				this.tv_table_value_address.setText(alm_info.toString());
			}
			else {
				this.rl_row_address.setVisibility(View.GONE);
			}
			
			if (!this._currentGuideLocation.get_phone_number().contentEquals("")) {
				this.rl_row_phone.setOnClickListener(onButtonClick);
				this.tv_table_value_phone.setText(this._currentGuideLocation.get_phone_number());
			}
			else {
				this.rl_row_phone.setVisibility(View.GONE);
			}
			
			if (!this._currentGuideLocation.get_url().contentEquals("")) {
				this.rl_row_website.setOnClickListener(onButtonClick);
				if (!_currentGuideLocation.get_url().toLowerCase().contains("http://") && 
						!_currentGuideLocation.get_url().toLowerCase().contains("https://")) {
					_currentGuideLocation.set_url("http://" + _currentGuideLocation.get_url());
				}
			}
			else {
				this.rl_row_website.setVisibility(View.GONE);
			}
			
			if (!this._currentGuideLocation.get_description().contentEquals("")) {
				this.tv_guide_description.setText(this._currentGuideLocation.get_description());				
			}
			else {
				this.tv_guide_description.setVisibility(View.GONE);
			}
			
			// DateFormat.format throws IllegalArgumentException for a value it cannot format; in
			// that case the label is cleared instead of the screen failing.
			try {
				// Use the property to generate the date string...
				if (this._currentGuideLocation.get_updated_at() != null) {
					tv_updated.setText(this.getString(R.string.updated_at) + ": " + this.df.format(this._currentGuideLocation.get_updated_at()));
				} else {
					tv_updated.setText("");
				}
			}
			catch (IllegalArgumentException e) {
				// If an illegal argument is passed, we will get the error here.
				Log.e("Guide Location Details Post Create Error", "Illegal Argument Exception on (Updated At Value)");
				tv_updated.setText("");
			}
			// The gallery adapter is created only when the location has images.
			if (!this._currentGuideLocation.get_location_images().isEmpty()) {
				this.setUpGallery();
			}
		}
		else {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setUpGallery() {

		try {

			// Both listener callbacks are empty, so zoom presses and item taps in the gallery have
			// no effect here.
			LocationGalleryImagesAdapter galleryAdapter = 
					new LocationGalleryImagesAdapter(
							this, 
							this._currentGuideLocation.get_location_images(), 
							false,
							false,
							true);
			guide_gallery.loadGallery(galleryAdapter, new CustomGallerySliderView.CustomGallerySliderViewListener() {
				@Override
				public void zoomButtonClick(String url) {
				}
				@Override
				public void galleryItemClick(int position) {
				}				
			});
		}
		catch (Exception e) {
			// Any failure while building the gallery is written to standard error, and the rest of
			// the screen stays usable.
			System.err.append(e.getMessage());
		}
	}

	private void openMap() {
		Intent mapsActivity = new Intent(this, LocationsMapActivity.class);
		// The map screen reads a list of locations, so this single location is wrapped in a
		// one-element list under the key it expects.
		ArrayList<GuideLocation> locList = new ArrayList<GuideLocation>();
		locList.add(this._currentGuideLocation);
		mapsActivity.putParcelableArrayListExtra("com.zalsanix.milan.m_guide_locs", locList);
		mapsActivity.putExtra("MapTitle", this._currentGuideLocation.getTitle());
		this.startActivity(mapsActivity);
	}

	// ---------------------------------------- [START] Share Functionality.
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.milan_lib_ui_share_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the share menu from being shown when there is no URL to share.
		if (this._currentGuideLocation.get_url().contentEquals("")) {
			return false;
		}
		else {
			return super.onPrepareOptionsMenu(menu);
		}
	}
	
	/**
	 * Facebook, Twitter and email items are handled here; any other item id is passed to the
	 * superclass, whose answer is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		if (itemId == R.id.facebook) {
			shareViaFacebook();
			handled = true;
		} else if (itemId == R.id.twitter) {
			shareViaTwitter();
			handled = true;
		} else if (itemId == R.id.email) {
			shareViaEmail();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Only the URL is passed to the Facebook screen, as the attachment extra.
	 */
	public void shareViaFacebook() {
		String theUrl = this._currentGuideLocation.get_url();
		Bundle params = new Bundle();
		params.putString("facebook.attachment", theUrl);
		Intent fbI = new Intent(this, FacebookShareActivity.class);
		fbI.putExtras(params);
		this.startActivity(fbI);
	}

	public void shareViaTwitter() {
		StringBuilder tweetContent = new StringBuilder(String.valueOf(this._currentGuideLocation.getTitle()));
		tweetContent.append(": ");
		tweetContent.append(this._currentGuideLocation.get_url());

		Bundle params = new Bundle();
		params.putString("content.to.tweet", tweetContent.toString());

		Intent twitterIntent = new Intent(this, TwitterAuthActivity.class);
		twitterIntent.putExtras(params);
		this.startActivity(twitterIntent);
	}

	public void shareViaEmail() {
		String theUrl = this._currentGuideLocation.get_url();
		// EmailAssistant builds the HTML body from the URL, the title, app strings and the
		// campaign id.
		String emailText = EmailAssistant.composeShareEmail(this.getApplicationContext(), theUrl,
				this._currentGuideLocation.getTitle(), 
				this.getResources().getString(R.string.app_name),
				this.getResources().getString(R.string.android_app),
				this.getResources().getString(R.string.download_the_app_at),
				this.getString(R.string.configurable_campaign_id));

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, this._currentGuideLocation.getTitle());
		emailIntent.setType("text/html");
		// Add the email text to the extras, plus pull the HTML.
		if (theUrl == null || theUrl.trim().equalsIgnoreCase("")) {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "nothing to share");
		} else {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					Html.fromHtml(emailText));
		}
		this.startActivity(emailIntent);
	}
	// ---------------------------------------- [END] Share Functionality.
}
