/*
 * Shows one store location passed in as an intent extra: its address, phone, photo, action buttons
 * and a list of its offers. onCreate reads the Loc and wires the list, then each onResume rebuilds
 * every detail view through updateLocationDisplay and either refreshes the adapter that already
 * exists or builds one through populateList. When the app uses offer categories,
 * buildOfferSectionedList groups the offers into collapsible sections; otherwise a flat
 * OfferAdapter is used, and one shared click listener handles both modes. Saving or removing the
 * location writes through SavedLocationsPersistor, updateSavedLocation re-syncs the header button,
 * and the list manager pushes the saved list to the server.
 */
package com.zalsanix.milan.ui.activity.location;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.milan.api.persistence.SavedLocationsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.feedback.FeedbackActivity;
import com.zalsanix.milan.ui.activity.gallery.GalleryShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.photo.PhotoShareActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.adapters.SectionedOffersAdapter;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity to display a single Store location with its details and offers
 *
 */
public class LocationShowActivity extends MainMenuActivity {
	
    /**
     * Extra key for the Loc parcelable. onCreate reads it, and the gallery, photo share and
     * feedback screens receive the location under it.
     */
    public static final String L_LOCATION = "com.zalsanix.milan.api.pojos.Loc";
    public static final String FROM_SAVED_LOCS = "from_saved_locations";
    private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";

    /**
     * Request code matched in onActivityResult; a RESULT_OK result with this code closes the
     * screen.
     */
    private final int RADIUS_SELECT = 1;
    
	private ListView offerlist;
    /**
     * The location being shown. It is set once in onCreate and read by every click handler below.
     */
    private Loc currentLoc;
    /**
     * Only one of these two adapters is built, chosen by milanapp.getUsesOfferCategories().
     * onResume checks the sectioned one first to decide between refreshing and populating.
     */
    private OfferAdapter offerAdapter;
    private SectionedOffersAdapter sectionedOfferAdapter;
    /**
     * Last tapped offer, kept so that tracking and the extras bundle use the same object.
     */
    private Offer mClickedOffer;
	/**
	 * Created only when the location photo isn't in the temp cache and has to be fetched by URL.
	 */
	public ImageLoader imageLoader;

