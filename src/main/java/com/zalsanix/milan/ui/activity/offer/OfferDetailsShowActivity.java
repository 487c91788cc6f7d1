/*
 * Shows one offer's details screen and handles the actions on it: saving to favorites,
 * like/dislike rating, sharing by Facebook, Twitter or email, zooming the image, playing a video,
 * opening the map or the store, and a countdown for timed offers. onCreate picks one of two
 * layouts from a string resource. It then either takes a serialized Offer from the launch extras
 * or fetches one by id through GCMPromoOffersManager, whose listener fills the screen later.
 * displayOfferDetails is the single place that binds currentOffer to the views, and the shared
 * click listener ocl ignores clicks until currentOffer is set. The TimeLeftCounter task runs for
 * timed offers and is paused around onPause, store-location loading and the email share fetch,
 * which runs on a worker thread and posts its results back with runOnUiThread.
 */
package com.zalsanix.milan.ui.activity.offer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.assistants.OfferShareTwitterTweetAssistant;
import com.zalsanix.milan.api.assistants.OfferShowFacebookAssistant;
import com.zalsanix.milan.api.assistants.OfferShowRatingAssistant;
import com.zalsanix.milan.api.assistants.OfferShowShareRegistrationAssistant;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.GCMPromoOffersManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.OfferShareEmailParser;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanGCMPromoProdLoader;
import com.zalsanix.milan.api.taskrunners.MilanStoreLocationLoader;
import com.zalsanix.milan.api.taskrunners.TimeLeftCounter;
import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.gallery.GalleryShowActivity;
import com.zalsanix.milan.ui.activity.location.RestaurantLocationDetailsActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;
import com.zalsanix.milan.ui.objects.CustomGallerySliderView;
import com.zalsanix.milan.ui.objects.MainMenuActivity;
import com.zalsanix.milan.ui.objects.MilanRedeemDialog;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements IShareActivity so that shareViaFacebook, shareViaTwitter and shareViaEmail can be
 * reached through that interface. The milanapp field and the loading-dialog and alert helpers used
 * throughout are inherited from MainMenuActivity.
 */
public class OfferDetailsShowActivity extends MainMenuActivity implements IShareActivity {

	/**
	 * Launch-extra keys. OFFER carries a serialized Offer. When it is absent, OFFER_ID, with
	 * optional OFFER_SERVER_ID and OFFER_LOCATION_ID, selects the promo path that fetches the
	 * offer. ENABLE_STORE_LOCATION defaults to true when missing.
	 */
	public static final String OFFER = "com.zalsanix.milan.api.pojos.Offer";
	public static final String FROM_COUPON_BOOK = "from_coupon_book";
	public static final String OFFER_SERVER_ID = "server_id";
	public static final String OFFER_LOCATION_ID = "offer_location_id";
	public static final String OFFER_ID = "offer_id";
	public static final String ENABLE_STORE_LOCATION = "enableLocationButton";
	private Offer currentOffer;
	/**
	 * isGCMPromo is true only when the offer arrived as an id rather than as an object. version_3
	 * selects the image-based layout and is fixed once in onCreate.
	 */
	private boolean fromCouponBook, isGCMPromo, enableLocationButton,
			version_3;
	private TextView tv_offershow_category;
	private Button offershow_button_store;
	/**
	 * Set by the cancel handler of the Twitter loading dialog. It is checked when the share text
	 * arrives, so a cancelled share does not open the tweet screen.
	 */
	private boolean isTweetCanceled;
	private Button btn_redeem;
	private MilanRedeemDialog m_redeemDialog;
	private MilanSelectDialog selectDialog;
	private ProgressBar pb_offer_image_load;
	private ImageButton btn_offer_image_zoom, btn_offer_image_zoom_out;
	private RelativeLayout rl_offershow_image_wraper, rl_offer_zoomed_image;
	private ImageButton offershow_button_like, offershow_button_dislike;
	private ImageButton btn_video;
	private WebView wv_offer_zoomed_image;
	/**
	 * Per-offer rating store keyed by the offer id as a string: 2 means liked, 1 means disliked,
	 * and 0 or missing means no rating. One editor is kept for the activity's lifetime and
	 * committed after each write.
	 */
	private SharedPreferences sp_rate;
	private SharedPreferences.Editor sp_editor;
	private LinearLayout ly_offershow_category;
	private LinearLayout ly_offershow_details;
	private LinearLayout ly_offershow_location;
	// the gallery
	private CustomGallerySliderView gallery_view;
	private RelativeLayout rl_offershow_video;
	private Button offershow_button_video;
	// the offer GUID
	private String str_offer_id, str_location_id, str_server_id;

	/**
	 * Current countdown task, replaced on each startTimeLeftCounter call. It can stay non-null
	 * after finishing, because only a running task is cleared.
	 */
	private TimeLeftCounter timeLeftCounter;

	private GCMPromoOffersManager promoOfferManager;
	private OfferLocationCacheManager offerLocationCacheManager;

