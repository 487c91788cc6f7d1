/*
 * Shows one store location passed in by intent as a parcelable Loc: its name, distance, address,
 * action buttons, image gallery, and list sections for specials, events, menu items, services and
 * products. onCreate binds the views and creates empty lists. onPostCreate sorts the location's
 * products into those lists by group name and collects the cached news events linked to this
 * location, then calls displayLocation, which wires each button and calls populateLists to build
 * the sections. Rows are inflated by hand into LinearLayouts, and an item id already in viewedIds
 * is not reported as viewed again. A background TimeLeftCounter refreshes the countdown on timed
 * specials once a second; populateLists starts it, onPause cancels it and onResume starts a new
 * one once it has stopped.
 */
package com.zalsanix.milan.ui.activity.location;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.milan.api.persistence.SavedLocationsPersistor;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;
import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.feedback.FeedbackActivity;
import com.zalsanix.milan.ui.activity.gallery.GalleryShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.ProductDetailsShowActivity;
import com.zalsanix.milan.ui.activity.photo.PhotoShareActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;
import com.zalsanix.milan.ui.objects.CustomGallerySliderView;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class RestaurantLocationDetailsActivity extends MainMenuActivity {

	public static final String FROM_SAVED_LOCS = "from_saved_locations";
	/**
	 * Extra key under which the Loc parcelable arrives here; the same key is used to pass the
	 * location on to the photo share, feedback and gallery screens.
	 */
	public static final String L_LOCATION = "com.zalsanix.milan.api.pojos.Loc";
	
	/**
	 * The location being shown. It is read once from the launching intent in onCreate and used by
	 * every click handler and by TimeLeftCounter, which reads its offers on a background thread.
	 */
	private Loc currentLoc;	
	
	private Button btn_saved_loc;
	private CustomGallerySliderView gallery_view;
	private ImageButton locshow_button_video;
	private TextView locshow_name;
	private TextView locshow_phonenumber;
	private TextView locshow_distance;
	private TextView locshow_address;
	private Button locshow_button_hours;
	private Button locshow_button_mapit;
	private Button locshow_button_website;	
	private Button locshow_button_about;
	private LinearLayout ly_locshow_events_list;
	private LinearLayout ly_locshow_specials_list;	
	private LinearLayout ly_locshow_services_list;
	private LinearLayout ly_locshow_menu_list;
	private LinearLayout ly_locshow_products_list;
	private RelativeLayout rl_zoomed_image; 
	private WebView wv_zoomed_image;
	private ImageButton btn_image_zoom_out;
	
	/**
	 * Filled once in onPostCreate and read by populateLists. events holds news items linked to
	 * this location, and the Offer lists hold its products, split by group name.
	 */
	ArrayList<NewsEvent> events;
	ArrayList<Offer> products;
	ArrayList<Offer> services;
	ArrayList<Offer> menu;
	ArrayList<Offer> onna;
	
	/**
	 * Countdown task for timed specials. populateLists creates and starts the first one, onPause
	 * cancels it, and onResume creates a new one only after the current one has finished or been
	 * cancelled.
	 */
	TimeLeftCounter timeLeftCounter;
	/**
	 * Inflater cached in onCreate and used by layoutEvents and layoutSpecials; the other layout
	 * methods fetch their own local inflater.
	 */
	LayoutInflater layoutInflater;	
	
	/**
	 * Ids already passed to TrackUtil.recordOffersViewed while this activity lives, so an item
	 * that appears again in this or a later section is not reported a second time.
	 */
	private ArrayList<String> viewedIds;
	
	/**
	 * Binds views and prepares empty state only; no location data is drawn until onPostCreate
	 * runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.milan_lib_ui_restaurant_layout);
		
		// Initializes the inherited app object on demand, so later calls that take milanapp find
		// it ready.
		if(!milanapp.getIsInitialized())
		{
			milanapp.initialize();
		}
		
		// Must exist before populateLists runs, because every layout method checks and extends it.
		viewedIds = new ArrayList<String>();
		
		// If the parcelable is missing, currentLoc stays null; onPostCreate handles that case by
		// showing an error dialog that closes the screen.
		currentLoc = (Loc) getIntent().getExtras().getParcelable(RestaurantLocationDetailsActivity.L_LOCATION);
		
		
		btn_saved_loc = (Button)this.findViewById(R.id.header_button_add_location);
		// Shows the header container that holds the saved-location toggle; its click handler is
		// attached in displayLocation.
		findViewById(R.id.header_add_location_container).setVisibility(View.VISIBLE);
		
		gallery_view = (CustomGallerySliderView)findViewById(R.id.gallery_view);
		locshow_button_video = (ImageButton)findViewById(R.id.locshow_button_video);
		locshow_name = (TextView)findViewById(R.id.locshow_name);
		locshow_phonenumber = (TextView)findViewById(R.id.locshow_phonenumber);
		locshow_distance = (TextView)findViewById(R.id.locshow_distance);
		locshow_address = (TextView)findViewById(R.id.locshow_address);
		locshow_button_hours = (Button)findViewById(R.id.locshow_button_hours);
		locshow_button_mapit = (Button)findViewById(R.id.locshow_button_mapit);
		locshow_button_website = (Button)findViewById(R.id.locshow_button_website);		
		locshow_button_about = (Button)findViewById(R.id.locshow_button_about);
		
		ly_locshow_events_list = (LinearLayout)findViewById(R.id.ly_locshow_events_list);
		ly_locshow_specials_list = (LinearLayout)findViewById(R.id.ly_locshow_specials_list);
		ly_locshow_services_list = (LinearLayout)findViewById(R.id.ly_locshow_services_list);
		ly_locshow_menu_list = (LinearLayout)findViewById(R.id.ly_locshow_menu_list);
		ly_locshow_products_list = (LinearLayout)findViewById(R.id.ly_locshow_products_list);
		
		rl_zoomed_image = (RelativeLayout)findViewById(R.id.rl_zoomed_image); 
		wv_zoomed_image = (WebView)findViewById(R.id.wv_zoomed_image);
		btn_image_zoom_out = (ImageButton)findViewById(R.id.btn_image_zoom_out);
		
		
		// This ARGB value has zero alpha, so the web view background is fully transparent and the
		// zoomed image shows over the content behind it.
		wv_zoomed_image.setBackgroundColor(0x00FFFFFF);
		wv_zoomed_image.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);		
		
		// Pinch zoom and the built-in zoom controls are turned on for every device model except
		// the one named here. Build.MODEL is lowered first, so the comparison ignores letter case.
		if(!Build.MODEL.toLowerCase().contentEquals("galaxy nexus"))
		{
			wv_zoomed_image.getSettings().setSupportZoom(true);
			wv_zoomed_image.getSettings().setBuiltInZoomControls(true);
		}
		
		// Closing the zoom overlay hides it and clears the web view cache; passing false drops
		// only the in-memory cache and keeps files cached on disk.
		btn_image_zoom_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rl_zoomed_image.setVisibility(View.GONE);
				wv_zoomed_image.clearCache(false);
			}
		});
		
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// Created empty here so that onPostCreate can fill them and populateLists can test their
		// sizes even when the location has no products or events.
		events = new ArrayList<NewsEvent>();
		services = new ArrayList<Offer>();
		menu = new ArrayList<Offer>();
		onna = new ArrayList<Offer>();
		products = new ArrayList<Offer>();
		
	}
	
	/**
	 * Runs after onCreate and onStart, so all views are already bound. It builds the section lists
	 * from currentLoc and the cached news list, then renders everything through displayLocation.
	 * With no location, it shows an error dialog whose positive response closes the activity.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {		
		super.onPostCreate(savedInstanceState);
		
		if(currentLoc != null)
		{	
			// News events come from the shared manager's cached list. When the manager has no
			// list, events stays empty and populateLists hides the events section.
			NewsEventsListManager neListManager= NewsEventsListManager.getInstance();
			if(neListManager.getHasList())
			{
				ArrayList<NewsEvent> nes = neListManager.getNewsEventsList();
				ArrayList<BasicLocation> bls;
				for (NewsEvent newsEvent : nes) 
				{
					bls = newsEvent.get_locations();
					for (BasicLocation basicLocation : bls)
					{
						// Location ids inside events are strings, while the Loc id is numeric, so
						// the Loc id is converted before comparing. For example, id 42 matches the
						// string "42" but not "042" or " 42".
						if(basicLocation.get_id().contentEquals(String.valueOf(currentLoc.getId())))
						{
							events.add(newsEvent);
						}
					}
				}
			}
			
			// Products are routed by group name: "default" or an empty name go to products, "food"
			// to menu, "psa" to services and "onna" to onna. An offer with any other group name is
			// placed in none of these lists.
			ArrayList<Offer> prods = currentLoc.getProducts();
			if(prods != null && prods.size() > 0)
			{
				for (Offer prod : prods)
				{
					if(prod.getGroup_name().contentEquals("default")
							|| prod.getGroup_name().contentEquals(""))
					{
						products.add(prod);
					}
					else
					{
						if(prod.getGroup_name().contentEquals("food"))
						{
							menu.add(prod);
						}
						else if(prod.getGroup_name().contentEquals("psa"))
						{
							services.add(prod);								
						}
						else if(prod.getGroup_name().contentEquals("onna"))
						{
							onna.add(prod);
						}
					}
				}
			}
			
			displayLocation();
		}
		else
		{
			// Nothing can be drawn without a location, so the only way out of this dialog is its
			// positive response, which finishes the activity.
			showAlert(getString(R.string.error),
				"Store Location Data was unable to be displayed do to an error readding it. "
				+ "Try refreshing the source list and try again. \n\n"
				+ " If the problem persists, please contact Support in the More/Settings section.",
				new DialogResponseListener() {
				
				@Override
				public void onDialogPositiveResponse(int responseCode) {
					finish();
				}
			});
		}		
	}
	
	/**
	 * Restarts the countdown after a pause. On the first resume, populateLists has already created
	 * and started a task, so a new one is made only when the current one has finished or been
	 * cancelled. This path uses plain execute(), unlike populateLists.
	 */
	@Override
	protected void onResume() {	
		super.onResume();
		
		if(timeLeftCounter == null)
		{
			timeLeftCounter = new TimeLeftCounter();
			timeLeftCounter.execute();
		}
		else if(timeLeftCounter.getStatus().equals(AsyncTask.Status.FINISHED)
				|| timeLeftCounter.isCancelled())
		{
			timeLeftCounter = new TimeLeftCounter();
			timeLeftCounter.execute();
		}
	}
	
	/**
	 * Cancels with interruption allowed, so a task sleeping inside doInBackground wakes at once
	 * and leaves its loop. A task in any state other than RUNNING is left as it is.
	 */
	@Override
	protected void onPause() {	
		super.onPause();
		
		if(timeLeftCounter != null && timeLeftCounter.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			timeLeftCounter.cancel(true);
		}
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
	}
	
	/**
	 * Overrides the inherited handler so that the header home control simply finishes this
	 * activity.
	 */
	@Override
	public void onClickHome(View v) {		
		finish();
	}
	
	@Override
	public void onClickMenu(View v){
		super.onClickMenu(v);
	}
	
	/**
	 * Fills the header and detail views from currentLoc and attaches a click handler to each
	 * action button, hiding a button when its data is missing. It then refreshes the
	 * saved-location state, loads the gallery and calls populateLists. Any exception stops the
	 * remaining steps and is only logged, so a failure part way through leaves the later views and
	 * sections unfilled.
	 */
	private void displayLocation()
	{
		try
		{
			locshow_name.setText(currentLoc.getName());
			this.setTitle(currentLoc.getName());
			
			((HeaderTextView)findViewById(R.id.titleBarTitle)).setText(currentLoc.getName());
			
			float distance;
			
			// The configurable_locale string selects the units and the address layout. "ja" gives
			// kilometres and any other value gives miles, while the unit label always comes from
			// unit_small.
			if(getString(R.string.configurable_locale).contentEquals("ja"))
				distance = LocationUtil.getDistanceInKilometersToPoint(currentLoc.getLat(), currentLoc.getLng(), milanapp);
			else
				distance = LocationUtil.getDistanceInMilesToPoint(currentLoc.getLat(), currentLoc.getLng(), milanapp);
				
			// Formats to two decimals, so a distance of 3.14159 becomes "3.14" followed by a space
			// and the unit. String.format uses the default locale, so the decimal separator
			// follows the device settings.
			locshow_distance.setText(String.format("%.2f", distance)+ " " +getString(R.string.unit_small));
			
			String address = "";
			
			// For "en", the address is the street, a newline, then "City, State Zip". For "ja", it
			// is state, a space, city, then street, with no separator between city and street. Any
			// other locale leaves the address blank.
			if(getString(R.string.configurable_locale).contentEquals("en"))
			{
				address = currentLoc.getAddress1() +"\n"
					+ currentLoc.getCity() +", "+ currentLoc.getState() +" "+ currentLoc.getZip();
			}
			else if(getString(R.string.configurable_locale).contentEquals("ja"))
			{
				address = currentLoc.getState() +" "+ currentLoc.getCity() + currentLoc.getAddress1();
			}
			
			locshow_address.setText(address);			
			
			// The hours button works only when hours text exists; otherwise it is removed from the
			// layout with GONE.
			if(currentLoc.getHours_of_operation() != null && currentLoc.getHours_of_operation().length() > 0)
			{
				locshow_button_hours.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stored hours use semicolons as separators. "; " is replaced first so no
						// leading space remains, then any bare ";" is replaced. For "Mon 9-5; Tue
						// 9-5;Wed closed", the dialog shows three lines.
						String message = currentLoc.getHours_of_operation().replace("; ", "\n").replaceAll(";", "\n");
						showAlert(getString(R.string.hours), message, new DialogResponseListener() {
							@Override
							public void onDialogPositiveResponse(int responseCode) {}
						});
						
						// Every time the hours dialog is opened, a UI click event is sent to the
						// analytics tracker, labelled with the location name and with no value.
						MilanApp.getTracker().send(MapBuilder
							    .createEvent("UI",     									// Event category (required)
							                 "OnClick",  								// Event action (required)
							                 "Hours Viewed For: "+ currentLoc.getName(),   	// Event label
							                 null).build());         					// Event value
					}
				});
			}
			else
			{
				locshow_button_hours.setVisibility(View.GONE);
			}
			
			
			// The about text is the name, a blank line, then the description. The payments text is
			// the payments_accepted title, a blank line, then the comma list split one item per
			// line. Either part may stay empty.
			String about = "";
			String payments = "";
			
			if(currentLoc.getDescription() != null && currentLoc.getDescription().length() > 0)
			{
				about = currentLoc.getName();				
				about += "\n\n";				
				about += currentLoc.getDescription();
			}
			
			if(currentLoc.getPayment_types() != null && currentLoc.getPayment_types().length() > 0)
			{
				payments = getString(R.string.payments_accepted);				
				payments += "\n\n";				
				payments += currentLoc.getPayment_types().replace(",", "\n");
			}
			
			// The dialog joins whichever parts exist, with a blank line between them; with neither
			// part, the about button is hidden. For example, payment types "Cash,Visa" alone give
			// the title, a blank line, then "Cash" and "Visa" on separate lines.
			if(about.length() > 0 || payments.length() > 0)
			{
				String message = "";
				
				if(about.length() > 0)
				{
					message += about;					
				}
				
				if(payments.length() > 0)
				{
					if(message.length() > 0)
					{
						message += String.format("\n\n%s", payments);	
					}
					else
					{
						message += payments;
					}
				}
				
				// Copied into a final local so that the anonymous click handler can capture it.
				final String locationDetails = message;
				
				locshow_button_about.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAlert(getString(R.string.about), locationDetails, new DialogResponseListener() {
							@Override
								public void onDialogPositiveResponse(int responseCode) {}
							});
						
						MilanApp.getTracker().send(MapBuilder
							    .createEvent("UI",     									// Event category (required)
							                 "OnClick",  								// Event action (required)
							                 "About Viewed For: "+ currentLoc.getName(),   	// Event label
							                 null).build());         					// Event value
						
					}
				});
			}
			else
			{
				locshow_button_about.setVisibility(View.GONE);
			}
						
			// The website button opens the in-app web viewer with the URL and a tracker screen
			// name built from the location name. A null or empty URL hides the button.
			if(currentLoc.getUrl() != null && currentLoc.getUrl().length() != 0)
			{
				locshow_button_website.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						Intent intent = new Intent(RestaurantLocationDetailsActivity.this, WebSiteViewerActivity.class);
						intent.putExtra("url", currentLoc.getUrl());
						intent.putExtra("trackerViewName", currentLoc.getName()+ " Web Page Screen");
						startActivity(intent);
					}
				});
			}
			else
			{
				locshow_button_website.setVisibility(View.GONE);
			}
			
			
			// Unlike the other fields, a missing phone number uses INVISIBLE, so the text view
			// keeps its space in the layout.
			if(currentLoc.getFormatted_phone_number().length() > 0)
			{
				locshow_phonenumber.setText(currentLoc.getFormatted_phone_number());				
				locshow_phonenumber.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {				
						// ACTION_CALL places the call directly instead of opening the dialer, and
						// Android requires the CALL_PHONE permission for it. The number is trimmed
						// and put after the "tel:" scheme.
						String number = "tel:"+ currentLoc.getFormatted_phone_number().trim();
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
						startActivity(callIntent);
						
						Toast.makeText(getApplicationContext(), getString(R.string.about_to_dial)+": "+ currentLoc.getFormatted_phone_number(), Toast.LENGTH_LONG).show();
					}
				});
			}
			else
			{
				locshow_phonenumber.setVisibility(TextView.INVISIBLE);
			}
			
			
			// The map screen receives a one-element list holding only this location, together with
			// a map title and a tracker name.
			locshow_button_mapit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RestaurantLocationDetailsActivity.this, LocationsMapActivity.class);				
					ArrayList<Loc> locList = new ArrayList<Loc>();
					locList.add(currentLoc);					
					intent.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", locList);				
					intent.putExtra("MapTitle", currentLoc.getName());
					intent.putExtra("trackerViewName", currentLoc.getName()+ " Map Screen");
					RestaurantLocationDetailsActivity.this.startActivity(intent);
				}
			});
			
			// A config value of "true", in any letter case, hides the photo share control. Any
			// other value shows it and wires it to the photo share screen with this location
			// attached.
			if(getString(R.string.dissablePhotoShare).equalsIgnoreCase("true"))
			{
				findViewById(R.id.header_photo_container).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.header_photo_container).setVisibility(View.VISIBLE);
				findViewById(R.id.header_button_photo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(RestaurantLocationDetailsActivity.this, PhotoShareActivity.class);					
						intent.putExtra(RestaurantLocationDetailsActivity.L_LOCATION, currentLoc);
						intent.putExtra("trackerViewName", currentLoc.getName()+ " Photo Share Screen");
						startActivity(intent);
					}
				});
			}
			
			// Uses the same config rule for feedback: "true" hides the control; otherwise it opens
			// the feedback screen with this location attached.
			if(getString(R.string.dissableFeedback).equalsIgnoreCase("true"))
			{
				findViewById(R.id.header_feedback_container).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.header_feedback_container).setVisibility(View.VISIBLE);
				findViewById(R.id.header_button_feedback).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(RestaurantLocationDetailsActivity.this, FeedbackActivity.class);		
						intent.putExtra(RestaurantLocationDetailsActivity.L_LOCATION, currentLoc);
						intent.putExtra("trackerViewName", currentLoc.getName()+ " Feedback Screen");
						startActivity(intent);
					}
				});
			}
			
			// The video button passes the URL to whatever app handles ACTION_VIEW for it; with no
			// URL, the button is hidden.
			if(currentLoc.getVideoUrl() != null && currentLoc.getVideoUrl().length() > 0)
			{
				locshow_button_video.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(currentLoc.getVideoUrl()));
						startActivity(intent);
					}
				});
				locshow_button_video.setVisibility(View.VISIBLE);
			}
			else
			{
				locshow_button_video.setVisibility(View.GONE);
			}
			
			// Toggles whether this location is saved. The current state is read from
			// SavedLocationsPersistor at click time, so the dialog offers add or remove to match.
			// Only response code 1111 from either dialog changes anything; any other code does
			// nothing.
			btn_saved_loc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A private preferences file records whether the first-add message has been
					// shown. The flag is written when that message is chosen, before the user
					// answers, so even a cancelled first dialog switches later adds to the regular
					// message.
					SharedPreferences sp = getSharedPreferences("SavedLocFirstTime", MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					
					String message = "";
					String str_id = String.valueOf(currentLoc.getId());
					
					if(!SavedLocationsPersistor.getAllIds(milanapp).contains(str_id))
					{
						if(!sp.getBoolean("first_notice", false))
						{
							message = getString(R.string.saved_store_confirm_add_message_one_time);
							
							edit.putBoolean("first_notice", true);
							edit.commit();
						}
						else
						{
							// Later adds format the location name into the regular confirmation
							// message.
							message = String.format(getString(R.string.saved_store_confirm_add_message), currentLoc.getName());
						}
						
						showConfirmationDialog(
								getString(R.string.saved_store_confirm_add_title),
								message,
								getString(R.string.add),
								getString(R.string.cancel),
								new DialogResponseListener() {						
									@Override
									public void onDialogPositiveResponse(int responseCode) {
										switch (responseCode) {
										case 1111:
											// The id string is passed twice to addId. After
											// saving, the button state is refreshed and the whole
											// saved list is sent to the server.
											String str_id = String.valueOf(currentLoc.getId());
											// Add id to local preferences.
											SavedLocationsPersistor.addId(milanapp, str_id, str_id);											
											
											Toast.makeText(getApplicationContext(), "Added to Saved Store Locations! \n\n If Notifications are on, you will recieve notice from this Store when new Promotions are posted.", Toast.LENGTH_LONG).show();
											
											updateSavedLocation();
											
											SavedLocationsListManager.getInstance(milanapp).updateSavedLocationsToServer();
											break;
											default:
											break;
										}		
									}
								});
					}
					else
					{
						message = String.format(getString(R.string.saved_store_confirm_remove_message), currentLoc.getName());
						
						showConfirmationDialog(
								getString(R.string.saved_store_confirm_remove_title),
								message,
								getString(R.string.remove),
								getString(R.string.cancel),
								new DialogResponseListener() {						
									@Override
									public void onDialogPositiveResponse(int responseCode) {
										switch (responseCode) {
										case 1111:
											// Removal follows the add path: drop the id locally,
											// refresh the button, then send the saved list to the
											// server.
											String str_id = String.valueOf(currentLoc.getId());
											// Remove id from local preferences.
											SavedLocationsPersistor.removeId(milanapp, str_id);
											
											Toast.makeText(getApplicationContext(), "Removed Store Location! \n\n You will no longer recieve any notice from this Store when new Promotions are posted.", Toast.LENGTH_LONG).show();
											
											updateSavedLocation();
											
											SavedLocationsListManager.getInstance(milanapp).updateSavedLocationsToServer();
											break;
											default:
											break;
										}		
									}
								});
					}
				}
			});		
			
			// Sets the initial selected state of the saved-location button before the user touches
			// it.
			updateSavedLocation();
			
			// The gallery appears only when the location has images. Tapping an item opens the
			// full gallery screen at that index with the location attached; the zoom callback does
			// nothing here.
			if(currentLoc.getImages().size() > 0)
			{
				LocationGalleryImagesAdapter adapter = new LocationGalleryImagesAdapter(RestaurantLocationDetailsActivity.this, currentLoc.getImages(), false, false, false);
				gallery_view.setVisibility(View.VISIBLE);
				gallery_view.loadGallery(adapter, new CustomGallerySliderView.CustomGallerySliderViewListener() {					
					@Override
					public void zoomButtonClick(String url) {}
					
					@Override
					public void galleryItemClick(int index) {
						Bundle bundle = new Bundle();
		    			bundle.putParcelable(RestaurantLocationDetailsActivity.L_LOCATION, currentLoc);
		    			bundle.putInt("selected_gallery_index", index);    			
		    			
		    			Intent intent = new Intent(RestaurantLocationDetailsActivity.this, GalleryShowActivity.class);
		    			intent.putExtras(bundle);
		    			startActivity(intent);
					}
				});
			}
			else
			{
				gallery_view.setVisibility(View.GONE);
			}			
			
			// Called last, so the sections are built only after all header views and buttons are
			// set up.
			populateLists();
		}
		catch(Exception e)
		{
			Log.e("Restaurant Location Details displayLocation()", e.getMessage());
		}
	}
	
	/**
	 * Reflects the saved state in the header button: it is selected when the location id, as a
	 * string, is among the persisted ids, and unselected otherwise. It is called during setup and
	 * after each add or remove, so the button matches storage.
	 */
	private void updateSavedLocation()
	{
		String str_id = String.valueOf(this.currentLoc.getId());
		
		if(!SavedLocationsPersistor.getAllIds(milanapp).contains(str_id))
		{						
			btn_saved_loc.setSelected(false);
		}
		else
		{
			btn_saved_loc.setSelected(true);
		}
	}
	
	/**
	 * Builds each section that has data and hides the container of each section that has none, in
	 * the order specials, events, menu, services, products. Specials come directly from
	 * currentLoc's offers; the other sections use the lists filled in onPostCreate. It then starts
	 * the countdown task for timed specials.
	 */
	private void populateLists()
	{
		if(currentLoc.getOffers() != null && currentLoc.getOffers().size() > 0)
		{
			layoutSpecials();
		}
		else
		{
			findViewById(R.id.ly_locshow_specials).setVisibility(View.GONE);
		}
		
		if(events.size() > 0)
		{
			layoutEvents();
		}
		else
		{
			findViewById(R.id.ly_locshow_events).setVisibility(View.GONE);
		}
		if(menu.size() > 0)
		{
			layoutMenu();
		}
		else
		{
			findViewById(R.id.ly_locshow_menu).setVisibility(View.GONE);
		}
		if(services.size() > 0)
		{
			layoutServices();
		}
		else
		{
			findViewById(R.id.ly_locshow_services).setVisibility(View.GONE);
		}
		if(products.size() > 0)
		{
			layoutProducts();
		}
		else
		{
			findViewById(R.id.ly_locshow_products).setVisibility(View.GONE);
		}
		
		// Replaces any earlier task reference. When onResume later finds this task still running,
		// it does not start a second one.
		timeLeftCounter = new TimeLeftCounter();
		
		// From Honeycomb on, plain execute() runs tasks one at a time on one shared background
		// thread. This task can loop for as long as an offer is counting down, so it is sent to
		// the thread pool to avoid holding up other AsyncTasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			timeLeftCounter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			timeLeftCounter.execute();
		}
	}
	
	/**
	 * Adds one row per matched news event under a single untitled list, showing headline and
	 * details with no price. Images load after layout. Ids not yet in viewedIds are collected and
	 * reported in one call after the loop.
	 */
	private void layoutEvents()
	{
		try
		{
			
			findViewById(R.id.ly_locshow_events).setVisibility(View.VISIBLE);
			
			LinearLayout sectionListView = new LinearLayout(RestaurantLocationDetailsActivity.this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			sectionListView.setLayoutParams(lp);
			sectionListView.setOrientation(LinearLayout.VERTICAL);
			sectionListView.setVisibility(View.VISIBLE);
			
			ly_locshow_events_list.addView(sectionListView);
			
			ArrayList<String> newViewedIds = new ArrayList<String>();
			
			for (NewsEvent item : events)
			{					
				View viewItem = layoutInflater.inflate(R.layout.milan_lib_ui_product_list_item, sectionListView, false);
				
				final ImageView iv_product_image = (ImageView) viewItem.findViewById(R.id.iv_product_image);
				final ProgressBar pb_product_image = (ProgressBar) viewItem.findViewById(R.id.pb_product_image);
				TextView tv_title = (TextView) viewItem.findViewById(R.id.tv_title);
				TextView tv_details = (TextView) viewItem.findViewById(R.id.tv_details);
				TextView tv_price = (TextView) viewItem.findViewById(R.id.tv_price);
				
				tv_title.setText(item.get_headline());
				tv_details.setText(item.get_details());
				tv_price.setVisibility(View.GONE);
				
				viewItem.setTag(item);
				// Event ids are strings parsed to int for the view id. A non-numeric id throws
				// here, and the catch below then skips the remaining rows.
				viewItem.setId(Integer.valueOf(item.get_id()));
				// Tapping an event row only resets its background; no detail screen is opened from
				// here.
				viewItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						// Zero alpha makes this background fully transparent, unlike the opaque
						// light grey that the touch handler restores.
						v.findViewById(R.id.rl_product_item_content).setBackgroundColor(0x00F0F0F0);
					}
				});
				
				// Shows a highlight while the finger is down and restores an opaque light grey on
				// up, cancel or outside. Returning false leaves the event unconsumed, so the click
				// listener still fires.
				viewItem.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						View cv = v.findViewById(R.id.rl_product_item_content);
						switch(event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								cv.setBackgroundColor(RestaurantLocationDetailsActivity.this.getResources().getColor(R.color.list_item_selected_background_color));
								break;
							case MotionEvent.ACTION_UP:
								cv.setBackgroundColor(0xFFF0F0F0);
								break;
							case MotionEvent.ACTION_CANCEL:
								cv.setBackgroundColor(0xFFF0F0F0);
								break;
							case MotionEvent.ACTION_OUTSIDE:
								cv.setBackgroundColor(0xFFF0F0F0);
								break;
						}
						return false;
					}
				});
				
				sectionListView.addView(viewItem);
				
				final NewsEvent pitem = item;
				// Posting delays the image request until after the row is laid out, so getWidth
				// and getHeight return measured sizes instead of zero.
				viewItem.post(new Runnable() {
					@Override
					public void run() {
						ImageLoaderUtil.setImageToImageView(
								iv_product_image,
								pb_product_image,
								pitem.get_image_url(),
								iv_product_image.getWidth(),
								iv_product_image.getHeight());
					}
				});
				
				// Only ids not reported before are collected. viewedIds is extended right away, so
				// a repeat later in this section or in another section is skipped.
				String str_id = String.valueOf(item.get_id());
				if(!viewedIds.contains(str_id))
				{
					newViewedIds.add(str_id);
				}
				
				viewedIds.addAll(newViewedIds);
			}
			
			// The batch is reported once after the loop; if every event was already seen, the list
			// passed is empty.
			TrackUtil.GetInstance().recordOffersViewed(newViewedIds, "0", milanapp);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("Restaurant Details layoutEvents()", e.getMessage());
		}
	}
	
	/**
	 * Groups the location's offers by category and renders a header and a row list for each
	 * category. Each row shows the title, the end-date text, the price and, for timed offers, a
	 * countdown line. Row view ids are the offer ids, which TimeLeftCounter.onProgressUpdate uses
	 * to find each countdown again. Tapping a row opens the offer detail screen through viewOffer.
	 */
	private void layoutSpecials()
	{
		try
		{
			findViewById(R.id.ly_locshow_specials).setVisibility(View.VISIBLE);
			ArrayList<Offer> offers = currentLoc.getOffers();
			Hashtable<String, Category> categories = new Hashtable<String, Category>();
			ArrayList<String> newViewedIds = new ArrayList<String>();
			Enumeration<Category> cats;
			
			// The first pass gathers one Category per distinct category id, keyed by name.
			// Sections therefore appear in Hashtable enumeration order, which is not the order of
			// the offers.
			for(Offer offer : offers)
			{
				Category cat = new Category();
				cat.setId(offer.getOfferCategory().get_category_id());
				cat.setName(offer.getOfferCategory().get_category_name());
				boolean hasCat = false;
								
				cats = categories.elements();
				while(cats.hasMoreElements())
				{
					Category category = cats.nextElement();
					if(category.getId() == cat.getId())
					{
						hasCat = true;
					}
				}
				
				if(!hasCat)
				{
					categories.put(cat.getName(), cat);					
				}
			}
			
			// The second pass appends a section header and a vertical list for each category, then
			// inflates every offer with that category id into the list. The header stores its list
			// as its tag.
			cats = categories.elements();
			while(cats.hasMoreElements())
			{				
				Category category = cats.nextElement();
				
				View sectionView = layoutInflater.inflate(R.layout.milan_lib_ui_section_item, ly_locshow_specials_list, false);									
				sectionView.setBackgroundColor(getResources().getColor(R.color.section_border_color));
				
				TextView txt_header = (TextView)sectionView.findViewById(R.id.txt_header);
				txt_header.setText(category.getName());
				txt_header.setTextColor(getResources().getColor(R.color.body_text_color));
				txt_header.setShadowLayer(0, 0, 0, 0);
				
				ImageButton btn_open_store_offers = (ImageButton)sectionView.findViewById(R.id.btn_open_store_offers);
				// The section header layout includes an open-store button, a checkbox and an
				// expand icon; none of them are used here, so all three are hidden.
				btn_open_store_offers.setVisibility(View.GONE);
				
				CheckBox cbx_selection = (CheckBox)sectionView.findViewById(R.id.cbx_selection);
				cbx_selection.setVisibility(View.GONE);				
				
				ImageView iv_expand = (ImageView)sectionView.findViewById(R.id.iv_expand);
				iv_expand.setTag("true");
				iv_expand.setVisibility(View.GONE);
				
				LinearLayout sectionListView = new LinearLayout(RestaurantLocationDetailsActivity.this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				sectionListView.setLayoutParams(lp);
				sectionListView.setOrientation(LinearLayout.VERTICAL);
				sectionListView.setVisibility(View.VISIBLE);
				
				ly_locshow_specials_list.addView(sectionView);
				ly_locshow_specials_list.addView(sectionListView);
				// Reset for each category, so each recordOffersViewed call reports only that
				// section's new ids.
				newViewedIds = new ArrayList<String>();
				
				sectionView.setTag(sectionListView);
				
				for (Offer item : offers)
				{	
					if(item.getOfferCategory().get_category_id() == category.getId())
					{
						View viewItem = layoutInflater.inflate(R.layout.milan_lib_ui_product_offer_list_item, sectionListView, false);
						
						final ImageView iv_product_image = (ImageView) viewItem.findViewById(R.id.iv_product_image);
						final ProgressBar pb_product_image = (ProgressBar) viewItem.findViewById(R.id.pb_product_image);
						TextView tv_title = (TextView) viewItem.findViewById(R.id.tv_title);
						TextView tv_subtitle = (TextView) viewItem.findViewById(R.id.tv_subtitle);
						TextView tv_time_left = (TextView) viewItem.findViewById(R.id.tv_time_left);
						TextView tv_price = (TextView) viewItem.findViewById(R.id.tv_price);
						
						tv_title.setText(item.getHeadline());
						tv_subtitle.setText(item.getActive_end_date_string());
						tv_price.setText(item.getPrice());
						
						boolean isTimed = false;
						
						// Only the exact string "true" marks an offer as timed. A null or any
						// other value leaves the countdown line invisible, though it still takes
						// up space.
						if(item.getTimed() != null)
							isTimed = item.getTimed().contentEquals("true") ? true : false;
						
						if(isTimed)
						{
							// Fills in the countdown text right away, so the row does not wait for
							// the background task. The index constants come from TimeLeftCounter.
							Long[] time_left = DateTimeFormatterUtil.getTimeLeft(item.getActive_end_date().getTimeInMillis());
							tv_time_left.setText(String.format("%s: %dhrs %dmin %dsec", getString(R.string.time_left_to_buy), time_left[TimeLeftCounter.HOURS], time_left[TimeLeftCounter.MINUTES], time_left[TimeLeftCounter.SECONDS]));			
						}
						else
						{
							tv_time_left.setVisibility(View.INVISIBLE);
						}
						
						// Using the offer id as the view id is how TimeLeftCounter finds this row
						// to update its countdown.
						viewItem.setId(item.getId());
						viewItem.setTag(item);
						// The offer is read back from the view tag, not from the loop variable.
						viewItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) 
							{
								v.findViewById(R.id.rl_product_item_content).setBackgroundColor(0x00F0F0F0);
								Offer i = (Offer) v.getTag();
								viewOffer(i);
							}
						});
						
						viewItem.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								View cv = v.findViewById(R.id.rl_product_item_content);
								switch(event.getAction())
								{
									case MotionEvent.ACTION_DOWN:
										cv.setBackgroundColor(RestaurantLocationDetailsActivity.this.getResources().getColor(R.color.list_item_selected_background_color));
										break;
									case MotionEvent.ACTION_UP:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
									case MotionEvent.ACTION_CANCEL:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
									case MotionEvent.ACTION_OUTSIDE:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
								}
								return false;
							}
						});
						
						sectionListView.addView(viewItem);
						
						final Offer pitem = item;
						viewItem.post(new Runnable() {
							@Override
							public void run() {
								 ImageLoaderUtil.setImageToImageView(
										iv_product_image,
										pb_product_image,
										pitem.getImageurl(),
										iv_product_image.getWidth(),
										iv_product_image.getHeight());
							}
						});
						
						String str_id = String.valueOf(item.getId());
						if(!viewedIds.contains(str_id))
						{
							newViewedIds.add(str_id);
						}
						
						viewedIds.addAll(newViewedIds);
					}
				}
					
				TrackUtil.GetInstance().recordOffersViewed(newViewedIds, "0", milanapp);
				
				// When the only category is named "Other", its header is hidden and the rows
				// appear as a plain list. With two or more categories, every header stays visible.
				if(categories.size() == 1 && category.getName().contentEquals("Other"))
				{
					sectionView.setVisibility(View.GONE);
					sectionListView.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("Restaurant Details layoutSpecials()", e.getMessage());
		}
	}
	
	/**
	 * Uses the same grouping and rendering as layoutSpecials, applied to the services list with
	 * the plain product row: title and details, no price, and a like count when it is above zero.
	 * Rows open the product screen through viewProduct, and services rows get no countdown.
	 */
	private void layoutServices()
	{
		try
		{
			findViewById(R.id.ly_locshow_services).setVisibility(View.VISIBLE);
			Hashtable<String, Category> categories = new Hashtable<String, Category>();
			ArrayList<String> newViewedIds = new ArrayList<String>();
			Enumeration<Category> cats;				
			
			for(Offer product : services)
			{
				Category cat = new Category();
				cat.setId(product.getOfferCategory().get_category_id());
				cat.setName(product.getOfferCategory().get_category_name());
				boolean hasCat = false;
								
				cats = categories.elements();
				while(cats.hasMoreElements())
				{
					Category category = cats.nextElement();
					if(category.getId() == cat.getId())
					{
						hasCat = true;
					}
				}
				
				if(!hasCat)
				{
					categories.put(cat.getName(), cat);
				}
			}
			
			cats = categories.elements();
			while(cats.hasMoreElements())
			{
				Category category = cats.nextElement();
				
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View sectionView = layoutInflater.inflate(R.layout.milan_lib_ui_section_item, ly_locshow_services_list, false);				
				sectionView.setBackgroundColor(getResources().getColor(R.color.section_border_color));
				
				TextView txt_header = (TextView)sectionView.findViewById(R.id.txt_header);
				txt_header.setText(category.getName());
				txt_header.setTextColor(getResources().getColor(R.color.body_text_color));
				txt_header.setShadowLayer(0, 0, 0, 0);
				
				ImageButton btn_open_store_offers = (ImageButton)sectionView.findViewById(R.id.btn_open_store_offers);
				btn_open_store_offers.setVisibility(View.GONE);
				
				CheckBox cbx_selection = (CheckBox)sectionView.findViewById(R.id.cbx_selection);
				cbx_selection.setVisibility(View.GONE);
				
				ImageView iv_expand = (ImageView)sectionView.findViewById(R.id.iv_expand);
				iv_expand.setTag("true");
				iv_expand.setVisibility(View.GONE);
				
				LinearLayout sectionListView = new LinearLayout(RestaurantLocationDetailsActivity.this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				sectionListView.setLayoutParams(lp);
				sectionListView.setOrientation(LinearLayout.VERTICAL);
				sectionListView.setVisibility(View.VISIBLE);
				
				ly_locshow_services_list.addView(sectionView);
				ly_locshow_services_list.addView(sectionListView);
				newViewedIds = new ArrayList<String>();
				
				sectionView.setTag(sectionListView);
					
				for (Offer item : services)
				{	
					if(item.getOfferCategory().get_category_id() == category.getId())
					{					   
						View viewItem = layoutInflater.inflate(R.layout.milan_lib_ui_product_list_item, sectionListView, false);
						
						final ImageView iv_product_image = (ImageView) viewItem.findViewById(R.id.iv_product_image);
						final ProgressBar pb_product_image = (ProgressBar) viewItem.findViewById(R.id.pb_product_image);
						TextView tv_title = (TextView) viewItem.findViewById(R.id.tv_title);
						TextView tv_details = (TextView) viewItem.findViewById(R.id.tv_details);
						TextView tv_price = (TextView) viewItem.findViewById(R.id.tv_price);
						
						tv_title.setText(item.getHeadline());
						tv_details.setText(item.getDetails());
						tv_price.setVisibility(View.GONE);
						
						// When the like count is positive, the like row is shown with the count, a
						// space and the people string; a count of 12 gives "12" followed by that
						// string.
						LinearLayout v_like_count = (LinearLayout) viewItem.findViewById(R.id.v_like_count);
						if(item.getLike_count() > 0)
						{	
							v_like_count.setVisibility(View.VISIBLE);
							ImageView iv_like_count = (ImageView) v_like_count.findViewById(R.id.iv_like_count);
							iv_like_count.setImageResource(R.drawable.milan_lib_ui_rating_good);
							TextView tv_like_count = (TextView) v_like_count.findViewById(R.id.tv_like_count);
							tv_like_count.setText(String.format("%s %s", String.valueOf(item.getLike_count()), getString(R.string.people)));
						}
						
						viewItem.setTag(item);
						viewItem.setId(item.getId());
						viewItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) 
							{
								v.findViewById(R.id.rl_product_item_content).setBackgroundColor(0x00F0F0F0);
								viewProduct(v);
							}
						});
						
						viewItem.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								View cv = v.findViewById(R.id.rl_product_item_content);
								switch(event.getAction())
								{
									case MotionEvent.ACTION_DOWN:
										cv.setBackgroundColor(RestaurantLocationDetailsActivity.this.getResources().getColor(R.color.list_item_selected_background_color));
										break;
									case MotionEvent.ACTION_UP:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
									case MotionEvent.ACTION_CANCEL:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
									case MotionEvent.ACTION_OUTSIDE:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
								}
								return false;
							}
						});
						
						sectionListView.addView(viewItem);
						
						final Offer pitem = item;
						viewItem.post(new Runnable() {
							@Override
							public void run() {
								 ImageLoaderUtil.setImageToImageView(
										iv_product_image,
										pb_product_image,
										pitem.getImageurl(),
										iv_product_image.getWidth(),
										iv_product_image.getHeight());
							}
						});
						
						String str_id = String.valueOf(item.getId());
						if(!viewedIds.contains(str_id))
						{
							newViewedIds.add(str_id);
						}
						
						viewedIds.addAll(newViewedIds);
					}
				}
				
				TrackUtil.GetInstance().recordOffersViewed(newViewedIds, "0", milanapp);
				
				if(categories.size() == 1 && category.getName().contentEquals("Other"))
				{
					sectionView.setVisibility(View.GONE);
					sectionListView.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("Restaurant Details layoutMenu()", e.getMessage());
		}
	}
	
	/**
	 * Renders the menu list the same way as layoutServices, except that the price is shown and the
	 * like row uses a different icon resource.
	 */
	private void layoutMenu()
	{
		try
		{
			findViewById(R.id.ly_locshow_menu).setVisibility(View.VISIBLE);
			Hashtable<String, Category> categories = new Hashtable<String, Category>();
			ArrayList<String> newViewedIds = new ArrayList<String>();
			Enumeration<Category> cats;				
			
			for(Offer product : menu)
			{
				Category cat = new Category();
				cat.setId(product.getOfferCategory().get_category_id());
				cat.setName(product.getOfferCategory().get_category_name());
				boolean hasCat = false;
								
				cats = categories.elements();
				while(cats.hasMoreElements())
				{
					Category category = cats.nextElement();
					if(category.getId() == cat.getId())
					{
						hasCat = true;
					}
				}
				
				if(!hasCat)
				{
					categories.put(cat.getName(), cat);
				}
			}
			
			cats = categories.elements();
			while(cats.hasMoreElements())
			{
				Category category = cats.nextElement();
				
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View sectionView = layoutInflater.inflate(R.layout.milan_lib_ui_section_item, ly_locshow_menu_list, false);				
				sectionView.setBackgroundColor(getResources().getColor(R.color.section_border_color));
				
				TextView txt_header = (TextView)sectionView.findViewById(R.id.txt_header);
				txt_header.setText(category.getName());
				txt_header.setTextColor(getResources().getColor(R.color.body_text_color));
				txt_header.setShadowLayer(0, 0, 0, 0);
				
				ImageButton btn_open_store_offers = (ImageButton)sectionView.findViewById(R.id.btn_open_store_offers);
				btn_open_store_offers.setVisibility(View.GONE);
				
				CheckBox cbx_selection = (CheckBox)sectionView.findViewById(R.id.cbx_selection);
				cbx_selection.setVisibility(View.GONE);
				
				ImageView iv_expand = (ImageView)sectionView.findViewById(R.id.iv_expand);
				iv_expand.setTag("true");
				iv_expand.setVisibility(View.GONE);
				
				LinearLayout sectionListView = new LinearLayout(RestaurantLocationDetailsActivity.this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				sectionListView.setLayoutParams(lp);
				sectionListView.setOrientation(LinearLayout.VERTICAL);
				sectionListView.setVisibility(View.VISIBLE);
				
				ly_locshow_menu_list.addView(sectionView);
				ly_locshow_menu_list.addView(sectionListView);
				newViewedIds = new ArrayList<String>();
				
				sectionView.setTag(sectionListView);
					
				for (Offer item : menu)
				{	
					if(item.getOfferCategory().get_category_id() == category.getId())
					{					   
						View viewItem = layoutInflater.inflate(R.layout.milan_lib_ui_product_list_item, sectionListView, false);
						
						final ImageView iv_product_image = (ImageView) viewItem.findViewById(R.id.iv_product_image);
						final ProgressBar pb_product_image = (ProgressBar) viewItem.findViewById(R.id.pb_product_image);
						TextView tv_title = (TextView) viewItem.findViewById(R.id.tv_title);
						TextView tv_details = (TextView) viewItem.findViewById(R.id.tv_details);
						TextView tv_price = (TextView) viewItem.findViewById(R.id.tv_price);
						
						tv_title.setText(item.getHeadline());
						tv_details.setText(item.getDetails());
						tv_price.setText(item.getPrice());
						
						LinearLayout v_like_count = (LinearLayout) viewItem.findViewById(R.id.v_like_count);
						if(item.getLike_count() > 0)
						{	
							v_like_count.setVisibility(View.VISIBLE);
							ImageView iv_like_count = (ImageView) v_like_count.findViewById(R.id.iv_like_count);
							iv_like_count.setImageResource(R.drawable.draw_like_heart_icon);
							TextView tv_like_count = (TextView) v_like_count.findViewById(R.id.tv_like_count);
							tv_like_count.setText(String.format("%s %s", String.valueOf(item.getLike_count()), getString(R.string.people)));
						}
						
						viewItem.setTag(item);
						viewItem.setId(item.getId());
						viewItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) 
							{
								v.findViewById(R.id.rl_product_item_content).setBackgroundColor(0x00F0F0F0);
								viewProduct(v);
							}
						});
						
						viewItem.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								View cv = v.findViewById(R.id.rl_product_item_content);
								switch(event.getAction())
								{
									case MotionEvent.ACTION_DOWN:
										cv.setBackgroundColor(RestaurantLocationDetailsActivity.this.getResources().getColor(R.color.list_item_selected_background_color));
										break;
									case MotionEvent.ACTION_UP:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
									case MotionEvent.ACTION_CANCEL:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
									case MotionEvent.ACTION_OUTSIDE:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
								}
								return false;
							}
						});
						
						sectionListView.addView(viewItem);
						
						final Offer pitem = item;
						viewItem.post(new Runnable() {
							@Override
							public void run() {
								 ImageLoaderUtil.setImageToImageView(
										iv_product_image,
										pb_product_image,
										pitem.getImageurl(),
										iv_product_image.getWidth(),
										iv_product_image.getHeight());
							}
						});
						
						String str_id = String.valueOf(item.getId());
						if(!viewedIds.contains(str_id))
						{
							newViewedIds.add(str_id);
						}
						
						viewedIds.addAll(newViewedIds);
					}
				}
				
				TrackUtil.GetInstance().recordOffersViewed(newViewedIds, "0", milanapp);
				
				if(categories.size() == 1 && category.getName().contentEquals("Other"))
				{
					sectionView.setVisibility(View.GONE);
					sectionListView.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("Restaurant Details layoutMenu()", e.getMessage());
		}
	}
	
	/**
	 * Renders the products list the same way as layoutMenu, with the price shown, but uses the
	 * same like icon as layoutServices.
	 */
	private void layoutProducts()
	{
		try
		{
			findViewById(R.id.ly_locshow_products).setVisibility(View.VISIBLE);
			Hashtable<String, Category> categories = new Hashtable<String, Category>();
			ArrayList<String> newViewedIds = new ArrayList<String>();
			Enumeration<Category> cats;				
			
			for(Offer product : products)
			{
				Category cat = new Category();
				cat.setId(product.getOfferCategory().get_category_id());
				cat.setName(product.getOfferCategory().get_category_name());
				boolean hasCat = false;
								
				cats = categories.elements();
				while(cats.hasMoreElements())
				{
					Category category = cats.nextElement();
					if(category.getId() == cat.getId())
					{
						hasCat = true;
					}
				}
				
				if(!hasCat)
				{
					categories.put(cat.getName(), cat);
				}
			}
			
			cats = categories.elements();
			while(cats.hasMoreElements())
			{
				Category category = cats.nextElement();
				
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View sectionView = layoutInflater.inflate(R.layout.milan_lib_ui_section_item, ly_locshow_products_list, false);				
				sectionView.setBackgroundColor(getResources().getColor(R.color.section_border_color));
				
				TextView txt_header = (TextView)sectionView.findViewById(R.id.txt_header);
				txt_header.setText(category.getName());
				txt_header.setTextColor(getResources().getColor(R.color.body_text_color));
				txt_header.setShadowLayer(0, 0, 0, 0);
				
				ImageButton btn_open_store_offers = (ImageButton)sectionView.findViewById(R.id.btn_open_store_offers);
				btn_open_store_offers.setVisibility(View.GONE);
				
				CheckBox cbx_selection = (CheckBox)sectionView.findViewById(R.id.cbx_selection);
				cbx_selection.setVisibility(View.GONE);
				
				ImageView iv_expand = (ImageView)sectionView.findViewById(R.id.iv_expand);
				iv_expand.setTag("true");
				iv_expand.setVisibility(View.GONE);
				
				LinearLayout sectionListView = new LinearLayout(RestaurantLocationDetailsActivity.this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				sectionListView.setLayoutParams(lp);
				sectionListView.setOrientation(LinearLayout.VERTICAL);
				sectionListView.setVisibility(View.VISIBLE);
				
				ly_locshow_products_list.addView(sectionView);
				ly_locshow_products_list.addView(sectionListView);
				newViewedIds = new ArrayList<String>();
				
				sectionView.setTag(sectionListView);
					
				for (Offer item : products)
				{	
					if(item.getOfferCategory().get_category_id() == category.getId())
					{					   
						View viewItem = layoutInflater.inflate(R.layout.milan_lib_ui_product_list_item, sectionListView, false);
						
						final ImageView iv_product_image = (ImageView) viewItem.findViewById(R.id.iv_product_image);
						final ProgressBar pb_product_image = (ProgressBar) viewItem.findViewById(R.id.pb_product_image);
						TextView tv_title = (TextView) viewItem.findViewById(R.id.tv_title);
						TextView tv_details = (TextView) viewItem.findViewById(R.id.tv_details);
						TextView tv_price = (TextView) viewItem.findViewById(R.id.tv_price);
						
						tv_title.setText(item.getHeadline());
						tv_details.setText(item.getDetails());
						tv_price.setText(item.getPrice());
						
						LinearLayout v_like_count = (LinearLayout) viewItem.findViewById(R.id.v_like_count);
						if(item.getLike_count() > 0)
						{	
							v_like_count.setVisibility(View.VISIBLE);
							ImageView iv_like_count = (ImageView) v_like_count.findViewById(R.id.iv_like_count);
							iv_like_count.setImageResource(R.drawable.milan_lib_ui_rating_good);
							TextView tv_like_count = (TextView) v_like_count.findViewById(R.id.tv_like_count);
							tv_like_count.setText(String.format("%s %s", String.valueOf(item.getLike_count()), getString(R.string.people)));
						}
						
						viewItem.setTag(item);
						viewItem.setId(item.getId());
						viewItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) 
							{
								v.findViewById(R.id.rl_product_item_content).setBackgroundColor(0x00F0F0F0);
								viewProduct(v);
							}
						});
						
						viewItem.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								View cv = v.findViewById(R.id.rl_product_item_content);
								switch(event.getAction())
								{
									case MotionEvent.ACTION_DOWN:
										cv.setBackgroundColor(RestaurantLocationDetailsActivity.this.getResources().getColor(R.color.list_item_selected_background_color));
										break;
									case MotionEvent.ACTION_UP:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
									case MotionEvent.ACTION_CANCEL:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
									case MotionEvent.ACTION_OUTSIDE:
										cv.setBackgroundColor(0xFFF0F0F0);
										break;
								}
								return false;
							}
						});
						
						sectionListView.addView(viewItem);
						
						final Offer pitem = item;
						viewItem.post(new Runnable() {
							@Override
							public void run() {
								 ImageLoaderUtil.setImageToImageView(
										iv_product_image,
										pb_product_image,
										pitem.getImageurl(),
										iv_product_image.getWidth(),
										iv_product_image.getHeight());
							}
						});
						
						String str_id = String.valueOf(item.getId());
						if(!viewedIds.contains(str_id))
						{
							newViewedIds.add(str_id);
						}
						
						viewedIds.addAll(newViewedIds);
					}
				}
				
				TrackUtil.GetInstance().recordOffersViewed(newViewedIds, "0", milanapp);
				
				if(categories.size() == 1 && category.getName().contentEquals("Other"))
				{
					sectionView.setVisibility(View.GONE);
					sectionListView.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("Restaurant Details layoutMenu()", e.getMessage());
		}
	}
	
	/**
	 * Records an offer click through TrackUtil, then opens the offer detail screen. The offer is
	 * serialized under its class-name key, from_coupon_book and enableLocationButton are both set
	 * to false, and a tracker screen name is attached. If an exception occurs, it is printed and
	 * no screen opens.
	 */
	private void viewOffer(Offer offer)
	{
		try
		{
			TrackUtil.GetInstance().trackOfferClick(offer, (MilanApp)this.getApplication());
			
			Bundle bundle = new Bundle();			
			bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", offer);
			bundle.putBoolean("from_coupon_book", false);
			bundle.putBoolean("enableLocationButton", false);
	    	
	    	Intent intent = new Intent(this, OfferDetailsShowActivity.class);  
	    	intent.putExtra("trackerViewName", offer.getLocation_name()+" Offer From Favorites: "+ offer.getHeadline());
			intent.putExtras(bundle);
			startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the Offer from the tapped row's tag and opens the product detail screen with
	 * from_location_details set, the serialized product and a tracker screen name. Unlike
	 * viewOffer, it tracks no click.
	 */
	private void viewProduct(View view)
	{
		try
		{
			Offer product = (Offer)view.getTag();
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("from_location_details", true);
			bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", product);
					
	    	Intent intent = new Intent(this, ProductDetailsShowActivity.class);  
	    	intent.putExtra("trackerViewName",  product.getLocation_name()+" Product Viewed: "+ product.getHeadline());
			intent.putExtras(bundle);
			startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Refreshes the countdown of timed offers once a second while any of them is still running.
	private class TimeLeftCounter extends AsyncTask<Void, Long[], Void>
	{
		/**
		 * Indices into the arrays returned by DateTimeFormatterUtil.getTimeLeft and into the
		 * progress arrays; progress arrays also carry the offer id at index 3.
		 */
		public static final int HOURS = 0;
		public static final int MINUTES = 1;
		public static final int SECONDS = 2;

		/**
		 * Fetched again from currentLoc on every pass of the loop, so the task always counts
		 * against the location's current offers.
		 */
		ArrayList<Offer> offersList;
		/**
		 * Loop condition for doInBackground: true while at least one timed offer ends after the
		 * current time.
		 */
		boolean hasTimeLeft = false;

		/**
		 * Runs once per second. It checks whether any timed offer ends after now; if so, it
		 * publishes a progress array for every timed offer, including ones already ended, and
		 * stores an "HH:MM:SS" string on each. The loop ends when no offer has time left, on
		 * cancellation, or when an exception, such as the interruption from cancel(true), breaks
		 * the sleep.
		 */
		@Override
		protected Void doInBackground(Void... uri) 
		{
			try 
			{
				do
				{
					if(!isCancelled())
					{
						long nowTime = Calendar.getInstance().getTimeInMillis();					
	
						offersList = currentLoc.getOffers();
						hasTimeLeft = false;
	
						for(int i=0; i<offersList.size(); i++)
						{
							if("true".equals(offersList.get(i).getTimed()))
							{
								// ORs over all timed offers, so one offer that ends later than now
								// keeps the whole loop going. With two offers ending in 5 s and 2
								// h, the loop runs for about 2 h, and the first offer is still
								// published after it has ended.
								hasTimeLeft = hasTimeLeft || offersList.get(i).getActive_end_date().getTimeInMillis() > nowTime;
							}
						}
	
						if(hasTimeLeft)
						{
							for(int i=0; i<offersList.size(); i++)
							{
								if("true".equals(offersList.get(i).getTimed()))
								{
									Offer offer = offersList.get(i);
									
									// The update carries its offer's id, which onProgressUpdate()
									// uses to find the row.
									Long[] end_left = DateTimeFormatterUtil.getTimeLeft(offer.getActive_end_date().getTimeInMillis());
									Long[] time_left = new Long[]{end_left[HOURS], end_left[MINUTES], end_left[SECONDS], Long.valueOf(offer.getId())};
									// "%02d" pads each field to two digits, so 1 h 5 min 9 s is
									// stored as "01:05:09".
									offer.setTime_left(String.format("%02d:%02d:%02d", time_left[HOURS], time_left[MINUTES], time_left[SECONDS]));			
	
									// Each call is delivered to onProgressUpdate on the UI thread.
									// A new array is built for each offer, so queued updates do
									// not share state.
									publishProgress(time_left);								
								}
							}
						}						
							
						// The one-second sleep sets the refresh rate. cancel(true) interrupts this
						// sleep, which throws and leaves the loop through the catch.
						Thread.sleep(1000);
					}
					else
					{
						// A cancelled task clears the flag, so the do-while loop ends at its next
						// check.
						hasTimeLeft = false;
					}
				}
				while(hasTimeLeft);
			} 
			catch (Exception e) 
			{
				Log.e("Restaurant Details TimeLeftCounter DO", String.valueOf(e.getMessage()));
			}
			return null;
		}

		/**
		 * Runs on the UI thread for each published array. It looks in the specials list for the
		 * row whose view id equals the offer id and rewrites its countdown line in the same format
		 * that layoutSpecials uses. A timed offer with no row in that list ends in the catch
		 * block.
		 */
		@Override
		protected void onProgressUpdate(Long[]... values) 
		{					
			super.onProgressUpdate(values);
			try
			{
				Long[] time_left = values[0];						
				TextView tv = (TextView) ly_locshow_specials_list.findViewById(time_left[3].intValue()).findViewById(R.id.tv_time_left);
				tv.setText(String.format("%s: %dhrs %dmin %dsec", getString(R.string.time_left_to_buy), time_left[HOURS], time_left[MINUTES], time_left[SECONDS]));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.e("Restaurant Details TimeLeftCounter Update", e.getMessage());
			}
		}

		/**
		 * Called on the UI thread after cancel(). It clears the loop flag and requests a garbage
		 * collection before the base class handling runs.
		 */
		@Override
		protected void onCancelled() 
		{
			hasTimeLeft = false;
			System.gc();
			super.onCancelled();
		}
	}
}
