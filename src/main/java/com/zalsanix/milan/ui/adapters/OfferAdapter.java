/*
 * Turns a list of Offer objects into list rows in one of two layouts, chosen once by which
 * constructor is used. getView sends each row to buildSuperOfferListItem or buildOfferListItem,
 * and both inflate a fresh view every time. In edit mode the adapter keeps a set of selected offer
 * ids as decimal strings, shared by the setters, getters and row checkboxes. Checkbox listeners
 * feed back into setOfferSelected, and bulk changes call notifyDataSetChanged so rows redraw. The
 * offer list is the same object handed to ArrayAdapter, so changes made through this class are
 * seen by the superclass too.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class OfferAdapter extends ArrayAdapter<Offer> {
	private static final String LOG_KEY = "Offer Adapter";

	/**
	 * The same list object given to the superclass; getCount, getItem and getView read it
	 * directly.
	 */
	private ArrayList<Offer> offersList;
	private Activity activity;
	private boolean isOnlySection;
	private boolean isEditing;
	/**
	 * Ids are stored as String.valueOf(offer.getId()), and every lookup builds the key the same
	 * way, so a match needs an identical string.
	 */
	private ArrayList<String> selectedOffers;
	/**
	 * When true, rows hide the distance and show an expiry date or subheading in the bottom text
	 * instead.
	 */
	private boolean isLocShowList;
	/**
	 * When null, rows attach their own listener, which casts the activity to
	 * FavoriteOffersListActivity.
	 */
	private CompoundButton.OnCheckedChangeListener _checkedListener;
	/**
	 * Only the second constructor sets this, so only that constructor produces the image-bearing
	 * layout.
	 */
	private boolean _use_super_offer_item;
	private View.OnClickListener _addToListListener;
	/**
	 * Keyed by the offer's raw image url before any API prefix is added; only the second
	 * constructor creates it, and only the super layout path reads it.
	 */
	private Hashtable<String, Drawable> cachedImages;
	/**
	 * Read only in the super layout, where true hides the add-to-list bar.
	 */
	private boolean isFavorites;

	public OfferAdapter(Activity parentActivity, int textViewResourceId, ArrayList<Offer> offers, boolean locShow, CompoundButton.OnCheckedChangeListener checkedListener) {
		super(parentActivity, textViewResourceId, offers);
		offersList = offers;
		activity = parentActivity;
		isLocShowList = locShow;
		selectedOffers = new ArrayList<String>();
		_checkedListener = checkedListener;
		_use_super_offer_item = false;
	}

	/**
	 * The only constructor that creates the image cache, stores the add-to-list listener and turns
	 * on the super layout.
	 */
	public OfferAdapter(Activity parentActivity, int textViewResourceId, ArrayList<Offer> offers, boolean locShow, boolean favorites, CompoundButton.OnCheckedChangeListener checkedListener, View.OnClickListener add_to_list_listener) {
		super(parentActivity, textViewResourceId, offers);
		offersList = offers;
		activity = parentActivity;
		isLocShowList = locShow;
		selectedOffers = new ArrayList<String>();
		_checkedListener = checkedListener;
		_addToListListener = add_to_list_listener;
		cachedImages = new Hashtable<String, Drawable>();
		_use_super_offer_item = true;
		isFavorites=favorites;
	}

	/**
	 * Takes the adapter context and the activity separately, and sets no checkbox listener, so
	 * rows fall back to the internal one.
	 */
	public OfferAdapter(Context context, int textViewResourceId, ArrayList<Offer> offers, Activity parentActivity, boolean locShow) {
		super(context, textViewResourceId, offers);
		offersList = offers;
		activity = parentActivity;
		isLocShowList = locShow;
		selectedOffers = new ArrayList<String>();
		_use_super_offer_item = false;
	}

	/**
	 * @param isSectionOnly the isOnlySection to set
	 */
	public void setIsOnlySection(boolean isSectionOnly) {
		this.isOnlySection = isSectionOnly;
	}

	/**
	 * @param offers The list of offers to set as all offers
	 */
	public void setAllOffers(ArrayList<Offer> offers) {
		// Clears first, so passing the adapter's own list leaves it empty; unlike addAllOffers
		// this does not call notifyDataSetChanged.
		offersList.clear();
		offersList.addAll(offers);
	}

	/**
	 * @param offers The offers to append to the list
	 */
	public void addAllOffers(ArrayList<Offer> offers) {
		offersList.addAll(offers);
		notifyDataSetChanged();
	}

	/**
	 * @param isInEditMode whether the list is in edit mode
	 */
	public void setEditMode(boolean isInEditMode) {
		isEditing = isInEditMode;
		notifyDataSetChanged();
	}

	/**
	 * @param id the offer id
	 * @param isSelected whether the offer is selected; ignored outside edit mode
	 */
	public void setOfferSelected(String id, boolean isSelected) {
		// Outside edit mode the call does nothing; it also does not redraw rows.
		if (isEditing) {
			if (isSelected) {
				if (!selectedOffers.contains(id)) {
					selectedOffers.add(id);
				}
			} else {
				selectedOffers.remove(id);
			}
		}
	}

	public void setAllOffersSelected(boolean isSelected) {
		if (isEditing) {
			// Adds every offer id not already present, so repeated calls keep no duplicates.
			if (isSelected) {
				for (Offer offer : offersList) {
					if (!selectedOffers.contains(String.valueOf(offer.getId()))) {
						selectedOffers.add(String.valueOf(offer.getId()));
					}
				}
			} else {
				// Clears only when every offer is selected; with 5 offers and 3 selected, the
				// selection stays as it is.
				if (selectedOffers.size() == offersList.size()) {
					selectedOffers.clear();
				}
			}
			notifyDataSetChanged();
		}
	}

	public ArrayList<Offer> getAllOffers() {
		return offersList;
	}

	public ArrayList<String> getSelectedOffers() {
		return selectedOffers;
	}

	public void setSelectedOffers(ArrayList<String> list) {
		// Each given id is checked against every offer, and ids that match no offer are dropped.
		for (String str_id : list) {
			for (Offer offer : offersList) {
				// Integer.valueOf throws NumberFormatException for an id that is not numeric. An
				// id already selected is not added again, and this is not limited to edit mode.
				if (offer.getId() == Integer.valueOf(str_id) && !selectedOffers.contains(str_id)) {
					selectedOffers.add(str_id);
					Log.d("OfferAdapter.setSelectedOffers", "Offer Selected: " + str_id);
				}
			}
		}
		notifyDataSetChanged();
	}

	public boolean getIsOfferSelected(String id) {
		// Plain string comparison, so the id must be in the same decimal form used when it was
		// stored.
		return selectedOffers.contains(id);
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return offersList.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getItem(int)
	 */
	@Override
	public Offer getItem(int i) {
		// Gives null for an empty list; for a non-empty list an index out of range still throws.
		return offersList != null && !offersList.isEmpty() ? offersList.get(i) : null;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// Both branches return the superclass count and differ only in the log message.
		int count;
		if (isOnlySection) {
			count = super.getViewTypeCount();
			Log.i(LOG_KEY, "getViewTypeCount(): isOnlySection=true, Return:" + count);
		} else {
			count = super.getViewTypeCount();
			Log.i(LOG_KEY, "getViewTypeCount(): isOnlySection=false, Return:" + count);
		}
		return count;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null entry leaves convertView as passed in, which may be null.
		Offer offer = offersList.get(position);
		if (offer != null) {
			if(_use_super_offer_item){
				convertView = buildSuperOfferListItem(convertView, offer, parent);
			}else{
				convertView = buildOfferListItem(convertView, offer, parent);
			}
		}
		return convertView;
	}

	/**
	 * Builds an offer list item view, defining its layout and contents using a view holder pattern
	 * @param convertView Not reused; a new view is always inflated
	 * @param offer The offer held by this item
	 * @param parent The parent ViewGroup
	 * @return The fully built and populated View
	 */
	private View buildOfferListItem(View convertView, final Offer offer, ViewGroup parent) {
		final OfferViewHolder viewHolder = new OfferViewHolder();
		// Timed only when getTimed() is exactly "true", case sensitive; null counts as not timed.
		boolean isTimed = offer.getTimed() != null ? offer.getTimed().contentEquals("true") : false;

		// Timed rows outside edit mode use the countdown layout, which has no checkbox, so
		// viewHolder.checkBox stays null on this path.
		if (isTimed && !isEditing) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.milan_lib_ui_list_item_limited_time_offer, parent, false);

			viewHolder.toptext = (TextView) convertView.findViewById(R.id.toptext);
			viewHolder.bottomtext = (TextView) convertView.findViewById(R.id.bottomtext);
			viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
			viewHolder.timeleftvalue = (TextView) convertView.findViewById(R.id.timeleftvalue);
			convertView.setTag(viewHolder);

			// Needs a non-null end date for timed offers. The first three array entries are
			// zero-padded, e.g. {1, 5, 9} becomes "01:05:09".
			Long[] time_left = DateTimeFormatterUtil.getTimeLeft(offer.getActive_end_date().getTimeInMillis());
			viewHolder.timeleftvalue.setText(String.format("%02d:%02d:%02d", time_left[0], time_left[1], time_left[2]));
		}else {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.milan_lib_ui_list_item_offer, parent, false);
			if (isTimed) {
				// Timed offers in edit mode lose the countdown layout and are marked instead by a
				// translucent background tint.
				convertView.setBackgroundColor(0x55FF5555);
			}
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.ckbSelected);
			viewHolder.toptext = (TextView) convertView.findViewById(R.id.toptext);
			viewHolder.bottomtext = (TextView) convertView.findViewById(R.id.bottomtext);
			viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
			convertView.setTag(viewHolder);

			if (isEditing) {
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				// The checked state is set while the new view has no listener yet, so this does
				// not fire setOfferSelected; the listener is attached after it.
				viewHolder.checkBox.setChecked(getIsOfferSelected(String.valueOf(offer.getId())));
			} else {
				viewHolder.checkBox.setVisibility(View.GONE);
			}

			if(_checkedListener==null){
				// Updates the selection, then tells the activity whether all offers are now
				// selected; the cast throws ClassCastException if the activity is another type.
				viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						setOfferSelected(String.valueOf(offer.getId()), isChecked);
						// With 4 offers and 4 selected, the activity gets
						// checkSelectAll(isChecked, true); any other count sends (false, false).
						if (selectedOffers.size() == offersList.size()) {
							((FavoriteOffersListActivity) activity).checkSelectAll(isChecked, true);
						} else {
							((FavoriteOffersListActivity) activity).checkSelectAll(false, false);
						}
					}
				});	
			} else {
				viewHolder.checkBox.setOnCheckedChangeListener(_checkedListener);
			}

			// A shared outside listener can read the offer from the checkbox tag to tell which row
			// changed.
			viewHolder.checkBox.setTag(offer);
		}

		viewHolder.toptext.setText(offer.getHeadline());
		// The unit_small string resource picks the unit: exactly "km" uses kilometres, anything
		// else miles.
		if (!isLocShowList) {
			viewHolder.bottomtext.setText(offer.getLocation_name());
			float distance = 0;
			String unit_small = activity.getResources().getString(R.string.unit_small);
			if (unit_small.equals("km")) {
				distance = LocationUtil.getDistanceInKilometersToPoint(offer.getLocation_lat(), offer.getLocation_lng(), ((MilanApp) activity.getApplication()));
			} else {
				distance = LocationUtil.getDistanceInMilesToPoint(offer.getLocation_lat(), offer.getLocation_lng(), ((MilanApp) activity.getApplication()));
			}
			StringBuffer sb = new StringBuffer();
			// Two decimals in the default locale, e.g. 3.456 km becomes "3.46 km"; some locales
			// use a comma separator.
			sb.append(String.format("%.2f", distance));
			sb.append(' ');
			sb.append(unit_small);
			viewHolder.distance.setText(sb.toString());
		} else {
			viewHolder.distance.setVisibility(View.GONE);
			// Fallback order for the bottom text: expiry date, then a non-empty subheading, then
			// dashes.
			if (offer.getActive_end_date() != null) {
				viewHolder.bottomtext.setText(("EXP: " + offer.getActive_end_date_string()));
			} else {
				if (offer.getSubheading() != null && offer.getSubheading().length() > 0) {
					viewHolder.bottomtext.setText((offer.getSubheading()));
				} else {
					viewHolder.bottomtext.setText("-----");
				}
			}
		}
		return convertView;
	}

	/**
	 * Builds an offer list item view, defining its layout and contents using a view holder pattern
	 * @param convertView Not reused; a new view is always inflated
	 * @param offer The offer held by this item
	 * @param parent The parent ViewGroup
	 * @return The fully built and populated View
	 */
	private View buildSuperOfferListItem(View convertView, final Offer offer, ViewGroup parent) {
		final SuperOfferViewHolder viewHolder = new SuperOfferViewHolder();

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.milan_lib_ui_list_item_offer_super, parent, false);
		viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.ckbSelected);
		viewHolder.offer_image = (ImageView) convertView.findViewById(R.id.offer_image);
		viewHolder.pbLoader = (ProgressBar) convertView.findViewById(R.id.offer_img_loader);
		viewHolder.toptext = (TextView) convertView.findViewById(R.id.toptext);
		viewHolder.bottomtext = (TextView) convertView.findViewById(R.id.bottomtext);
		viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
		viewHolder.expiration_text = (TextView) convertView.findViewById(R.id.expiration_text);
		viewHolder.ly_bottom_offer_content = (RelativeLayout) convertView.findViewById(R.id.ly_bottom_offer_content);
		viewHolder.img_add_to_fav = (ImageView) convertView.findViewById(R.id.img_add_to_fav);
		viewHolder.lbl_add_to_fav = (TextView)convertView.findViewById(R.id.lbl_add_to_fav);
		convertView.setTag(viewHolder);

		// Edit mode swaps the offer image for the selection checkbox.
		if (isEditing) {
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.checkBox.setChecked(getIsOfferSelected(String.valueOf(offer.getId())));
			viewHolder.offer_image.setVisibility(View.GONE);

			// Same selection logic and activity cast as the plain layout's internal listener.
			if(_checkedListener==null){
				viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						setOfferSelected(String.valueOf(offer.getId()), isChecked);
						if (selectedOffers.size() == offersList.size()) {
							((FavoriteOffersListActivity) activity).checkSelectAll(isChecked, true);
						} else {
							((FavoriteOffersListActivity) activity).checkSelectAll(false, false);
						}
					}
				});	
			} else {
				viewHolder.checkBox.setOnCheckedChangeListener(_checkedListener);
			}
			viewHolder.checkBox.setTag(offer);
		} else {
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.offer_image.setVisibility(View.VISIBLE);

			// Null or empty urls get the placeholder, a cached url reuses its drawable, and
			// anything else starts an asynchronous load.
			String url = offer.getImageurl();
			if (url != null) {
				// The lookup uses the raw url, which matches the key later stored from
				// offer.getImageurl(), even for relative urls that get prefixed below.
				if (cachedImages.containsKey(url)) {
					viewHolder.offer_image.setImageDrawable(cachedImages.get(url));
				} else {
					if((url!=null)&&!url.contentEquals("")){
						// Relative image paths are resolved against the API url
						if(!(url.toLowerCase().contains("http://") || url.toLowerCase().contains("https://"))) {
							url=MilanApp.getInstance().getApiUrl() + url;
						}
						// A new loader is made for each row build, and the callbacks close over
						// this row's holder.
						ImageLoader imageLoader = new ImageLoader();
						imageLoader.bind(viewHolder.offer_image, url,
								new ImageLoader.Callback() {

							@Override
							public void onImageLoaded(ImageView imageView, String url) {
								// On success the spinner hides, the drawable is cached under the
								// raw url, and the image fades in.
								viewHolder.pbLoader.setVisibility(View.INVISIBLE);
								cachedImages.put(offer.getImageurl(), imageView.getDrawable());
								imageView.setVisibility(View.VISIBLE);
								imageView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
							}

							@Override
							public void onImageError(ImageView imageView, String url,Throwable error) {
								viewHolder.pbLoader.setVisibility(View.INVISIBLE);
								imageView.setVisibility(View.VISIBLE);
								// The two-argument getDrawable with a theme exists only from
								// Lollipop on, hence the version check.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
									imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_no_image));
								}else {
									imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_no_image, getContext().getTheme()));
								}
							}

						});
						// While loading, the image stays hidden with the placeholder behind it and
						// the spinner shows.
						viewHolder.offer_image.setVisibility(View.INVISIBLE);
						viewHolder.pbLoader.setVisibility(View.VISIBLE);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
							viewHolder.offer_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_no_image));
						}else {
							viewHolder.offer_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_no_image, getContext().getTheme()));
						}
					}else{
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
							viewHolder.offer_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_no_image));
						}else {
							viewHolder.offer_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_no_image, getContext().getTheme()));
						}
					}
				}
			}else{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
					viewHolder.offer_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_no_image));
				}else {
					viewHolder.offer_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_no_image, getContext().getTheme()));
				}
			}
		}

		viewHolder.toptext.setText(offer.getHeadline());
		// Unlike the plain layout, the bottom text is the subheading in both modes; only the
		// distance depends on isLocShowList.
		if (!isLocShowList) {
			viewHolder.bottomtext.setText(offer.getSubheading());
			float distance = 0;
			String unit_small = activity.getResources().getString(R.string.unit_small);
			if (unit_small.equals("km")) {
				distance = LocationUtil.getDistanceInKilometersToPoint(offer.getLocation_lat(), offer.getLocation_lng(), ((MilanApp) activity.getApplication()));
			} else {
				distance = LocationUtil.getDistanceInMilesToPoint(offer.getLocation_lat(), offer.getLocation_lng(), ((MilanApp) activity.getApplication()));
			}
			StringBuffer sb = new StringBuffer();
			sb.append(String.format("%.2f", distance));
			sb.append(' ');
			sb.append(unit_small);
			viewHolder.distance.setText(sb.toString());
		} else {
			viewHolder.distance.setVisibility(View.GONE);
			viewHolder.bottomtext.setText(offer.getSubheading());
		}

		// Long date style in the app's locale, not the device default.
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, ((MilanApp)activity.getApplication()).getAppLocale());
		Calendar date = offer.getActive_end_date();
		if (date != null) {
			// No end date shows dashes instead of an expiry line.
			viewHolder.expiration_text.setText((activity.getString(R.string.offer_show_expires_text) + ": " + df.format(date.getTime())));
		} else {
			viewHolder.expiration_text.setText("-----");
		}
		
		if(!isFavorites){
			// Compares string forms, so saved ids of any type match when their text equals the
			// offer id; the scan does not stop at the first match.
			boolean has_id=false;
			String offer_id = String.valueOf(offer.getId());
			Object[] ids = SavedOffersPersistor.getAllIds(MilanApp.getInstance()).toArray();
			for(Object o:ids){
				if(String.valueOf(o).contentEquals(offer_id)){
					has_id=true;
				}
			}
			// Both branches attach the same click listener; only the icon, the label and the
			// selected state show whether the offer is already saved.
			if (!has_id) {
				viewHolder.ly_bottom_offer_content.setOnClickListener(_addToListListener);
				viewHolder.img_add_to_fav.setImageResource(R.drawable.jp_fav_star_icon);
				viewHolder.lbl_add_to_fav.setText(R.string.coupon_add_to_shopping_list);
			}else{
				viewHolder.ly_bottom_offer_content.setOnClickListener(_addToListListener);
				viewHolder.img_add_to_fav.setImageResource(R.drawable.jp_fav_star_icon_added);
				viewHolder.lbl_add_to_fav.setText(R.string.coupon_added_to_shopping_list);
			}
			viewHolder.ly_bottom_offer_content.setSelected(has_id);
			// The listener can read the offer id string from the tag to know which offer to add.
			viewHolder.ly_bottom_offer_content.setTag(offer_id);
		}else{
			// Favorites rows hide the add-to-list bar completely.
			viewHolder.ly_bottom_offer_content.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds the plain row's views; timeleftvalue is set only in the countdown layout and checkBox
	 * only in the normal one.
	 */
	private static class OfferViewHolder {
		public TextView toptext;
		public TextView bottomtext;
		public TextView distance;
		public TextView timeleftvalue;
		public CheckBox checkBox;
	}

	/**
	 * Holds the image row's views, including the spinner and the add-to-list bar controls.
	 */
	private static class SuperOfferViewHolder {
		public TextView toptext;
		public TextView bottomtext;
		public TextView distance;
		public TextView expiration_text;
		public ImageView offer_image;
		public CheckBox checkBox;
		public ProgressBar pbLoader;
		public RelativeLayout ly_bottom_offer_content;
		public ImageView img_add_to_fav;
		public TextView lbl_add_to_fav;
	}
}
