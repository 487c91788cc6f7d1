/*
 * Shows news events as list rows with a headline, start and end dates, the distance to the event's
 * first location and an image. The event list passed in is shared with the caller, and
 * setAllOfferActivities and addAllOfferActivities change it in place. Dates use a medium date-time
 * format in the app's locale, built once in the constructor. Images come from an in-memory table
 * keyed by the event's raw image url. The asynchronous loader callback fills that table, so an
 * image fetched once is shown again without loading it.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class OfferActivitiesAdapter extends ArrayAdapter<NewsEvent> {
	private ArrayList<NewsEvent> offerActivityList;
	private DateFormat df;



	/**
	 * Maps the raw url from get_image_url to its loaded drawable; entries are added only by the
	 * loader's success callback.
	 */
	private Hashtable<String, Drawable> cachedImages;

	
	private Activity _activity;

	/**
	 * The one Activity is both the adapter's context and the source of the application used for
	 * the locale and distances.
	 */
	public OfferActivitiesAdapter(Activity context, int textViewResourceId, ArrayList<NewsEvent> objects) {
		super(context, textViewResourceId, objects);

		//Save a reference to the list of events and the activity
		this.offerActivityList = objects;
		_activity = context;
		
		cachedImages = new Hashtable<String, Drawable>();
		df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ((MilanApp)_activity.getApplication()).getAppLocale());

	}


	/**
	 * The context goes to the base adapter, while the activity supplies resources, the inflater
	 * and the application.
	 */
	public OfferActivitiesAdapter(Context context, int textViewResourceId,
								  ArrayList<NewsEvent> objects, Activity activity) {

		super(context, textViewResourceId, objects);

		//Save a reference to the list of events
		this.offerActivityList = objects;
		_activity = activity;
		
		cachedImages = new Hashtable<String, Drawable>();

		df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ((MilanApp)_activity.getApplication()).getAppLocale());
	}


	public void setAllOfferActivities(ArrayList<NewsEvent> newsEvents) {
		// Clearing and refilling in place keeps the adapter and caller on the same list; cached
		// images are kept.
		offerActivityList.clear();
		offerActivityList.addAll(newsEvents);
		notifyDataSetChanged();		
	}


	public void addAllOfferActivities(ArrayList<NewsEvent> newsEvents) {
		offerActivityList.addAll(newsEvents);
		notifyDataSetChanged();		
	}


	private static class ViewHolder {
		public TextView toptext;
		public TextView bottomtext;
		public TextView distance;
		public ImageView image;
		public ImageView ivDeal;
		public ProgressBar pbLoader;
		public ImageView imgDivider;
	}


	@Override
	public NewsEvent getItem(int position) {
		return (offerActivityList != null && offerActivityList.size() < position) ? offerActivityList.get(position) : super.getItem(position);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final NewsEvent ne = (NewsEvent) offerActivityList.get(position);

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) _activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = vi.inflate(R.layout.milan_lib_ui_list_item_news_event, null);
		}

		if (ne != null) {
			ViewHolder holder = new ViewHolder();
			holder.toptext = (TextView) convertView.findViewById(R.id.toptext);
			holder.bottomtext = (TextView) convertView.findViewById(R.id.bottomtext);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.image = (ImageView) convertView.findViewById(R.id.icon);
			holder.ivDeal = (ImageView) convertView.findViewById(R.id.ivDeal);
			holder.imgDivider = (ImageView) convertView.findViewById(R.id.imgDivider);
			holder.pbLoader = (ProgressBar) convertView.findViewById(R.id.pbLoader);

			// The holder and the event are attached to the row under these resource keys so other
			// code can read them from the view.
			convertView.setTag(R.integer.VIEW_OBJECT, holder);
			convertView.setTag(R.integer.LOC_OBJECT, ne);

			//Title
			holder.toptext.setText(ne.get_headline());

			// Stays 0 when the event has no usable first location, which shows as "0.00".
			float distance = 0;
			
			//Distance from current location
			if (ne.get_locations() != null && ne.get_locations().isEmpty() != true && ne.get_locations().get(0) != null) {
				BasicLocation el = (BasicLocation) ne.get_locations().get(0);

				// Uses a different string resource from the location list: "EN" gets miles and any
				// other value gets kilometres.
				if (_activity.getString(R.string.locale).contentEquals("EN")) {
					distance = LocationUtil.getDistanceInMilesToPoint(el.get_lat(),
							el.get_lng(), (MilanApp) _activity.getApplication());
				} else {
					distance = LocationUtil.getDistanceInKilometersToPoint(el.get_lat(),
							el.get_lng(), (MilanApp) _activity.getApplication());
				}
			}

			// "----" stays when the date is missing or the formatter rejects it.
			String startTime = "----";
			try {
				// df was built in the constructor, so every row shares one formatter.
				startTime = df.format(ne.get_active_start_date());
			} catch (Exception e) {

			}


			String endTime = "----";
			try {
				endTime = df.format(ne.get_active_end_date());
			} catch (Exception e) {
			}

			//Start date and End date
			holder.bottomtext.setText(_activity.getString(R.string.starts) + ": " + startTime + "\n" + _activity.getString(R.string.ends) + ": " + endTime);


			String s_distance = String.format("%.2f", distance);
			holder.distance.setText(s_distance + " " + _activity.getString(R.string.unit_small));

			String url = ne.get_image_url();
			if ( url != null) {
				
				// On a cache hit the drawable is shown at once, with no loader and no spinner.
				if(cachedImages.containsKey(url)) {
            		holder.image.setImageDrawable(cachedImages.get(url));
            		holder.image.setVisibility(View.VISIBLE);
            		holder.pbLoader.setVisibility(View.INVISIBLE);
            	} else {			
            		if(url != null && !url.contentEquals("") ) {
            			// A url without an http or https scheme anywhere in it is treated as
            			// relative and prefixed with the API base url; for example, "/img/a.png"
            			// becomes the base url followed by "/img/a.png".
            			if(!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://")) {
            				url = MilanApp.getInstance().getApiUrl()+ne.get_image_url();
            			}

            			// A new loader binds each row's image view and fetches asynchronously,
            			// reporting through the callbacks below.
            			ImageLoader loader = new ImageLoader();
            			loader.bind(holder.image, url, new ImageLoader.Callback() {

							@Override
							public void onImageLoaded(ImageView view, String url) {
								// Stores the drawable under the raw url rather than the expanded
								// one, because the cache lookup above uses the raw url.
								cachedImages.put(ne.get_image_url(), view.getDrawable());

								view.setVisibility(View.VISIBLE);
								view.startAnimation(AnimationUtils.loadAnimation(_activity, android.R.anim.fade_in));
								((View) view.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
							}

							@Override
							public void onImageError(ImageView view, String url, Throwable error) {
								// On failure the view shows the no-image drawable and the spinner
								// is hidden, so the row does not stay in a loading state.
								view.setVisibility(View.VISIBLE);
								((View) view.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
								if (android.os.Build.VERSION.SDK_INT < 21) {
									view.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_no_image));
								} else {
									view.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_no_image, getContext().getTheme()));
								}
							}
            				
						});
            			
            			// Until the callback runs, the image is hidden behind the spinner and
            			// reset to the placeholder, so a recycled row does not show the previous
            			// event's picture.
            			holder.image.setVisibility(View.INVISIBLE);
            			holder.pbLoader.setVisibility(View.VISIBLE);
            			if (android.os.Build.VERSION.SDK_INT < 21) {holder.image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_no_image)); }
						else {holder.image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_no_image, getContext().getTheme())); }
            		} else {
						// An empty url gets the placeholder directly, without starting a load.
						if (android.os.Build.VERSION.SDK_INT < 21) {holder.image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_no_image)); }
						else {holder.image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_no_image, getContext().getTheme())); }
            		}
            	}
				
			} else {
				if (android.os.Build.VERSION.SDK_INT < 21) {holder.image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_no_image)); }
				else {holder.image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_no_image, getContext().getTheme())); }
			}
			
			// Events never show the deal badge or the divider.
			holder.ivDeal.setVisibility(View.GONE);
			holder.imgDivider.setVisibility(View.GONE);
		}

		convertView.startAnimation(AnimationUtils.loadAnimation(_activity,
				android.R.anim.fade_in));
		return convertView;
	}

	
}