	private ImageButton btn_video;
	/**
	 * Header save button. Its selected state mirrors whether the location's id is among the
	 * persisted saved ids, as set by updateSavedLocation.
	 */
	private Button btn_saved_loc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_location_show_images);
		
		// The shared app object is initialized first, because later code asks it for the API url
		// and feature flags.
		if(!milanapp.getIsInitialized()) {
			milanapp.initialize();
		}
		// If the extras hold no Loc under L_LOCATION, currentLoc stays null and onResume shows an
		// error alert instead of the details.
		currentLoc = (Loc) this.getIntent().getExtras().getParcelable(L_LOCATION);

        offerlist = (ListView) findViewById(R.id.locshow_offerlistview);
        // One listener serves both adapter modes; it branches on the same offer categories flag.
        offerlist.setOnItemClickListener(onItemClickListener);

		this.getWindow().setBackgroundDrawableResource(R.color.color_white);
		// A zero cache color hint stops the list from painting a solid color over the white window
		// background while scrolling.
		offerlist.setCacheColorHint(0);

		// In category mode the list dividers are removed; the sectioned adapter is given a section
		// border color instead.
		if(milanapp.getUsesOfferCategories()) {
			offerlist.setDividerHeight(0);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Views are rebuilt on every resume, so the saved state and other persisted data are read
		// again whenever the user returns.
		if( currentLoc != null ) {
			updateLocationDisplay();
			// An existing adapter is only notified, which keeps its sections as they are.
			// populateList runs only while neither adapter exists.
			if(sectionedOfferAdapter != null) {
				sectionedOfferAdapter.notifyDataSetChanged();
			}
			else if(offerAdapter != null) {
				offerAdapter.notifyDataSetChanged();
			}
			else {
				populateList();
			}
		}else {
            // Without location data the only choice is to acknowledge the alert, and that finishes
            // the activity.
            showAlert(getString(R.string.error), "Store Location Data was unable to be displayed do to an error readding it." +
                    " Try refreshing the source list and try again. \n\n If the problem persists, please contact Support in the More/Settings section.", new DialogResponseListener() {
                @Override
                public void onDialogPositiveResponse(int responseCode) {
                    finish();
                }
            });
		}
	}
	
	@Override
	public void onClickHome(View v) {
		this.finish();
	}
	
	@Override
	public void onClickMenu(View v) {
		// The header menu button opens the standard options menu, which the superclass handles.
		this.openOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fills every detail view from currentLoc and sets the click handlers. It runs on each
	 * onResume, so listeners are replaced rather than stacked and visibility is worked out again.
	 * It ends by syncing the save button state.
	 */
	private void updateLocationDisplay() {

		Button btnGallery = (Button)findViewById(R.id.locshow_button_gallery);

		// The gallery is offered only when the location has at least one image; otherwise the
		// button is removed from the layout.
		if (currentLoc.getImages() != null && currentLoc.getImages().size() > 0) {
			btnGallery.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Show the data in the next activity
					Bundle bundle = new Bundle();
					bundle.putParcelable(L_LOCATION, currentLoc);
					Intent galleryIntent = new Intent(LocationShowActivity.this, GalleryShowActivity.class);
					galleryIntent.putExtras(bundle);
					startActivity(galleryIntent);

				}
			});
		} else {
			btnGallery.setVisibility(View.GONE);
		}

		btn_video = (ImageButton) findViewById(R.id.btn_video);

		// The video opens through an implicit ACTION_VIEW intent, so whatever app handles the URL
		// plays it.
		if (currentLoc.getVideoUrl() != null && currentLoc.getVideoUrl().length() > 0) {
			btn_video.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(currentLoc.getVideoUrl()));
                    startActivity(intent);
				}
			});
			
			// Visibility is set in both branches, so the result doesn't depend on the layout's
			// default.
			btn_video.setVisibility(View.VISIBLE);
		} else {
			btn_video.setVisibility(View.GONE);
		}


		//populate Location text data

		TextView txt_name = (TextView)findViewById(R.id.locshow_name);
		txt_name.setText(currentLoc.getName());
		// Tapping the name toggles the details block and switches the arrow to match. A visible
		// block becomes gone with a down arrow; a hidden one becomes visible with a fade-in and an
		// up arrow.
		txt_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View details_layout = findViewById(R.id.rl_location_details);
				TextView txt_name = (TextView)findViewById(R.id.locshow_name);
								
				if(details_layout.getVisibility() == View.VISIBLE) {
					details_layout.setVisibility(View.GONE);
					txt_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.draw_round_arrow_button_down, 0);
			
				} else {
					details_layout.setVisibility(View.VISIBLE);
					details_layout.setAnimation(AnimationUtils.loadAnimation(LocationShowActivity.this, android.R.anim.fade_in));
					txt_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.draw_round_arrow_button_up, 0);
				}
				
			}
		});
		
		
		// Address order follows the configured locale. For en, the first line is the street and
		// the second is city, the comma string, then state and zip. For ja, zip 100-0001, state
		// Tokyo and city Chiyoda give "100-0001 Tokyo Chiyoda" on the first line, with the street
		// on the second. Any other locale leaves both views as they are.
		if(getString(R.string.configurable_locale).contentEquals("en")){
			((TextView)findViewById(R.id.locshow_address1)).setText(currentLoc.getAddress1());
			((TextView)findViewById(R.id.locshow_citystatezip)).setText(currentLoc.getCity()
					+ getString(R.string.comma)
					+ " "
					+ currentLoc.getState()
					+ " "
					+ currentLoc.getZip());
		} else if (getString(R.string.configurable_locale).contentEquals("ja")){
			((TextView)findViewById(R.id.locshow_address1)).setText(currentLoc.getZip() + " "
					+ currentLoc.getState() + " "
					+ currentLoc.getCity());
			((TextView)findViewById(R.id.locshow_citystatezip)).setText(currentLoc.getAddress1());
		}
		
		// An empty phone string hides the view, but the call listener below is still attached to
		// it.
		if(currentLoc.getFormatted_phone_number().length() > 0) {
			((TextView)findViewById(R.id.locshow_phonenumber)).setText(currentLoc.getFormatted_phone_number());
		} else {
			((TextView)findViewById(R.id.locshow_phonenumber)).setVisibility(View.GONE);
		}

		((TextView)findViewById(R.id.locshow_paymenttypes)).setText(currentLoc.getPayment_types());
		TextView titleBarTitle = (TextView)findViewById(R.id.titleBarTitle);
		titleBarTitle.setText(currentLoc.getName());
		
		//put the photo here!
		findViewById(R.id.header_map_container).setVisibility(View.GONE);
		// The map header slot is hidden and the photo and feedback slots are shown; the config
		// flags further down may hide those two again.
		findViewById(R.id.header_photo_container).setVisibility(View.VISIBLE);
		findViewById(R.id.header_feedback_container).setVisibility(View.VISIBLE);
		
		final ImageView photoView = (ImageView) findViewById(R.id.locshow_photo);
		// A cached temp file is used directly with a fade-in. Otherwise the URL is bound through
		// ImageLoader, and a placeholder and progress bar are shown until a callback fires.
		String urlString = currentLoc.getPhoto();
		if(urlString!=null&&!urlString.contentEquals("")) {
			String cachedFileName = ImageLoaderUtil.getFileNameFromUrl(urlString);
			if(cachedFileName != null && ImageLoaderUtil.hasTempFile(this, cachedFileName)) {
				BitmapDrawable bm = ImageLoaderUtil.getTempImage(this, cachedFileName, 50, 50, 2);
				photoView.setImageDrawable(bm);
				photoView.startAnimation(AnimationUtils.loadAnimation(LocationShowActivity.this, android.R.anim.fade_in));
			} else {
				imageLoader = new ImageLoader();
	            if( !urlString.toLowerCase().contains("http://") && !urlString.toLowerCase().contains("https://")) {
	            	urlString = milanapp.getApiUrl() + urlString;
	            }
				// Both callbacks reach the progress bar through the image's parent view, so
				// pbLoader must share a parent with locshow_photo.
				com.google.android.imageloader.ImageLoader.BindResult result = imageLoader.bind(photoView, urlString, new com.google.android.imageloader.ImageLoader.Callback() {
					@Override
					public void onImageLoaded(ImageView view, String url) {
						view.setVisibility(View.VISIBLE);
						view.startAnimation(AnimationUtils.loadAnimation(LocationShowActivity.this, android.R.anim.fade_in));
						((View)view.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
					}

					@Override
					public void onImageError(ImageView view, String url, Throwable error) {
						((View)view.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
						view.setVisibility(View.VISIBLE);
						view.setImageResource(R.drawable.milan_lib_ui_location_default_medium);
					}				
				});
				// The image stays hidden until onImageLoaded or onImageError shows it. The default
				// image set here is what remains visible after an error.
				photoView.setVisibility(View.INVISIBLE);
				photoView.setImageResource(R.drawable.milan_lib_ui_location_default_medium);
				findViewById(R.id.pbLoader).setVisibility(View.VISIBLE);
				Log.i(MY_DEBUG_TAG, result.toString());
			}
		}
		
		Button websiteButton = (Button) findViewById(R.id.locshow_button_website);
		// The website button opens the in-app viewer with the url and a tracker view name. It is
		// hidden when the url is null or empty.
		if(currentLoc.getUrl()!=null&&currentLoc.getUrl().length()!=0) {
			websiteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LocationShowActivity.this, WebSiteViewerActivity.class);
			        intent.putExtra("url", currentLoc.getUrl());
                    intent.putExtra("trackerViewName", currentLoc.getName() + " Web Page Screen");
			        startActivity(intent);
				}
			});
		} else {
			websiteButton.setVisibility(View.GONE);
		}
		
		
		TextView phoneNumber = (TextView) findViewById(R.id.locshow_phonenumber);
		// The call uses "tel:" plus the trimmed number, so " (555) 010-0199 " gives "tel:(555)
		// 010-0199". ACTION_CALL dials without the dialer's confirmation and needs the CALL_PHONE
		// permission. The toast then shows the untrimmed number.
		phoneNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // do call here
                String number = "tel:" + currentLoc.getFormatted_phone_number().trim();
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                startActivity(callIntent);
                Toast.makeText(getApplicationContext(), getString(R.string.about_to_dial
                ) + ": " + currentLoc.getFormatted_phone_number(), Toast.LENGTH_LONG).show();
            }
        });
		
		Button aboutButton = (Button) findViewById(R.id.locshow_button_about);
		// The about button works only when the location has a description; otherwise it is hidden.
		if(currentLoc.getDescription()!=null&&currentLoc.getDescription().length()!=0) {
			aboutButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String title = "";
					String message = "";

					if (currentLoc.getHours_of_operation() != null && currentLoc.getHours_of_operation().length() > 0) {
						// Hours are stored with ";" separators, and each one becomes a line break:
						// first "; " is replaced, then any ";" left over. "Mon 9-5; Tue 9-5;Wed
						// 9-5" becomes three lines under the hours heading, followed by a trailing
						// newline.
						message += getString(R.string.hours) + "\n" +currentLoc.getHours_of_operation().replace("; ", "\n").replaceAll(";","\n") + "\n";
					}
					
					// The dialog title stays empty when R.string.locale is ja.
					if(!getString(R.string.locale).contentEquals("ja")) {
						title = getString(R.string.locshow_buttontext_about);
					}
					// After any hours block, the message continues with the about heading, a blank
					// line and the description.
					message += getString(R.string.about);
					
					message += "\n\n";			
					message += currentLoc.getDescription();

					showAlert(title, message, new DialogResponseListener() {
						@Override
						public void onDialogPositiveResponse(int responseCode) {
							// do nothing
						}
					});
					// Each opening of the about dialog is sent to analytics as a UI/OnClick event
					// labelled "About: " plus the store name.
					MilanApp.getTracker().send(MapBuilder
							  .createEvent("UI",     // Event category (required)
									  "OnClick",  // Event action (required)
									  "About: " + currentLoc.getName(),   // Event label
									  null)            // Event value
							  .build());
				}
			});
		} else {
			aboutButton.setVisibility(View.GONE);
		}
		
		Button mapButton = (Button)findViewById(R.id.locshow_button_mapit);
		mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Show the data in the next activity
				Intent intent = new Intent(LocationShowActivity.this, LocationsMapActivity.class);
				// The map screen takes a list of locations, so this single location is wrapped in
				// a one-element list.
				ArrayList<Loc> locList = new ArrayList<Loc>();
				locList.add(currentLoc);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", locList);
				intent.putExtra("MapTitle", currentLoc.getName());
                intent.putExtra("trackerViewName", currentLoc.getName() + " Map Screen");
				startActivity(intent);
			}
		});
		
		// These config strings act as switches: "true" in any letter case hides the slot, and any
		// other value wires its button. The same rule applies to feedback below.
		if(getString(R.string.dissablePhotoShare).equalsIgnoreCase("true")) {
			findViewById(R.id.header_photo_container).setVisibility(View.GONE);
		} else {

			findViewById(R.id.header_button_photo).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LocationShowActivity.this, PhotoShareActivity.class);
					intent.putExtra(L_LOCATION, currentLoc);
					intent.putExtra("trackerViewName", currentLoc.getName() + " Photo Share Screen");
					startActivity(intent);
				}
			});
		}
		
		if(getString(R.string.dissableFeedback).equalsIgnoreCase("true")) {
			findViewById(R.id.header_feedback_container).setVisibility(View.GONE);
		} else {
			findViewById(R.id.header_button_feedback).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LocationShowActivity.this, FeedbackActivity.class);
					intent.putExtra(L_LOCATION, currentLoc);
					intent.putExtra("trackerViewName", currentLoc.getName() + " Feedback Screen");
					startActivity(intent);
				}
			});
		}

				// The save slot is always shown. Its click checks whether this id is already saved
				// and offers either an add or a remove dialog.
				btn_saved_loc = (Button) findViewById(R.id.header_button_add_location);
				findViewById(R.id.header_add_location_container).setVisibility(View.VISIBLE);
				btn_saved_loc.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						String message = "";
						String title = "";
						String btn_positive_text = "";
						String btn_negative_text = "";
						
						// The "SavedLocFirstTime" prefs hold the first_notice flag, which limits
						// the longer add message to the first add.
						SharedPreferences sp = getSharedPreferences("SavedLocFirstTime", 0);
						SharedPreferences.Editor edit = sp.edit();

						//check if we are deselecting or selectoing
						
						final String str_id = String.valueOf(currentLoc.getId());
						// The saved ids are read fresh on each tap, so the dialog reflects saves
						// made on other screens.
						ArrayList<String> savedLocs = SavedLocationsPersistor.getAllIds(milanapp);
					    
						//we are selecting this saved loc, show confirm dialog
					    if ( !savedLocs.contains(str_id) ) {
					    	
					    	title = getString(R.string.saved_store_confirm_add_title);
							btn_positive_text = getString(R.string.add);
							btn_negative_text = getString(R.string.cancel);

					    	//the first save shows a one-time notice message
					    	
							if(sp.getBoolean("first_notice", false)==false ) {
								 
								message = getString(R.string.saved_store_confirm_add_message_one_time);
								
								//set first notice to true
								edit.putBoolean("first_notice", true);
								// The flag is committed as soon as the dialog is built, so the
								// one-time message won't appear again even if this add is
								// cancelled.
								edit.commit();
							} else {
								// Later adds put the store name into the standard confirmation
								// message.
								message = String.format(getString(R.string.saved_store_confirm_add_message), currentLoc.getName());
							}
					    	
					    	
						
						showConfirmationDialog(title, message, btn_positive_text, btn_negative_text, new DialogResponseListener() {

							@Override
							public void onDialogPositiveResponse(int responseCode) {
								// Only response code 1111 performs the add; any other code leaves
								// the saved list unchanged.
								switch( responseCode ) {
								case 1111:
									
									String str_id = String.valueOf(currentLoc.getId());
									// The same string id is passed as both arguments of addId.
									SavedLocationsPersistor.addId(milanapp, str_id, str_id);
									
									Toast.makeText(getApplicationContext(), "Added to Saved Store Locations! \n\n If Notifications are on,"
											+ " you will recieve notice from this Store when new Promotions are posted.", Toast.LENGTH_LONG).show();
									
									// The steps run in order: persist the id, show the toast,
									// refresh the button state, then push the whole saved list to
									// the server.
									updateSavedLocation();
								
									SavedLocationsListManager slm = SavedLocationsListManager.getInstance(milanapp);
									slm.updateSavedLocationsToServer();
								}
								
							}
						});
					    
					    
					    //otherwise we are deselecting, just show a regular confirm to remove with no special rules
					    } else {
					    	title = getString(R.string.saved_store_confirm_remove_title);
							btn_positive_text = getString(R.string.remove);
							btn_negative_text = getString(R.string.cancel);
					    	
							message = String.format(getString(R.string.saved_store_confirm_remove_message), currentLoc.getName());

					    	// Removal follows the same steps through removeId, with no first-time
					    	// notice, and also acts only on code 1111.
					    	showConfirmationDialog(title, message, btn_positive_text, btn_negative_text, new DialogResponseListener() {

								@Override
								public void onDialogPositiveResponse(int responseCode) {
									switch( responseCode ) {
									case 1111:

										String str_id = String.valueOf(currentLoc.getId());
										SavedLocationsPersistor.removeId(milanapp, str_id);
										
										Toast.makeText(getApplicationContext(), "Removed Store Location! \n\n You will no longer recieve any notice from this Store" +
												" when new Promotions are posted.", Toast.LENGTH_LONG).show();
										
										updateSavedLocation();
										
										SavedLocationsListManager slm = SavedLocationsListManager.getInstance(milanapp);
										slm.updateSavedLocationsToServer();
									}
								}
							});
					    	
					    }
						
					}
		
				});
				
				// The button's selected state is synced with the persisted ids each time the
				// display is rebuilt.
				updateSavedLocation();
				

	}
	
	
	/**
	 * Marks btn_saved_loc selected when currentLoc's id is among the persisted ids. It must run
	 * after updateLocationDisplay has assigned btn_saved_loc, because before that the field is
	 * null.
	 */
	private void updateSavedLocation() {

		String str_id = String.valueOf(currentLoc.getId());

		ArrayList<String> savedLocs = SavedLocationsPersistor.getAllIds(milanapp);
	    
	    //this location is not saved
	    if ( !(savedLocs.contains(str_id)) ) {
	    	
	    	btn_saved_loc.setSelected(false);
			
	    } else {

	    	btn_saved_loc.setSelected(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RADIUS_SELECT is handled; other request codes are ignored.
        switch (requestCode) {
		case RADIUS_SELECT:

            if (resultCode == Activity.RESULT_OK) {
            	finish();

            }
			break;
		}
	}

    /** POPULATES THE OFFER LIST **/
    private void populateList() {

        // With no offers nothing is set on the list and both adapters stay null, so the next
        // onResume calls populateList again.
        if ( currentLoc.getOffers() != null && currentLoc.getOffers().size() > 0) {
            if(milanapp.getUsesOfferCategories()) {
                buildOfferSectionedList();
                offerlist.setAdapter(sectionedOfferAdapter);
            }
            else {
                // An earlier flat adapter is cleared and notified before it is replaced.
                if(offerAdapter != null) {
                    this.offerAdapter.clear();
                    this.offerAdapter.notifyDataSetChanged();
                }
                this.offerAdapter = new OfferAdapter(this, R.layout.milan_lib_ui_list_item_limited_time_offer, currentLoc.getOffers(),true, null);
                offerlist.setAdapter(offerAdapter);
            }
        }
    }
    /**
     * Groups currentLoc's offers into category sections, in the order each category is first seen,
     * and hands them to the sectioned adapter. A lone section starts expanded.
     */
    private void buildOfferSectionedList() {

        // An adapter that already holds exactly one section is rebuilt from scratch; otherwise the
        // existing adapter is refilled through setAllSections.
        if(sectionedOfferAdapter == null) {
            sectionedOfferAdapter = new SectionedOffersAdapter(this, R.layout.milan_lib_ui_section_item, getResources().getColor(R.color.section_border_color), Boolean.valueOf(true), "", Boolean.valueOf(milanapp.getUsesSuperMarketListItems()),Boolean.valueOf(false));
        }
        else {
            if(sectionedOfferAdapter.getSectionsCount() == 1) {
                sectionedOfferAdapter = new SectionedOffersAdapter(this, R.layout.milan_lib_ui_section_item, getResources().getColor(R.color.section_border_color), Boolean.valueOf(true), "", Boolean.valueOf(milanapp.getUsesSuperMarketListItems()),Boolean.valueOf(false));
            }
        }

        ArrayList<Offer> offers = this.currentLoc.getOffers();

        ArrayList<OfferCategory> categorySections = new ArrayList<OfferCategory>();
        Map<OfferCategory, ArrayList<Offer>> offerSections = new LinkedHashMap<OfferCategory, ArrayList<Offer>>();

        //build the category categorySections
        for (Offer offer : offers){
            // Offers without a category map to a blank OfferCategory, so they collect under one
            // shared section. contains relies on OfferCategory.equals to skip duplicates.
            OfferCategory category = new OfferCategory();
            if(offer.getOfferCategory() != null) {
                category.set_category_id(offer.getOfferCategory().get_category_id());
                category.set_category_name(offer.getOfferCategory().get_category_name());
            }
            if(!categorySections.contains(category)) categorySections.add(category);
        }

        //loop all of the categories and add categories to builder
        for(OfferCategory offerCategory : categorySections) {
            ArrayList<Offer> tempList = new ArrayList<Offer>();
            for (Offer offer : offers){
                if(offer.getOfferCategory() != null) {
                    // Category ids are compared with ==. An offer with no category joins only the
                    // section that equals a fresh blank OfferCategory.
                    if(offer.getOfferCategory().get_category_id() == offerCategory.get_category_id()) {
                        tempList.add(offer);
                    }
                }
                else if(offerCategory.equals(new OfferCategory())) tempList.add(offer);
            }
            if(!tempList.isEmpty()) {
                if(!offerCategory.get_category_name().contentEquals("")) {
                    // The offer count is appended to named sections: "Dairy" with 3 offers becomes
                    // "Dairy (3)".
                    offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
                    offerSections.put(offerCategory, tempList);
                }
                else {
                    // Unnamed sections get the same count suffix and are merged into a matching
                    // entry if one exists. A blank name with 2 offers becomes " (2)".
                    if((offerSections.containsKey(offerCategory))){
                        ArrayList<Offer> sectionList = offerSections.get(offerCategory);
                        sectionList.addAll(tempList);
                        offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
                        offerSections.put(offerCategory, sectionList);
                    }
                    else {
                        offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
                        offerSections.put(offerCategory, tempList);
                    }
                }
            }
        }
        // All sections are replaced at once, and the LinkedHashMap keeps them in first-seen order.
        sectionedOfferAdapter.setAllSections(offerSections);
        // With a single category its section starts expanded. The click listener won't collapse
        // it, because it toggles sections only when there is more than one.
        if(categorySections.size() == 1) sectionedOfferAdapter.expandSection(categorySections.get(0).get_category_id());
    }

    /**
     * Handles item clicks in both list modes and builds the offer detail intent according to
     * R.string.offer_details_version.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            if(milanapp.getUsesOfferCategories()) {
                // If the row has no item, the previous position is tried; if that is also null,
                // the tap does nothing.
                Object clickedObj = sectionedOfferAdapter.getItem(position);
                try {
                    if(clickedObj == null) clickedObj = sectionedOfferAdapter.getItem(position - 1);
                    if(clickedObj == null) return;
                    // Tapping a header row expands or collapses its section, but only when there
                    // is more than one section. Tapping an offer row tracks the click and opens
                    // the offer's detail screen.
                    if(clickedObj.getClass().equals(OfferCategory.class)) {
                        if(sectionedOfferAdapter.getSectionsCount()>1) {
                            Integer selected_category_id = ((OfferCategory) clickedObj).get_category_id();
                            if(!sectionedOfferAdapter.isSectionSelected(selected_category_id)) sectionedOfferAdapter.expandSection(selected_category_id);
                            else sectionedOfferAdapter.collapseSection(selected_category_id);
                        }
                    }
                    else {
                        if (clickedObj.getClass().equals(Offer.class)) {
                            // Everything was correctly selected, so create an intent
                            mClickedOffer = (Offer) clickedObj;
                            //CALL THE TRACK API
                            TrackUtil.GetInstance().trackOfferClick(mClickedOffer, (MilanApp) getApplication());
                            // Show the data in the next activity
                            Bundle bundle = new Bundle();

                            Intent intent = null;

                            //VERSION CONFIGURATION SPEC: OFFER DETAILS
                            String str_version = getString(R.string.offer_details_version);
                            // Version 1 opens OfferShowActivity, and versions 2 and 3 open
                            // OfferDetailsShowActivity. Both pass the offer as a serializable,
                            // with from_coupon_book set to false.
                            if (str_version.contentEquals("1")) {
                                bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", mClickedOffer);

                                bundle.putBoolean("from_coupon_book", false);

                                // Show the data in the next activity
                                intent = new Intent(LocationShowActivity.this, OfferShowActivity.class);
                            } else if (str_version.contentEquals("2") || str_version.contentEquals("3")) {
                                bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", mClickedOffer);

                                bundle.putBoolean("from_coupon_book", false);

                                intent = new Intent(LocationShowActivity.this, OfferDetailsShowActivity.class);

                            }

                            intent.putExtra("trackerViewName", mClickedOffer.getLocation_name() + " Offer From Favorites: " + mClickedOffer.getHeadline());
                            intent.putExtras(bundle);
                            startActivity(intent);

                        }
                    }

                } catch (Exception e) {
                    // Any exception while handling the tap is caught and shown in a toast that
                    // names the clicked object.
                    Toast.makeText(getApplicationContext(), "Error: Object selected was: " + clickedObj, Toast.LENGTH_LONG).show();
                }
            }
            else {

                // id is set to the index of the item in the adapter
                mClickedOffer = offerAdapter.getItem((int)id);

                //CALL THE TRACK API
                TrackUtil.GetInstance().trackOfferClick(mClickedOffer, (MilanApp) getApplication());

                // Show the data in the next activity
                Bundle bundle = new Bundle();

                Intent intent = null;

                //VERSION CONFIGURATION SPEC: OFFER DETAILS
                String str_version = getString(R.string.offer_details_version);
                // The same version switch as in the sectioned branch.
                if(str_version.contentEquals("1")) {
                    bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer",
                            mClickedOffer);

                    bundle.putBoolean("from_coupon_book", false);

                    // Show the data in the next activity
                    intent = new Intent(LocationShowActivity.this,OfferShowActivity.class);
                } else if(str_version.contentEquals("2") || str_version.contentEquals("3") ) {
                    bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer",
                            mClickedOffer);

                    bundle.putBoolean("from_coupon_book", false);

                    intent = new Intent(LocationShowActivity.this,OfferDetailsShowActivity.class);

                }

                // The tracker view name joins the location name and the headline, for example
                // "Main St Offer From Favorites: 2 for 1".
                intent.putExtra("trackerViewName", mClickedOffer.getLocation_name() + " Offer From Favorites: " + mClickedOffer.getHeadline());
                intent.putExtras(bundle);
                startActivity(intent);

            }
        }
    };
}