	/**
	 * Receives each tick from TimeLeftCounter. The array holds hours, minutes and seconds in that
	 * order, as updateTimeLeft reads them.
	 */
	private TimeLeftCounter.TimeLeftCounterListener timeLeftCounterListener = new TimeLeftCounter.TimeLeftCounterListener() {
		public void onProgressUpdate(Long[] time_left) {
			updateTimeLeft(time_left);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout choice comes from a string resource, so it is fixed per build. "3" selects
		// the image layout; any other value selects the gallery layout with a video row. Views
		// found in only one branch stay null in the other, and later code checks version_3 before
		// touching them.
		version_3 = getString(R.string.offer_details_version).contentEquals(
				"3");
		if (version_3) {
			setContentView(R.layout.milan_lib_ui_layout_details_offer_jp);
			// get image views
			rl_offershow_image_wraper = (RelativeLayout) findViewById(R.id.rl_offershow_image_wraper);
			btn_offer_image_zoom = (ImageButton) findViewById(R.id.btn_offer_image_zoom);
			pb_offer_image_load = (ProgressBar) findViewById(R.id.pb_offer_image_load);
			// set on click listeners
			rl_offershow_image_wraper.setOnClickListener(ocl);
			btn_offer_image_zoom.setOnClickListener(ocl);
		} else {
			setContentView(R.layout.milan_lib_ui_layout_details_offer);
			// get gallery stuff
			gallery_view = (CustomGallerySliderView) findViewById(R.id.gallery_view);
			rl_offershow_video = (RelativeLayout) findViewById(R.id.rl_offershow_video);
			offershow_button_video = (Button) findViewById(R.id.offershow_button_video);
			offershow_button_video.setOnClickListener(ocl);
		}
		// get the views
		ly_offershow_category = (LinearLayout) findViewById(R.id.ly_offershow_category);
		ly_offershow_details = (LinearLayout) findViewById(R.id.ly_offershow_details);
		ly_offershow_location = (LinearLayout) findViewById(R.id.ly_offershow_location);

		offershow_button_like = (ImageButton) findViewById(R.id.offershow_button_like);
		offershow_button_dislike = (ImageButton) findViewById(R.id.offershow_button_dislike);

		// initialize the zoomed image container
		rl_offer_zoomed_image = (RelativeLayout) findViewById(R.id.rl_offer_zoomed_image);
		// The zoom-out button and the web view are looked up inside the zoomed container rather
		// than in the whole window.
		btn_offer_image_zoom_out = (ImageButton) rl_offer_zoomed_image
				.findViewById(R.id.btn_offer_image_zoom_out);
		wv_offer_zoomed_image = (WebView) rl_offer_zoomed_image
				.findViewById(R.id.wv_offer_zoomed_image);

		tv_offershow_category = (TextView) findViewById(R.id.tv_offershow_category);
		offershow_button_store = (Button) findViewById(R.id.offershow_button_store);
		btn_redeem = (Button) findViewById(R.id.btn_redeem);

		// initialize OnClick listeners
		btn_offer_image_zoom_out.setOnClickListener(ocl);
		offershow_button_like.setOnClickListener(ocl);
		offershow_button_dislike.setOnClickListener(ocl);

		// Mode 0 is private mode. The prefs are opened on the application object, so ratings
		// persist across screens and launches.
		sp_rate = milanapp.getSharedPreferences("Offer_Rate", 0);
		sp_editor = sp_rate.edit();

		offerLocationCacheManager = OfferLocationCacheManager.getInstance();
		// Registers loadOfferProductListener with the shared manager. onDestroy calls
		// removeListener to detach it again.
		promoOfferManager = GCMPromoOffersManager
				.getInstance(loadOfferProductListener);
		// read the launch extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// With the containsKey check and a false default, fromCouponBook is false whenever the
			// flag is missing.
			if (extras.containsKey(FROM_COUPON_BOOK)) {
				fromCouponBook = extras.getBoolean(FROM_COUPON_BOOK, false);
			} else {
				fromCouponBook = false;
			}
			enableLocationButton = extras
					.getBoolean(ENABLE_STORE_LOCATION, true);
			// An Offer passed directly takes precedence over an id; this is the non-promo path.
			if (extras.containsKey(OFFER)) {
				this.currentOffer = (Offer) extras
						.getSerializable(OFFER);
				this.isGCMPromo = false;
			} else {
				// try getting the offer guid
				if (extras.containsKey(OFFER_ID)) {
					// On this path str_offer_id and str_server_id are stored, plus str_location_id
					// when present, and they are the values handed to startLoading.
					this.isGCMPromo = true;
					this.str_offer_id = extras.getString(OFFER_ID);
					this.str_server_id = extras.getString(OFFER_SERVER_ID);
					// A cached promo offer is used at once. Otherwise loading starts and
					// currentOffer stays null until loadOfferProductListener.onComplete, which
					// calls displayOfferDetails itself. An empty string is passed when no location
					// id was given.
					if (this.promoOfferManager.hasOffer(this.str_offer_id)) {
						this.currentOffer = this.promoOfferManager
								.getOffer(this.str_offer_id);
					} else {
						if (extras.containsKey(OFFER_LOCATION_ID)) {
							this.str_location_id = extras
									.getString(OFFER_LOCATION_ID);
							promoOfferManager.startLoading(str_offer_id,
									str_location_id, str_server_id, false);
						} else {
							promoOfferManager.startLoading(str_offer_id, "",
									str_server_id, false);
						}
					}
				} else {
					// With neither an offer nor an id, the activity finishes. Later lifecycle
					// calls still run, but they skip display because currentOffer is null.
					Toast.makeText(
							this.milanapp,
							"Sorry, there was a problem showing this offer.",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		} else {
			Toast.makeText(this.milanapp,
					"Sorry, there was a problem showing this offer.",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after onCreate and onStart, so all views are bound. On the promo path
		// without a cached offer this is skipped, and display happens when loading completes.
		if (this.currentOffer != null) {
			displayOfferDetails();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the countdown whenever the screen returns, since onPause cancels it. On first
		// launch the counter started in displayOfferDetails is cancelled and replaced here.
		if (this.currentOffer != null
				&& "true".equals(this.currentOffer.getTimed())) {
			startTimeLeftCounter();
		}
	}

	@Override
	protected void onPause() {
		if (this.timeLeftCounter != null) {
			// Only a running task is cancelled, and cancel(true) lets its thread be interrupted.
			// The reference is kept, and onResume replaces it.
			if (this.timeLeftCounter.getStatus() == AsyncTask.Status.RUNNING) {
				this.timeLeftCounter.cancel(true);
				System.gc();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (this.wv_offer_zoomed_image != null) {
			// The true argument makes clearCache remove cached files on disk as well as in memory.
			wv_offer_zoomed_image.clearCache(true);
		}
		if (this.promoOfferManager != null) {
			this.promoOfferManager.removeListener();
		}
		super.onDestroy();
	}

	public void onClickHome(View v) {
		finish();
	}

	public void onClickMenu(View v) {
		super.onClickMenu(v);
	}

	public void onClickMap(View v) {
		// Passes a one-item list, so the map screen, which takes a list of offers, shows just this
		// offer. The title and tracker name both come from the location name.
		if (this.currentOffer != null) {
			Intent intent = new Intent(this, LocationsMapActivity.class);
			ArrayList<Offer> item = new ArrayList<Offer>();
			item.add(this.currentOffer);
			intent.putParcelableArrayListExtra(
					"com.zalsanix.milan.m_offers", item);
			intent.putExtra("MapTitle", this.currentOffer.getLocation_name());
			intent.putExtra(
					"trackerViewName",
					this.currentOffer.getLocation_name()
							+ " Map Screen");
			startActivity(intent);
		}
	}

	/**
	 * Binds every field of currentOffer to the views and wires the buttons. It needs a non-null
	 * currentOffer and is called from onPostCreate or from loadOfferProductListener. Null or empty
	 * text fields hide their rows instead of showing blank space.
	 */
	private void displayOfferDetails() {
		// add the offer to the coupon book?
		if (getString(R.string.uses_coupon_book).contentEquals("true")) {
			// Favorites are offered only when the build's uses_coupon_book string is "true". The
			// version 3 layout uses a checkbox; the other layout uses a header toggle button.
			if (this.version_3) {
				CheckBox cbx_favorites = (CheckBox) findViewById(R.id.cbx_add_to_favorites);
				// Hidden when the screen is opened from the coupon book, and the listener is then
				// not attached either.
				cbx_favorites.setVisibility(this.fromCouponBook ? View.GONE
						: View.VISIBLE);
				if (!this.fromCouponBook) {
					ArrayList<String> saved_ids = SavedOffersPersistor
							.getAllIds(this.milanapp);
					// The checkbox starts from the saved id list. setChecked runs before the
					// listener is attached, so the initial state does not trigger an add or a
					// remove.
					cbx_favorites.setChecked(saved_ids
							.contains(String.valueOf(currentOffer.getId())));
					cbx_favorites
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									if (!fromCouponBook) {
										String str_id = String
												.valueOf(currentOffer.getId());
										if (isChecked) {
											SavedOffersPersistor
													.addId(milanapp, str_id,
															str_id);
											Toast.makeText(
													getApplicationContext(),
													R.string.coupon_added_offer,
													Toast.LENGTH_SHORT).show();
										} else {
											SavedOffersPersistor.removeId(
													milanapp, str_id);
											Toast.makeText(
													getApplicationContext(),
													R.string.coupon_removed_offer,
													Toast.LENGTH_SHORT).show();
										}
										// After each change the favorites list is reloaded with
										// the full saved id array, 1, and the id count as
										// arguments. For example, 4 saved ids gives
										// startLoadingFavoriteOffers(ids, 1, 4).
										ArrayList<String> saved_ids = SavedOffersPersistor
												.getAllIds(milanapp);
										FavoriteOffersListManager
												.getInstance(milanapp, null)
												.startLoadingFavoriteOffers(
														saved_ids.toArray(), 1,
														saved_ids.size());
									} else {
										Toast.makeText(
												getApplicationContext(),
												R.string.coupon_already_has_offer,
												Toast.LENGTH_LONG).show();
									}
								}
							});
				}
			} else {
				findViewById(R.id.header_add_offer_container).setVisibility(
						View.VISIBLE);
				findViewById(R.id.header_button_add_offer).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								if (!fromCouponBook) {
									String str_id = String
											.valueOf(currentOffer.getId());
									ArrayList<String> saved_ids = SavedOffersPersistor
											.getAllIds(milanapp);
									// Toggle: the button's selected state mirrors whether the id
									// is in the saved list after this click.
									if (!saved_ids.contains(str_id)) {
										// add to saved offers
										SavedOffersPersistor.addId(milanapp,
												str_id, str_id);
										((Button) v).setSelected(true);
										Toast.makeText(
												getApplicationContext(),
												R.string.coupon_added_offer,
												Toast.LENGTH_SHORT).show();
									} else {
										// remove from saved offers
										SavedOffersPersistor.removeId(milanapp,
												str_id);
										((Button) v).setSelected(false);
										Toast.makeText(
												getApplicationContext(),
												R.string.coupon_removed_offer,
												Toast.LENGTH_SHORT).show();
									}
									ArrayList<String> ids = SavedOffersPersistor
											.getAllIds(milanapp);
									FavoriteOffersListManager
											.getInstance(milanapp, null)
											.startLoadingFavoriteOffers(
													ids.toArray(), 1,
													ids.size());
								} else {
									Toast.makeText(getApplicationContext(),
											R.string.coupon_already_has_offer,
											Toast.LENGTH_LONG).show();
								}
							}
						});
			}
		}

		// Null or empty headline and subheading hide their text views entirely.
		if (currentOffer.getHeadline() != null
				&& currentOffer.getHeadline().length() > 0) {
			((TextView) findViewById(R.id.offershow_headline))
					.setText(currentOffer.getHeadline());
		} else {
			((TextView) findViewById(R.id.offershow_headline))
					.setVisibility(View.GONE);
		}
		if (currentOffer.getSubheading() != null
				&& currentOffer.getSubheading().length() > 0) {
			((TextView) findViewById(R.id.offershow_subheading))
					.setText(currentOffer.getSubheading());
		} else {
			((TextView) findViewById(R.id.offershow_subheading))
					.setVisibility(View.GONE);
		}

		// The category row appears only outside version 3, and only for a non-empty name other
		// than "Other". A null category also hides it.
		if (currentOffer.getOfferCategory() != null && !this.version_3) {
			if (currentOffer.getOfferCategory().get_category_name().length() > 0
					&& !currentOffer.getOfferCategory().get_category_name()
							.contentEquals("Other")) {
				ly_offershow_category.setVisibility(View.VISIBLE);
				tv_offershow_category.setText(currentOffer.getOfferCategory()
						.get_category_name());
			} else {
				/* handle empty category */
				ly_offershow_category.setVisibility(View.GONE);
			}
		} else {
			ly_offershow_category.setVisibility(View.GONE);
		}

		if (currentOffer.getDetails() != null
				&& currentOffer.getDetails().length() > 0) {
			((TextView) findViewById(R.id.offershow_details)).setText(currentOffer
					.getDetails());
			ly_offershow_details.setVisibility(View.VISIBLE);
		} else {
			ly_offershow_details.setVisibility(View.GONE);
		}

		// check for price amount
		if (version_3) {
			// Errors in this block are only logged, and the rest of the screen still binds.
			// NoSuchFieldError is an Error, not an Exception, so it needs its own catch.
			try {
				// A non-empty price or a non-empty discount shows the header. Both texts are then
				// set, even when one of them is null or empty.
				if (currentOffer.getPrice() != null
						|| currentOffer.getDiscount() != null) {
					if ((currentOffer.getPrice() != null && currentOffer.getPrice().length() > 0)
							|| (currentOffer.getDiscount() != null && currentOffer.getDiscount().length() > 0)) {
						((RelativeLayout) findViewById(R.id.ly_offershow_code_exp_header))
								.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.lbl_offershow_price))
								.setText(currentOffer.getPrice());
						((TextView) findViewById(R.id.lbl_offershow_discount))
								.setText(currentOffer.getDiscount());
					} else {
						((RelativeLayout) findViewById(R.id.ly_offershow_code_exp_header))
								.setVisibility(View.GONE);
					}
				} else {
					((RelativeLayout) findViewById(R.id.ly_offershow_code_exp_header))
							.setVisibility(View.GONE);
				}
				// The video button is looked up here because it exists only in the version 3
				// layout.
				btn_video = (ImageButton) findViewById(R.id.btn_video);
				if (currentOffer.getVideoUrl() != null
						&& currentOffer.getVideoUrl().length() > 0) {
					btn_video.setOnClickListener(ocl);
					btn_video.setVisibility(View.VISIBLE);
				} else {
					btn_video.setVisibility(View.GONE);
				}
			} catch (NoSuchFieldError ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			if (currentOffer.getVideoUrl() != null
					&& currentOffer.getVideoUrl().length() > 0) {
				rl_offershow_video.setVisibility(View.VISIBLE);
			} else {
				rl_offershow_video.setVisibility(View.GONE);
			}
		}
		// Any exception while reading the expiry string falls back to the dash placeholder.
		try {
			// check for expiry date
			((TextView) findViewById(R.id.offershow_expires))
					.setText(currentOffer.getActive_end_date_string());
		} catch (Exception ex) {
			((TextView) findViewById(R.id.offershow_expires))
					.setText("-----");
		}

		// A null or empty code shows the same dash placeholder.
		if (currentOffer.getOffercode() == null
				|| currentOffer.getOffercode().contentEquals("")) {
			((TextView) findViewById(R.id.offershow_couponcode))
					.setText("-----");
		} else {
			((TextView) findViewById(R.id.offershow_couponcode))
					.setText(currentOffer.getOffercode());
		}
		// Timed is a string flag, and only the exact text "true" counts. The row is shown and the
		// countdown starts at once.
		if (currentOffer.getTimed() != null
				&& currentOffer.getTimed().equals("true")) {
			// check for time limited
			if (currentOffer.getTimed().equals("true")) {
				findViewById(R.id.RelativeLayoutTimeLimited).setVisibility(
						View.VISIBLE);
				// limited time offer: start counter
				startTimeLeftCounter();
			}
		} else {
			findViewById(R.id.RelativeLayoutTimeLimited).setVisibility(
					View.GONE);
		}

		Button HeaderShareButton = (Button) findViewById(R.id.header_button_share);
		findViewById(R.id.header_share_container).setVisibility(View.VISIBLE);
		HeaderShareButton.setOnClickListener(ocl);

		// has a location?
		if (currentOffer.getLocation_id() > -1) {
			// A location id of -1 or below means no location. 0 and above show the map header
			// button, which leads to onClickMap.
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
		}

		// The store button shows when the screen was opened from the coupon book or a promo, or
		// when the ENABLE_STORE_LOCATION extra is true or absent.
		if (this.fromCouponBook || this.isGCMPromo || this.enableLocationButton) {
			offershow_button_store.setOnClickListener(ocl);
			offershow_button_store.setText(currentOffer.getLocation_name());
			ly_offershow_location.setVisibility(View.VISIBLE);
		} else {
			// hide the location button
			ly_offershow_location.setVisibility(View.GONE);
		}
		// set the webview background to transparent white
		wv_offer_zoomed_image.setBackgroundColor(0xFFFFFF);
		wv_offer_zoomed_image
				.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Zoom support is turned on for every device except one whose lowercased model name
		// matches this string exactly.
		if (!Build.MODEL.toLowerCase().contentEquals("galaxy nexus")) {
			wv_offer_zoomed_image.getSettings().setSupportZoom(true);
			wv_offer_zoomed_image.getSettings().setBuiltInZoomControls(true);
		}

		// update the favorite button
		ArrayList<String> saved_ids = SavedOffersPersistor
				.getAllIds(milanapp);
		// Runs for both layouts, so header_button_add_offer is looked up in either one to set its
		// selected state from the saved ids.
		if (saved_ids.contains(String.valueOf(currentOffer.getId()))) {
			((Button) findViewById(R.id.header_button_add_offer))
					.setSelected(true);
		} else {
			((Button) findViewById(R.id.header_button_add_offer))
					.setSelected(false);
		}

		// redeeming is switched off: the redeem button stays hidden
		currentOffer.setRedeem_max(0);
		// With redeem_max at zero the button is hidden and never gets its click listener. A
		// positive value would show it and route clicks to the redeem dialog in ocl.
		if (currentOffer.getRedeem_max() > 0) {
			btn_redeem.setVisibility(View.VISIBLE);
			btn_redeem.setOnClickListener(ocl);
		} else {
			btn_redeem.setVisibility(View.GONE);
		}

		// get like/dislike button states from sp_rate
		if (sp_rate.getInt(String.valueOf(currentOffer.getId()), 0) == 1) {
			// A stored 1 selects dislike and a stored 2 selects like. 0 or missing leaves both
			// buttons in their layout state.
			setButtonsToLike(false);
		} else if (sp_rate.getInt(String.valueOf(currentOffer.getId()), 0) == 2) {
			setButtonsToLike(true);
		}

		// Version 3 shows a single image from a URL. Other layouts show a gallery, which is
		// skipped when the offer has no images.
		if (this.version_3) {
			// load image using url
			loadOfferImageURL();
		} else {
			// load gallery
			if (currentOffer.getImages().size() > 0) {
				LocationGalleryImagesAdapter adapter = new LocationGalleryImagesAdapter(
						this, currentOffer.getImages(), false, false, false);
				gallery_view
						.loadGallery(
								adapter,
								new CustomGallerySliderView.CustomGallerySliderViewListener() {
									public void zoomButtonClick(
											String imageUrl) {
									}

									// Opens the full gallery at the tapped index, passing the
									// offer as a Parcelable under the same OFFER key.
									public void galleryItemClick(final int idx) {
										Bundle bundle = new Bundle();
										bundle.putParcelable(OFFER,
												currentOffer);
										bundle.putInt(
												"selected_gallery_index",
												idx);
										Intent intent = new Intent(
												OfferDetailsShowActivity.this,
												GalleryShowActivity.class);
										intent.putExtras(bundle);
										startActivity(intent);
									}
								});
			}
		}
	}

	/**
	 * Replaces any running counter and shows the remaining time at once, so the label is not blank
	 * until the first tick. It then starts a new task counting toward the end time. This needs
	 * currentOffer with a non-null end date.
	 */
	private void startTimeLeftCounter() {
		if (this.timeLeftCounter != null) {
			if (this.timeLeftCounter.getStatus() == AsyncTask.Status.RUNNING) {
				this.timeLeftCounter.cancel(true);
				this.timeLeftCounter = null;
				System.gc();
			}
		}
		Long endTime = currentOffer.getActive_end_date().getTimeInMillis();
		updateTimeLeft(DateTimeFormatterUtil.getTimeLeft(endTime));
		this.timeLeftCounter = new TimeLeftCounter(this.timeLeftCounterListener);
		this.timeLeftCounter.execute(endTime);
	}

	/**
	 * Unlike onPause, this also drops the reference. A finished or pending task is left alone.
	 */
	private void stopTimeLeftCounter() {
		if (this.timeLeftCounter != null) {
			if (this.timeLeftCounter.getStatus() == AsyncTask.Status.RUNNING) {
				this.timeLeftCounter.cancel(true);
				this.timeLeftCounter = null;
				System.gc();
			}
		}
	}

	/**
	 * Common exit for the email share fetch. It closes the loading dialog and, for timed offers,
	 * resumes the countdown that loadOfferShareEmail paused.
	 */
	private void endShareEmailLoading() {
		dismissLoadingDialog();
		if ("true".equals(currentOffer.getTimed())) {
			startTimeLeftCounter();
		}
	}

	/**
	 * Formats a tick for the label and stores a compact copy on the offer. For example, {1, 5, 9}
	 * shows "01hr 05min 09sec" and stores "01:05:09". A short array throws, and the exception is
	 * only logged.
	 */
	private void updateTimeLeft(Long[] time_left) {
		try {
			String str_format = "%02dhr %02dmin %02dsec";
			String timeLeft = String.format(str_format, time_left[0],
					time_left[1], time_left[2]);
			((TextView) findViewById(R.id.timeleftvalue)).setText(timeLeft);
			currentOffer.setTime_left(String.format("%02d:%02d:%02d",
					time_left[0], time_left[1], time_left[2]));
		} catch (Exception ex) {
			Log.e("Update Time Left UI", ex.getMessage());
		}
	}

	/**
	 * Loads the offer image asynchronously into the inline ImageView. Only a successful load fills
	 * the zoom web view and reveals the zoom button. A null, empty or "missing.png" URL hides the
	 * image area.
	 */
	private void loadOfferImageURL() {
		String urlString = currentOffer.getImageurl();
		if (urlString != null && urlString.length() > 0 && !urlString.contains("missing.png")) {
			ImageView photoView = (ImageView) findViewById(R.id.offershow_image);
			ImageLoader imageLoader = new ImageLoader();
			String lowerUrl = urlString.toLowerCase();
			// relative image paths are resolved against the api base url
			if (!lowerUrl.contains("http://") && !lowerUrl.contains("https://")) {
				urlString = (this.milanapp.getBaseApiURL() + urlString);
			}
			// show the loading progress bar
			pb_offer_image_load.setVisibility(View.VISIBLE);

			imageLoader.bind(photoView, urlString, new ImageLoader.Callback() {
				public void onImageLoaded(ImageView imageView,
						String imageUrl) {
					// The minimum height is 300 density-independent pixels converted to pixels;
					// for example, density 2.0 gives 600 px.
					imageView.setMinimumHeight(Math.round(300 * getResources()
							.getDisplayMetrics().density));
					imageView.startAnimation(AnimationUtils.loadAnimation(
							OfferDetailsShowActivity.this,
							android.R.anim.fade_in));
					// after loading, hide the progress bar
					pb_offer_image_load.setVisibility(View.GONE);
					// show the zoom button
					btn_offer_image_zoom.setVisibility(View.VISIBLE);
					// load the webview data
					wv_offer_zoomed_image.loadDataWithBaseURL(null,
							getHTMLforImage(imageUrl), "text/html", "UTF-8",
							null);
				}

				public void onImageError(ImageView view, String imageUrl,
						Throwable error) {
					Toast.makeText(getApplicationContext(),
							"Error Loading Image: " + error.getMessage(),
							Toast.LENGTH_LONG).show();
					rl_offershow_image_wraper.setVisibility(View.GONE);
				}
			});
		} else {
			rl_offershow_image_wraper.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a small HTML page showing the image at the screen width in dp minus 10, with pinch
	 * zoom allowed by the viewport. For example, 1080 px at density 3.0 gives 360 - 10 = 350. The
	 * alt text is the part after the last slash, such as "a.png" for ".../img/a.png".
	 */
	private String getHTMLforImage(String imageUrl) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int imageWidth = Math.round((dm.widthPixels / dm.density) - 10);

		String str_html = "<html>"
				+ "<head>"
				+ "<title></title>"
				+ "<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />"
				+ "<meta name=\"viewport\" content=\"width=device-width, maximum-scale=2.0, initial-scale=1.0, user-scalable=yes minimum-scale=1.0;\">"
				+"</head>"
				+ "<body>"
				+ "<table width='100%' height='100%'><tr><td>"
				+ String.format(
						"<img src='%s' style='width:%s; float:center;' alt='%s'",
						imageUrl, imageWidth,
						imageUrl.subSequence(imageUrl.lastIndexOf("/") + 1,
								imageUrl.length())) + "</td></tr></table>"
				+ "</body>" + "</html>";
		return str_html;
	}

	/**
	 * One listener for most buttons, dispatched on the view id. It returns early while
	 * currentOffer is null, which covers clicks made while a promo offer is still loading.
	 */
	View.OnClickListener ocl = new View.OnClickListener() {
		public void onClick(View v) {
			if (currentOffer == null)
				return;
			int id = v.getId();
			// Rating is optimistic: the prefs and buttons switch to the new value at once. The
			// server callback then rewrites the prefs with 2 on success or 0 on failure. On
			// failure the buttons are not reset here, only the stored value.
			if (id == R.id.offershow_button_like) {
				OfferShowRatingAssistant.postPositiveRating(milanapp,
						currentOffer,
						new OfferShowRatingAssistant.PostRatingListener() {
							public void onPostFinished(boolean postSuccess) {
								int value_to_set = (postSuccess) ? 2 : 0;
								if (postSuccess) {
									setButtonsToLike(true);
								}
								sp_editor.putInt(
										String.valueOf(currentOffer.getId()),
										value_to_set);
								sp_editor.commit();
							}
						});
				sp_editor.putInt(String.valueOf(currentOffer.getId()), 2);
				sp_editor.commit();
				setButtonsToLike(true);
			} else if (id == R.id.offershow_button_dislike) {
				OfferShowRatingAssistant.postNegativeRating(milanapp,
						currentOffer,
						new OfferShowRatingAssistant.PostRatingListener() {
							public void onPostFinished(boolean postSuccess) {
								int value_to_set = (postSuccess) ? 1 : 0;
								if (postSuccess) {
									setButtonsToLike(false);
								}
								sp_editor.putInt(
										String.valueOf(currentOffer.getId()),
										value_to_set);
								sp_editor.commit();
							}
						});
				sp_editor.putInt(String.valueOf(currentOffer.getId()), 1);
				sp_editor.commit();
				setButtonsToLike(false);
			} else if (id == R.id.header_button_share) {
				// Facebook and Twitter appear only when their disable flags are exactly "false",
				// while email is always offered. When email is the only entry, the chooser is
				// skipped.
				ArrayList<String> list = new ArrayList<String>();
				if (getString(R.string.disableFacebookShare).contentEquals(
						"false")) {
					list.add(getString(R.string.share_menu_facebook));
				}
				if (getString(R.string.disableTwitterShare).contentEquals(
						"false")) {
					list.add(getString(R.string.share_menu_twitter));
				}
				list.add(getString(R.string.share_menu_email));
				if (list.size() == 1) {
					shareViaEmail();
				} else {
					selectDialog = new MilanSelectDialog(OfferDetailsShowActivity.this, list.toArray(), 0,
							shareItemSelect, getString(R.string.share));
					selectDialog.show();
				}
			} else if (id == R.id.rl_offershow_image_wraper
					|| id == R.id.btn_offer_image_zoom) {
				// show the zoomed image container
				rl_offer_zoomed_image.setVisibility(View.VISIBLE);
				// The overlay shown above holds the web view prepared in loadOfferImageURL. The
				// zoom-out branch below hides the overlay again.
				wv_offer_zoomed_image.startAnimation(AnimationUtils
						.loadAnimation(OfferDetailsShowActivity.this,
								android.R.anim.fade_in));
			} else if (id == R.id.btn_offer_image_zoom_out) {
				rl_offer_zoomed_image.setVisibility(View.GONE);
			} else if (id == R.id.offershow_button_store) {
				viewStore();
			} else if (id == R.id.offershow_button_video
					|| id == R.id.btn_video) {
				try {
					// Hands the video URL to any app that can view it. An invalid URL or no
					// matching app shows an alert instead of crashing.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(currentOffer.getVideoUrl()));
					startActivity(intent);
				} catch (Exception ex) {
					showAlert(
							getString(R.string.error),
							"Sorry, but the video url is invalid or malformed.",
							null);
					Log.e("Milan Preview Video Play Button", ex.getMessage());
				}
			} else if (id == R.id.btn_redeem) {
				// Opens the redeem dialog only while fewer than redeem_max redemptions have been
				// counted.
				if (currentOffer.getRedeem_count() < currentOffer.getRedeem_max()) {
					m_redeemDialog = MilanRedeemDialog.init(OfferDetailsShowActivity.this, redeem_response);
					m_redeemDialog.show();
				}
			}
		}
	};
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Makes the chosen button selected and disabled so it cannot be pressed twice, and re-enables
	 * the other one. Any exception is swallowed.
	 */
	private void setButtonsToLike(Boolean like) {
		try {
			if (like) {
				offershow_button_like.setSelected(true);
				offershow_button_like.setEnabled(false);
				offershow_button_dislike.setSelected(false);
				offershow_button_dislike.setEnabled(true);
			} else {
				offershow_button_dislike.setSelected(true);
				offershow_button_dislike.setEnabled(false);
				offershow_button_like.setSelected(false);
				offershow_button_like.setEnabled(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Handles the redeem dialog buttons. The negative button shows a failure toast, the positive
	 * one starts processing, and other values are ignored.
	 */
	DialogResponseListener redeem_response = new DialogResponseListener() {

		@Override
		public void onDialogPositiveResponse(int resp) {
			switch (resp) {
			case DialogInterface.BUTTON_NEGATIVE:
				Toast.makeText(getApplicationContext(),
						R.string.twitter_tweet_fail, Toast.LENGTH_SHORT).show();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				processRedeemCode(m_redeemDialog.getRedeemInput());
				break;
			}
		}
	};
	
	/**
	 * Shows the dialog's loading state and starts process on a new background thread. That thread
	 * calls finishedRedeemCode back on the UI thread.
	 */
	private void processRedeemCode(String redeem_code){
		try{
			m_redeemDialog.showLoading(true);
			Thread thread = new Thread(process); 
		    thread.start();
	
		}
		catch(Exception ex){
			
		}  
	}
	
	/**
	 * Runs on the UI thread. It increments the local redeem count and shows it as a fraction; for
	 * example, count 0 and max 3 becomes "Redeem (1/3)".
	 */
	private void finishedRedeemCode(){
		m_redeemDialog.showLoading(false);
		m_redeemDialog.dismiss();
		
		//Increase the redeem count...
		currentOffer.setRedeem_count(currentOffer.getRedeem_count()+1);
		btn_redeem.setText("Redeem (" +currentOffer.getRedeem_count() + "/" + currentOffer.getRedeem_max() +")");
		Toast.makeText(getApplicationContext(),R.string.twitter_tweet_success, Toast.LENGTH_SHORT).show();	
		
	}
	
	/**
	 * Waits two seconds off the UI thread, then hands back to the UI thread because
	 * finishedRedeemCode touches views. If interrupted, it only logs, and the dialog stays in its
	 * loading state.
	 */
	Runnable process = new Runnable() {
		public void run() {
			try {
			    Thread.sleep(2000);
				runOnUiThread(new Runnable() {
			        public void run () {
			        	finishedRedeemCode();
			        }
			    });
			} 
			catch (InterruptedException e) {
			    e.printStackTrace();
			}  

		}
	};

	/**
	 * Builds the attachment text from the offer and opens the Facebook share screen with it.
	 * Unlike Twitter, no registration call is made first.
	 */
	@Override
	public void shareViaFacebook() {
		String attachment = OfferShowFacebookAssistant
				.composeFacebookAttachment(currentOffer);
		Bundle bundle = new Bundle();
		bundle.putString("facebook.attachment", attachment);
		Intent intent = new Intent(this, FacebookShareActivity.class);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}

	@Override
	public void shareViaTwitter() {
		// Reset so a cancel from an earlier share does not block this one. Registration with the
		// server comes first, and a failed registration just closes the loading dialog. The dialog
		// is opened right after postRegistration returns, and its cancel handler only sets this
		// flag.
		this.isTweetCanceled = false;
		// call registration route first
		OfferShowShareRegistrationAssistant.postRegistration(currentOffer,
				"Twitter",
				new OfferShowShareRegistrationAssistant.OfferShowShareRegistrationListener() {
					public void onRegistered(boolean registered) {
						if (registered) {
							// For example, location "Cafe" and headline "2 for 1" give "\nCafe: 2
							// for 1", 14 characters. When the offer has an image and this text is
							// over 70 characters, the headline alone is used instead.
							String twitterMsg = "\n"
									+ currentOffer.getLocation_name()
									+ ": "
									+ currentOffer.getHeadline();
							if (currentOffer.getImageurl() != null
									&& currentOffer.getImageurl().length() > 0
									&& twitterMsg.length() > 70) {
								// headline alone
								twitterMsg = currentOffer.getHeadline();
							}
							OfferShareTwitterTweetAssistant
									.runObtainShareTextThread(
											milanapp,
											currentOffer.getId(),
											currentOffer.getCategory_id(),
											twitterMsg,
											getString(R.string.share_text),
											new OfferShareTwitterTweetAssistant.TwitterShareMessageGeneratorListener() {
												public void onMessageGenerated(
														String message) {
													// The generated message opens the Twitter screen
													// with the text and the image URL, unless the user
													// cancelled while it was being generated.
													if (OfferDetailsShowActivity.this != null) {
														if (!isTweetCanceled) {
															Bundle bundle = new Bundle();
															bundle.putString(
																	"content.to.tweet",
																	message);
															bundle.putString(
																	"image.to.tweet",
																	currentOffer
																			.getImageurl());
															Intent intent = new Intent(
																	OfferDetailsShowActivity.this,
																	TwitterAuthActivity.class);
															intent.putExtras(bundle);
															OfferDetailsShowActivity.this
																	.startActivity(intent);
															dismissLoadingDialog();
														}
													}
												}
											});
						} else {
							dismissLoadingDialog();
						}
					}
				});
		showLoadingDialog("", getString(R.string.progress_text_please_wait),
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						isTweetCanceled = true;
					}
				});
	}

	@Override
	public void shareViaEmail() {
		// Email sharing always fetches server-built HTML first, through loadOfferShareEmail.
		loadOfferShareEmail();
	}

	/**
	 * Appends the app's download footer to the fetched HTML, converts the result with
	 * Html.fromHtml, and sends it as rich text in an ACTION_SEND intent. When no app handles the
	 * intent, a setup warning is shown; other errors while building give a generic toast.
	 */
	private void shareEmail_HTML(String html) {
		try {
			String share_html = html
					+ EmailAssistant.composeEmailShareFooter(this.milanapp,
							getString(R.string.app_name),
							getString(R.string.android_app),
							getString(R.string.download_the_app_at),
							this.milanapp.getCampaignId(),
							String.valueOf(currentOffer.getId()),
							this.milanapp.getAppLocaleString());
			final Intent mailer = new Intent(Intent.ACTION_SEND);
			mailer.setType("text/html");
			mailer.putExtra(Intent.EXTRA_SUBJECT, currentOffer.getHeadline());
			mailer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mailer.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(share_html));
			try {
				this.startActivity(mailer);
			} catch (Exception ex) {
				Toast.makeText(
						getApplicationContext(),
						R.string.warning_setup_email_first,
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.e("Offer Details (Share Offer via Email)", e.getMessage());
			Toast.makeText(getApplicationContext(),
					"Error Preparing Email!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the store details only when the location is already in the shared cache, and then
	 * finishes this screen. Otherwise it asks MilanStoreLocationLoader for the location, and
	 * loadingStoreLocationListener.onComplete calls viewStore again to retry the lookup.
	 */
	private void viewStore() {
		try {
			/*
			 * Show stored location ONLY if we have one!
			 */
			if (this.offerLocationCacheManager.getOfferLocations()
					.containsKey(currentOffer.getLocation_id())) {
				Loc loc = (Loc) offerLocationCacheManager
						.getOfferLocations().get(currentOffer.getLocation_id());
				Intent intent = new Intent(this.milanapp,
						RestaurantLocationDetailsActivity.class);
				intent.putExtra("com.zalsanix.milan.api.pojos.Loc", loc);
				intent.putExtra("trackerViewName",
						currentOffer.getLocation_name());
				startActivity(intent);
				TrackUtil.GetInstance().trackLocationClick(loc,
						String.valueOf(loc.getCategoryId()), this.milanapp);
				finish();
			} else {
				// location not found? Load location instead!
				MilanStoreLocationLoader.loadStoreLocation(
						currentOffer.getLocation_id(),
						currentOffer.getLocation_click_price(),
						loadingStoreLocationListener);
			}
		} catch (Exception ex) {
			Log.e("Product Details Activity viewStore()", ex.getMessage());
		}
	}

	/**
	 * Listener for the promo-offer fetch started in onCreate. A load error and a null result both
	 * finish the activity, since there is nothing to show. Cancelling the dialog cancels the load.
	 */
	MilanGCMPromoProdLoader.LoadingGCMOfferProdListener loadOfferProductListener = new MilanGCMPromoProdLoader.LoadingGCMOfferProdListener() {
		public void onStart() {
			showLoadingDialog("", getString(R.string.progress_text_retrieving_data), new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					promoOfferManager.cancelLoading();
				}
			});
		}

		public void onError(String errorMessage) {
			dismissLoadingDialog();
			Toast.makeText(getApplicationContext(), "Sorry, The Offer was not found.", Toast.LENGTH_LONG).show();
			finish();
		}

		public void onComplete(Offer result) {
			dismissLoadingDialog();
			if (result != null) {
				currentOffer = result;
				displayOfferDetails();
			} else {
				Toast.makeText(getApplicationContext(), "Sorry, The Offer was not found.", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};

	/**
	 * Fetches share HTML for this offer on a worker thread, then composes the email on the UI
	 * thread. The countdown is paused for the fetch. Every outcome (success, empty result, HTTP
	 * error or exception) ends by closing the dialog and restarting the countdown for timed
	 * offers.
	 */
	private void loadOfferShareEmail(){
		BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
		int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
		int KEEP_ALIVE_TIME = 2;
		TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
		// A new pool is created per share, with core and maximum size equal to the processor
		// count, and it runs a single task. Cancelling the dialog calls shutdownNow, which
		// interrupts the worker.
		final ThreadPoolExecutor mloadThreadPool = new ThreadPoolExecutor(
				NUMBER_OF_CORES, // Initial pool size
				NUMBER_OF_CORES, // Max pool size
				KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDecodeWorkQueue);
		mloadThreadPool.execute(new Runnable() {
			public void run() {
				try {
					//	Show loading dialog
					runOnUiThread(new Runnable() {
						public void run() {
							// The counter is paused while the share email is fetched, and is
							// started again for a timed offer once the fetch ends.
							stopTimeLeftCounter();
							showLoadingDialog("", getString(R.string.progress_text_retrieving_data), new DialogInterface.OnCancelListener() {
								public void onCancel(
										DialogInterface dialog) {
									mloadThreadPool.shutdownNow();
								}
							});
						}
					});					
					//	Download data
					String request_xml=EmailAssistant.composeShareOfferXml(milanapp, String.valueOf(currentOffer.getId()), "0");
					String str_url=EmailAssistant.composeShareOfferUrl();//Share offer url
					Log.d("Offer Details Share Email Url",str_url);
					final OfferShareEmailParser parser=new OfferShareEmailParser();

					// API levels below 9 use the Apache HTTP client, with basic-auth credentials
					// scoped to any host and port. Newer levels use HttpURLConnection with a
					// hand-built header. Both post the same UTF-8 XML and parse the reply with
					// OfferShareEmailParser.
					if (Build.VERSION.SDK_INT<9) {						
						try{
							HttpPost httppost=new HttpPost(new URL(str_url).toString());
							StringEntity se = new StringEntity(request_xml,"UTF-8");
							se.setContentType("text/xml");
							httppost.setEntity(se);
							httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
							DefaultHttpClient httpClient=new DefaultHttpClient();
							httpClient.getCredentialsProvider().setCredentials(
									new AuthScope(null, -1),
									new UsernamePasswordCredentials(
											milanapp.getMilanUserName(),
											milanapp.getMilanPassword()));
							HttpResponse httpResponse=httpClient.execute(httppost);						
							Log.d("Offer Details","Response Status: "+httpResponse.getStatusLine().toString());
							final String html = parser.parse(httpResponse.getEntity().getContent());
							runOnUiThread(new Runnable() {
								public void run() {
									// A null or empty parse result ends the loading state without
									// a message. A non-empty result is mailed.
									if(html==null||html.length()==0){
										endShareEmailLoading();
									}else{
										//Share mail
										shareEmail_HTML(html);
										dismissLoadingDialog();

										if ("true".equals(currentOffer.getTimed())) {
											startTimeLeftCounter();
										}															
									}
								}
							});							
						}catch(Exception e){
							Log.e("LoadOfferShareEmail",e.getMessage());
							e.printStackTrace();
							// Copied to a final local so the UI runnable can read it. Its message
							// replaces the generic text when present.
							final Exception ex=e;
							runOnUiThread(new Runnable() {
								public void run() {
									endShareEmailLoading();
									String msg="Email Composer was unable to generate email.";
									if(ex.getMessage()!=null){msg=ex.getMessage();}
									Toast.makeText(milanapp, msg, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}else{						
						//    Api level>=9
						HttpURLConnection conn = null;
						try {
							URL feedUrl = new URL(str_url);
							conn = (HttpURLConnection)feedUrl.openConnection();
							// The Basic authorization value is "user:password" in Base64. NO_WRAP
							// keeps a line break out of the header value.
							final byte[] creds = Base64.encode(String.format("%s:%s", milanapp.getMilanUserName(), milanapp.getMilanPassword()).getBytes(), Base64.NO_WRAP);
							final String base64Authorization = "Basic "+new String(creds);conn.setRequestProperty("Authorization", base64Authorization);
							conn.setRequestMethod("POST");
							conn.setRequestProperty("Content-Type","text/xml;charset=UTF-8");
							conn.setRequestProperty("Content-Length", ""+Integer.toString(request_xml.getBytes().length));
							conn.setRequestProperty("Content-Language", "en-US");
							conn.setUseCaches(false);
							conn.setDoInput(true);
							// setDoOutput lets the connection send a request body. The body is
							// written and closed before getResponseCode reads the status.
							conn.setDoOutput(true);

							OutputStream outStream = conn.getOutputStream();
							outStream.write(request_xml.getBytes("UTF-8"));
							outStream.flush();
							outStream.close();

							int status=conn.getResponseCode();
							String response_msg=conn.getResponseMessage();
							// Codes 200, 201 and 202 count as success. Any other code shows a
							// toast and ends the loading state.
							boolean isStatusCodeOK=(status==HttpURLConnection.HTTP_OK||status==HttpURLConnection.HTTP_CREATED||status==HttpURLConnection.HTTP_ACCEPTED);
							Log.d("LoadOfferShareEmail",String.format("StatusCode=%s \n Message: %s",String.valueOf(status),response_msg));

							if(isStatusCodeOK){
								// Only success codes reach the parser, and the body is read before
								// the finally block disconnects.
								final String html = parser.parse(conn.getInputStream());											
								runOnUiThread(new Runnable() {
									public void run() {
										if(html==null||html.length()==0){
											endShareEmailLoading();
										}else{
											//Share mail
											shareEmail_HTML(html);
											dismissLoadingDialog();

											if ("true".equals(currentOffer.getTimed())) {
												startTimeLeftCounter();
											}
										}
									}
								});
							}else{
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(milanapp, "Email Composer was unable to generate email. Please try again later.", Toast.LENGTH_SHORT).show();
										endShareEmailLoading();
									}
								});
							}
						} catch (MalformedURLException e) {
							// The three catches differ only in their fallback log text. Each one
							// ends the loading state and then shows the exception message, or the
							// generic text when there is none.
							e.printStackTrace();
							Log.e("LoadOfferShareEmail",e.getMessage()!=null?e.getMessage():"Malformed URL!");
							final Exception ex=e;
							runOnUiThread(new Runnable() {
								public void run() {
									endShareEmailLoading();
									String msg="Email Composer was unable to generate email.";
									if(ex.getMessage()!=null){msg=ex.getMessage();}
									Toast.makeText(milanapp, msg, Toast.LENGTH_SHORT).show();
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
							Log.e("LoadOfferShareEmail",e.getMessage()!=null?e.getMessage():"IO Exception");
							final Exception ex=e;
							runOnUiThread(new Runnable() {
								public void run() {
									endShareEmailLoading();
									String msg="Email Composer was unable to generate email.";
									if(ex.getMessage()!=null){msg=ex.getMessage();}
									Toast.makeText(milanapp, msg, Toast.LENGTH_SHORT).show();
								}
							});							
						} 
						catch(Exception e){
							e.printStackTrace();
							Log.e("LoadOfferShareEmail",e.getMessage()!=null?e.getMessage():"Null Exception");
							final Exception ex=e;
							runOnUiThread(new Runnable() {
								public void run() {
									endShareEmailLoading();
									String msg="Email Composer was unable to generate email.";
									if(ex.getMessage()!=null){msg=ex.getMessage();}
									Toast.makeText(milanapp, msg, Toast.LENGTH_SHORT).show();
								}
							});
						} finally {
							// Disconnect runs on every path of the newer branch, including after
							// parsing.
							if (conn != null) {
								conn.disconnect();
							}
						}
					}

				}
				catch(Exception ex){
					// The outer catch covers failures outside the inner try blocks, such as
					// composing the XML or the URL, and only ends the loading state.
					Log.e("OfferDetailsShowActivity:LoadOfferShareEmail",ex.getMessage()!=null?ex.getMessage():"Null Exception in post download task");
					runOnUiThread(new Runnable() {
						public void run() {
							endShareEmailLoading();
						}
					});
				}
			}
		});
		// shutdown does not stop the queued task. It only refuses new ones and lets the pool's
		// threads end once they are idle.
		mloadThreadPool.shutdown();
	}

	/**
	 * Matches the tapped row by its text against the same strings used to build the list, so row
	 * order does not matter. The dialog is closed after any choice.
	 */
	AdapterView.OnItemClickListener shareItemSelect = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View clickedview,
				int i, long l) {
			TextView clickedTextView = (TextView) clickedview
					.findViewById(android.R.id.text1);
			String clickedString = clickedTextView.getText().toString();
			if (clickedString.contentEquals(getString(R.string.share_menu_facebook))) {
				shareViaFacebook();
			} else if (clickedString.contentEquals(getString(R.string.share_menu_twitter))) {
				shareViaTwitter();
			} else if (clickedString.contentEquals(getString(R.string.share_menu_email))) {
				shareViaEmail();
			}
			selectDialog.dismiss();
		}
	};

	/**
	 * Listener for store-location loads started by viewStore. onStart pauses the countdown, and
	 * onComplete restarts it for timed offers; onError only closes the dialog.
	 */
	MilanStoreLocationLoader.LoadingStoreLocationListener loadingStoreLocationListener = new MilanStoreLocationLoader.LoadingStoreLocationListener() {
		public void onStart() {
			stopTimeLeftCounter();
			showLoadingDialog("", getString(R.string.progress_text_retrieving_data), new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					MilanStoreLocationLoader.cancelLoading();
				}
			});
		}

		public void onError(String errorMessage) {
			dismissLoadingDialog();
		}

		public void onComplete(Loc result) {
			dismissLoadingDialog();
			if (result != null) {
				// A loaded location sends control back to viewStore, which may finish this
				// activity.
				viewStore();
			} else {
				Toast.makeText(milanapp, "Location Failed to load! Please try again.", Toast.LENGTH_SHORT).show();
			}
			if ("true".equals(currentOffer.getTimed())) {
				startTimeLeftCounter();
			}
		}
	};

}
