/*
 * Wraps a ViewPager of gallery images with a row of page dots and an auto-advance timer.
 * loadGallery installs the adapter, builds one dot per page, and wires dot clicks, touches, page
 * changes and adapter callbacks. onPageClick is the common path that selects a dot, moves the
 * pager and restarts the timer; dots, setSelectedIndex and the timer all use it. The timer starts
 * once the adapter reports its first image and there is more than one page. It stops while a
 * finger is down and restarts on release, and clearGallery or detaching stops it and releases the
 * adapter's cached images.
 */
package com.zalsanix.milan.ui.objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;

public class CustomGallerySliderView extends RelativeLayout {
    LayoutInflater inflater;
    private CountDownTimer slideTimer;
    private ViewPager gallery_images;
    private LinearLayout gallery_page_indicator;
    private RelativeLayout rl_gallery_wrapper;
    private LocationGalleryImagesAdapter adapter;
    /**
     * The dot currently marked selected; onPageClick deselects it before selecting the new one,
     * and onPageScrolled also rewrites selection on every dot.
     */
    private ImageButton selectedPage;
    /**
     * Receives zoom and item clicks from the host; may be null.
     */
    private CustomGallerySliderViewListener listener;
    View.OnClickListener onPageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedPage != null) {
                selectedPage.setSelected(false);
            }
            selectedPage = (ImageButton) v;
            selectedPage.setSelected(true);
            // The dot's tag holds its page index as a string, set in loadGallery; for example, tag
            // "2" scrolls smoothly to page 2.
            gallery_images.setCurrentItem(Integer.valueOf(selectedPage.getTag().toString()), true);
            resetPageTimer();
        }
    };
    /**
     * Touch listener shared by the pager and every dot. Returning false leaves the event to the
     * view, so dot clicks and pager swipes still work.
     */
    View.OnTouchListener onGalleryTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stopPageTimer();
                    Log.d("CustomGallerySlider", "Action Down");
                    break;
                case MotionEvent.ACTION_UP:
                    resetPageTimer();
                    Log.d("CustomGallerySlider", "Action Up");
                    break;
            }
            return false;
        }
    };

    public CustomGallerySliderView(Context context) {
        super(context);
        init();
    }

    public CustomGallerySliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomGallerySliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the layout into a child wrapper; failures are logged and leave the view references
     * null.
     */
    private void init() {
        try {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rl_gallery_wrapper = (RelativeLayout) inflater.inflate(R.layout.milan_lib_ui_custom_gallery_slider_layout, this, false);
            addView(rl_gallery_wrapper);

            gallery_images = (ViewPager) rl_gallery_wrapper.findViewById(R.id.gallery_images);
            gallery_page_indicator = (LinearLayout) rl_gallery_wrapper.findViewById(R.id.gallery_page_indicator);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Custom Gallery Slider View Init", e.getMessage() != null ? e.getMessage() : "Null in init()");
        }

    }

    /**
     * Releases resources only if a gallery is loaded, stopping the timer so its onFinish no longer
     * moves pages after detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter != null) {
            stopPageTimer();
            adapter.remove_cachedImages();
            gallery_images.setAdapter(null);
            adapter = null;
        }
    }

    public LocationGalleryImagesAdapter getAdapter() {
        LocationGalleryImagesAdapter adapter = null;
        try {
            adapter = this.adapter;
        } catch (Exception e) {
        }
        return adapter;
    }

    public void loadGallery(LocationGalleryImagesAdapter adapter, CustomGallerySliderViewListener listener) {
        try {
            this.adapter = adapter;
            this.listener = listener;
            rl_gallery_wrapper.setVisibility(View.VISIBLE);
            // clearGallery hides the pages and dots; a new gallery shows them again.
            gallery_images.setVisibility(View.VISIBLE);
            gallery_page_indicator.setVisibility(View.VISIBLE);
            // Width and height are the wrapper's current size, which is 0 until the view has been
            // laid out.
            this.adapter.setSizeSpecs(new int[]{rl_gallery_wrapper.getWidth(), rl_gallery_wrapper.getHeight()});
            gallery_images.setAdapter(this.adapter);
            if (Build.VERSION.SDK_INT >= 9) {
                gallery_images.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
            gallery_page_indicator.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                ImageButton page_dot = new ImageButton(getContext());
                page_dot.setImageResource(R.drawable.gallery_page_dot);
                // The tag string is the page index read by onPageClick; the view id is also set to
                // the index.
                page_dot.setTag(String.valueOf(i));
                page_dot.setOnClickListener(onPageClick);
                page_dot.setOnTouchListener(onGalleryTouch);

                page_dot.setBackgroundColor(Color.TRANSPARENT);
                page_dot.setScaleType(ImageView.ScaleType.FIT_CENTER);

                page_dot.setId(i);

                int padding = Math.round(4 * getResources().getDisplayMetrics().density);
                page_dot.setPadding(padding, padding, padding, padding);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layout.gravity = Gravity.CENTER_VERTICAL;
                gallery_page_indicator.addView(page_dot, layout);
            }

            // The first dot starts selected to match the pager's first page. With zero pages there
            // is no dot, and the resulting exception lands in the catch, skipping the listeners
            // below.
            selectedPage = (ImageButton) gallery_page_indicator.getChildAt(0);
            selectedPage.setSelected(true);

            // A single page needs no dots, and resetPageTimer will not start the timer for it.
            if (adapter.getCount() == 1) {
                gallery_page_indicator.setVisibility(View.GONE);
            }
            adapter.setGalleryActionListener(new LocationGalleryImagesAdapter.GalleryActionListener() {
                @Override
                public void loadedImage(String urlKey, Drawable imageLoaded) {
                }

                @Override
                public void loadedFirstImage(String urlKey, Drawable imageLoaded) {
                    // Auto-advance begins only after the first image arrives, and only when there
                    // is more than one page.
                    if (getAdapter().getCount() > 1) resetPageTimer();
                }

                @Override
                public void zoomButtonClick(View btn) {
                    // The zoom button's tag is read as an Integer index into the adapter's URL
                    // list.
                    String url = (String) getAdapter().get_imageUrls().get((Integer) btn.getTag());
                    if (listener != null) {
                        listener.zoomButtonClick(url);
                    }
                }

                @Override
                public void imageItemClick(int index) {

                    if (listener != null) {
                        listener.galleryItemClick(index);
                    }
                }
            });
            gallery_images.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // A swipe or programmatic move restarts the six-second wait from the new page.
                    resetPageTimer();
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // All dots are cleared, then the one at position, the leftmost page visible
                    // during a scroll, is selected.
                    for (int i = 0; i < gallery_page_indicator.getChildCount(); i++) {
                        gallery_page_indicator.getChildAt(i).setSelected(false);
                    }
                    gallery_page_indicator.getChildAt(position).setSelected(true);

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            gallery_images.setOnTouchListener(onGalleryTouch);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Custom Gallery Slider", e.getMessage() != null ? e.getMessage() : "Null in LoadGallery");
        }

    }

    /**
     * Can be called before any gallery is loaded.
     */
    public void clearGallery() {
        stopPageTimer();
        gallery_images.setVisibility(View.INVISIBLE);
        gallery_page_indicator.setVisibility(View.GONE);
        gallery_images.setOnTouchListener(null);
        gallery_images.setOnPageChangeListener(null);
        gallery_page_indicator.removeAllViews();
        // Cached images are released before the adapter reference is dropped.
        if (adapter != null) adapter.remove_cachedImages();
        gallery_images.setAdapter(null);
        adapter = null;
    }

    /**
     * Goes through onPageClick so the dot, pager and timer update together; indexes at or past the
     * page count are ignored.
     */
    public void setSelectedIndex(int index) {
        if (gallery_images.getAdapter().getCount() > index) {
            onPageClick.onClick(gallery_page_indicator.getChildAt(index));
        }
    }

    /**
     * Always cancels the previous timer first, so repeated calls never leave two timers running.
     */
    public void resetPageTimer() {
        stopPageTimer();
        // Advances to the next page (wrapping to the first) after six seconds
        slideTimer = new CountDownTimer(6000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {
                    // Example with three pages: from page 2, nextPos is 3, which is not below the
                    // count of 3, so the first dot is clicked.
                    int nextPos = gallery_images.getCurrentItem() + 1;
                    if (gallery_images.getAdapter().getCount() > nextPos) {
                        onPageClick.onClick(gallery_page_indicator.getChildAt(nextPos));
                    } else onPageClick.onClick(gallery_page_indicator.getChildAt(0));
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Error on Finish Timer: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // onPageClick has already started a timer; this call cancels it and starts
                // another, keeping exactly one running.
                resetPageTimer();
            }
        };
        // With a null adapter or a single page, the timer is created but not started.
        if (gallery_images.getAdapter() != null && gallery_images.getAdapter().getCount() > 1) slideTimer.start();
    }

    public void stopPageTimer() {
        // slideTimer is null until the first reset, so there is nothing to cancel before then.
        if (slideTimer != null) slideTimer.cancel();
    }

    /**
     * Callbacks from the slider to its host: zoom receives the image URL, and item click receives
     * the page index.
     */
    public interface CustomGallerySliderViewListener {
        void zoomButtonClick(String url);

        void galleryItemClick(int index);
    }
}
