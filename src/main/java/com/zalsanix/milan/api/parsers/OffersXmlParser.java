/*
 * Parses an offers feed into a list of Offer objects with android.sax listeners bound to
 * offers/offer/<tag>. Each child tag's text is copied into the shared currentOffer, with headline,
 * details and subheading unescaped first. When an offer element closes, a clone of currentOffer is
 * appended to offers and a new Offer takes its place. If the app uses offer categories, the id and
 * name inside offer_categories/offer_category build offerCategory, which is attached to the
 * current offer when offer_categories closes. Parse failures are rethrown to the caller.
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

import java.util.ArrayList;

public class OffersXmlParser extends BaseFeedParser {

    // names of the XML tags
    private static final String OFFERS = "offers";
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
     * Rebuilt on each parse() call and holds one entry per closed offer element, in document
     * order.
     */
    private ArrayList <Offer> offers;
    private Offer currentOffer;
    /**
     * Shared across offers and replaced only when an offer_categories element closes, not when an
     * offer closes.
     */
    private OfferCategory offerCategory;

    private Boolean _includeOfferCategories;

    public OffersXmlParser(String feedUrl,MilanApp app) {
        super(feedUrl,app);
        _includeOfferCategories = app.getUsesOfferCategories();
    }

    /**
     * The listeners all write to the fields above, so two parse() calls must not run at the same
     * time on one instance.
     */
    public ArrayList<Offer> parse() throws Exception {
        RootElement root = new RootElement(OFFERS);
        currentOffer = new Offer();
        offerCategory = new OfferCategory();
        offers = new ArrayList<Offer>();
        Element offer = root.getChild(OFFER);
        offer.setEndElementListener(
                new EndElementListener() {
                    public void end() {
                        // Cloning before replacing keeps the stored entry separate from the object
                        // that the next offer's listeners fill in. Fields a later offer lacks
                        // therefore stay as a new Offer sets them and do not carry over from the
                        // previous offer.
                        offers.add(currentOffer.clone());
                        currentOffer = new Offer();
                    }
                }
        );
        offer.getChild(ID).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setId(body);
            }
        });
        offer.getChild(HEADLINE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // The SAX parser has already decoded one entity level, so this undoes a second.
                // &amp; runs first, so "&amp;quot;" becomes "&quot;" and then a quote character.
                // The repeated &amp; step turns a leftover "&amp;amp;" into "&".
                String temp_body = body;
                temp_body = temp_body.replace("&amp;", "&");
                temp_body = temp_body.replace("&apos;", "'");
                temp_body = temp_body.replace("&quot;", "\"");
                temp_body = temp_body.replace("&amp;", "&");
                currentOffer.setHeadline(temp_body);
            }
        });
        offer.getChild(DETAILS).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Same unescape as the headline, applied to the details text.
                String temp_body = body;
                temp_body = temp_body.replace("&amp;", "&");
                temp_body = temp_body.replace("&apos;", "'");
                temp_body = temp_body.replace("&quot;", "\"");
                temp_body = temp_body.replace("&amp;", "&");
                currentOffer.setDetails(temp_body);
            }
        });
        offer.getChild(SUBHEADING).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Same unescape again, here for the subheading.
                String temp_body = body;
                temp_body = temp_body.replace("&amp;", "&");
                temp_body = temp_body.replace("&apos;", "'");
                temp_body = temp_body.replace("&quot;", "\"");
                temp_body = temp_body.replace("&amp;", "&");
                currentOffer.setSubheading(temp_body);
            }
        });
        offer.getChild(OFFERCODE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setOffercode(body);
            }
        });
        offer.getChild(TIME_LEFT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setTime_left(body);
            }
        });
        offer.getChild(TZ_VALUE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setTz_value(body);
            }
        });
        offer.getChild(TIMED).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setTimed(body);
            }
        });
        offer.getChild(ACTIVE_START_DATE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setActive_start_date(body);
            }
        });
        offer.getChild(ACTIVE_END_DATE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setActive_end_date(body);
            }
        });
        offer.getChild(IMAGEURL).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setImageurl(body);
            }
        });
        offer.getChild(UPDATED_AT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setUpdated_at(body);
            }
        });
        offer.getChild(LOCATION_ID).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_id(body);
            }
        });
        offer.getChild(LOCATION_NAME).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_name(body);
            }
        });
        offer.getChild(LAT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_lat(body);
            }
        });
        offer.getChild(LNG).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_lng(body);
            }
        });
        offer.getChild(CLICK_PRICE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_click_price(body);
            }
        });
        if ( offer.getChild(VIDEO_URL) != null ){
            offer.getChild(VIDEO_URL).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentOffer.setVideoUrl(body);
                }
            });
        }
        offer.getChild(PRICE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setPrice(body);
            }
        });

        offer.getChild(DISCOUNT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setDiscount(body);
            }
        });

        // With categories off, offer_categories elements get no listeners and each offer keeps the
        // category a new Offer starts with.
        if(_includeOfferCategories){
            // The category is attached only at the close of offer_categories, so id and name may
            // come in either order. A new OfferCategory is then made so the next offer does not
            // overwrite the one just attached.
            offer.getChild(OFFER_CATEGORIES).setEndElementListener(
                    new EndElementListener() {
                        public void end() {
                            currentOffer.setOfferCategory(offerCategory);
                            offerCategory = new OfferCategory();
                        }
                    }
            );
            Element temp = offer.getChild(OFFER_CATEGORIES);
            temp = temp.getChild(OFFER_CATEGORY);
            // The full path offers/offer/offer_categories/offer_category/id keeps this listener
            // apart from the offer's own id at offers/offer/id.
            temp.getChild(OFFER_CATEGORY_ID).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // The id is set only while get_category_id() is -1, so within one
                    // offer_categories the first id wins if a new category reports -1. For
                    // example, ids 3 then 7 keep 3. Text that is not a decimal integer makes
                    // Integer.valueOf throw NumberFormatException.
                    if(offerCategory.get_category_id().intValue() == -1)
                        offerCategory.set_category_id(Integer.valueOf(body));
                }
            });
            temp.getChild(OFFER_CATEGORY_NAME).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // Names follow the same first-wins rule, keyed on "Other". Once a different
                    // name is stored, later names in the same offer_categories are skipped, but a
                    // name that is itself "Other" lets the next one replace it.
                    if(offerCategory.get_category_name().contentEquals("Other"))
                        offerCategory.set_category_name(body);
                }
            });
        }

        // Because the exception is rethrown, the offers collected before a mid-feed failure are
        // not returned, and the caller gets the exception instead.
        try {
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw e;
        }
        // An offers root with no offer children yields an empty list.
        return offers;
    }
}
