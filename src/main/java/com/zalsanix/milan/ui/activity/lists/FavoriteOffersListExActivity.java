/*
 * Shows the saved offers of one location passed in the launching intent, grouped into collapsible
 * sections by offer category or by store, and lets the user select and delete saved offers.
 * onCreate reads the location and grouping mode from the extras and wires the edit, delete and
 * select-all controls. onResume and refresh both go through populateList, which fills the shared
 * sectionedOfferAdapter through buildOfferSectionedList and restores the scroll position. Edit
 * mode is held in the edit button's tag and mirrored in the adapter, and a confirmed delete
 * removes ids from SavedOffersPersistor and offers from currentLoc before rebuilding the list.
 * Tapping a row toggles a section or opens an offer screen picked by a string resource.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.api.taskrunners.MilanLocationCacheCleaner;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.adapters.SectionedOffersAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FavoriteOffersListExActivity extends ListAndBannerActivity {

	private final String MY_DEBUG_TAG = "FavoriteOffersListExActivity";
	private FavoriteOffersListManager favoriteOffersListManager;
	/**
	 * Extra key under which the Loc parcelable arrives; without it onCreate calls finish() and
	 * currentLoc stays null.
	 */
	public static final String L_LOCATION = "com.zalsanix.milan.api.pojos.Loc";
	/**
	 * Extra key for the grouping mode: "type_location" groups by offer category and "type_offer"
	 * groups by store; onCreate falls back to "type_location" when the extra is missing.
	 */
	public static final String CATEGORY_TYPE = "cat_type";

	private String category_type ="";
	private Loc currentLoc ;
	private Offer mClickedOffer;
	SectionedOffersAdapter sectionedOfferAdapter;
	private Button btnDeleteSelected;
	private Button btnEdit;
	private CheckBox ckbSelectAll;

	private RelativeLayout lyEditControls;

	/**
	 * True only when the use_supermarket_offer_list_item string resource is exactly "true"; it is
	 * handed to every adapter this class builds and also sets the list divider height to zero.
	 */
	boolean _use_supermarket_offer_list_item;

	/**
	 * Preferences file "coupon_book_sorter"; populateList treats its keys as offer ids when
	 * checking them against the shown offers.
	 */
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;

	AsyncTask<Object, String, ArrayList<Loc>> loadLocationsTask;
	LocationLoader locationLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = this.getApplication().getSharedPreferences("coupon_book_sorter", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		favoriteOffersListManager =

				FavoriteOffersListManager.getInstance((MilanApp) getApplication(), null);

		locationLoader = LocationLoader.getInstance(milanapp);

		_use_supermarket_offer_list_item = false;
		String _use = getString(R.string.use_supermarket_offer_list_item);
		if (_use.contentEquals("true"))
			_use_supermarket_offer_list_item = true;

		// Getting location from intent
		Bundle extras = this.getIntent().getExtras();
		if(extras.containsKey(L_LOCATION)){
		 currentLoc = (Loc) extras.getParcelable(L_LOCATION);
			tvHeaderText.setText(currentLoc.getName());
			this.setTitle(currentLoc.getName());
		} else{
			// finish() does not return from onCreate, so the setup below still runs with
			// currentLoc null; onResume skips populateList in that case.
			finish();
		}
		if(extras.containsKey(CATEGORY_TYPE)){
			category_type = extras.getString(CATEGORY_TYPE);
		}else {
			category_type= "type_location";
		}

		lyEditControls = (RelativeLayout) findViewById(R.id.lyEditControls);
		ckbSelectAll = (CheckBox) findViewById(R.id.ckb_select_all);
		ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);


		btnDeleteSelected =  (Button) findViewById(R.id.btn_delete_selected);
		btnDeleteSelected.setOnClickListener(editControlClick);

		btnEdit= (Button) findViewById(R.id.header_button_edit_offers);
		// Tag "0" means edit mode is off and "1" means on; editControlClick and the delete dialog
		// flip it, and the button text changes with it.
		btnEdit.setTag("0");
		btnEdit.setOnClickListener(editControlClick);

		// List setup failures are logged and shown as a toast, and the activity keeps running with
		// whatever state was set before the failure.
		try {
			getWindow().setBackgroundDrawableResource(R.color.color_white);
			// A zero cache color hint makes the list's scroll cache transparent so the white
			// window background shows through while scrolling.
			list.setCacheColorHint(0);
			list.setOnItemClickListener(OICL);
			list.setLockScrollWhileRefreshing(true);
			list.bringToFront();
			if(_use_supermarket_offer_list_item)
			list.setDividerHeight(0);

		} catch (Exception ex) {
			TextView tv = new TextView(this);
			tv.setText("Error: "+ex.getMessage());
			Log.e(MY_DEBUG_TAG, "MilanMarketPlaceOfferLoadingError", ex);
            ex.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"Exception in OfferList - " + ex.getMessage(),
					Toast.LENGTH_LONG).show();
		}



	}

	@Override
	protected void onResume() {
		super.onResume();
		// populateList dereferences currentLoc, so it runs only when onCreate found the location
		// extra.
		if(currentLoc != null)
		populateList();
      };

	@Override
	protected void onPause() {
		super.onPause();
		
	};
	@Override
	public void onDestroy(){
		//Unbind adapter from list
		list.setAdapter(null);
		super.onDestroy();
		
	}
	@Override
	protected void refresh() {

		// A new favorite-offers load with every saved id is started only when none is already
		// running; the adapter rebuild below happens either way.
		if(!(favoriteOffersListManager.isLoadingFavoriteOffers())) {

			//we are fetching all the saved offers
			ArrayList<String> offer_ids = SavedOffersPersistor.getAllIds(milanapp);


			favoriteOffersListManager.startLoadingFavoriteOffers(offer_ids.toArray(), 1, offer_ids.size());
		}


		// The list is detached and given a brand-new adapter with an empty sort key;
		// buildOfferSectionedList keeps this instance because it is not null, unless it already
		// reports exactly one section.
		list.setAdapter(null);
		sectionedOfferAdapter = new SectionedOffersAdapter(this,R.layout.milan_lib_ui_section_item,getResources().getColor(R.color.section_border_color), false, "",_use_supermarket_offer_list_item,true );

		populateList();

		refreshBanner();
		
	}

	@Override
	public void onClickHome(View v) {
		finish();
	}
	
	
	

	
	// Show map Listener
	public void onClickMap(View v) {

		try {
			// The map opens only when the location has offers; any exception here, including one
			// from a null currentLoc, becomes a short toast instead of a crash.
			if (!currentLoc.getOffers().isEmpty()) {
				Intent i = new Intent(this, LocationsMapActivity.class);
				i.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", currentLoc.getOffers());
				String title = currentLoc.getName();
				i.putExtra("MapTitle", title);
				i.putExtra("trackerViewName",title+" Map");
				startActivity(i);
			}
		} catch (Exception e) {
			Toast toast = Toast.makeText(this, "Error: " + e.getMessage(),
					Toast.LENGTH_SHORT);
			toast.show();
		}

	}

	
	private void populateList(){
		findViewById(R.id.pbLoading).setVisibility(View.GONE);
		// A new cache cleaner task is started on every populate, with false as its argument.
		MilanLocationCacheCleaner locationCleaner = new MilanLocationCacheCleaner(false);
		locationCleaner.execute();
		// remember position
		int index = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();



				// An empty offer list closes the activity, which is how the screen ends after the
				// last offer has been deleted and refresh has run.
				if(!currentLoc.getOffers().isEmpty()) {
					buildOfferSectionedList();

					list.setAdapter(sectionedOfferAdapter);


					findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
					findViewById(R.id.header_edit_container).setVisibility(View.VISIBLE);

					//if offer is not there in the fetched list then don't show it.
					Boolean hasOffer = false;
					// hasOffer starts false and becomes true once a preference key equals some
					// shown offer's id; while it is still false, that key is passed to
					// SavedOffersPersistor.removeId.
					ArrayList<String> favoriteOffers = new ArrayList<String>(sharedPreferences.getAll().keySet());

					for (String strOfferId : favoriteOffers) {
						for (Offer offer : currentLoc.getOffers()) {
							if (strOfferId.contentEquals(String.valueOf(offer.getId()))) {
								hasOffer = true;
							}
						}
						if (!hasOffer) {
							SavedOffersPersistor.removeId(milanapp,strOfferId);
						}
					}

					// restore position
					list.setSelectionFromTop(index, top);

				} else
				 {
					finish();
				}
		
	}

	//builds the offer sections and sets them on the adapter
	private void buildOfferSectionedList() {
		ArrayList<Offer> offers = currentLoc.getOffers();

		ArrayList<OfferCategory> offerCategories = new ArrayList<OfferCategory>();

		Map<OfferCategory, ArrayList<Offer>> categorizedOfferMap = new LinkedHashMap<OfferCategory, ArrayList<Offer>>();

		// Only "type_location" and "type_offer" are handled; any other category_type leaves the
		// adapter without new sections.
		if(category_type.contentEquals("type_location")) {
			final String sort_categories = "sort_categories";
			// The adapter is recreated when it does not exist yet or holds exactly one section, so
			// the list is rebuilt from fresh state rather than appended to.
			if(sectionedOfferAdapter == null) {
				sectionedOfferAdapter = new SectionedOffersAdapter(this, R.layout.milan_lib_ui_section_item, getResources().getColor(R.color.section_border_color), false, sort_categories, _use_supermarket_offer_list_item,true);
			}
			else if(sectionedOfferAdapter.getSectionsCount()==1){
				sectionedOfferAdapter = new SectionedOffersAdapter(this, R.layout.milan_lib_ui_section_item, getResources().getColor(R.color.section_border_color), false, sort_categories, _use_supermarket_offer_list_item,true);
			}

			for(Offer offer : offers) {
				// A new OfferCategory copies the offer's id and name, so appending counts to the
				// name below does not change the category object held by the offer itself.
				OfferCategory category = new OfferCategory();
				category.set_category_id(offer.getOfferCategory().get_category_id());
				category.set_category_name(offer.getOfferCategory().get_category_name());

				// contains relies on OfferCategory.equals to keep one entry per distinct category,
				// in the order the categories first appear among the offers.
				if(!offerCategories.contains(category))
					offerCategories.add(category);
			}

			for(OfferCategory offerCategory : offerCategories) {
				ArrayList<Offer> tempList = new ArrayList<Offer>();
				for (Offer offer : offers) {
					Integer offerCategoryId = offer.getOfferCategory().get_category_id();
					// Null-safe comparison: offers whose category id is null are grouped under the
					// category whose id is also null.
					if(offerCategoryId == null ? offerCategory.get_category_id() == null : offerCategoryId.equals(offerCategory.get_category_id())) {
						tempList.add(offer);
					}
				}
				if(!tempList.isEmpty()) {
					if (!offerCategory.get_category_name().contentEquals("")) {
						// The section label gets its offer count, for example a category named
						// "Dairy" holding 3 offers becomes "Dairy (3)".
						offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
						{
							categorizedOfferMap.put(offerCategory, tempList);
						}
					} else {
						//check for same category and tempList are combined(with duplicates if any)
						if (categorizedOfferMap.containsKey(offerCategory)) {
							ArrayList<Offer> sectionList = categorizedOfferMap.get(offerCategory);
							sectionList.addAll(tempList);
							offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
							categorizedOfferMap.put(offerCategory, sectionList);
						} else {
							offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
							categorizedOfferMap.put(offerCategory, tempList);
						}

					}
				}
			}


			// The LinkedHashMap hands the sections to the adapter in insertion order, which is the
			// first-appearance order of the categories.
			sectionedOfferAdapter.setAllSections(categorizedOfferMap);
			// A lone section is expanded at once, because row clicks toggle sections only when
			// there is more than one.
			if(offerCategories.size()==1){
				sectionedOfferAdapter.expandSection(offerCategories.get(0).get_category_id());
			}

		}else  if (category_type.contentEquals("type_offer")){


			if(sectionedOfferAdapter == null) {
				sectionedOfferAdapter = new SectionedOffersAdapter(this, R.layout.milan_lib_ui_section_item, getResources().getColor(R.color.section_border_color), false, "sort_store", _use_supermarket_offer_list_item, true);
			}
			else if(sectionedOfferAdapter.getSectionsCount()==1){
				sectionedOfferAdapter = new SectionedOffersAdapter(this, R.layout.milan_lib_ui_section_item, getResources().getColor(R.color.section_border_color), false, "sort_store", _use_supermarket_offer_list_item, true);
			}

			for(Offer offer : offers) {
				OfferCategory category = new OfferCategory();
				// In store mode the offer's location id and name fill the category fields, so each
				// section is one store.
				category.set_category_id(offer.getLocation_id());
				category.set_category_name(offer.getLocation_name());

				if(!offerCategories.contains(category))
					offerCategories.add(category);
			}

			for(OfferCategory offerCategory : offerCategories) {
				ArrayList<Offer> tempList = new ArrayList<Offer>();
				for (Offer offer : offers) {
					if(offer.getLocation_id() == offerCategory.get_category_id()) {
						tempList.add(offer);
					}
				}
				if(!tempList.isEmpty()) {
					if (!offerCategory.get_category_name().contentEquals("")) {
						offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
							categorizedOfferMap.put(offerCategory, tempList);
					} else {
						//check for same category and tempList are combined(with duplicates if any)
						if (categorizedOfferMap.containsKey(offerCategory)) {
							ArrayList<Offer> sectionList = categorizedOfferMap.get(offerCategory);
							sectionList.addAll(tempList);
							offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
							categorizedOfferMap.put(offerCategory, sectionList);
						}else {
							offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
							categorizedOfferMap.put(offerCategory, tempList);
						}

					}
				}
			}


			// Same hand-off and auto-expand as the category branch, keyed by store id.
			sectionedOfferAdapter.setAllSections(categorizedOfferMap);
			if(offerCategories.size()==1){
				sectionedOfferAdapter.expandSection(offerCategories.get(0).get_category_id());
			}

		}

	}



	/**
	 * When shouldUnselectAll is false, the listener is detached first so setChecked only moves the
	 * checkbox and does not push the state to every offer; when true, setChecked fires
	 * selectAllChanged and selects or clears all offers. The listener is attached again in both
	 * cases.
	 */
	public void checkSelectAll(boolean checked,boolean shouldUnselectAll){
		if(!shouldUnselectAll) {
			ckbSelectAll.setOnCheckedChangeListener(null);
		}
		ckbSelectAll.setChecked(checked);
		ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);
	}

	View.OnClickListener editControlClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int viewId = v.getId();

			// Entering edit mode hides the banner and the refresh and map header buttons and shows
			// the delete controls; leaving restores the map button and banner and hides the
			// controls.
			if (viewId == R.id.header_button_edit_offers) {
					if (btnEdit.getTag().toString().contentEquals("0")) {
						// enter edit mode
						btnEdit.setTag("1");
						btnEdit.setText("X");
						btnEdit.setTypeface(Typeface.DEFAULT_BOLD);
						lyEditControls.setVisibility(View.VISIBLE);
						bannerView.setVisibility(View.GONE);
						findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
						findViewById(R.id.header_map_container).setVisibility(View.GONE);
						sectionedOfferAdapter.setEditMode(true);
					} else {
						// leave edit mode
						btnEdit.setTag("0");
						btnEdit.setText("");
						lyEditControls.setVisibility(View.GONE);
						refreshBanner();
						findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
						sectionedOfferAdapter.setEditMode(false);

					}
			} else if (viewId == R.id.btn_delete_selected) {
					showDeleteConfirmation(v.getId());
			}

		}
	};

	//for checking all when select all is pressed
	CompoundButton.OnCheckedChangeListener selectAllChanged = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// The checkbox state is applied to every offer in the adapter, checked or cleared.
			sectionedOfferAdapter.setAllOffersSelected(isChecked);


		}

	};


	private void showDeleteConfirmation(int buttonID) {
        String strName = getString(R.string.coupon_delete_selected_confirmation_title);

		showConfirmationDialog(getString(R.string.coupon_delete_confirmation_title),strName,
				null,
				null ,
				new DialogResponseListener() {
					@Override
					public void onDialogPositiveResponse(int responseCode) {
						switch (responseCode){
							// deletion confirmed
							case 1111:
                            	ArrayList<String> offerIds = new ArrayList<String>();
                                if(sectionedOfferAdapter != null)
                            	offerIds= sectionedOfferAdapter.getSelectedOfferIds();
								for(String id:offerIds){

                                    SavedOffersPersistor.removeId(milanapp,id);
                                    // Iterating a copy lets matching offers be removed from
                                    // currentLoc's own list without a
                                    // ConcurrentModificationException.
                                    ArrayList<Offer> offers = new ArrayList<Offer>(currentLoc.getOffers());
                                    for(Offer offer:offers){
                                        // Integer.valueOf parses the stored id string for the
                                        // comparison, so a non-numeric id throws
                                        // NumberFormatException here.
                                        if(offer.getId() == Integer.valueOf(id))
                                            currentLoc.getOffers().remove(offer);
                                       }

                                }
								// After deletion the screen leaves edit mode the same way the edit
								// button does, tag back to "0" and controls hidden.
								btnEdit.setText("");
								btnEdit.setTag("0");
								lyEditControls.setVisibility(View.GONE);
								sectionedOfferAdapter.setEditMode(false);
								// Sections whose checkboxes were ticked are removed from the
								// adapter as a whole.
								ArrayList<OfferCategory> checkedSectionIDs= sectionedOfferAdapter.getCheckedSectionItems();
								for(OfferCategory offerCategory: checkedSectionIDs) {
									sectionedOfferAdapter.removeSection(offerCategory);
								}
								// refresh rebuilds the sections from the reduced currentLoc offer
								// list; if nothing is left, populateList closes the activity.
								refresh();

								break;
							default:
								break;
						}

					}
				});

	}

	

	//when item from the list is clicked.
	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Object clickedObj =sectionedOfferAdapter.getItem(position);
			try{
			// A null item at the clicked position falls back to the item one row earlier.
			if(clickedObj==null){
				clickedObj =sectionedOfferAdapter.getItem(position - 1);
			}
			if (clickedObj != null) {

				if (clickedObj.getClass().equals(OfferCategory.class)) {

					// Section headers toggle expand or collapse only when there are several
					// sections; a single section stays expanded as buildOfferSectionedList left
					// it.
					if(sectionedOfferAdapter.getSectionsCount()>1) {
						Integer selected_category_id = ((OfferCategory) clickedObj).get_category_id();
						if (!sectionedOfferAdapter.isSectionSelected(selected_category_id)) {
							sectionedOfferAdapter.expandSection(selected_category_id);
						} else {
							sectionedOfferAdapter.collapseSection(selected_category_id);
						}
					}
				}else if(clickedObj.getClass().equals(Offer.class)){
					// In edit mode a tap on an offer does not open it, and the visibility check
					// below also blocks opening while the delete controls are shown.
					if(!sectionedOfferAdapter.isEditMode())//checking whether it is edit mode or not.
					{
						mClickedOffer = (Offer) clickedObj;
						if (lyEditControls.getVisibility() == View.GONE) {
							TrackUtil.
									GetInstance().
									trackOfferClick(mClickedOffer, milanapp);

							final Bundle bundle = new Bundle();
							Intent intent = null;
                            // The offer_details_version resource chooses the screen: "1" opens
                            // OfferShowActivity, "2" or "3" opens OfferDetailsShowActivity, each
                            // with the offer serialized and the from_coupon_book flag set.
                            String str_version = getString(R.string.offer_details_version);
							if(str_version.contentEquals("1")) {
								bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", mClickedOffer);
								bundle.putBoolean("from_coupon_book", true);
								intent = new Intent(FavoriteOffersListExActivity.this, OfferShowActivity.class);
							}
							else if (str_version.contentEquals("2")|| str_version.contentEquals("3")) {
								bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", mClickedOffer);
								bundle.putBoolean("from_coupon_book", true);
								intent = new Intent(FavoriteOffersListExActivity.this, OfferDetailsShowActivity.class);
							}
							intent.putExtra("trackerViewName", mClickedOffer.getLocation_name() + " Offer From Favorites: " + mClickedOffer.getHeadline());

							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				}

			}
			} catch (Exception e) {
				// Any exception while handling the tap is reported as a toast naming the clicked
				// object.
				Toast.makeText(getApplicationContext(),
						"Error: Object selected was: " + clickedObj,
						Toast.LENGTH_LONG).show();
			}
		}

		
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		try{
			
			// The coupon book menu item reloads the list; a NoSuchFieldError, thrown when that id
			// field is absent at run time, is ignored and handling falls through to the
			// superclass.
			if (itemId == R.id.menu_app_coupon_book) {
				refresh();
				return true;
			}
		}
		catch (NoSuchFieldError e) {
		}
		return super.onOptionsItemSelected(item);
	}
}
