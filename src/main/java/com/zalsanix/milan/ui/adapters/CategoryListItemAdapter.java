/*
 * Binds a list of Category objects to list rows that show each category's name and an icon.
 * getView inflates a fresh row for each position, gathers its views in a ViewHolder, then picks
 * the icon. Three fixed negative ids map to bundled drawables. Other categories load their icon
 * URL asynchronously through ImageLoader, whose callbacks swap a progress bar for the image.
 * setCategoryList replaces the list, clears the drawable cache and triggers a redraw, and getCount
 * and getItem read that same field so they stay in step with it.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.ui.R;

import java.util.Hashtable;
import java.util.List;

public class CategoryListItemAdapter extends ArrayAdapter<Category> {

    /**
     * Data shown by the adapter. getCount, getItem and getView read this field rather than the
     * list held by ArrayAdapter, so setCategoryList can swap it without changing the list passed
     * to the superclass.
     */
    private List<Category> categoryList;
    /**
     * Drawables keyed by the icon URL exactly as stored on the Category. When a key is present,
     * getView shows that drawable instead of starting a load; setCategoryList empties it.
     */
    private Hashtable<String, Drawable> categoryImageCache;
    /**
     * Activity that supplies the inflater service, resources and animations in getView and in its
     * load callbacks.
     */
    private Activity activity;

    /**
     * Uses the activity both as the adapter context and as the source of the inflater and
     * resources.
     */
    public CategoryListItemAdapter(Activity context, int textViewResourceId, List<Category> menuList) {
        super(context, textViewResourceId, menuList);
        this.categoryList = menuList;
        this.activity = context;

        categoryImageCache = new Hashtable<String, Drawable>();
    }

    /**
     * Lets the adapter context differ from the activity used for inflation, resources and
     * animations.
     */
    public CategoryListItemAdapter(Context context, int textViewResourceId, List<Category> menuList, Activity activity) {
        super(context, textViewResourceId, menuList);
        this.categoryList = menuList;
        this.activity = activity;

        categoryImageCache = new Hashtable<String, Drawable>();
    }

    /**
     * Clears the cached icons before notifyDataSetChanged, so rows redrawn for the new list cannot
     * show drawables from the old one. A null list is accepted, and getCount then reports 0.
     */
    public void setCategoryList(List<Category> newList) {
        this.categoryList = newList;
        this.categoryImageCache.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categoryList != null ? categoryList.size() : 0;
    }

    @Override
    public Category getItem(int i) {
        // Returns null for a null or empty list instead of indexing it. For a non-empty list, an
        // out-of-range i goes straight to List.get.
        if (categoryList != null && !categoryList.isEmpty())
            return this.categoryList.get(i);
        return null;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowLine = null;
        // Indexes categoryList directly, so position must be below getCount().
        final Category category = this.categoryList.get(position);
        if (rowLine == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // rowLine starts as null, so a new row is inflated on every call rather than taking
            // convertView.
            rowLine = vi.inflate(R.layout.milan_lib_ui_list_item_category, parent, false);
        }
        ViewHolder mViewHolder = new ViewHolder();

        mViewHolder.categoryImage = (ImageView) rowLine.findViewById(R.id.category_image);
        mViewHolder.categoryText = (TextView) rowLine.findViewById(R.id.category_text);
        mViewHolder.categoryImageProgress = (ProgressBar) rowLine.findViewById(R.id.pb_category_image);

        if (category != null) {
            mViewHolder.categoryText.setText(category.getName());

            // The ids -1, -2 and -3 select bundled drawables, and every other id goes to the
            // remote icon path.
            switch (this.categoryList.get(position).getId()) {
                case -1:
                    // When app_name matches either of the two names, the category name set above
                    // is replaced by a fixed label. The icon is set in both cases.
                    if (getContext().getString(R.string.app_name).contentEquals("旅マルシェ")
                            || getContext().getString(R.string.app_name).contentEquals("Tabi Marche")) {
                        mViewHolder.categoryText.setText("得するマルシェ10");
                    }
                    mViewHolder.categoryImage.setImageResource(R.drawable.milan_lib_ui_list_small_top_ten);
                    mViewHolder.categoryImage.setVisibility(View.VISIBLE);
                    break;
                case -2:
                    mViewHolder.categoryImage.setImageResource(R.drawable.milan_lib_ui_list_small_alarm_clock);
                    mViewHolder.categoryImage.setVisibility(View.VISIBLE);
                    break;
                case -3:
                    mViewHolder.categoryImage.setImageResource(R.drawable.milan_lib_ui_list_smal_buzz_bee);
                    mViewHolder.categoryImage.setVisibility(View.VISIBLE);
                    break;
                default:
                    String url = category.getCategory_icon_url();
                    // A null or empty icon URL hides the image view as GONE, so the row collapses
                    // around the text.
                    if (category.getCategory_icon_url() != null && category.getCategory_icon_url().length() > 0) {
                        if (categoryImageCache.containsKey(category.getCategory_icon_url())) {
                            mViewHolder.categoryImage.setImageDrawable(categoryImageCache.get(category.getCategory_icon_url()));
                        } else {

                            // Relative icon paths are resolved against the API base URL
                            if (!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://")) {
                                // The check uses contains, so a URL with either scheme anywhere in
                                // it is left as is. Example: the path img/c.png becomes the API
                                // base URL followed directly by img/c.png, with no separator
                                // added.
                                url = MilanApp.getInstance().getApiUrl() + category.getCategory_icon_url();
                            }
                            ImageLoader mImageLoader = new ImageLoader();

                            // bind loads asynchronously. The callbacks run later and reach this
                            // row's views through the captured mViewHolder, which is why it must
                            // stay effectively final.
                            mImageLoader.bind(mViewHolder.categoryImage, url, new ImageLoader.Callback() {

                                @Override
                                public void onImageLoaded(ImageView view, String url) {
                                    mViewHolder.categoryImageProgress.setVisibility(View.GONE);
                                    view.setVisibility(View.VISIBLE);

                                    // Sizes the loaded icon to a 35 by 35 dp box with 6 dp side
                                    // margins, scaled by screen density. At density 2.0 that gives
                                    // 70 by 70 pixels and 12 pixel margins.
                                    float resSX = activity.getResources().getDisplayMetrics().density;
                                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(Math.round(35 * resSX),
                                            Math.round(35 * resSX));
                                    rl.setMargins(Math.round(6 * resSX), 0, Math.round(6 * resSX), 0);
                                    view.setLayoutParams(rl);
                                    // FIT_XY stretches the image to exactly that box, ignoring its
                                    // aspect ratio.
                                    view.setScaleType(ImageView.ScaleType.FIT_XY);
                                    view.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                                }

                                @Override
                                public void onImageError(ImageView view, String url, Throwable error) {
                                    // On failure both the image and the spinner leave the layout,
                                    // leaving only the text.
                                    view.setVisibility(View.GONE);
                                    mViewHolder.categoryImageProgress.setVisibility(View.GONE);
                                }
                            });

                            // Until a callback fires, the image is INVISIBLE, so it keeps its
                            // space while the spinner shows.
                            mViewHolder.categoryImage.setVisibility(View.INVISIBLE);
                            mViewHolder.categoryImageProgress.setVisibility(View.VISIBLE);
                        }
                    } else {

                        mViewHolder.categoryImage.setVisibility(View.GONE);
                    }
            }
        }

        // Every returned row fades in, including rows built for the special ids.
        Animation b = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        rowLine.startAnimation(b);
        return rowLine;
    }

    /**
     * Groups the three row views found in getView. It is not stored on the row, so the lookups
     * repeat on each call.
     */
    private static class ViewHolder {
        public ImageView categoryImage;
        public TextView categoryText;
        public ProgressBar categoryImageProgress;
    }
}
