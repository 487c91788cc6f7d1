/*
 * Binds GuideLocation objects to list rows that show a name, a two-line address, the distance from
 * the user and an icon. The adapter shares its ArrayList with ArrayAdapter, so setAllGuides and
 * addAllGuides change the data in place and then call notifyDataSetChanged. getView reuses
 * convertView when given one and fills a ViewHolder. It then either shows a cached drawable or
 * starts an ImageLoader request, whose callbacks store the drawable in cachedImages and hide the
 * row's progress bar. Rows with no icon URL, rows still loading and failed loads all show the same
 * default drawable.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class GuideListAdapter extends ArrayAdapter<GuideLocation> {

    /**
     * Same ArrayList instance that is handed to the superclass, so edits made here are also what
     * ArrayAdapter sees.
     */
    private ArrayList<GuideLocation> guideList;
    private Activity _activity;
    /**
     * Drawables keyed by the icon URL as stored on the GuideLocation, before any base URL is
     * prepended. The load callback fills it, and it survives setAllGuides.
     */
    private Hashtable<String, Drawable> cachedImages;

    public GuideListAdapter(Activity activity, int textViewResourceId, ArrayList<GuideLocation> objects) {
        super(activity, textViewResourceId, objects);
        guideList = objects;
        _activity = activity;
        cachedImages = new Hashtable<String, Drawable>();
    }

    /**
     * Clears and then refills the shared list, so guides must not be guideList itself: addAll on a
     * list that was just cleared adds nothing.
     */
    public void setAllGuides(ArrayList<GuideLocation> guides) {
        guideList.clear();
        guideList.addAll(guides);
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing entries, which keep their positions.
     */
    public void addAllGuides(ArrayList<GuideLocation> guides) {
        guideList.addAll(guides);
        notifyDataSetChanged();
    }

    @Override
    public GuideLocation getItem(int position) {
        // A non-empty list is indexed directly, while a null or empty list defers to
        // ArrayAdapter.getItem.
        if (guideList != null && guideList.size() > 0) {
            return guideList.get(position);
        }
        return super.getItem(position);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // The list is indexed before any check, so position must be below its size.
        final GuideLocation gl = guideList.get(position);
        // Reuses a recycled row when the ListView offers one, and inflates only when convertView
        // is null.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.milan_lib_ui_list_item_location, parent, false);
        }
        if (gl != null) {
            ViewHolder mViewHolder = new ViewHolder();
            mViewHolder.toptext = (TextView) convertView.findViewById(R.id.toptext);
            mViewHolder.bottomtext = (TextView) convertView.findViewById(R.id.bottomtext);
            mViewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
            mViewHolder.image = (ImageView) convertView.findViewById(R.id.icon);
            mViewHolder.ivDeal = (ImageView) convertView.findViewById(R.id.ivDeal);
            mViewHolder.imgDivider = (ImageView) convertView.findViewById(R.id.imgDivider);
            mViewHolder.pbLoader = (ProgressBar) convertView.findViewById(R.id.pbLoader);
            // Keyed tags store the holder and the location on the row so they can be read back
            // from the view. The keys are resource ids, as setTag(int, Object) requires.
            convertView.setTag(R.integer.VIEW_OBJECT, mViewHolder);
            convertView.setTag(R.integer.LOC_OBJECT, gl);

            mViewHolder.toptext.setText(gl.get_name());
            // Example: address1 1 Main St, city Springfield, state IL and zip 62701 give 1 Main
            // St, then a newline, then Springfield, IL 62701.
            String address = "";
            address += gl.get_address1();
            address += "\n";
            address += gl.get_city();
            address += ", ";
            address += gl.get_state();
            address += " ";
            address += gl.get_zip();
            mViewHolder.bottomtext.setText(address);

            float distance = 0.0f;

            // A locale string of exactly EN selects miles, and any other value selects kilometres.
            // Both helpers cast the activity's application to MilanApp, so it must be that class.
            if (_activity.getString(R.string.locale).contentEquals("EN")) {
                distance = LocationUtil.getDistanceInMilesToPoint(gl.get_lat(), gl.get_lng(),
                        (MilanApp) _activity.getApplication());
            } else {
                distance = LocationUtil.getDistanceInKilometersToPoint(gl.get_lat(), gl.get_lng(),
                        (MilanApp) _activity.getApplication());
            }

            // Formats to two decimals, so 1.234 becomes 1.23, followed by a space and the
            // unit_small string.
            mViewHolder.distance.setText(String.format("%.2f", distance) + " " + _activity.getString(R.string.unit_small));

            String url = gl.get_icon_url();
            if (url != null && !url.contentEquals("")) {
                // A cached drawable is shown at once with the spinner hidden, and the loader is
                // skipped.
                if (cachedImages.containsKey(url)) {
                    mViewHolder.image.setImageDrawable(cachedImages.get(url));
                    mViewHolder.image.setVisibility(View.VISIBLE);
                    mViewHolder.pbLoader.setVisibility(View.INVISIBLE);
                } else {
                    // Relative icon paths are resolved against the API base URL
                    if (!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://")) {
                        url = MilanApp.getInstance().getApiUrl() + gl.get_icon_url();
                    }
                    ImageLoader mImageLoader = new ImageLoader();

                    mImageLoader.bind(mViewHolder.image, url, new ImageLoader.Callback() {

                        @Override
                        public void onImageLoaded(ImageView view, String url) {
                            // Caches under gl.get_icon_url(), the unresolved URL. This matches the
                            // lookup above, which runs before the base URL is prepended.
                            cachedImages.put(gl.get_icon_url(), view.getDrawable());

                            view.setVisibility(View.VISIBLE);
                            // The spinner is found through the image's parent rather than the
                            // holder, so it must sit inside that parent view.
                            view.startAnimation(AnimationUtils.loadAnimation(_activity, android.R.anim.fade_in));
                            ((View) view.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onImageError(ImageView view, String url, Throwable error) {
                            // A failed load still shows the image view, now holding the default
                            // drawable, and hides the spinner.
                            view.setVisibility(View.VISIBLE);
                            ((View) view.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
                            // The themed getDrawable overload exists only from API 21, so older
                            // versions use the one-argument form, here and in the two branches
                            // below.
                            if (Build.VERSION.SDK_INT < 21) {
                                view.setImageDrawable(_activity.getResources().getDrawable(
                                        R.drawable.milan_lib_ui_location_default_small));
                            } else {
                                view.setImageDrawable(_activity.getResources().getDrawable(
                                        R.drawable.milan_lib_ui_location_default_small, getContext().getTheme()));
                            }

                        }
                    });

                    // While loading, the default drawable is set but kept INVISIBLE and the
                    // spinner is shown. onImageLoaded makes the image visible again.
                    mViewHolder.image.setVisibility(View.INVISIBLE);
                    mViewHolder.pbLoader.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT < 21) {
                        mViewHolder.image.setImageDrawable(_activity.getResources().getDrawable(
                                R.drawable.milan_lib_ui_location_default_small));
                    } else {
                        mViewHolder.image.setImageDrawable(_activity.getResources().getDrawable(
                                R.drawable.milan_lib_ui_location_default_small, getContext().getTheme()));
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT < 21) {
                    mViewHolder.image.setImageDrawable(_activity.getResources().getDrawable(
                            R.drawable.milan_lib_ui_location_default_small));
                } else {
                    mViewHolder.image.setImageDrawable(_activity.getResources().getDrawable(
                            R.drawable.milan_lib_ui_location_default_small, getContext().getTheme()));
                }
            }

            // The deal badge and divider are hidden on every row of this adapter.
            mViewHolder.ivDeal.setVisibility(View.GONE);
            mViewHolder.imgDivider.setVisibility(View.GONE);
        }

        // Every returned row fades in, whether recycled or new.
        Animation b = AnimationUtils.loadAnimation(_activity, android.R.anim.fade_in);
        convertView.startAnimation(b);
        return convertView;
    }

    /**
     * Not read back through getTag here. Each getView call builds a new holder and stores it under
     * VIEW_OBJECT.
     */
    private static class ViewHolder {
        public TextView toptext;
        public TextView bottomtext;
        public ImageView image;
        public ImageView ivDeal;
        public ImageView imgDivider;
        public TextView distance;
        public ProgressBar pbLoader;
    }

}
