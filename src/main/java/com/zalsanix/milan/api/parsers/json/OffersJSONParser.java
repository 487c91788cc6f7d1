/*
 * Turns a JSON feed into a list of Offer objects. parse fetches the root object with the inherited
 * getJSONData and takes the first of several known keys that holds an array, or else a lone object
 * under "offer". It runs each element through the static parseOffer and shuffles the list when it
 * has two or more items. parseOffer fills one Offer field by field, each read in its own try
 * block, so a missing, JSON-null or wrongly typed key only logs and leaves that field unset.
 * Related keys act as fallbacks for each other, such as headline and name, or end date and
 * expiration. Results collect in the instance's offers list, which parse returns directly.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.BaseFeedParser;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed parser whose result is held in the offers field. parseOffer is static and shares no state
 * with that field, so other code can call it on a single JSON object.
 */
public class OffersJSONParser extends BaseFeedParser {

    // Parser-specific constants
    private static final String DBG_TAG = "Offers JSON Parser";
    /**
     * Top-level keys. parse looks for an array under OFFERS, then OFFER_COUPONS, PRODUCTS,
     * PRODUCTS_FOODS, PRODUCTS_ONNAS, PRODUCTS_PSAS and PRODUCTS_DEFAULTS in that order, which is
     * not the declaration order. OFFER names the single-object fallback.
     */
    public static final String OFFER = "offer";
    public static final String OFFERS = "offers";
    public static final String OFFER_COUPONS = "offer_coupons";
    public static final String PRODUCTS = "offer_products";
    public static final String PRODUCTS_DEFAULTS = "offer_product_defaults";
    public static final String PRODUCTS_FOODS = "offer_product_foods";
    public static final String PRODUCTS_ONNAS = "offer_product_onnas";
    public static final String PRODUCTS_PSAS = "offer_product_psas";
    private static final String OFFER_ID = "id";
    private static final String OFFER_LOC_ID = "location_id";
    private static final String OFFER_LOC_NAME = "location_name";
    private static final String OFFER_TZ_VALUE = "tz_value";
    private static final String OFFER_LAT = "lat";
    private static final String OFFER_LNG = "lng";
    private static final String OFFER_HEADLINE = "headline";
    private static final String OFFER_NAME = "name";
    private static final String OFFER_SUBHEADING = "subheading";
    private static final String OFFER_DETAILS = "details";
    private static final String OFFER_DESCRIPTION = "description";
    private static final String OFFER_LOC_TAGLINE = "location_tagline";
    private static final String UPDATED_AT = "updated_at";
    private static final String OFFER_START_DATE = "active_start_date";
    private static final String OFFER_END_DATE = "active_end_date";
    private static final String OFFER_CODE = "offercode";
    private static final String OFFER_VIDEO_URL = "video_url";
    /**
     * Read only when video_url gave no value.
     */
    private static final String OFFER_VIDEO_URL_2 = "video";
    private static final String OFFER_IMAGE_URL = "image_url";
    private static final String OFFER_IMAGES = "imgs";
    /**
     * Used as the end date only when active_end_date left it null.
     */
    private static final String OFFER_EXPIRATION = "expiration";
    private static final String OFFER_TIME_LEFT = "time_left";
    private static final String OFFER_REDEEM_COUNT = "redeem_count";
    private static final String OFFER_REDEEM_MAX = "redeem_max";
    private static final String OFFER_CLICK_PRICE = "click_price";
    private static final String OFFER_PRICE = "price";
    private static final String OFFER_DISCOUNT = "discount";
    /**
     * The like count is derived from this value by dividing it by five, not copied.
     */
    private static final String LIKE_COUNT = "rating";
    private static final String GROUP_NAME = "offer_group";
    private static final String OFFER_URL = "url";
    /**
     * Tried first; the second key is tried when this one is missing or holds an empty array.
     */
    private static final String OFFER_CATEGORIES_1 = "offer_categories";
    private static final String OFFER_CATEGORIES_2 = "categories";
    private static final String OFFER_CATEGORY = "category";
    /**
     * Same text as OFFER_ID, but read from each category element rather than from the offer
     * itself.
     */
    private static final String OFFER_CATEGORY_ID = "id";
    private static final String OFFER_CATEGORY_NAME = "name";
    /**
     * These profile keys are read only for offers whose group name is exactly "onna".
     */
    private static final String ONNA_AGE = "age";
    private static final String ONNA_HEIGHT = "height";
    private static final String ONNA_WEIGHT = "weight";
    private static final String ONNA_HAIR = "hair_style";
    private static final String ONNA_CUP = "cup";
    private static final String ONNA_BUST = "bust";
    private static final String ONNA_HIPS = "hips";
    private static final String ONNA_WAIST = "waist";
    private static final String ONNA_BIRTHDAY = "birthday";
    private static final String ONNA_BIRTHPLACE = "birthplace";
    private static final String ONNA_BLOODTYPE = "blood_type";
    private static final String ONNA_CHARMING_FEATURE = "charming_feature";
    private static final String ONNA_DRINKING = "drinking";
    private static final String ONNA_SMOKING = "smoking";
    private static final String ONNA_FAV_DRINK = "favorite_drink";
    private static final String ONNA_FAV_MUSIC = "favorite_music";
    private static final String ONNA_HOBBIES = "hobbies";
    private static final String ONNA_TYPE_OF_MEN = "favorite_type";
    private static final String ONNA_THINGS_I_LIKE = "wanted_gifts";
    private static final String ONNA_LIKE_TO_DO = "holiday_like_to_do";
    /**
     * Stored through setTimed.
     */
    private static final String OFFER_ONE_DAY = "one_day";
    /**
     * Filled by parse and returned by reference. It is never emptied before parsing, so a second
     * parse on the same instance appends to the first result and then reshuffles the combined
     * list.
     */
    private ArrayList<Offer> offers = new ArrayList<>();
    /**
     * Root object from the latest getJSONData call; parse searches it for the array keys and the
     * single-offer key.
     */
    private JSONObject jObj = null;

