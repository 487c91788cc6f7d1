/*
 * Flattens a set of offer sections into one list for an Android list view, where each section is a
 * header row from SectionHeadersAdapter followed by the rows of that section's OfferAdapter. Two
 * maps keyed by category id share the state: sections_cache holds each section's full adapter,
 * while sections holds what is shown, either that same adapter when expanded or an empty
 * placeholder when collapsed. Checkbox listeners keep offer selection, the headers' checked and
 * selected flags, and the hosting favorites activity's select-all control in step. Position
 * lookups walk the shown sections in order, subtracting each section's row count plus one for its
 * header.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListExActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Row positions count one header per shown section plus that section's rows, so headers and
 * sections must list the same categories in the same order: getView and getItemViewType walk
 * sections, while getItem and getTotalCount walk headers.
 */
public class SectionedOffersAdapter extends BaseAdapter {
    /**
     * Full adapter for every known category id, holding its offers and their selections whether or
     * not the section is shown; insertion order decides the order of getSelectedOfferIds and
     * setSelectedOffers.
     */
    private Map<Integer, OfferAdapter> sections_cache = new LinkedHashMap<>();
    /**
     * Adapter actually rendered per category id: the cached adapter when expanded, or a new empty
     * OfferAdapter when collapsed, so a collapsed section contributes only its header row.
     */
    private Map<Integer, OfferAdapter> sections = new LinkedHashMap<>();

    private Activity _activity;
    private Boolean _isLocShow;

    private Boolean _editMode;
    private Boolean _use_super_offer_item;
    private Boolean _isFavorites;
    /**
     * Either "sort_categories" or another value that means sections are keyed by location id; the
     * offer listener and expand/collapse choose the header key from this.
     */
    private String _sortType;
    /**
     * Holds the header rows plus each category's checked (ticked) and selected (expanded) flags.
     */
    private SectionHeadersAdapter headers;

    private static final String LOG_KEY = "Sectioned Offer Adapter";

    /**
     * Uses the simpler offer rows with no favorites flag; an empty sortType falls back to
     * "sort_categories", and a null one makes contentEquals throw.
     */
    public SectionedOffersAdapter(Activity activity, int textViewResourceId, int hexBorderColor, Boolean isLocShow, String sortType) {
        this._activity = activity;
        // The listener fields passed here are already assigned, because Java runs field
        // initializers before the constructor body.
        this.headers = new SectionHeadersAdapter(_activity, textViewResourceId, hexBorderColor,
                _checkedSectionListener, _onStoreSectionButtonClick);
        this._isLocShow = isLocShow;
        this._editMode = false;
        this._use_super_offer_item = false;
        this._isFavorites = false;
        this._sortType = (sortType.contentEquals("")) ? "sort_categories" : sortType;
    }

    /**
     * Same as the shorter constructor, but also chooses whether offer adapters get the favorites
     * flag and the add-to-list click handler.
     */
    public SectionedOffersAdapter(Activity activity, int textViewResourceId, int hexBorderColor, Boolean isLocShow, String sortType, Boolean use_super_offer_item, Boolean isFavorites) {
        this._activity = activity;
        this.headers = new SectionHeadersAdapter(_activity, textViewResourceId, hexBorderColor,
                _checkedSectionListener, _onStoreSectionButtonClick);
        this._isLocShow = isLocShow;
        this._editMode = false;
        this._use_super_offer_item = use_super_offer_item;
        this._isFavorites = isFavorites;
        this._sortType = (sortType.contentEquals("")) ? "sort_categories" : sortType;
    }

