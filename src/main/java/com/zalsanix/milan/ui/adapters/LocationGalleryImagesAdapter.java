/*
 * Supplies ViewPager pages, one per image URL, each inflated from a gallery item layout holding an
 * image, a zoom button and a progress bar. instantiateItem sets scaling and an optional background
 * from the constructor flags, and wires both views' clicks to an optional GalleryActionListener.
 * It then hands the image and progress bar to ImageLoaderUtil to load the URL. The inflated page
 * view is itself the key object, so isViewFromObject compares by identity and destroyItem removes
 * that same view.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;

public class LocationGalleryImagesAdapter extends PagerAdapter {

    private Activity _activity;
    /**
     * Backing URL list read by getCount, getItem and instantiateItem. set_imageUrls swaps the
     * reference.
     */
    private ArrayList<String> _imageUrls;
    private int[] sizeSpecs;
    private boolean _useBorder;
    private boolean _fill_canvas;
    /**
     * Background resource read from the LocationGallery styleable's galleryItemBackground
     * attribute, or 0 when the theme leaves it unset. It is applied only when _useBorder is true.
     */
    int mGalleryItemBackground;
    /**
     * Optional callback. Both click handlers check it for null, so clicks before
     * setGalleryActionListener are ignored.
     */
    private GalleryActionListener _listener;
    private boolean _hasLoadedFirstImage;
    private LayoutInflater mInflater;

    public LocationGalleryImagesAdapter(Activity a, ArrayList<String> imageUrls, boolean useBorder, boolean fill_canvas,
            boolean useZoom) {
        this._activity = a;
        this._imageUrls = imageUrls;

        this.sizeSpecs = new int[2];
        this.sizeSpecs[0] = 0;
        this.sizeSpecs[1] = 0;

        // The id is copied out before recycle, since the TypedArray must not be used after it is
        // returned.
        TypedArray attr = _activity.obtainStyledAttributes(R.styleable.LocationGallery);
        mGalleryItemBackground = attr.getResourceId(R.styleable.LocationGallery_android_galleryItemBackground, 0);
        attr.recycle();
        mInflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._useBorder = useBorder;
        this._fill_canvas = fill_canvas;
    }

    public void setSizeSpecs(int[] sizeSpecs) {
        this.sizeSpecs = sizeSpecs;
    }

    public void set_imageUrls(ArrayList<String> _imageUrls) {
        this._imageUrls = _imageUrls;
        // getItemPosition returns POSITION_NONE, so pages already created are rebuilt with the new
        // images.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void add_cachedImage(String url, Drawable d) {
    }

    public void remove_cachedImages() {
    }

    public ArrayList<String> get_imageUrls() {
        return _imageUrls;
    }

    @Override
    public int getCount() {
        return this._imageUrls.size();
    }

    public String getItem(int position) {
        // Returns an empty string for positions at or past the end instead of throwing.
        return position < this._imageUrls.size() ? this._imageUrls.get(position) : "";
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View item_android = mInflater.inflate(R.layout.milan_lib_ui_gallery_item, container, false);
        final ImageView image = (ImageView) item_android.findViewById(R.id.idImage);
        ImageButton btn_zoom = (ImageButton) item_android.findViewById(R.id.btn_zoom);
        final ProgressBar pbLoader = (ProgressBar) item_android.findViewById(R.id.idProgressBar);

        if (_fill_canvas) {
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        if (_useBorder) {
            image.setBackgroundResource(mGalleryItemBackground);
        }

        // The position travels in the tag so the click handler can recover it, reading it back
        // through toString and Integer.valueOf.
        image.setTag(position);
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_listener != null)
                    _listener.imageItemClick(Integer.valueOf(v.getTag().toString()));
            }
        });

        // Zoom clicks pass the button itself, so a listener can read the position from its tag.
        btn_zoom.setTag(position);
        btn_zoom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_listener != null)
                    _listener.zoomButtonClick(v);
            }
        });

        // The spinner starts hidden and is passed, together with the image view, to
        // ImageLoaderUtil below.
        pbLoader.setIndeterminate(true);
        pbLoader.setVisibility(View.GONE);

        String url = _imageUrls.get(position);

        ImageLoaderUtil.setImageToImageView(image, pbLoader, url, 1);
        // The page must be added to the container before returning. The returned view is also the
        // key object checked by isViewFromObject.
        container.addView(item_android);
        return item_android;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes the page view that instantiateItem returned, which ViewPager passes back here as
        // the object.
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Callbacks for page interactions. This adapter calls zoomButtonClick and imageItemClick from
     * its click handlers.
     */
    public static interface GalleryActionListener {
        public void zoomButtonClick(View v);

        public void imageItemClick(int position);

        public void loadedImage(String url, Drawable d);

        public void loadedFirstImage(String url, Drawable d);

    }

    public void setGalleryActionListener(GalleryActionListener listener) {
        this._listener = listener;
    }

    public boolean hasLoadedFirstImage() {
        return _hasLoadedFirstImage;
    }
}
