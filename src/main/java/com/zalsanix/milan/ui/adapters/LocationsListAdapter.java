/*
 * Backs a list of locations with one row view per location, showing name, a locale-formatted
 * address, the distance from the current position, an icon and a deal badge. The adapter shares
 * its location list with the caller, so setAllLocations and addAllLocations change that same list
 * and then refresh the rows. Edit mode swaps the icon for a checkbox. The selection is kept as a
 * list of location ids in string form, and setLocationSelected and setAllLocationsSelected do
 * nothing unless edit mode is on. When no checked-change listener is given, each checkbox updates
 * the selection itself and tells the hosting SavedLocationsListActivity whether every location is
 * now selected.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.SavedLocationsListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationsListAdapter extends ArrayAdapter<Loc> {
	private List<Loc> locList;
    private Activity activity;
	private boolean isEditing;
	/**
	 * Ids of the selected locations as String.valueOf(loc.getId()), each held at most once;
	 * getSelectedLocations returns this same list object.
	 */
	private ArrayList<String> selectedLocations;
	/**
	 * When set, this listener goes on every row checkbox in place of the built-in one; only the
	 * four-argument constructor sets it.
	 */
	private CompoundButton.OnCheckedChangeListener _checkedListener;

	/**
	 * Groups the row's child views; getView fills a new one from the row on each call.
	 */
	private static class ViewHolder {
		public CheckBox ckbSelected;
		public TextView toptext;
		public TextView bottomtext;
		public TextView distance;
		public ImageView image;
		public ImageView ivDeal;
		public ProgressBar pbLoader;
		public ImageView imgDivider;
	}

	public LocationsListAdapter(Activity activity, int textViewResourceId, List<Loc> locList) {
		super(activity, textViewResourceId, locList);
		this.locList = locList;
		this.activity = activity;
		selectedLocations = new ArrayList<String>();
	}
	public LocationsListAdapter(Activity activity, int textViewResourceId, List<Loc> locList, CompoundButton.OnCheckedChangeListener checkedListener) {
		super(activity, textViewResourceId, locList);
		this.locList = locList;
		this.activity = activity;
		this._checkedListener = checkedListener;
		selectedLocations = new ArrayList<String>();
	}

	@Override
	public Loc getItem(int position) {
		return locList.size() < position ? locList.get(position) : super.getItem(position);
	}


	/**
	 * Set whether the items in this list are in edit mode
	 * @param editMode
	 */
	public void setEditMode(boolean editMode){
		this.isEditing = editMode;
		// Every visible row redraws, so the checkbox or icon switches at once.
		notifyDataSetChanged();
	}


	/**
	 * Mark a single location as selected or unselected while in edit mode.
	 * @param locationId
	 * @param isSelected
	 */
	public void setLocationSelected(String locationId, boolean isSelected){
		if(isEditing){
			if(isSelected){
				// Keeping each id once lets the listener compare the selection size with the
				// location count to detect "all selected".
				if(!selectedLocations.contains(locationId)){
					selectedLocations.add(locationId);
				}
			} else {
				// Removes the matching id; an id that is not selected leaves the list unchanged.
				selectedLocations.remove(locationId);
			}
			notifyDataSetChanged();
		}
	}


	/**
	 * Select all locations, or clear the selection if every location is selected, while in edit mode.
	 * @param isSelected
	 */
	public void setAllLocationsSelected(boolean isSelected){
		if(isEditing){
			if(isSelected){
				for(Loc loc : locList){
					// Ids are compared in string form, the same form setLocationSelected receives
					// from the row listener.
					if(!selectedLocations.contains(String.valueOf(loc.getId()))){
						selectedLocations.add(String.valueOf(loc.getId()));
					}
				}
			} else {
				// A false call clears the selection only when every location is selected; with 5
				// locations and 3 selected, the 3 stay selected.
				if(selectedLocations.size() == locList.size()){
					selectedLocations.clear();
				}
			}
			notifyDataSetChanged();
		}
	}



	/**
	 * Set the entire list of locations to display in the listview.
	 * @param locations
	 */
	public void setAllLocations(ArrayList<Loc> locations){
		// The shared list is cleared and refilled in place, so the caller's list changes too;
		// selected ids are kept as they are.
		locList.clear();
		locList.addAll(locations);
		notifyDataSetChanged();
	}


	/**
	 * Append the passed list to the existing list of locations
	 * @param locations
	 */
	public void addAllLocations(ArrayList<Loc> locations){
		locList.addAll(locations);
		notifyDataSetChanged();
	}


	public ArrayList<String> getSelectedLocations(){
		return selectedLocations;
	}
	public boolean getIsLocationSelected(String locationId){
		return selectedLocations.contains(locationId);
	}



	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		final Loc loc = (Loc) locList.get(position);

		if (converView == null) {
			// A new row is inflated only when there is no recycled view to reuse.
			LayoutInflater vi = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			converView = vi.inflate(R.layout.milan_lib_ui_list_item_location, parent, false);
		}

		ViewHolder holder = new ViewHolder();
		holder.ckbSelected = (CheckBox)converView.findViewById(R.id.ckbSelected);
		holder.toptext = (TextView) converView.findViewById(R.id.toptext);
		holder.bottomtext = (TextView) converView.findViewById(R.id.bottomtext);
		holder.distance = (TextView) converView.findViewById(R.id.distance);
		holder.image = (ImageView) converView.findViewById(R.id.icon);
		holder.ivDeal = (ImageView) converView.findViewById(R.id.ivDeal);
		holder.imgDivider = (ImageView) converView.findViewById(R.id.imgDivider);
		holder.pbLoader = (ProgressBar) converView.findViewById(R.id.pbLoader);

		if (loc != null) {
			//Show either the checkbox or the image depending on whether the user is editing the list.
			if(isEditing){
				holder.ckbSelected.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.INVISIBLE);
				holder.pbLoader.setVisibility(View.INVISIBLE);

				// Removing the listener first stops setChecked on a recycled row from firing the
				// previous row's listener and changing the selection.
				holder.ckbSelected.setOnCheckedChangeListener(null);
				holder.ckbSelected.setChecked(getIsLocationSelected(String.valueOf(loc.getId())));

			} else {
				holder.ckbSelected.setVisibility(View.GONE);
				holder.image.setVisibility(View.VISIBLE);
			}


			// Location name
			holder.toptext.setText(loc.getName());

			String address = "";
			// Only the locales "en" and "ja" get an address, and any other value leaves the second
			// line empty. For "en" the result is the street, a newline, then "City, ST 12345". For
			// "ja" it is the state, a space, then city and street joined with no separator.
			if(this.activity.getString(R.string.configurable_locale).contentEquals("en")){
				address = loc.getAddress1()+"\n"+loc.getCity()+", "+loc.getState()+" "+loc.getZip();
			} else if(this.activity.getString(R.string.configurable_locale).contentEquals("ja")){
				address = loc.getState()+" "+loc.getCity()+loc.getAddress1();
			}
			holder.bottomtext.setText(address);

			/**
			 * Getting Distance from the current location
			 */
			float distance;
			// The "ja" locale gets kilometres and every other locale gets miles; the unit label
			// comes from a string resource.
			if (this.activity.getString(R.string.configurable_locale).contentEquals("ja")) {
				distance = LocationUtil.getDistanceInKilometersToPoint(loc.getLat(),
						loc.getLng(), (MilanApp) this.activity.getApplication());
			} else {
				distance = LocationUtil.getDistanceInMilesToPoint(loc.getLat(), loc.getLng(),
						(MilanApp) this.activity.getApplication());
			}
			// Rounds to two decimals in the default locale, so 3.14159 becomes "3.14".
			String s_distance = String.format("%.2f", distance);
			holder.distance.setText(s_distance + " " + this.activity.getString(R.string.unit_small));


			/**
			 * Images from image url
			 */
			String url = loc.getIcon();
			// The remote icon loads only outside edit mode; a null or empty url, or edit mode,
			// gets the default drawable.
			if ( url != null && !url.contentEquals("") && !isEditing){
				ImageLoaderUtil.setImageToImageView(holder.image, holder.pbLoader, url, 200, 200, 1);
			} else {
				// The theme-aware getDrawable overload exists from API 21, so older devices use
				// the single-argument form.
				if (android.os.Build.VERSION.SDK_INT < 21) { holder.image.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small)); }
				else {holder.image.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small, getContext().getTheme())); }
			}


			if(_checkedListener == null){
				holder.ckbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Goes through setLocationSelected, which ignores the change outside edit
						// mode, and then updates the activity's select-all box from the new
						// selection size.
						setLocationSelected(String.valueOf(loc.getId()), isChecked);
						//If all locations are selected, "selectAll" should automatically become selected too
						if(selectedLocations.size() == locList.size()) {
							((SavedLocationsListActivity)LocationsListAdapter.this.activity).checkSelectAll(isChecked, true);
						} else {
							((SavedLocationsListActivity)LocationsListAdapter.this.activity).checkSelectAll(false, false);
						}
					}
				});
			} else {
				holder.ckbSelected.setOnCheckedChangeListener(_checkedListener);
			}
			// The row's Loc is stored as the checkbox tag, so a listener given to the constructor
			// can find which location changed.
			holder.ckbSelected.setTag(loc);




			
			/* Handling Deal Visibility*/
			ArrayList<Offer> offers = loc.getOffers();
			
			if(!offers.isEmpty()){
				holder.ivDeal.setVisibility(View.VISIBLE);

				// The badge image depends on whether the app locale is Locale.JAPANESE; every
				// other locale gets the default deal button.
				if(MilanApp.getInstance().getAppLocale()==Locale.JAPANESE)
					holder.ivDeal.setImageResource(R.drawable.deal_jap);
				else
					holder.ivDeal.setImageResource(R.drawable.milan_lib_ui_button_deal);
			}
			else{
				holder.ivDeal.setVisibility(View.GONE);
			}

			holder.imgDivider.setVisibility(View.GONE);

		}

		// The fade-in runs each time a row is bound, whether the view is new or recycled.
		converView.startAnimation(
				AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

		return converView;

	}
}