    /**
     * Toggles an offer's saved state: the clicked view's tag holds the offer id, which is compared
     * as a string against every persisted id, then added if absent or removed if present.
     */
    private View.OnClickListener _onAddToListClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean has_id = false;
            String offer_id = String.valueOf(v.getTag());
            Object[] savedOffers = SavedOffersPersistor.getAllIds(_activity).toArray();
            for (Object object : savedOffers) {
                if (String.valueOf(object).contentEquals(offer_id)) {
                    has_id = true;
                }
            }
            if (!has_id) {
                // The id is passed as both arguments; afterwards the favorites manager is reloaded
                // with the whole updated id array, passing 1 and the array length.
                SavedOffersPersistor.addId(_activity, offer_id, offer_id);

                savedOffers = SavedOffersPersistor.getAllIds(_activity).toArray();
                FavoriteOffersListManager.getInstance(null, null)
                        .startLoadingFavoriteOffers(savedOffers, 1, savedOffers.length);
                notifyDataSetChanged();
            } else {
                // Removal also reloads favorites with the shortened id array and shows a short
                // confirmation Toast; the add branch shows none.
                SavedOffersPersistor.removeId(_activity, offer_id);

                savedOffers = SavedOffersPersistor.getAllIds(_activity).toArray();
                FavoriteOffersListManager.getInstance(
                        MilanApp.getInstance(), null)
                        .startLoadingFavoriteOffers(savedOffers, 1, savedOffers.length);
                Toast.makeText(_activity, R.string.coupon_removed_offer, Toast.LENGTH_SHORT).show();
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Header checkbox toggled; the button's tag must be the section's OfferCategory, and its
     * category id must be a key of sections, otherwise get returns null and the call throws.
     */
    private CompoundButton.OnCheckedChangeListener _checkedSectionListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OfferCategory offerCategory = (OfferCategory) buttonView.getTag();
                    headers.setSectionChecked(offerCategory, isChecked);
                    // Unchecking an expanded section only clears the activity's select-all; any
                    // other case, checking or unchecking a collapsed one, expands the section
                    // first.
                    if (!isChecked &&
                            !sections.get(offerCategory.get_category_id()).isEmpty()) {
                        // Class equality is exact, so a subclass of either favorites activity is
                        // not notified.
                        if (_activity.getClass().equals(FavoriteOffersListActivity.class)) {
                            ((FavoriteOffersListActivity) _activity).checkSelectAll(isChecked, false);
                        } else if (_activity.getClass().equals(FavoriteOffersListExActivity.class)) {
                            ((FavoriteOffersListExActivity) _activity).checkSelectAll(isChecked, false);
                        }
                    } else {
                        expandSection(offerCategory.get_category_id());

                        // Select-all follows only when every header is checked, for example 3
                        // checked of 3 headers.
                        if (headers.getSectionsChecked().size() == headers.getCount()) {
                            if (_activity.getClass().equals(FavoriteOffersListActivity.class)) {
                                ((FavoriteOffersListActivity) _activity).checkSelectAll(isChecked, false);
                            } else if (_activity.getClass().equals(FavoriteOffersListExActivity.class)) {
                                ((FavoriteOffersListExActivity) _activity).checkSelectAll(isChecked, false);
                            }
                        }
                    }

                    // Looked up after expandSection so that, when the section was collapsed, the
                    // cached adapter rather than the empty placeholder receives the selection
                    // change.
                    OfferAdapter offerAdapter = sections.get(offerCategory.get_category_id());
                    offerAdapter.setAllOffersSelected(isChecked);
                    notifyDataSetChanged();
                }
            };

    /**
     * Per-offer checkbox; its tag is the Offer, whose section key is its category id when sorting
     * by category or its location id otherwise.
     */
    private CompoundButton.OnCheckedChangeListener _checkedOfferListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OfferAdapter offerAdapter;
                    Offer offer = (Offer) buttonView.getTag();

                    // If we are actively sorting by categories
                    if (_sortType.contentEquals("sort_categories")) {
                        offerAdapter = sections.get(offer.getOfferCategory().get_category_id());
                        offerAdapter.setOfferSelected(String.valueOf(offer.getId()), isChecked);
                        // Example: a section of 3 offers with 2 selected; checking the third gives
                        // 3 == 3, so its header is checked and marked expanded.
                        if (offerAdapter.getSelectedOffers().size() == offerAdapter.getCount()) {
                            // all is selected so check this category button
                            headers.setSectionChecked(offer.getOfferCategory(), true);
                            headers.setSectionSelected(offer.getOfferCategory(), true);

                            if (headers.getSectionsChecked().size() == headers.getCount()) {
                                if (_activity.getClass().equals(FavoriteOffersListActivity.class)) {
                                    ((FavoriteOffersListActivity) _activity).checkSelectAll(isChecked, false);
                                } else if (_activity.getClass().equals(FavoriteOffersListExActivity.class)) {
                                    ((FavoriteOffersListExActivity) _activity).checkSelectAll(isChecked, false);
                                }
                            }
                        } else {
                            // Uncheck the category button
                            headers.setSectionChecked(offer.getOfferCategory(), false);

                            // A partial selection unchecks the header and clears select-all, even
                            // when the change itself was a check.
                            if (_activity.getClass().equals(FavoriteOffersListActivity.class)) {
                                ((FavoriteOffersListActivity) _activity).checkSelectAll(false, false);
                            } else if (_activity.getClass().equals(FavoriteOffersListExActivity.class)) {
                                ((FavoriteOffersListExActivity) _activity).checkSelectAll(false, false);
                            }
                        }
                    }

                    // Otherwise, we are sorting by location
                    else {
                        // A temporary category built from the offer's location id and name serves
                        // as the header key; Integer.valueOf throws NumberFormatException if the
                        // location id is not numeric.
                        OfferCategory offerCategory =
                                new OfferCategory(
                                        Integer.valueOf(offer.getLocation_id()),
                                        offer.getLocation_name()
                                );

                        offerAdapter = sections.get(offerCategory.get_category_id());
                        offerAdapter.setOfferSelected(String.valueOf(offer.getId()), isChecked);
                        if (offerAdapter.getSelectedOffers().size() == offerAdapter.getCount()) {
                            // all is selected so check this location button
                            headers.setSectionChecked(offerCategory, true);
                            headers.setSectionSelected(offerCategory, true);

                            if (headers.getSectionsChecked().size() == headers.getCount()) {
                                if (_activity.getClass().equals(FavoriteOffersListActivity.class)) {
                                    ((FavoriteOffersListActivity) _activity).checkSelectAll(isChecked, false);
                                } else if (_activity.getClass().equals(FavoriteOffersListExActivity.class)) {
                                    ((FavoriteOffersListExActivity) _activity).checkSelectAll(isChecked, false);
                                }
                            }
                        } else {
                            // Uncheck the location button
                            headers.setSectionChecked(offerCategory, false);

                            if (_activity.getClass().equals(FavoriteOffersListActivity.class)) {
                                ((FavoriteOffersListActivity) _activity).checkSelectAll(false, false);
                            } else if (_activity.getClass().equals(FavoriteOffersListExActivity.class)) {
                                ((FavoriteOffersListExActivity) _activity).checkSelectAll(false, false);
                            }
                        }
                    }
                    notifyDataSetChanged();
                }
            };

    /**
     * Opens a store's offers only for headers of type "type_location" or "type_offer" and only
     * inside FavoriteOffersListActivity; other types and the Ex activity do nothing.
     */
    private View.OnClickListener _onStoreSectionButtonClick =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OfferCategory offerCategory = (OfferCategory) v.getTag();
                    if (offerCategory.get_category_type().contentEquals("type_location") ||
                            offerCategory.get_category_type().contentEquals("type_offer")) {
                        if (_activity.getClass().equals(FavoriteOffersListActivity.class)) {
                            ((FavoriteOffersListActivity) _activity).openStoreOffers(offerCategory);
                        }
                    }
                }
            };

    /**
     * Rebuilds every section from the given map, whose key order becomes the header and section
     * order. Each section starts collapsed, with an empty placeholder shown and its offers in a
     * new cached adapter, unless it was expanded before, in which case the old adapter is kept and
     * refreshed.
     */
    public void setAllSections(Map<OfferCategory, ArrayList<Offer>> offerSectionsList) {
        ArrayList<OfferCategory> categories = new ArrayList<OfferCategory>(offerSectionsList.keySet());
        headers.setAll(categories);
        OfferAdapter offersAdapter;

        // Categories absent from offerSectionsList are dropped from both maps, and sections
        // follows the order of categories.
        Map<Integer, OfferAdapter> previous = sections;
        sections = new LinkedHashMap<>();
        // Cached adapters of sections not reused below are discarded together with their
        // selections.
        sections_cache.clear();
        for (OfferCategory offerCategory : categories) {
            if (_use_super_offer_item) {
                offersAdapter = new OfferAdapter(_activity, -1, new ArrayList<Offer>(), _isLocShow,
                        _isFavorites, _checkedOfferListener, _onAddToListClick);
            } else {
                offersAdapter = new OfferAdapter(_activity, -1, new ArrayList<Offer>(), _isLocShow,
                        _checkedOfferListener);
            }

            // Reuse needs both an existing shown adapter and the header still marked selected; the
            // offers are replaced only when the list differs by equals.
            if (previous.containsKey(offerCategory.get_category_id()) &&
                    headers.isSectionSelected(offerCategory.get_category_id())) {
                offersAdapter = previous.get(offerCategory.get_category_id());

                if (offersAdapter != null &&
                        !offersAdapter.getAllOffers().equals(offerSectionsList.get(offerCategory))) {
                    offersAdapter.setAllOffers(offerSectionsList.get(offerCategory));
                }
            }

            sections.put(offerCategory.get_category_id(), offersAdapter);

            // Adapters built above start with an empty list, so a non-empty one here was reused
            // while expanded and also becomes the cache entry; an empty one gets a new cache
            // adapter over the offers and its header is marked collapsed.
            if (!offersAdapter.isEmpty()) {
                sections_cache.put(offerCategory.get_category_id(), offersAdapter);
                headers.setSectionSelected(offerCategory, true);
            } else {
                if (_use_super_offer_item) {
                    sections_cache.put(offerCategory.get_category_id(), new OfferAdapter(_activity, R.layout.milan_lib_ui_list_item_offer,
                            offerSectionsList.get(offerCategory), _isLocShow, _isFavorites, _checkedOfferListener, _onAddToListClick));
                } else {
                    sections_cache.put(offerCategory.get_category_id(), new OfferAdapter(_activity, R.layout.milan_lib_ui_list_item_offer,
                            offerSectionsList.get(offerCategory), _isLocShow, _checkedOfferListener));
                }

                headers.setSectionSelected(offerCategory, false);
            }
            sections.get(offerCategory.get_category_id()).notifyDataSetChanged();
        }
        // With a single category, both its shown and cached adapters are told they are the only
        // section.
        if (categories.size() == 1) {
            sections.get(categories.get(0).get_category_id()).setIsOnlySection(true);
            sections_cache.get(categories.get(0).get_category_id()).setIsOnlySection(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends a section collapsed: the shown map gets an empty placeholder, always of the simpler
     * kind, while the cache gets a full adapter over the given offers. The header's selected flag
     * is not changed here.
     */
    public void addSection(OfferCategory section, ArrayList<Offer> offers) {
        OfferAdapter adapter;
        if (_use_super_offer_item) {
            adapter = new OfferAdapter(_activity, R.layout.milan_lib_ui_list_item_offer, offers,
                    _isLocShow, _isFavorites, _checkedOfferListener, _onAddToListClick);
        } else {
            adapter = new OfferAdapter(_activity, R.layout.milan_lib_ui_list_item_offer, offers,
                    _isLocShow, _checkedOfferListener);
        }

        headers.add(section);
        sections.put(section.get_category_id(), new OfferAdapter(_activity, -1,
                new ArrayList<Offer>(),
                _isLocShow, _checkedOfferListener));
        sections_cache.put(section.get_category_id(), adapter);
        notifyDataSetChanged();
    }

    /**
     * Applies edit mode to headers and to the cached adapter of every header item; each header
     * category needs a cache entry, otherwise get returns null and the call throws. Shown
     * placeholders are not updated, but expandSection copies the current mode when a section
     * opens.
     */
    public void setEditMode(Boolean editMode) {
        headers.setEditMode(editMode);
        _editMode = editMode;
        for (int i = 0; i < headers.getCount(); i++) {
            sections_cache.get(headers.getItem(i).get_category_id()).setEditMode(editMode);
        }
        notifyDataSetChanged();
    }

    public Boolean isEditMode() {
        return _editMode;
    }

    /**
     * Shows a cached section by putting its adapter into sections and marking its header selected;
     * unknown ids do nothing. The header key comes from the first offer, by category or by
     * location id depending on the sort type, and any exception is shown as a long Toast instead
     * of reaching the caller.
     */
    public void expandSection(int category_id) {
        try {
            if (sections_cache.containsKey(category_id)) {
                OfferAdapter offers = sections_cache.get(category_id);
                if (offers != null) {
                    offers.setEditMode(_editMode);
                    sections.put(category_id, offers);
                    if (_sortType.contentEquals("sort_categories")){
                      headers.setSectionSelected(offers.getItem(0).getOfferCategory(), true);
                    } else {
                      OfferCategory offerCategory = new OfferCategory(
                          Integer.valueOf(offers.getItem(0).getLocation_id()),
                          offers.getItem(0).getLocation_name());
                      headers.setSectionSelected(offerCategory, true);
                    }
                    notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            Toast.makeText(_activity, String.format("Error expanding section: %s", e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the shown adapter with a new empty one, leaving the cached offers and their
     * selections intact for a later expand; the header key is found from the first cached offer as
     * in expandSection.
     */
    public void collapseSection(int category_id) {
        try {
            if (sections_cache.containsKey(category_id)) {
                OfferAdapter offers = sections_cache.get(category_id);
                if (offers != null) {
                    sections.put(category_id, new OfferAdapter(_activity, -1,
                            new ArrayList<Offer>(), false, _checkedOfferListener));
                    if (_sortType.contentEquals("sort_categories")){
                      headers.setSectionSelected(offers.getItem(0).getOfferCategory(), false);
                    } else {
                      OfferCategory offerCategory = new OfferCategory(
                          Integer.valueOf(offers.getItem(0).getLocation_id()),
                          offers.getItem(0).getLocation_name());
                      headers.setSectionSelected(offerCategory, false);
                    }
                    notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            Toast.makeText(_activity, String.format("Error collapsing section: %s", e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Walks headers in order; each section takes one header row plus its shown rows, and a
     * category missing from sections takes none. Example: A expanded with 2 offers, B collapsed:
     * position 0 is A, 1 and 2 are A's offers, 3 is B; for 3, A's size 3 is subtracted leaving 0,
     * which returns B. Past the end it returns null.
     */
    public Object getItem(int position) {
        for (OfferCategory category : headers.getAllSectionItems()) {
            Adapter adapter = sections.get(category.get_category_id());
            int size = adapter != null ? adapter.getCount() + 1 : 0;
            if (position == 0) return category;
            if (position < size) return adapter.getItem(position - 1);
            position -= size;
        }
        return null;
    }

    /**
     * Reads the cache, so offers selected in collapsed sections are included, in cache insertion
     * order; ids are not deduplicated.
     */
    public ArrayList<String> getSelectedOfferIds() {
        ArrayList<String> selectedOffers = new ArrayList<>();
        ArrayList<String> sectionSelectedOffers;
        for (Object section : sections_cache.keySet()) {
            sectionSelectedOffers = sections_cache.get(section).getSelectedOffers();
            if (!sectionSelectedOffers.isEmpty()) {
                selectedOffers.addAll(sectionSelectedOffers);
            }
        }
        return selectedOffers;
    }

    /**
     * Pushes the same id list to every cached section and checks a header whose selected count
     * equals its offer count; a section with no offers is therefore checked (0 == 0), and no
     * header is unchecked here.
     */
    public void setSelectedOffers(ArrayList<String> ids) {
        for (Integer section : sections_cache.keySet()) {
            Log.d(LOG_KEY, "Setting Section: " + section.toString() + ", With ids: " + ids);
            sections_cache.get(section).setSelectedOffers(ids);
            if (sections_cache.get(section).getSelectedOffers().size() ==
                    sections_cache.get(section).getAllOffers().size()) {
                OfferCategory oc = headers.getSectionItem(section);
                if (oc != null)
                    headers.setSectionChecked(oc, true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the cached offers whether or not the section is shown; an id without a cache entry
     * makes get return null and the call throws.
     */
    public ArrayList<Offer> getSectionOffers(int key) {
        ArrayList<Offer> offers = sections_cache.get(key).getAllOffers();
        return offers;
    }

    /**
     * True when the headers' selected list, which tracks expanded sections, holds the id.
     */
    public Boolean isSectionSelected(Integer category_id) {
        return headers.getSectionsSelected().contains(category_id);
    }

    public ArrayList<Integer> getCheckedSections() {
        return headers.getSectionsChecked();
    }

    public ArrayList<OfferCategory> getCheckedSectionItems() {
        return headers.getSectionItemsChecked();
    }

    /**
     * Checks or unchecks every header; selecting also expands each cached section, while
     * deselecting leaves the expanded state as it is.
     */
    public void setAllOffersSelected(Boolean selected) {
        headers.setAllSectionsChecked(selected);
        for (Integer section : sections_cache.keySet()) {
            if (selected) {
                expandSection(section);
            }
            sections_cache.get(section).setAllOffersSelected(selected);
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the category from the headers and both maps so positions stay aligned.
     */
    public void removeSection(OfferCategory offerCategory) {
        headers.remove(offerCategory);
        sections.remove(offerCategory.get_category_id());
        sections_cache.remove(offerCategory.get_category_id());
        notifyDataSetChanged();
    }

    /**
     * Sums each shown section's row count plus one header row, for example 2 offers expanded and
     * one collapsed section with an empty placeholder give 3 + 1 = 4; it indexes headers by
     * position up to sections.size(), so both must hold the same categories in the same order.
     */
    public int getTotalCount() {
        int total = 0;
        for (int i = 0; i < sections.size(); i++) {
            total += sections.get(headers.getItem(i).get_category_id()).getCount() + 1;
        }
        return (total);
    }

    public int getSectionsCount() {
        return headers.getAllSectionItems().size();
    }

    /**
     * Counts the shown rows, not the cache, so a collapsed section reports its placeholder's
     * count.
     */
    public int getSectionCount(OfferCategory offerCategory) {
        return sections.get(offerCategory.get_category_id()).getCount();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    private static int TYPE_SECTION_HEADER = 1;

    /**
     * Headers report type 0 and an offer row reports 2 plus its type in its own adapter plus the
     * type counts of earlier sections; with a first section of one type, a type-0 row in the
     * second section yields 3. Positions past the end yield -1.
     */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = TYPE_SECTION_HEADER + 1;   // start counting from here

        for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
            if (position == 0) return (0);
            // Converting the key set to an array picks the key by index, in insertion order.
            OfferAdapter section = sections.get(sections.keySet().toArray()[sectionIndex]);
            int numberOfElements = section.getCount() + 1;

            if (position < numberOfElements) {
                return (typeOffset + section.getItemViewType(position - 1));
            }
            position -= numberOfElements;
            typeOffset += section.getViewTypeCount();
        }

        return (-1);    // because it should have recognized the section at the top
    }

    public boolean areAllItemsSelectable() {
        return (false);
    }

    /**
     * Disables a row only when getItemViewType returns TYPE_SECTION_HEADER, which is 1.
     */
    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    /**
     * Same walk as getItem but over sections; a header row is drawn by headers at the section's
     * index, and an offer row by its section adapter at the offset after the header. The same
     * convertView is passed to both kinds of row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;

        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return (headers.getView(sectionnum, convertView, parent));

            if (position < size) return (adapter.getView(position - 1, convertView, parent));

            position -= size;
            sectionnum++;
        }

        return (null);
    }

    public long getItemId(int position) {
        return (position);
    }

    /**
     * Delegates to getTotalCount, so the list length includes one header row per shown section.
     */
    public int getCount() {
        return (getTotalCount());
    }
}
