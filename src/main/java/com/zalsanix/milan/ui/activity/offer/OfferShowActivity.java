/*
 * Shows the details of one offer passed in the launching intent and handles what the user can do
 * with it. onCreate reads the Offer and a coupon-book flag from the extras, fills the text views,
 * loads the image into the page and, once loaded, into a zoomable WebView overlay, and wires the
 * shared click listener ocl, which dispatches by view id. Like and dislike ratings are posted
 * through OfferShowRatingAssistant and kept per offer id in the "Offer_Rate" preferences, which
 * onResume reads back together with the saved-offer state. Sharing offers Facebook, Twitter or
 * email through the IShareActivity methods, and the store button opens the offer's location,
 * served from OfferLocationCacheManager or fetched and cached by LoadLocationTask.
 */
package com.zalsanix.milan.ui.activity.offer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.parsers.OfferShareEmailParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements IShareActivity's three share methods; the share button either calls shareViaEmail
 * directly or opens a dialog whose choice is routed by shareItemSelect.
 */
public class OfferShowActivity extends MainMenuActivity implements
        IShareActivity {

    /**
     * Extra key under which the caller must put the Offer as a Serializable; onCreate reads it
     * with getSerializable and uses it for every later step.
     */
    public static final String OFFER = "com.zalsanix.milan.api.pojos.Offer";
    /**
     * Boolean extra; when true the store button is shown and the add-to-coupon-book button only
     * shows a toast instead of toggling.
     */
    public static final String FROM_COUPON_BOOK = "from_coupon_book";
    /**
     * Set once in onCreate and read by every listener, task and share method, so none of them may
     * run before onCreate.
     */
    private Offer currentOffer;
    private RelativeLayout rl_offershow_image_wraper;

    private Button likeButton;

    private Button dislikeButton;
    /**
     * Preferences map the offer id as a string to 0 (no rating), 1 (disliked) or 2 (liked);
     * onResume reads them to restyle the buttons.
     */
    private SharedPreferences sp_rate;
    /**
     * One editor is reused for every write, and each put is followed by commit so the value is
     * stored at once.
     */
    private SharedPreferences.Editor sp_editor;
    private Button offershow_button_store;
    /**
     * Defaults to false when the extra is missing.
     */
    private boolean fromCouponBook;

    /**
     * Full-screen overlay holding the zoomable WebView; ocl toggles it between VISIBLE and GONE.
     */
    private RelativeLayout rl_offer_zoomed_image;
    private ImageButton btn_offer_image_zoom_out, btn_offer_image_zoom;


    private WebView wv_offer_zoomed_image;
    private ProgressBar pb_offer_image_load;
    /**
     * Kept as a field so shareItemSelect can dismiss the dialog after handling a choice.
     */
    private MilanSelectDialog selectDialog;

    private ImageButton btn_video;
    private RelativeLayout ly_video_bar;

    private OfferLocationCacheManager offerLocationCacheManager; //cache manager to keep OfferShowLocations.

    @Override
    public void onClickHome(View v) {
        // The home button here works as a back button (its icon is set to a back arrow in
        // onCreate), so it only closes this screen.
        this.finish();
    }

    @Override
    public void onClickMenu(View v) {
        this.openOptionsMenu();
    }

    /**
     * Used only by LoadLocationTask, which creates it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog m_ProgressDialog = null;
    /*Start: Twitter share*/
    private boolean isTweetCanceled;
    /*End: Twitter share*/

    DateFormat df;

    /**
     * One listener shared by the like, dislike, share, image wrapper, zoom in, zoom out and map
     * views; each branch matches the id of the clicked view, and ids not listed do nothing.
     */
    View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.offershow_button_like) {

                // Call webservice for like button
                OfferShowRatingAssistant.postPositiveRating(milanapp, currentOffer, new OfferShowRatingAssistant.PostRatingListener() {
                    @Override
                    public void onPostFinished(boolean isSuccessful) {
                        // The callback replaces the value stored just below: success keeps 2 and
                        // restyles the buttons again, failure writes 0, so a later onResume
                        // applies neither style.
                        int rating = 0;
                        if (isSuccessful) {
                            rating = 2;
                            setButtonsToLike(true);
                        }
                        sp_editor.putInt(String.valueOf(currentOffer.getId()), rating);
                        sp_editor.commit();
                    }
                });

                // Save the state of offer in Shared Preferences
                sp_editor.putInt(String.valueOf(currentOffer.getId()), 2);
                // These lines run right after the post is started, so the stored rating and the
                // button style change at once without waiting for the result; the callback then
                // confirms or clears the value.
                sp_editor.commit();
                setButtonsToLike(true);
            } else if (vId == R.id.offershow_button_dislike) {

                // Call webservice for dislike button
                OfferShowRatingAssistant.postNegativeRating(milanapp, currentOffer, new OfferShowRatingAssistant.PostRatingListener() {
                    @Override
                    public void onPostFinished(boolean isSuccessful) {
                        // A failed post resets the stored rating to 0, as on the like path.
                        int rating = 0;
                        if (isSuccessful) {
                            rating = 1;
                            setButtonsToLike(false);
                        }
                        sp_editor.putInt(String.valueOf(currentOffer.getId()), rating);
                        sp_editor.commit();

                    }
                });

                // Save the state of Offer in Shared Preferences
                sp_editor.putInt(String.valueOf(currentOffer.getId()), 1);
                // Same optimistic write as the like branch, with 1 marking a dislike.
                sp_editor.commit();
                setButtonsToLike(false);
            } else if (vId == R.id.header_button_share) {
                // Facebook and Twitter labels are added only when their resource flags allow it,
                // and email is always added last; with both flags set to anything but "false", the
                // list holds one entry and email sharing starts without a dialog.
                ArrayList<String> shareOptionLabals = new ArrayList<String>();

                // The flag must equal "false" exactly; any other value, "False" included, hides
                // the option.
                if (getString(R.string.disableFacebookShare).contentEquals("false")) {
                    shareOptionLabals.add(getString(R.string.share_menu_facebook));
                }

                if (getString(R.string.disableTwitterShare).contentEquals("false")) {
                    shareOptionLabals.add(getString(R.string.share_menu_twitter));
                }

                shareOptionLabals.add(getString(R.string.share_menu_email));

                if (shareOptionLabals.size() == 1) {
                    shareViaEmail();
                }
                else {
                    // The dialog shows the labels in this order; shareItemSelect later compares
                    // the chosen row's text with the same strings to pick the share method.
                    selectDialog = new MilanSelectDialog(OfferShowActivity.this, shareOptionLabals.toArray(), 0, shareItemSelect, getString(R.string.share));
                    selectDialog.show();
                }
            } else if (vId == R.id.rl_offershow_image_wraper || vId == R.id.btn_offer_image_zoom) {
                // Shows the overlay with a fade; the WebView content is only set in onImageLoaded,
                // so before the image loads the overlay has no image in it.
                rl_offer_zoomed_image.setVisibility(View.VISIBLE);
                Animation fade_in = AnimationUtils.loadAnimation(OfferShowActivity.this, android.R.anim.fade_in);
                wv_offer_zoomed_image.startAnimation(fade_in);

            }
            else if (vId == R.id.ly_btn_offer_map) {

                // The map screen takes a list of offers, so the current offer is wrapped in a
                // one-element list; the location name serves as the title and the tracker view
                // name.
                Intent mapIntent = new Intent(OfferShowActivity.this, LocationsMapActivity.class);
                ArrayList<Offer> m_offers = new ArrayList<Offer>();
                m_offers.add(currentOffer);
                mapIntent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", m_offers);
                mapIntent.putExtra("MapTitle", currentOffer.getLocation_name());
                mapIntent.putExtra("trackerViewName", currentOffer.getLocation_name() + " Map Screen");
                startActivity(mapIntent);
            } else if (vId == R.id.btn_offer_image_zoom_out) {
                rl_offer_zoomed_image.setVisibility(View.GONE);
            }

        }
    };


    /**
     * Order matters: preferences, cache manager and extras are read before the views are filled,
     * because the listeners and onResume rely on currentOffer and sp_rate being set.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.milan_lib_ui_layout_details_offer_show);
        // Long date style in the app's locale, used below for the expiry text.
        df = DateFormat.getDateInstance(DateFormat.LONG, milanapp.getAppLocale());


        sp_rate = milanapp.getSharedPreferences("Offer_Rate", Context.MODE_PRIVATE);
        sp_editor = sp_rate.edit();

        //initializing cache manager class
        offerLocationCacheManager = OfferLocationCacheManager.getInstance();

        // The intent must carry extras; with none, getExtras returns null and the containsKey call
        // below throws.
        final Bundle bundle = this.getIntent().getExtras();

        //Checking if activity called from CouponBook.
        if (bundle.containsKey(FROM_COUPON_BOOK)) {
            fromCouponBook = bundle.getBoolean(FROM_COUPON_BOOK, false);
        } else {
            fromCouponBook = false;
        }

        // Read as Serializable with the OFFER key; a missing entry leaves currentOffer null and
        // the next field access fails.
        currentOffer = (Offer) bundle.getSerializable(OfferShowActivity.OFFER);

        rl_offershow_image_wraper = (RelativeLayout) findViewById(R.id.rl_offershow_image_wraper);
        btn_offer_image_zoom = (ImageButton) findViewById(R.id.btn_offer_image_zoom);
        pb_offer_image_load = (ProgressBar) findViewById(R.id.pb_offer_image_load);

        rl_offer_zoomed_image = (RelativeLayout) findViewById(R.id.rl_offer_zoomed_image);
        // Both are looked up inside the overlay layout, not the whole content view.
        btn_offer_image_zoom_out = (ImageButton) rl_offer_zoomed_image.findViewById(R.id.btn_offer_image_zoom_out);
        wv_offer_zoomed_image = (WebView) rl_offer_zoomed_image.findViewById(R.id.wv_offer_zoomed_image);
        offershow_button_store = (Button) findViewById(R.id.offershow_button_store);

        // The alpha byte is zero, so the WebView background is fully transparent and the overlay
        // shows through behind the image.
        wv_offer_zoomed_image.setBackgroundColor(0x00FFFFFF);
        wv_offer_zoomed_image.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // The model name is compared in lower case and must match exactly, so other Nexus models
        // still get zoom.
        if (!Build.MODEL.toLowerCase().contentEquals("galaxy nexus")) {
            // Built-in zoom stays off on the Galaxy Nexus
            wv_offer_zoomed_image.getSettings().setSupportZoom(true);
            wv_offer_zoomed_image.getSettings().setBuiltInZoomControls(true);
        }

        ((TextView) findViewById(R.id.offershow_headline)).setText(currentOffer.getHeadline());
        ((TextView) findViewById(R.id.offershow_subheading)).setText(currentOffer.getSubheading());
        ((TextView) findViewById(R.id.offershow_details)).setText(currentOffer.getDetails());
        // Any exception while formatting, for instance from a null end date, shows dashes instead
        // of the expiry text.
        try {
            ((TextView) findViewById(R.id.offershow_expires)).setText(getString(R.string.offer_show_expires_text) + ": " + df.format(currentOffer.getActive_end_date().getTime()));
        } catch (Exception e) {
            ((TextView) findViewById(R.id.offershow_expires)).setText("-----");
        }
        // Both a null and an empty offer code show dashes.
        if (currentOffer.getOffercode() == null || currentOffer.getOffercode().contentEquals("")) {
            ((TextView) findViewById(R.id.offershow_couponcode)).setText("-----");
        } else {
            ((TextView) findViewById(R.id.offershow_couponcode)).setText(currentOffer.getOffercode());
        }

        // Time left
        ((TextView) findViewById(R.id.timeleftvalue)).setText(currentOffer.getTime_left());

        ((TextView) findViewById(R.id.titleBarTitle)).setText("");

        // The add-to-coupon-book button is shown and wired only when this resource flag equals
        // "true".
        if (getString(R.string.uses_coupon_book).contentEquals("true")) {
            findViewById(R.id.header_add_offer_container).setVisibility(View.VISIBLE);
            findViewById(R.id.header_button_add_offer).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Opened from the coupon book, the offer is already saved, so the click only
                    // shows a toast.
                    if (!fromCouponBook) {
                        final String str_id = String.valueOf(currentOffer.getId());

                        // Toggles membership: an unsaved id is added and the button gets the
                        // "added" icon, a saved id is removed and gets the "add" icon; the toast
                        // reports which happened.
                        if (!SavedOffersPersistor.getAllIds(milanapp).contains(str_id)) {
                            SavedOffersPersistor.addId(milanapp, str_id, str_id);
                            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    getResources().getDrawable(R.drawable.coupon_book_added), null);
                            Toast.makeText(getApplicationContext(), R.string.coupon_added_offer, Toast.LENGTH_SHORT).show();
                        } else {
                            SavedOffersPersistor.removeId(milanapp, str_id);
                            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    getResources().getDrawable(R.drawable.coupon_book_add), null);
                            Toast.makeText(getApplicationContext(), R.string.coupon_removed_offer, Toast.LENGTH_SHORT).show();
                        }

                        // After every toggle the favorite offers are reloaded from the full list
                        // of saved ids; with no ids left the array is empty and its length 0 is
                        // passed.
                        final Object[] allSavedOffers = SavedOffersPersistor.getAllIds(milanapp).toArray();
                        FavoriteOffersListManager.getInstance(milanapp, null).startLoadingFavoriteOffers(allSavedOffers,
                                1, allSavedOffers.length);

                    } else {
                        Toast.makeText(milanapp, R.string.coupon_already_has_offer, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        btn_video = (ImageButton) findViewById(R.id.btn_video);
        ly_video_bar = (RelativeLayout) findViewById(R.id.ly_video_bar);

        // The video bar appears only for a non-empty video URL; the bar and its button both open
        // the URL with ACTION_VIEW, leaving the choice of app to the system.
        if (currentOffer.getVideoUrl() != null && currentOffer.getVideoUrl().length() > 0) {

            ly_video_bar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(currentOffer.getVideoUrl()));
                    startActivity(intent);
                }
            });
            btn_video.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(currentOffer.getVideoUrl()));
                    startActivity(intent);
                }
            });
            ly_video_bar.setVisibility(View.VISIBLE);
        } else {
            ly_video_bar.setVisibility(View.GONE);
        }

        final Button headerShareButton = ((Button) findViewById(R.id.header_button_share));
        findViewById(R.id.header_share_container).setVisibility(View.VISIBLE);

        // The time-limited row stays visible only when the timed value is the string "true"; null
        // or any other text hides it.
        if (currentOffer.getTimed() == null || !currentOffer.getTimed().equals("true")) {
            (findViewById(R.id.RelativeLayoutTimeLimited)).setVisibility(View.GONE);
        }

        final String urlString = currentOffer.getImageurl();
        // The image area is hidden for a null or empty URL, or one containing "missing.png", and
        // no load is started.
        if (urlString == null || urlString.length() <= 0 || urlString.contains("missing.png"))
            rl_offershow_image_wraper.setVisibility(View.GONE);
        else {
            final ImageView iv = ((ImageView) findViewById(R.id.offershow_image));
            ImageLoader il = new ImageLoader();
            // The scheme check ignores case and looks anywhere in the string; a relative path such
            // as "img/a.png" gets the API base URL put in front of it.
            String imgUrl = (urlString.toLowerCase().contains("http://") || urlString.toLowerCase().contains("https://")) ? urlString : milanapp.getApiUrl() + urlString;
            // The spinner stays until one of the callbacks runs; onImageLoaded hides it, while
            // onImageError hides the whole wrapper.
            pb_offer_image_load.setVisibility(View.VISIBLE);
            il.bind(iv, imgUrl,
                    new ImageLoader.Callback() {

                        @Override
                        public void onImageLoaded(ImageView view, String url) {
                            // 300 dp turned into pixels; at density 2.0 the minimum height is 600
                            // px.
                            view.setMinimumHeight((int) Math.round(300f * getResources().getDisplayMetrics().density));
                            rl_offershow_image_wraper.setBackgroundColor(Color.parseColor("#cdcdcd"));

                            Animation fade_in = AnimationUtils.loadAnimation(OfferShowActivity.this, android.R.anim.fade_in);
                            view.startAnimation(fade_in);

                            pb_offer_image_load.setVisibility(View.GONE);
                            btn_offer_image_zoom.setVisibility(View.VISIBLE);

                            // The zoom button is only made visible here, and the WebView is filled
                            // with HTML built from the same URL, so the overlay shows the image
                            // that has just loaded.
                            wv_offer_zoomed_image.loadDataWithBaseURL(null, getHTMLforImage(url), "text/html", "UTF-8", null);


                        }

                        @Override
                        public void onImageError(ImageView view, String url, Throwable error) {
                            // On failure the error message is toasted and the image area is
                            // removed, so zooming is no longer reachable.
                            Toast.makeText(getApplicationContext(), "Error Loading Image: " + error.getMessage(), Toast.LENGTH_LONG).show();
                            rl_offershow_image_wraper.setVisibility(View.GONE);

                        }
                    });
        }

        likeButton = (Button) findViewById(R.id.offershow_button_like);
        dislikeButton = (Button) findViewById(R.id.offershow_button_dislike);

        likeButton.setOnClickListener(ocl);
        dislikeButton.setOnClickListener(ocl);

        // The image wrapper and the zoom button both open the overlay through the same branch of
        // ocl.
        rl_offershow_image_wraper.setOnClickListener(ocl);
        btn_offer_image_zoom_out.setOnClickListener(ocl);
        btn_offer_image_zoom.setOnClickListener(ocl);
        findViewById(R.id.ly_btn_offer_map).setOnClickListener(ocl);

        headerShareButton.setOnClickListener(ocl);

        // The store button appears only when opened from the coupon book; a cached location opens
        // at once, otherwise LoadLocationTask fetches it with the location and category ids,
        // caches it and then opens it.
        if (fromCouponBook) {
            offershow_button_store.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //checking if current location is in cache or not.
                    if (offerLocationCacheManager.getOfferLocations().containsKey(currentOffer.getLocation_id())) {
                        // now directly go to location detail activity
                        Intent intent = new Intent(OfferShowActivity.this, LocationShowActivity.class);
                        // The cached location is passed as a Parcelable under the key
                        // LocationShowActivity reads, with the location name as the tracker view
                        // name.
                        intent.putExtra("com.zalsanix.milan.api.pojos.Loc", (Parcelable) offerLocationCacheManager.getOfferLocations().get(currentOffer.getLocation_id()));
                        intent.putExtra("trackerViewName", currentOffer.getLocation_name());
                        startActivity(intent);
                    } else {
                        // fetch location by location and category id and then go to location detail activity.
                        new LoadLocationTask().execute(currentOffer.getLocation_id(), currentOffer.getCategory_id());
                    }
                }
            });
        } else {
            // Outside the coupon book the store button is removed from the layout.
            offershow_button_store.setVisibility(View.GONE);
        }

        ((ImageButton) findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);

    }

    /**
     * Reapplies stored state each time the screen returns: the "added" icon when the offer is
     * saved, and the rating style from preferences; a stored 0 or a missing key leaves the buttons
     * as they are.
     */
    protected void onResume() {
        super.onResume();
        String str_id = String.valueOf(currentOffer.getId());
        if (SavedOffersPersistor.getAllIds(milanapp).contains(str_id)) {
            ((Button) findViewById(R.id.header_button_add_offer))
                    .setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.coupon_book_added),
                            null);
        }
        // str_id is already a String, so String.valueOf returns the same key the click handlers
        // use for writing.
        if (sp_rate.getInt(String.valueOf(str_id), 0) == 1) {
            setButtonsToLike(false);
        } else if (sp_rate.getInt(String.valueOf(str_id), 0) == 2) {
            setButtonsToLike(true);
        }


    }

    /**
     * Builds a page holding the image at the screen width in dp minus 10; at 1080 px and density
     * 3.0 the width is 1080 / 3 - 10 = 350.
     */
    private String getHTMLforImage(String url) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int imgW = Math.round((dm.widthPixels / dm.density) - 10);
        // The alt text is the file name after the last "/", so "x/pic.png" gives "pic.png".
        String HTML_CODE = String.format("<img src='%s' style='width:%s; float:center;' alt='%s'", url, imgW, url.subSequence(url.lastIndexOf("/") + 1, url.length()));
        // The viewport meta lets the user scale the page between 1x and 2x inside the WebView.
        return "<html><head><title></title><meta name=\"apple-mobile-web-app-capable\" content=\"yes\" /><meta name=\"viewport\" content=\"width=device-width, maximum-scale=2.0, initial-scale=1.0, user-scalable=yes minimum-scale=1.0;\"></head><body><table width='100%' height='100%'><tr><td>" + HTML_CODE
                + "</td></tr></table></body></html>";
    }

    /**
     * Adds nothing; every menu item is handled by MainMenuActivity.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Marks the chosen rating: its button gets a colored background and is disabled so it can't be
     * sent twice, while the other button gets the default background and is enabled so the rating
     * can be changed.
     */
    private void setButtonsToLike(Boolean isLike) {
        if (isLike) {

            final float scale = getResources().getDisplayMetrics().density;

            // For like icon
            if (Build.VERSION.SDK_INT < 16) {
                likeButton
                        .setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.location_details_btn_green_selected));
            } else {
                likeButton
                        .setBackground(getResources().getDrawable(R.drawable.location_details_btn_green_selected));
            }
            // Padding is set again after each background change, since a new background drawable
            // can replace the view's padding; at density 1.5 this gives 15 px on the left and 45
            // px on the right.
            likeButton.setPadding(Math.round(10 * scale), 0, Math.round(30 * scale), 0);
            likeButton.setEnabled(false);

            // For dislike icon
            if (Build.VERSION.SDK_INT < 16) {
                dislikeButton
                        .setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.milan_lib_ui_button));
            } else {
                dislikeButton
                        .setBackground(getResources().getDrawable(R.drawable.milan_lib_ui_button));
            }
            dislikeButton.setPadding(Math.round(10 * scale), 0, Math.round(30 * scale), 0);
            dislikeButton.setEnabled(true);
        } else {
            // Mirror image of the like branch: red style on dislike, default style on like.
            final float scale = getResources().getDisplayMetrics().density;

            // For dislike icon
            if (Build.VERSION.SDK_INT < 16) {
                dislikeButton
                        .setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.location_details_btn_red_selected));
            } else {
                dislikeButton
                        .setBackground(getResources().getDrawable(R.drawable.location_details_btn_red_selected));
            }
            dislikeButton.setPadding(Math.round(10 * scale), 0, Math.round(30 * scale), 0);
            dislikeButton.setEnabled(false);

            // For like icon
            if (Build.VERSION.SDK_INT < 16) {
                likeButton.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.milan_lib_ui_button));
            } else {
                likeButton.setBackground(getResources().getDrawable(R.drawable.milan_lib_ui_button));
            }
            likeButton.setPadding(Math.round(10 * scale), 0, Math.round(30 * scale), 0);
            likeButton.setEnabled(true);
        }
    }

	/* Start Sharing part */

    @Override
    public void shareViaFacebook() {
        // The attachment text is built from the offer and handed to FacebookShareActivity under
        // "facebook.attachment", which does the actual posting.
        String attachment = OfferShowFacebookAssistant.composeFacebookAttachment(currentOffer);
        Bundle params = new Bundle();
        params.putString("facebook.attachment", attachment);
        Intent intent = new Intent(OfferShowActivity.this, FacebookShareActivity.class);
        intent.putExtras(params);
        startActivity(intent);
    }

    @Override
    public void shareViaTwitter() {
        // Reset on every share so a cancel from an earlier attempt does not block this one.
        isTweetCanceled = false;
        // Register the share via Twitter first; a successful response is
        // needed before the update message is handed on to Twitter.
        OfferShowShareRegistrationAssistant.postRegistration(currentOffer, "Twitter",
                new OfferShowShareRegistrationAssistant.OfferShowShareRegistrationListener() {
                    @Override
                    public void onRegistered(boolean isSuccessful) {
                        if (isSuccessful) {

                            // The message is a line break, the location name, ": " and the
                            // headline; for "Cafe" and "Half off" that is 15 characters, so it is
                            // kept even when the offer has an image.
                            String twitterBaseStatusMessage = "\n"
                                    + currentOffer.getLocation_name()
                                    + ": " + currentOffer.getHeadline();

                            // Only offers with an image are shortened: when the base message is
                            // over 70 characters it becomes the headline alone.
                            if (currentOffer.getImageurl() != null && currentOffer.getImageurl().length() > 0) {
                                if (twitterBaseStatusMessage.length() > 70) {
                                    twitterBaseStatusMessage = currentOffer.getHeadline();
                                }
                            }
                            // The final tweet text comes back through the listener; only then is
                            // TwitterAuthActivity started with the text and the image URL.
                            OfferShareTwitterTweetAssistant.runObtainShareTextThread(milanapp,
                                    currentOffer.getId(), currentOffer.getCategory_id(),
                                    twitterBaseStatusMessage,
                                    getString(R.string.share_text),
                                    new OfferShareTwitterTweetAssistant.TwitterShareMessageGeneratorListener() {
                                        @Override
                                        public void onMessageGenerated(String messageToSend) {
                                            if (OfferShowActivity.this != null) {
                                                // A cancelled loading dialog sets the flag, so a
                                                // message that arrives afterwards is dropped and no
                                                // Twitter screen opens.
                                                if (!isTweetCanceled) {
                                                    Bundle twitterBundle = new Bundle();
                                                    twitterBundle.putString("content.to.tweet", messageToSend);
                                                    twitterBundle.putString("image.to.tweet", currentOffer.getImageurl());
                                                    Intent mTWAuthActivity = new Intent(OfferShowActivity.this, TwitterAuthActivity.class);
                                                    mTWAuthActivity.putExtras(twitterBundle);
                                                    startActivity(mTWAuthActivity);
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
        // The loading dialog is shown after the registration post starts; both the failed
        // registration and the started Twitter screen dismiss it.
        showLoadingDialog("",
                getString(R.string.progress_text_please_wait),
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isTweetCanceled = true;
                    }
                });
    }

    @Override
    public void shareViaEmail() {
        // A new task is made for every share because an AsyncTask instance can run only once.
        new LoadOfferShareEmail().execute();
    }

    /**
     * Asks the server for the offer's share email as HTML and, when that fails or returns nothing,
     * builds the email locally; the result goes to shareEmail_HTML on the UI thread.
     */
    private class LoadOfferShareEmail extends AsyncTask<Void, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();

            // Cancelling the dialog cancels the task, and a cancelled AsyncTask runs onCancelled
            // instead of onPostExecute, so no email app is opened.
            showLoadingDialog(
                    "",
                    getString(R.string.progress_text_retrieving_data),
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
        }

        @Override
        protected String doInBackground(Void... params) {
            // The request body is XML composed for this offer id; the URL comes from
            // EmailAssistant as well.
            String request_xml = EmailAssistant.composeShareOfferXml(milanapp,
                    String.valueOf(currentOffer.getId()), "0");
            String str_url = EmailAssistant.composeShareOfferUrl();
            Log.d("Offer Details Share Email Url", str_url);
            String html = null;
            OfferShareEmailParser parser = new OfferShareEmailParser();

            // Below API 9 the post goes through the Apache client with credentials for any host
            // and port; newer devices use HttpURLConnection with a Basic header built by hand.
            if (Build.VERSION.SDK_INT < 9) {
                try {
                    // 1. create HttpClient
                    URL url = new URL(str_url);
                    HttpPost httppost = new HttpPost(url.toString());
                    StringEntity se = new StringEntity(request_xml, "UTF-8");
                    se.setContentType("text/xml");
                    httppost.setEntity(se);
                    httppost.setHeader("Content-Type",
                            "text/xml;charset=UTF-8");
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    httpclient.getCredentialsProvider()
                            .setCredentials(
                                    new AuthScope(null, -1),
                                    new UsernamePasswordCredentials(milanapp
                                            .getMilanUserName(), milanapp
                                            .getMilanPassword()));
                    // 2. make POST request to the given URL
                    HttpResponse httpResponse = httpclient
                            .execute(httppost);
                    Log.d("Offer Details",
                            "Response Status: "
                                    + httpResponse.getStatusLine()
                                    .toString());
                    // The parser reads the response body whatever the status line says; the status
                    // is only logged.
                    html = parser.parse(httpResponse.getEntity().getContent());

                    // An empty or null result falls through to the locally built email below.
                    if (html != null && html.length() > 0) {
                        return html;
                    }

                } catch (Exception e) {
                    // The error message is published, but onProgressUpdate only calls super, so
                    // nothing reaches the user and the fallback email is used.
                    Log.e("LoadOfferShareEmail", e.getMessage() != null ? e.getMessage() : "Exception");
                    e.printStackTrace();

                    // There was an error publish it to the user interface
                    publishProgress(e.getMessage());
                }
            } else {
                HttpURLConnection conn = null;
                try {
                    URL mURL = new URL(str_url);
                    conn = (HttpURLConnection) mURL
                            .openConnection();

                    // NO_WRAP, since a line break would corrupt the header; the encoded
                    // "user:password" becomes the Basic credentials.
                    byte[] encodedBytes = Base64.encode(
                            String.format("%s:%s",
                                    milanapp.getMilanUserName(),
                                    milanapp.getMilanPassword()).getBytes(), Base64.NO_WRAP);
                    String authorization = "Basic " + new String(encodedBytes);
                    conn.setRequestProperty("Authorization", authorization);
                    // Create the request.
                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("Content-Type",
                            "text/xml;charset=UTF-8");
                    // The length is counted from the request string in the platform's default
                    // charset.
                    conn.setRequestProperty("Content-Length",
                            "" + Integer.toString(request_xml.getBytes().length));
                    conn.setRequestProperty("Content-Language", "en-US");

                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    // Send request
                    OutputStream os = conn.getOutputStream();
                    // The stream is closed in finally so a failed write does not leave it open.
                    try {
                        os.write(request_xml.getBytes("UTF-8")); // write parameters
                        os.flush();
                    } finally {
                        os.close();
                    }

                    // Get response
                    int statusCode = conn.getResponseCode();
                    String message = conn.getResponseMessage();
                    boolean okResponse = false;

                    // Only 200, 201 and 202 count as success; any other status skips parsing and
                    // leads to the fallback.
                    if (statusCode == 200 || statusCode == 201
                            || statusCode == 202) {
                        okResponse = true;
                    }

                    Log.d("getPushNotificationsInputStream",
                            String.format("StatusCode=%s \n Message: %s",
                                    String.valueOf(statusCode), message));

                    if (okResponse == true) {

                        InputStream is = conn.getInputStream();
                        // The input stream is closed even when parsing throws; the exception is
                        // then caught below and the fallback used.
                        try {
                            html = parser.parse(is);
                        } finally {
                            is.close();
                        }

                        if (html != null && html.length() > 0) {
                            return html;
                        }

                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.e(
                            "Get Push Notifications InputStream",
                            e.getMessage() != null ? e.getMessage()
                                    : "Malformed URL!");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(
                            "Get Push Notifications InputStream",
                            e.getMessage() != null ? e.getMessage()
                                    : "IO Exception");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(
                            "Get Push Notifications InputStream",
                            e.getMessage() != null ? e.getMessage()
                                    : "Null Exception");
                } finally {
                    // The connection is released on every path, including a successful return from
                    // inside the try.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            // Reached on any failure, bad status or empty server result; the email is composed
            // from the offer, campaign id and locale string.
            html = EmailAssistant.composeOfferEmail(OfferShowActivity.this,
                    currentOffer, milanapp.getCampaignId(),
                    milanapp.getAppLocaleString());
            return html;

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The email intent is started before the loading dialog is dismissed.
            shareEmail_HTML(result);
            dismissLoadingDialog();
        }
    }

    /**
     * The subject is the headline and the body is the HTML plus a footer that names the app and
     * offer; Html.fromHtml turns it into styled text for EXTRA_TEXT.
     */
    private void shareEmail_HTML(String html) {
        final String subject = currentOffer.getHeadline();

        String shareHome = EmailAssistant.composeEmailShareFooter(milanapp,
                getString(R.string.app_name),
                getString(R.string.android_app),
                getString(R.string.download_the_app_at),
                getString(R.string.configurable_campaign_id),
                String.valueOf(currentOffer.getId()),
                getString(R.string.configurable_locale));

        final String body = html + shareHome;
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        // With no app able to handle ACTION_SEND, startActivity throws and the user is asked to
        // set up email instead.
        try {
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(),
                    R.string.warning_setup_email_first,
                    Toast.LENGTH_LONG).show();
        }

    }

/* End Sharing part*/

    private class LoadLocationTask extends AsyncTask<Integer, String, Loc> {
        /**
         * Stays empty on success; set only in the catch, and onPostExecute shows a toast when it
         * is not empty.
         */
        private String strMsg = "";

        protected void onPreExecute() {
            super.onPreExecute();

            // The indeterminate dialog is stored in the activity field; cancelling it cancels the
            // task, so onPostExecute and its dismiss are skipped.
            m_ProgressDialog = ProgressDialog.show(OfferShowActivity.this,
                    getString(R.string.progress_text_please_wait),
                    getString(R.string.progress_text_retrieving_data), true);

            m_ProgressDialog.setCancelable(true);
            m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        @Override
        protected Loc doInBackground(Integer... params) {
            Loc oLoc = null;
            // Parameters come in the order used by the store button: location id first, then
            // category id.
            final int locId = params[0];
            final int catId = params[1];
            try {
                // The URL and parser depend on the same useJSON switch; from JSON the first
                // location in the list is taken, and an empty list leaves oLoc null.
                String url = UrlUtil.composeLocationUrl(milanapp, locId, catId, milanapp.useJSON());
                if (milanapp.useJSON()) {
                    LocationsJSONParser oLocationParser = new LocationsJSONParser(url, milanapp);
                    ArrayList<Loc> oLocationList = oLocationParser.parse();
                    if (oLocationList.size() > 0) {
                        oLoc = oLocationList.get(0);
                    }
                } else {
                    LocationXmlParser oLocationParser = new LocationXmlParser(url, milanapp);
                    oLoc = oLocationParser.parse(-1);
                }

                // A null oLoc throws here; the catch records the error in strMsg and null is
                // returned, so no location screen opens.
                if (oLoc.getOffers().size() > 0) {
                    for (final Offer offer : oLoc.getOffers()) {
                        // Offers missing the timed value get "false" and a time left of "0", so
                        // later screens find the fields set.
                        if (offer.getTimed() == null) {
                            offer.setTimed("false");
                            offer.setTime_left("0");
                        }
                    }
                }

                //putting location in cache
                offerLocationCacheManager.addLocation(locId, oLoc);

            } catch (Exception e) {
                // A failure leaves the location out of the cache, so the next press of the store
                // button fetches it again.
                Log.e("BACKGROUND_PROC", e.getMessage() != null ? e.getMessage() : "Exception");
                e.printStackTrace();
                strMsg = getString(R.string.error) + ": " + e.getMessage();
            }

            return oLoc;
        }

        /**
         * The location screen opens only when a location came back and the cache now holds the
         * offer's location id; the dialog is dismissed in either case.
         */
        protected void onPostExecute(Loc loc) {
            super.onPostExecute(loc);
            if (strMsg.length() > 0) {
                Toast.makeText(OfferShowActivity.this, strMsg, Toast.LENGTH_LONG).show();
            }
            if (loc != null && offerLocationCacheManager.getOfferLocations().containsKey(currentOffer.getLocation_id())) {
                Intent intent = new Intent(OfferShowActivity.this, LocationShowActivity.class);
                intent.putExtra("com.zalsanix.milan.api.pojos.Loc", (Parcelable) offerLocationCacheManager.getOfferLocations().get(currentOffer.getLocation_id()));
                intent.putExtra("trackerViewName", currentOffer.getLocation_name());
                startActivity(intent);
            }
            if (m_ProgressDialog != null) m_ProgressDialog.dismiss();
        }
    }

    /**
     * Picks the share method by comparing the row's label with the option strings, so the labels
     * must stay distinct; an unmatched label only closes the dialog.
     */
    AdapterView.OnItemClickListener shareItemSelect = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            String selection = tv.getText().toString();
            if (selection.contentEquals(getString(R.string.share_menu_facebook))) {
                shareViaFacebook();
            }
            else if (selection.contentEquals(getString(R.string.share_menu_twitter))) {
                shareViaTwitter();
            }
            else if (selection.contentEquals(getString(R.string.share_menu_email))) {
                shareViaEmail();
            }
            selectDialog.dismiss();
        }
    };
}
