/*
 * Shows a swipeable image gallery for either a location or an offer passed in the intent, opening
 * at a given image index. onCreate picks the source, then sets the title bar and the analytics
 * tracker name from it. It loads the image strings into a CustomGallerySliderView through
 * LocationGalleryImagesAdapter. Turning to landscape hides the header, and turning back shows it
 * again.
 */
package com.zalsanix.milan.ui.activity.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;
import com.zalsanix.milan.ui.objects.CustomGallerySliderView;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

import java.util.ArrayList;

public class GalleryShowActivity extends MilanGoogleTrackingActivity {

    public static final String LOCATION_KEY = "com.zalsanix.milan.api.pojos.Loc";
    public static final String OFFER_KEY = "com.zalsanix.milan.api.pojos.Offer";
    public static final String SELECTED_INDEX = "selected_gallery_index";

    private CustomGallerySliderView imageGallery;
    private Loc currentLoc;
    private Offer currentOffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.milan_lib_ui_gallery);
        imageGallery = (CustomGallerySliderView) findViewById(R.id.gallery_view);

        // Get the params if any passed
        Bundle extras = getIntent().getExtras();
        currentLoc = extras.getParcelable(LOCATION_KEY);
        currentOffer = extras.getParcelable(OFFER_KEY);
        // Defaults to 0, the first image, when no index was passed.
        int selected_index = extras.getInt(SELECTED_INDEX);

        ArrayList<String> imgs = new ArrayList<String>();
        String name = new String();
        // A location wins over an offer when both are present. With neither, name and images stay
        // empty and the title and gallery are left unset.
        if (currentLoc != null) {
            name = currentLoc.getName() + " " + getString(R.string.gallery);
            imgs.addAll(currentLoc.getImages());
        } else if (currentOffer != null) {
            name = currentOffer.getHeadline();
            imgs.addAll(currentOffer.getImages());
        }

        if (!name.isEmpty()) {
            try {
                // Tracker name and title are set only when a name was found. If the layout has no
                // title view, the NullPointerException is swallowed after the tracker name has
                // already been set.
                setTrackerName(name + " Image Gallery");
                TextView title = ((TextView) findViewById(R.id.titleBarTitle));
                title.setText(name);
            } catch(NullPointerException e) {
            }
        }

        if (!imgs.isEmpty()) {
            LocationGalleryImagesAdapter locationImagesAdapter = new LocationGalleryImagesAdapter(GalleryShowActivity.this,
                imgs, false, false, false);
            imageGallery.loadGallery(locationImagesAdapter, null);
            imageGallery.setSelectedIndex(selected_index);
            // The footer is hidden only when images were loaded.
            findViewById(R.id.ly_footer_wraper).setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.locshow_header).setVisibility(View.GONE);

        } else {
            findViewById(R.id.locshow_header).setVisibility(View.VISIBLE);
        }
    }

    public void onClickHome(View v) {
        finish();
    }
}
