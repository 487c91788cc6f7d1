/*
 * Shows one guide location in full. onCreate takes the LocationModel passed under the
 * "locationModel" extra and completes it through the detail parser, then fills the layout; it adds
 * the website, bonus-content and call controls only when the model has that data. The share button
 * opens the options menu, whose items lead to the Facebook, Twitter and email share methods, and
 * all three build their text from buildTextShareContent and composeAddress. When the model has
 * main activities, their list is kept in a static field, and LocationsActivitiesActivity reads it
 * through getMainActivityList after the Unlock button starts it.
 */
package com.galvalin.hawaiimag.guides.gui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalin.hawaiimag.R;
import com.galvalin.hawaiimag.guides.activities.LocationsActivitiesActivity;
import com.galvalin.hawaiimag.guides.models.LocationModel;
import com.galvalin.hawaiimag.guides.models.MainActivityModel;
import com.galvalin.hawaiimag.guides.parser.GuidesDetailsXmlDomParser;
import com.galvalin.hawaiimag.map.LocationMapActivity;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.assistants.MilanFacebookAssistant;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.util.List;

/**
 * Activity for showing the details of a location from the guides section
 */
public class LocationDetailsActivity extends MainMenuActivity
	implements IShareActivity {

	/** The location model */
	private LocationModel locationModel = null;

	/** Helper static field */
	private static List<MainActivityModel> mainActivityList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.guides_location_details);

		((TextView) findViewById(R.id.location_name)).setText(
			R.string.title_guide);
		
		((Button) findViewById(R.id.header_button_share)).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Opening the menu runs onCreateOptionsMenu, which inflates the share items
					// that onOptionsItemSelected handles.
					openOptionsMenu();
				}
			}
	    );

		// With no extras the bundle is null, and the NullPointerException leaves locationModel
		// null, so the else branch shows "No data". If parse throws, locationModel keeps the model
		// from the extra, because parse replaces it only after the parser finishes.
		try {
			Bundle bundle = getIntent().getExtras();
			this.locationModel = ((LocationModel) bundle
				.getSerializable("locationModel"));

			/* Parse the detailed data */
			parse();

		} catch (NullPointerException npe) {
			// no location passed; handled below as "No data"
		} catch (Exception e) {
			// parsing failed; whatever was loaded is shown
		}

		if (this.locationModel != null) {
			LinearLayout container =
				(LinearLayout) findViewById(R.id.location_details_container);

			ImageButton mapBtn = (ImageButton) findViewById(R.id.mapButton);
			mapBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						Intent intent = new Intent(LocationDetailsActivity.this,
								LocationMapActivity.class);
						Bundle bundle = new Bundle();
						// The map screen receives the coordinates, the name, the first address
						// line as its message, and the title; any exception here is only printed,
						// and the map does not open.
						bundle.putDouble("latitude",
								LocationDetailsActivity.this
									.locationModel.getLatitude());
						bundle.putDouble("longitude",
								LocationDetailsActivity.this
									.locationModel.getLongitude());
						bundle.putString("name",
								LocationDetailsActivity.this
									.locationModel.getName());
						bundle.putString("message",
								LocationDetailsActivity.this
									.locationModel.getAddressOne());
						bundle.putString("title",
								getResources().getString(
										R.string.title_bar_guide_locations));

						intent.putExtras(bundle);
						startActivity(intent);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			TextView locationName = (TextView) findViewById(R.id.location_name);
			locationName.setText(this.locationModel.getName());

			ImageView locationImage =
				(ImageView) findViewById(R.id.location_pic);
			ImageLoaderUtil
				.setImageToImageView(locationImage, null,
						this.locationModel.getLocationIconMiddle(), 1);

			TextView locationDescription =
				(TextView) findViewById(R.id.location_description);
			locationDescription.setText(this.locationModel.getDescription());

			TextView locationAddress =
				(TextView) findViewById(R.id.location_address);
			locationAddress.setText(composeAddress(this.locationModel));

			TextView locationVisitingHours =
				(TextView) findViewById(R.id.location_visiting_hours);

			String visitingHours = this.locationModel.getVisitingHours();
			// Hours that are null, empty or only whitespace are shown as "N/A".
			if (visitingHours != null &&
				!(visitingHours.trim().equalsIgnoreCase(""))) {
				locationVisitingHours.setText(this.locationModel
					.getVisitingHours());

			} else {
				locationVisitingHours.setText("N/A");
			}

			TextView locationPhoneNumber =
				(TextView) findViewById(R.id.location_phone_number);
			String phoneNumber = this.locationModel.getPhoneNumber();

			// The number gets link styling and two tap targets only when it has non-blank text;
			// otherwise the field reads "N/A" and the phone icon keeps the visibility set in the
			// layout.
			if (phoneNumber != null &&
				!(phoneNumber.trim().equalsIgnoreCase(""))) {
				SpannableString content =
					new SpannableString(this.locationModel.getPhoneNumber());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				locationPhoneNumber.setText(content);
				locationPhoneNumber.setTextSize(15.0f);
				locationPhoneNumber
					.setTextColor(getResources().getColor(R.color.phone_link));
				locationPhoneNumber.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_CALL places the call directly instead of opening the dialer. The
						// number is trimmed, so " 555 " becomes "tel:555", and the toast appears
						// after the call activity is started.
						String callStr = "tel:" +
						LocationDetailsActivity.this
							.locationModel.getPhoneNumber().trim();
						// Make call to the phoneNumber
						Intent callIntent =
							new Intent(Intent.ACTION_CALL, Uri.parse(callStr));
						startActivity(callIntent);
						Toast.makeText(
								getApplicationContext(),
								"About to call: " +
									locationModel.getPhoneNumber(),
								Toast.LENGTH_LONG).show();
					}
				});
				ImageView phoneImage =
					(ImageView) findViewById(R.id.location_phone_icon);
				phoneImage.setVisibility(View.VISIBLE);
				phoneImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the icon runs the same call action as tapping the number.
						String callStr = "tel:" +
							LocationDetailsActivity.this
								.locationModel.getPhoneNumber().trim();
						// Make call to the phoneNumber
						Intent callIntent =
							new Intent(Intent.ACTION_CALL, Uri.parse(callStr));
						startActivity(callIntent);
						Toast.makeText(
								getApplicationContext(),
								"About to call: " +
									locationModel.getPhoneNumber(),
								Toast.LENGTH_LONG).show();
					}
				});

			} else {
				locationPhoneNumber.setText("N/A");
			}

			/* locationUrl */
			if (this.locationModel.getUrl() != null &&
				!(this.locationModel.getUrl().trim().equalsIgnoreCase(""))) {

				// The website label and link are created in code and appended to the end of the
				// details container, after whatever the layout already holds; Linkify makes the
				// web addresses in the text tappable.
				TextView locationUrlLabel = new TextView(this);
				locationUrlLabel.setTypeface(null, Typeface.BOLD);
				locationUrlLabel.setText("Website");
				container.addView(locationUrlLabel);

				TextView locationUrl = new TextView(this);
				locationUrl.setText(this.locationModel.getUrl());
				Linkify.addLinks(locationUrl, Linkify.WEB_URLS);
				container.addView(locationUrl);
			}

			if (locationModel.isHasMainActivities()) {
				LinearLayout activities = new LinearLayout(this);
				activities.setOrientation(LinearLayout.HORIZONTAL);

				// The list is stored statically because LocationsActivitiesActivity is started
				// without extras and reads it through getMainActivityList; opening another
				// location that has main activities overwrites it.
				mainActivityList = locationModel.getMainActivityList();

				TextView bonusContent = new TextView(this);
				bonusContent.setText("Bonus Content");
				bonusContent.setTypeface(null, Typeface.BOLD);
				bonusContent.setTextSize(20.0f);

				Button launchActivities = new Button(this);
				launchActivities.setText("Unlock");
				launchActivities.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Unlock starts the activities screen, which takes its data from the
						// static list set above.
						Intent intent =
							new Intent(LocationDetailsActivity.this,
									LocationsActivitiesActivity.class
						);
						startActivity(intent);
					}
				});

				activities.addView(bonusContent);
				activities.addView(launchActivities);

				container.addView(activities);
			}

		} else {
			LinearLayout container =
				(LinearLayout) findViewById(R.id.location_details_container);

			TextView noData = new TextView(this);
			noData.setText("No data");
			container.addView(noData);
		}
	}

	/**
	 * This method initiates the parsing
	 */
	private void parse() {

		// The parser receives the model from the extra, and its result replaces the field; any
		// exception propagates to the try block in onCreate.
		GuidesDetailsXmlDomParser detailParser =
			new GuidesDetailsXmlDomParser(locationModel);
		detailParser.parse();
		this.locationModel = detailParser.getLocationModel();
	}
	
	/**
	 * Composes the full address from the data
	 * 
	 * @param locationModel
	 * 			The local model
	 * 
	 * @return The full address composed
	 */
	private String composeAddress(LocationModel locationModel) {
		// Builds three lines: the first address line, then "city, state zip", then the country;
		// e.g. parts A, C, S, Z, N give "A\nC, S Z\nN". A null part is appended as the text
		// "null", as StringBuffer does for null strings.
		StringBuffer address = new StringBuffer();
		
		address.append(locationModel.getAddressOne());
		address.append('\n');
		address.append(locationModel.getCity());
		address.append(", ");
		address.append(locationModel.getState());
		address.append(' ');
		address.append(locationModel.getZip());
		address.append('\n');
		address.append(locationModel.getCountry());
		
		return address.toString();
	}
	
	/**
	 * A helper static method to return the main activity list for this
	 * location model.
	 * 
	 * @return The main activity list
	 */
	public static List<MainActivityModel> getMainActivityList() {
		// This is null until a LocationDetailsActivity has shown a location with main activities;
		// after that it holds the most recent such list, shared by all instances.
		return mainActivityList;
	}
	
	@Override
	public void onClickHome(View view) {
		super.onClickHome(view);
		
		// Finishing after the base handler runs removes this details screen instead of leaving it
		// under the home screen.
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.milan_lib_ui_share_menu, menu);
	    
	    // Returning true makes the inflated share menu appear.
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Returns true without changes, so the menu always appears as it was inflated.
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retValue = true;
	    
	    int id = item.getItemId();
	    if (id == R.id.twitter) {
	        shareViaTwitter();
	    } else if (id == R.id.facebook) {
	          shareViaFacebook();
	    } else if (id == R.id.email) {
	        shareViaEmail();
        } else {
            // Items other than the three share entries go to the base class, and its result is
            // returned.
            retValue = super.onOptionsItemSelected(item);
        }
	    
	    return retValue;
	}
	
	@Override
	public void shareViaFacebook() {
		// The attachment links to the website when the URL is non-empty and otherwise to a maps
		// query for the coordinates. Its caption is the share text with each newline replaced by
		// ", ", so it reads as one line.
		String formattedFBAttachment =
			MilanFacebookAssistant
				.composeFacebookAttachement(locationModel.getName(),
						buildTextShareContent().replace("\n" , ", "),
						locationModel.getVisitingHours(),
						locationModel.getDescription(),
						locationModel.getUrl() != null
								&& locationModel.getUrl().length() > 0 ?
								locationModel.getUrl() : getMapUriString(),
						locationModel.getLocationIconMiddle());
        Bundle bundle = new Bundle();
        // The message keeps its newlines, unlike the caption built above.
        bundle.putString("facebookMessage",
        		buildTextShareContent());
        bundle.putString("facebook.attachment",
        		formattedFBAttachment);
        
        Intent intent = new Intent(LocationDetailsActivity.this,
                FacebookShareActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
	}
	
    @Override
    public void shareViaTwitter() {
        Bundle bundle = new Bundle();
        // Twitter receives the share text and the middle-size icon URL as extras.
        bundle.putString("content.to.tweet",
        		buildTextShareContent());
        bundle.putString("image.to.tweet",
        		locationModel.getLocationIconMiddle());
        
        Intent intent = new Intent(LocationDetailsActivity.this,
                TwitterAuthActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void shareViaEmail() {

        // The share text is wrapped in an HTML body together with the app name, the download
        // prompt and the campaign id from string resources.
        String formattedContent = EmailAssistant.composeShareTextEmail(
        		getApplicationContext(), buildTextShareContent(),
                getResources().getString(R.string.app_name),
                getResources().getString(R.string.android_app),
                getResources().getString(R.string.download_the_app_at),
                getString(R.string.configurable_campaign_id));
        
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
        		locationModel.getName());
        // The body goes through Html.fromHtml, so the mail app receives styled text rather than
        // raw tags.
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
                Html.fromHtml(formattedContent));
        
        startActivity(emailIntent);
    }

    /**
     * Builds the content to be shared for facebook and twitter.
     * 
     * @return The shared content.
     */
    private String buildTextShareContent() {
        // The result is the name, the three-line address and the phone, one per line, for five
        // lines in all; a null phone is added as "null".
        return locationModel.getName()
				+ "\n"
				+ composeAddress(locationModel)
				+ "\n"
				+ locationModel.getPhoneNumber();
    }

	/**
	 * Build the maps url string using the lat lon
	 * 
	 * @return The map URI string.
	 */
	private String getMapUriString() {
		StringBuffer buff = new StringBuffer();
		buff.append("https://maps.google.com/maps?q=");
		buff.append(locationModel.getLatitude());
		buff.append(',');
		buff.append(locationModel.getLongitude());
		
		return buff.toString();
	}
}
