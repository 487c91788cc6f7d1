/*
 * Parses one offer document, whose root element is offer, into a single Offer. parse() registers a
 * text listener for each direct child of the root that copies the text into currentOffer.
 * Headline, details and subheading first go through an extra unescaping step. When the app reports
 * that it uses offer categories, the id and name under offer_categories/offer_category are
 * collected into offerCategory, which is attached to the offer when offer_categories closes.
 * Unlike the banner and share parsers, this one passes parse errors on to its caller.
 */
package com.zalsanix.milan.api.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;

public class OfferXmlParser extends BaseFeedParser {

    private static final String OFFER = "offer";
    private static final String ID = "id";
    private static final String HEADLINE = "headline";
    private static final String DETAILS = "details";
    private static final String SUBHEADING = "subheading";
    private static final String OFFERCODE = "offercode";
    private static final String TIME_LEFT = "time_left";
    private static final String ACTIVE_START_DATE = "active_start_date";
    private static final String ACTIVE_END_DATE = "active_end_date";
    private static final String TIMED = "timed";
    private static final String IMAGEURL = "image_url";
    private static final String VIDEO_URL = "video_url";
    private static final String UPDATED_AT = "updated_at";
    private static final String LOCATION_ID = "location_id";
    private static final String LOCATION_NAME = "location_name";
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final String CLICK_PRICE = "click_price";
    private static final String TZ_VALUE = "tz_value";
    private static final String OFFER_CATEGORIES = "offer_categories";
    private static final String OFFER_CATEGORY = "offer_category";
    private static final String OFFER_CATEGORY_ID ="id";
    private static final String OFFER_CATEGORY_NAME = "name";
    private static final String PRICE = "price";
    private static final String DISCOUNT = "discount";

    /**
     * The single Offer that every listener writes into, and the value parse() returns.
     */
    private Offer currentOffer;
    private OfferCategory offerCategory;
    /**
     * Read once from the app in the constructor, so a later change to that app setting does not
     * affect a parser already built.
     */
    private Boolean _includeOfferCategories;

    public OfferXmlParser(String feedUrl,MilanApp app) {
        super(feedUrl,app);
        _includeOfferCategories = app.getUsesOfferCategories();
    }

    /**
     * Every call starts from a new Offer and OfferCategory, so an instance can be reused. The
     * listeners share these fields, however, so calls on one instance must not overlap.
     */
    public Offer parse() throws Exception {
        RootElement root = new RootElement(OFFER);
        currentOffer = new Offer();
        offerCategory = new OfferCategory();
        // Only direct children of the root offer element trigger these listeners. The same tag
        // names nested deeper, such as the category id, go to their own listeners or are ignored.
        root.getChild(ID).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setId(body);
            }
        });
        root.getChild(HEADLINE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // The SAX parser already decodes one level of entities, so these steps undo a
                // second level of escaping. &amp; goes first so that "&amp;quot;" becomes "&quot;"
                // before the quote step turns it into a quote character. The repeat catches an
                // ampersand still escaped after one pass: "&amp;amp;" becomes "&amp;" and then
                // "&".
                String temp_body = body;
                temp_body = temp_body.replace("&amp;", "&");
                temp_body = temp_body.replace("&apos;", "'");
                temp_body = temp_body.replace("&quot;", "\"");
                temp_body = temp_body.replace("&amp;", "&");
                currentOffer.setHeadline(temp_body);
            }
        });
        root.getChild(DETAILS).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Same two-level unescape as the headline above.
                String temp_body = body;
                temp_body = temp_body.replace("&amp;", "&");
                temp_body = temp_body.replace("&apos;", "'");
                temp_body = temp_body.replace("&quot;", "\"");
                temp_body = temp_body.replace("&amp;", "&");
                currentOffer.setDetails(temp_body);
            }
        });
        root.getChild(SUBHEADING).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Same two-level unescape again, here for the subheading.
                String temp_body = body;
                temp_body = temp_body.replace("&amp;", "&");
                temp_body = temp_body.replace("&apos;", "'");
                temp_body = temp_body.replace("&quot;", "\"");
                temp_body = temp_body.replace("&amp;", "&");
                currentOffer.setSubheading(temp_body);
            }
        });
        root.getChild(OFFERCODE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setOffercode(body);
            }
        });
        root.getChild(TIME_LEFT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setTime_left(body);
            }
        });
        root.getChild(TZ_VALUE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setTz_value(body);
            }
        });
        root.getChild(TIMED).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setTimed(body);
            }
        });
        root.getChild(ACTIVE_START_DATE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setActive_start_date(body);
            }
        });
        root.getChild(ACTIVE_END_DATE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setActive_end_date(body);
            }
        });
        root.getChild(IMAGEURL).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setImageurl(body);
            }
        });
        root.getChild(UPDATED_AT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setUpdated_at(body);
            }
        });
        root.getChild(LOCATION_ID).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_id(body);
            }
        });
        root.getChild(LOCATION_NAME).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_name(body);
            }
        });
        root.getChild(LAT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_lat(body);
            }
        });
        root.getChild(LNG).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_lng(body);
            }
        });
        root.getChild(CLICK_PRICE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_click_price(body);
            }
        });
        if (root.getChild(VIDEO_URL) != null) {
            root.getChild(VIDEO_URL).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentOffer.setVideoUrl(body);
                }
            });
        }
        root.getChild(PRICE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setPrice(body);
            }
        });
        root.getChild(DISCOUNT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setDiscount(body);
            }
        });
        // With categories off, the offer_categories subtree gets no listeners and the offer keeps
        // whatever category a new Offer starts with.
        if(_includeOfferCategories){
            // The category is attached only when offer_categories closes, so the id and name
            // listeners below may fire in either order inside it. Afterwards offerCategory is
            // replaced so that the attached object is not written to again.
            root.getChild(OFFER_CATEGORIES).setEndElementListener(new EndElementListener() {
                public void end() {
                    currentOffer.setOfferCategory(offerCategory);
                    offerCategory = new OfferCategory();
                }
            });
            Element temp = root.getChild(OFFER_CATEGORIES);
            temp = temp.getChild(OFFER_CATEGORY);
            // This listener matches only offer/offer_categories/offer_category/id, so it does not
            // clash with the offer's own id listener at offer/id.
            temp.getChild(OFFER_CATEGORY_ID).setEndTextElementListener(new EndTextElementListener() {
                public void end(String id) {
                    // The id is set only while get_category_id() returns -1. For example, ids 4
                    // then 9 in one offer_categories give 4 if a new category reports -1, and the
                    // 9 is skipped. Text that is not a decimal integer makes Integer.valueOf throw
                    // NumberFormatException.
                    if(offerCategory.get_category_id().intValue() == -1)
                        offerCategory.set_category_id(Integer.valueOf(id));
                }
            });
            temp.getChild(OFFER_CATEGORY_NAME).setEndTextElementListener(new EndTextElementListener() {
                public void end(String category) {
                    // The name follows the same first-wins rule, keyed on "Other". Once a
                    // different name is stored, later names are skipped, but a name that is itself
                    // "Other" still lets the next one replace it.
                    if(offerCategory.get_category_name().contentEquals("Other"))
                        offerCategory.set_category_name(category);
                }
            });
        }

        // Any failure while reading or parsing is rethrown unchanged, so the caller gets the
        // exception instead of a half-filled offer.
        try {
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw e;
        }
        // Returned even when the document held none of the expected tags, in which case it is a
        // new Offer with no field set by this parser.
        return currentOffer;
    }
}