    // Constructor
    public OffersJSONParser(String feedUrl, MilanApp app) {
        // Hands the feed URL and app to BaseFeedParser, whose getJSONData supplies the root object
        // that parse reads.
        super(feedUrl, app);
    }

    /**
     * Never throws, because the outer catch logs everything. It returns the offers list, which is
     * empty when nothing was found. If an exception ends the work early, the list holds the offers
     * parsed so far, left unshuffled.
     */
    @Override
    // This is where the JSON parsing and object creation occurs
    public ArrayList<Offer> parse() {
        try {
            // If this returns null, the next getJSONArray throws NullPointerException. The
            // JSONException catch below does not handle that, so control jumps to the outer catch
            // and no items are added.
            jObj = getJSONData();
            JSONArray jOffers = null;
            try {
                // getJSONArray throws JSONException when the key is missing or its value is not an
                // array. jOffers then stays null, which tells the next block to try the next key.
                jOffers = jObj.getJSONArray(OFFERS);
            } catch (JSONException je) {
                Log.e(DBG_TAG, je.getMessage() != null ? je.getMessage() : "");
            }
            if (jOffers == null) {
                // Each later lookup runs only while no earlier key produced an array. With both
                // "offers" and "offer_coupons" present, only "offers" is read.
                try {
                    jOffers = jObj.getJSONArray(OFFER_COUPONS);
                } catch (Exception je) {
                    Log.e(DBG_TAG, je.getMessage() != null ? je.getMessage() : "");
                }
            }
            if (jOffers == null) {
                try {
                    jOffers = jObj.getJSONArray(PRODUCTS);
                } catch (Exception je) {
                    Log.e(DBG_TAG, je.getMessage() != null ? je.getMessage() : "");
                }
            }
            if (jOffers == null) {
                try {
                    jOffers = jObj.getJSONArray(PRODUCTS_FOODS);
                } catch (Exception je) {
                    Log.e(DBG_TAG, je.getMessage() != null ? je.getMessage() : "");
                }
            }
            if (jOffers == null) {
                try {
                    jOffers = jObj.getJSONArray(PRODUCTS_ONNAS);
                } catch (Exception je) {
                    Log.e(DBG_TAG, je.getMessage() != null ? je.getMessage() : "");
                }
            }
            if (jOffers == null) {
                try {
                    jOffers = jObj.getJSONArray(PRODUCTS_PSAS);
                } catch (Exception je) {
                    Log.e(DBG_TAG, je.getMessage() != null ? je.getMessage() : "");
                }
            }
            if (jOffers == null) {
                try {
                    jOffers = jObj.getJSONArray(PRODUCTS_DEFAULTS);
                } catch (Exception je) {
                    Log.e(DBG_TAG, je.getMessage() != null ? je.getMessage() : "");
                }
            }
            // Every element must be a JSON object. A non-object element throws and ends the loop,
            // and the outer catch then skips the shuffle.
            if (jOffers != null) {
                for (int i = 0; i < jOffers.length(); i++) {
                    JSONObject listing = jOffers.getJSONObject(i);
                    Offer o = parseOffer(listing);
                    offers.add(o);
                }
            } else {
                JSONObject jOffer;
                try {
                    // Fallback for a feed holding a single offer object. A missing "offer" key
                    // leaves the list empty, which is logged just below.
                    jOffer = jObj.getJSONObject(OFFER);
                    Offer o = parseOffer(jOffer);
                    offers.add(o);
                } catch (JSONException je) {
                    Log.e(DBG_TAG, je.getMessage() != null ? je.getMessage() : "");
                }
            }
            if (offers.size() == 0) {
                Log.e(DBG_TAG, "Offers JSON Parser Failed to Find Items!");
            } else if (offers.size() > 1) {
                Integer selected_item = 0;
                ArrayList<Integer> addedIndex = new ArrayList<>();
                ArrayList<Offer> randomized = new ArrayList<>();
                // Builds a permutation by drawing random indices and redrawing any index already
                // taken. Example with three offers: draw 2; draw 2 again (rejected), then 0; draw
                // 1. The order is o2, o0, o1. The selected_item < offers.size() test is always
                // true because nextInt stays below the size, so only the contains check decides a
                // redraw. Redraws grow as the list fills: the last slot waits for the one free
                // index out of n.
                for (int i = 0; i < offers.size(); i++) {
                    do {
                        Random rand = new Random();
                        selected_item = rand.nextInt(offers.size());
                    }
                    while (addedIndex.contains(selected_item) && selected_item < offers.size());
                    addedIndex.add(selected_item);
                    randomized.add(offers.get(selected_item));
                }
                // Replacing the contents, not the field, keeps the same list object that parse
                // hands back.
                offers.clear();
                offers.addAll(randomized);
            }
        } catch (Exception e) {
            // Catches anything the inner blocks let through, such as a NullPointerException from a
            // null root or a failing array element, so parse always reaches the return.
            Log.e(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }
        // The returned list is the offers field itself, so later changes by the caller or by
        // another parse call show up in both.
        return offers;
    }

    /**
     * Builds one Offer from a JSON object without throwing. Each read sits in its own try block
     * that logs at debug level and leaves the field at whatever Offer holds by default; even a
     * null offer_listing yields an Offer. org.json's getString turns a JSON null into the text
     * "null", so the contentEquals("null") checks skip JSON nulls, and also a literal "null"
     * string, rather than storing them.
     */
    public static Offer parseOffer(JSONObject offer_listing){
        Offer currentOffer = new Offer();
        try {
            // getString also accepts a numeric id and returns its text form.
            currentOffer.setId(offer_listing.getString(OFFER_ID));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            // A value that getInt cannot convert leaves location_id unset.
            currentOffer.setLocation_id(offer_listing.getInt(OFFER_LOC_ID));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_LOC_NAME).contentEquals("null") ) {
                currentOffer.setLocation_name(offer_listing.getString(OFFER_LOC_NAME));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_TZ_VALUE).contentEquals("null") ) {
                currentOffer.setTz_value(offer_listing.getString(OFFER_TZ_VALUE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            // A value that getDouble cannot convert leaves the coordinate unset. Latitude and
            // longitude fail independently.
            currentOffer.setLocation_lat(offer_listing.getDouble(OFFER_LAT));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            currentOffer.setLocation_lng(offer_listing.getDouble(OFFER_LNG));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_HEADLINE).contentEquals("null") ) {
                currentOffer.setHeadline(offer_listing.getString(OFFER_HEADLINE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            // Falls back to name when headline was missing, JSON null or empty. For example,
            // headline "" and name "Lunch set" give headline "Lunch set".
            if( (currentOffer.getHeadline() == null || currentOffer.getHeadline().length() < 1)
                    && !offer_listing.getString(OFFER_NAME).contentEquals("null") ) {
                currentOffer.setHeadline(offer_listing.getString(OFFER_NAME));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_SUBHEADING).contentEquals("null") ) {
                currentOffer.setSubheading(offer_listing.getString(OFFER_SUBHEADING));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_DETAILS).contentEquals("null") ) {
                currentOffer.setDetails(offer_listing.getString(OFFER_DETAILS));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            // Description fills details only when details is null or empty. A JSON null
            // description sets details to "". A missing description key throws and leaves details
            // as it was.
            if( currentOffer.getDetails() == null || currentOffer.getDetails().length() < 1 ) {
                if( !offer_listing.getString(OFFER_DESCRIPTION).contentEquals("null") ) {
                    currentOffer.setDetails(offer_listing.getString(OFFER_DESCRIPTION));
                } else {
                    currentOffer.setDetails("");
                }
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            // The start date is stored as the raw text with no "null" test, so a JSON null here is
            // kept as "null". A JSON null end date leaves the field unset.
            currentOffer.setActive_start_date(offer_listing.getString(OFFER_START_DATE));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            // This value can still be replaced later: the expiration fallback checks only whether
            // the end date is null after this step.
            if( !offer_listing.getString(OFFER_END_DATE).contentEquals("null") ) {
                currentOffer.setActive_end_date(offer_listing.getString(OFFER_END_DATE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_CODE).contentEquals("null") ) {
                currentOffer.setOffercode(offer_listing.getString(OFFER_CODE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_IMAGE_URL).contentEquals("null") ) {
                currentOffer.setImageurl(offer_listing.getString(OFFER_IMAGE_URL));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_CLICK_PRICE).contentEquals("null") ) {
                currentOffer.setLocation_click_price(offer_listing.getString(OFFER_CLICK_PRICE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            // The timestamp text is parsed with the shared DATE_TIME_DB_FORMAT. Text that format
            // rejects throws and leaves updated_at unset.
            currentOffer.setUpdated_at(DateTimeFormatterUtil.DATE_TIME_DB_FORMAT.parse(offer_listing.getString(UPDATED_AT)));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            // Repeats the name fallback for an empty headline. When headline is still null,
            // contentEquals throws NullPointerException, the catch logs it and headline stays
            // null.
            if (currentOffer.getHeadline().contentEquals("") && !offer_listing.getString(OFFER_NAME).contentEquals("null") ) {
                currentOffer.setHeadline(offer_listing.getString(OFFER_NAME));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_VIDEO_URL).contentEquals("null") ) {
                currentOffer.setVideoUrl(offer_listing.getString(OFFER_VIDEO_URL));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        // The "video" key is a fallback, read only when video_url was missing or JSON null.
        if (currentOffer.getVideoUrl() == null) {
            try {
                if( !offer_listing.getString(OFFER_VIDEO_URL_2).contentEquals("null") ) {
                    currentOffer.setVideoUrl(offer_listing.getString(OFFER_VIDEO_URL_2));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
        }

        try {
            // Images are always set, possibly to an empty list. A missing or non-array imgs key
            // leaves the list empty, and a failing element keeps the elements read before it.
            ArrayList<String> imgs = new ArrayList<String>();
            try {
                JSONArray offer_imgs = offer_listing.getJSONArray(OFFER_IMAGES);
                for (int j = 0; j < offer_imgs.length(); j++) {
                    imgs.add(offer_imgs.getString(j));
                }
            } catch (Exception e1) {
                Log.d(DBG_TAG, e1.getMessage() != null ? e1.getMessage() : "");
            }
            currentOffer.setImages(imgs);
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_ONE_DAY).contentEquals("null") ) {
                currentOffer.setTimed(offer_listing.getString(OFFER_ONE_DAY));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_TIME_LEFT).contentEquals("null") ) {
                currentOffer.setTime_left(offer_listing.getString(OFFER_TIME_LEFT));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            // Runs after active_end_date, so expiration is used only when that key was missing or
            // JSON null.
            if( currentOffer.getActive_end_date() == null && !offer_listing.getString(OFFER_EXPIRATION).contentEquals("null") ) {
                currentOffer.setActive_end_date(offer_listing.getString(OFFER_EXPIRATION));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            // The null check reads the value as text, but it is stored through getInt. A
            // non-numeric string therefore throws and leaves redeem_count unset; the same holds
            // for redeem_max below.
            if( !offer_listing.getString(OFFER_REDEEM_COUNT).contentEquals("null") ) {
                currentOffer.setRedeem_count(offer_listing.getInt(OFFER_REDEEM_COUNT));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_REDEEM_MAX).contentEquals("null") ) {
                currentOffer.setRedeem_max(offer_listing.getInt(OFFER_REDEEM_MAX));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_PRICE).contentEquals("null") ) {
                currentOffer.setPrice(offer_listing.getString(OFFER_PRICE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_DISCOUNT).contentEquals("null") ) {
                currentOffer.setDiscount(offer_listing.getString(OFFER_DISCOUNT));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(GROUP_NAME).contentEquals("null") ) {
                currentOffer.setGroup_name(offer_listing.getString(GROUP_NAME));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(LIKE_COUNT).contentEquals("null") ) {
                // rating is scaled to a like count by integer division by five, so Math.round has
                // nothing left to round. Example: 12 gives 12/5 = 2, and 4 gives 0 through the
                // else branch. A JSON null also gives 0, while a missing or non-numeric rating
                // throws and leaves the count unset.
                int rating = offer_listing.getInt(LIKE_COUNT);
                if (rating >= 5) {
                    currentOffer.setLike_count(Math.round(rating/5));
                } else {
                    currentOffer.setLike_count(0);
                }
            } else {
                currentOffer.setLike_count(0);
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        try {
            if( !offer_listing.getString(OFFER_URL).contentEquals("null") ) {
                currentOffer.setUrl(offer_listing.getString(OFFER_URL));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        // Get Offer Category data from the given JSON response
        try {
            JSONArray offer_cats = null;

            // When "offer_categories" is present but empty and "categories" is missing, the empty
            // array stays and no category is set. The flat fallback below runs only when both
            // lookups leave offer_cats null.
            try {
                offer_cats = offer_listing.getJSONArray(OFFER_CATEGORIES_1);
            } catch (Exception e1) {
                Log.d(DBG_TAG, e1.getMessage() != null ? e1.getMessage() : "");
            }
            if (offer_cats == null || offer_cats.length() == 0) {
                try {
                    offer_cats = offer_listing.getJSONArray(OFFER_CATEGORIES_2);
                } catch (JSONException e1) {
                    Log.d(DBG_TAG, e1.getMessage() != null ? e1.getMessage() : "");
                }
            }

            // Add the categories to the current Offer, if there are valid categories to be added
            if(offer_cats != null){
                // Takes the first element with a non-negative id and a non-empty name, then stops,
                // ignoring any earlier elements that failed the check. A non-object element throws
                // to the outer catch, which ends the loop.
                for(int i = 0; i < offer_cats.length(); i++) {
                    JSONObject offer_cat = offer_cats.getJSONObject(i);
                    // Create and populate Offer Category from the JSONObject currently iterated
                    OfferCategory offer_category = new OfferCategory();
                    try {
                        offer_category.set_category_id(offer_cat.getInt(OFFER_CATEGORY_ID));
                    } catch (Exception e2) {
                        Log.d(DBG_TAG, e2.getMessage() != null ? e2.getMessage() : "");
                    }
                    try {
                        offer_category.set_category_name(offer_cat.getString(OFFER_CATEGORY_NAME));
                    } catch (Exception e3) {
                        Log.d(DBG_TAG, e3.getMessage() != null ? e3.getMessage() : "");
                    }
                    if(offer_category.get_category_id() > -1 && offer_category.get_category_name().length() > 0) {
                        currentOffer.setOfferCategory(offer_category);
                        break;
                    }
                }
            } else {
                // No JSONArray of categories could be found, fall back to the flat category fields of the offer
                OfferCategory offer_category = new OfferCategory();
                try {
                    // The flat form reads "category_id" and the "category" text straight from the
                    // offer object.
                    offer_category.set_category_id(offer_listing.getInt("category_id"));
                } catch (Exception e4) {
                    Log.d(DBG_TAG, e4.getMessage() != null ? e4.getMessage() : "");
                }
                try {
                    offer_category.set_category_name(offer_listing.getString(OFFER_CATEGORY));
                } catch (Exception e5) {
                    Log.d(DBG_TAG, e5.getMessage() != null ? e5.getMessage() : "");
                }
                // When the id reads -1 after the read, it is replaced with a random value from 0
                // to 999. A flat category with a name but no usable id is thus kept under a random
                // id; for example, if nextInt gives 417, category 417 is set as long as the name
                // is non-empty.
                if(offer_category.get_category_id() == -1){
                    offer_category.set_category_id(Math.round(new Random().nextInt(1000)));
                }
                if(offer_category.get_category_id() > -1 && offer_category.get_category_name().length() > 0) {
                    currentOffer.setOfferCategory(offer_category);
                }
            }
        } catch (Exception e) {
            // Logged at error level, unlike the per-field failures. The offer is still returned,
            // without a category if none was set before the failure.
            Log.e(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
        }

        // If this is an onna offer, get onna details
        if(currentOffer.getGroup_name() != null && currentOffer.getGroup_name().contentEquals("onna")){
            try {
                // Each profile value is stored as text, whatever its JSON type. JSON nulls are
                // skipped as elsewhere.
                if( !offer_listing.getString(ONNA_AGE).contentEquals("null") ) {
                    currentOffer.setAge(offer_listing.getString(ONNA_AGE));
                }
            } catch (Exception e){
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_HEIGHT).contentEquals("null") ) {
                    currentOffer.setHeight(offer_listing.getString(ONNA_HEIGHT));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_WEIGHT).contentEquals("null") ) {
                    currentOffer.setWeight(offer_listing.getString(ONNA_WEIGHT));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_HAIR).contentEquals("null") ) {
                    currentOffer.setHair_style(offer_listing.getString(ONNA_HAIR));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_CUP).contentEquals("null") ) {
                    currentOffer.setCup(offer_listing.getString(ONNA_CUP));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_BUST).contentEquals("null") ) {
                    currentOffer.setBust(offer_listing.getString(ONNA_BUST));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_HIPS).contentEquals("null") ) {
                    currentOffer.setHips(offer_listing.getString(ONNA_HIPS));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_WAIST).contentEquals("null") ) {
                    currentOffer.setWaist(offer_listing.getString(ONNA_WAIST));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_BIRTHDAY).contentEquals("null") ) {
                    currentOffer.setBirthday(offer_listing.getString(ONNA_BIRTHDAY));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_BIRTHPLACE).contentEquals("null") ) {
                    currentOffer.setBirthplace(offer_listing.getString(ONNA_BIRTHPLACE));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_BLOODTYPE).contentEquals("null") ) {
                    currentOffer.setBlood_type(offer_listing.getString(ONNA_BLOODTYPE));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_CHARMING_FEATURE).contentEquals("null") ) {
                    currentOffer.setCharming_feature(offer_listing.getString(ONNA_CHARMING_FEATURE));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_DRINKING).contentEquals("null") ) {
                    currentOffer.setDrinking(offer_listing.getString(ONNA_DRINKING));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_SMOKING).contentEquals("null") ) {
                    currentOffer.setSmoking(offer_listing.getString(ONNA_SMOKING));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_FAV_DRINK).contentEquals("null") ) {
                    currentOffer.setFavorite_drink(offer_listing.getString(ONNA_FAV_DRINK));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_FAV_MUSIC).contentEquals("null") ) {
                    currentOffer.setFavorite_music(offer_listing.getString(ONNA_FAV_MUSIC));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_HOBBIES).contentEquals("null") ) {
                    currentOffer.setHobbies(offer_listing.getString(ONNA_HOBBIES));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_TYPE_OF_MEN).contentEquals("null") ) {
                    currentOffer.setType_of_men(offer_listing.getString(ONNA_TYPE_OF_MEN));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_THINGS_I_LIKE).contentEquals("null") ) {
                    currentOffer.setThings_like(offer_listing.getString(ONNA_THINGS_I_LIKE));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                if( !offer_listing.getString(ONNA_LIKE_TO_DO).contentEquals("null") ) {
                    currentOffer.setLike_to_do(offer_listing.getString(ONNA_LIKE_TO_DO));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
            try {
                // location_tagline is read only inside this branch, so this method sets no tagline
                // for offers of other groups.
                if( !offer_listing.getString(OFFER_LOC_TAGLINE).contentEquals("null") ) {
                    currentOffer.setTagline(offer_listing.getString(OFFER_LOC_TAGLINE));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage() != null ? e.getMessage() : "");
            }
        }
        // End ONNA Details
        return currentOffer;
    }
}
