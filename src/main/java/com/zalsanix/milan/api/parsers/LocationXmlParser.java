/*
 * Reads one UTF-8 XML <location> document into a single Loc, including its offers and picture
 * URLs, using Android's SAX element listeners. parse(categoryId) builds the listener tree under
 * the <location> root, then runs Xml.parse over the stream that BaseFeedParser supplies. Text
 * listeners copy each tag's body into the shared currentLoc or currentOffer. Each closing </offer>
 * appends the offer to currentOffers, and picture URLs collect in currentLocImages; the closing
 * </location> hands both lists to the Loc. Offer categories are read only when the app reported
 * them enabled at construction, and any parse failure is thrown to the caller.
 */
package com.zalsanix.milan.api.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class LocationXmlParser extends BaseFeedParser {


    // names of the XML tags
    static final String LOCATIONS = "locations";
    static final String LOCATION = "location";
    static final String NAME = "name";
    static final String DESCRIPTION = "description";
    static final String FORMATTED_PHONE_NUMBER = "formatted_phone_number";
    static final String LAT = "lat";
    static final String LNG = "lng";
    static final String URL = "url";
    static final String ADDRESS1 = "address1";
    static final String ADDRESS2 = "address2";
    static final String CITY = "city";
    static final String STATE = "state";
    static final String COUNTRY = "country";
    static final String ZIP = "zip";
    static final String DISTANCE = "distance";
    static final String ID = "id";
    static final String CLICK_PRICE = "click_price";
    static final String PHOTO = "photo_url";
    static final String ICON = "icon_url";
    /**
     * The older photo and icon tags feed the same setters as photo_url and icon_url. When both
     * forms appear, the one whose closing tag comes later wins.
     */
    static final String OLD_PHOTO = "photo";
    static final String OLD_ICON = "icon";
    static final String PAYMENT_TYPES = "payment_types";
    static final String HOURS_OF_OPERATION = "hours_of_operation";
    static final String GROUP = "group";
    static final String VIDEO_URL = "video_url";
    static final String OFFERS = "offers";
    static final String OFFER = "offer";
    static final String HEADLINE = "headline";
    static final String DETAILS = "details";
    static final String SUBHEADING = "subheading";
    static final String LOCATION_NAME = "location_name";
    static final String OFFERCODE = "offercode";
    static final String TIME_LEFT = "time_left";
    static final String TZ_VALUE = "tz_value";
    static final String TIMED = "timed";
    static final String ACTIVE_START_DATE = "active_start_date";
    static final String ACTIVE_END_DATE = "active_end_date";
    /**
     * imageurl and image_url both set the offer's image URL, so the later of the two in the feed
     * wins.
     */
    static final String OLD_IMAGEURL = "imageurl";
    static final String IMAGEURL = "image_url";
    static final String UPDATED_AT = "updated_at";
    static final String PRICE = "price";
    static final String DISCOUNT = "discount";
    static final String LOCATION_PICTURES = "location_pictures";
    static final String LOCATION_PICTURE = "location_picture";
    static final String LOCATION_PICTURE_URL = "location_photo_url";
    private static final String OFFER_CATEGORIES = "offer_categories";
    private static final String OFFER_CATEGORY = "offer_category";
    /**
     * These share the text "id" and "name" with the location's own tags. They are attached only
     * below offer_categories/offer_category, so they never fill the location's fields.
     */
    private static final String OFFER_CATEGORY_ID = "id";
    private static final String OFFER_CATEGORY_NAME = "name";
    /**
     * Read once in the constructor, so a later change of the app setting does not affect this
     * instance.
     */
    private final Boolean _includeOfferCategories;
    /**
     * The Loc being filled. It is created in parse() before Xml.parse and is the value returned.
     */
    private Loc currentLoc;
    /**
     * The offer whose child tags are being read. It is replaced after each closing </offer>.
     */
    private Offer currentOffer;
    /**
     * The category of the current offer, used only when offer categories are enabled.
     */
    private OfferCategory offerCategory;
    /**
     * These lists are created when <location> opens and handed to currentLoc when it closes, so
     * they exist before any nested listener appends to them.
     */
    private ArrayList<Offer> currentOffers;
    private ArrayList<String> currentLocImages;

    public LocationXmlParser(String feedUrl, MilanApp app) {
        super(feedUrl, app);
        Log.d("LOCATION_URL", feedUrl);
        _includeOfferCategories = app.getUsesOfferCategories();
    }

    /**
     * categoryId is stored on the returned Loc as given, not read from the feed. Each call builds
     * a new Loc, Offer and listener tree.
     */
    public Loc parse(int categoryId) throws Exception {
        final RootElement root = new RootElement(LOCATION);
        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                currentOffers = new ArrayList<Offer>();
                currentLocImages = new ArrayList<String>();
            }
        });
        currentLoc = new Loc();
        currentOffer = new Offer();
        currentLoc.setCategoryId(categoryId);

        root.setEndElementListener(new EndElementListener() {
            public void end() {
                // This runs after every child has been read, so both lists are complete here. The
                // fields then get new lists, so the Loc keeps the exact lists it was given.
                currentLoc.setOffers(currentOffers);
                currentLoc.setImages(currentLocImages);
                currentOffers = new ArrayList<Offer>();
                currentLocImages = new ArrayList<>();
            }

        });

        // Each text listener runs at its closing tag and overwrites the field, so a repeated tag
        // keeps its last value. A tag with no listener, or at a depth other than directly under
        // <location>, is ignored.
        root.getChild(ID).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setId(body);
            }
        });
        root.getChild(NAME).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setName(body);
            }
        });
        root.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setDescription(body);
            }
        });
        root.getChild(FORMATTED_PHONE_NUMBER).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setFormatted_phone_number(body);
            }
        });
        root.getChild(LAT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setLat(body);
            }
        });
        root.getChild(LNG).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setLng(body);
            }
        });
        root.getChild(URL).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setUrl(body);
            }
        });
        root.getChild(ADDRESS1).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setAddress1(body);
            }
        });
        root.getChild(ADDRESS2).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setAddress2(body);
            }
        });
        root.getChild(CITY).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setCity(body);
            }
        });
        root.getChild(STATE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setState(body);
            }
        });
        root.getChild(COUNTRY).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setCountry(body);
            }
        });
        root.getChild(ZIP).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setZip(body);
            }
        });
        root.getChild(CLICK_PRICE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setClick_price(body);
            }
        });
        // Distance is kept as the raw text and not converted to a number, unlike the
        // guide-locations feed.
        root.getChild(DISTANCE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setDistance(body);
            }
        });
        root.getChild(ICON).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setIcon(body);
            }
        });
        root.getChild(PHOTO).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setPhoto(body);
            }
        });
        root.getChild(OLD_ICON).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setIcon(body);
            }
        });
        root.getChild(OLD_PHOTO).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setPhoto(body);
            }
        });
        root.getChild(PAYMENT_TYPES).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setPayment_types(body);
            }
        });
        root.getChild(HOURS_OF_OPERATION).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setHours_of_operation(body);
            }
        });

        root.getChild(GROUP).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setGroup(body);
            }
        });

        if (root.getChild(VIDEO_URL) != null) {
            root.getChild(VIDEO_URL).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentLoc.setVideoUrl(body);
                }
            });
        }

        //offers
        Element offers = root.getChild(OFFERS);

        // Offers are matched only as location > offers > offer, so an offer placed elsewhere is
        // ignored.
        Element offer = offers.getChild(OFFER);

        offer.setEndElementListener(new EndElementListener() {
            public void end() {
                // This runs after the offer's children, so it overwrites any value set by the
                // offer's own <location_name> tag with the location name read so far. If <name>
                // comes after <offers> in the feed, the offer gets whatever name currentLoc held
                // at that moment.
                currentOffer.setLocation_name(currentLoc.getName());
                currentOffers.add(currentOffer);
                currentOffer = new Offer();
            }
        });

        // An offer's <id> sets only the offer, because this listener hangs on the offer element
        // rather than the root.
        offer.getChild(ID).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setId(body);
            }
        });

        offer.getChild(HEADLINE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // The parser has already decoded one level of entities, and these replacements
                // undo a second level. &amp; is replaced twice, so feed text "&amp;amp;amp;"
                // arrives as "&amp;amp;" and ends as "&". Other entities such as &lt; stay as they
                // are.
                body = body.replace("&amp;", "&");
                body = body.replace("&apos;", "'");
                body = body.replace("&quot;", "\"");
                body = body.replace("&amp;", "&");

                currentOffer.setHeadline(body);
            }
        });

        // Uses the same two-pass entity replacement as the headline: "&amp;quot;" arrives as
        // "&quot;" and ends as a double quote.
        offer.getChild(DETAILS).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                body = body.replace("&amp;", "&");
                body = body.replace("&apos;", "'");
                body = body.replace("&quot;", "\"");
                body = body.replace("&amp;", "&");

                currentOffer.setDetails(body);
            }
        });

        // Decoded in the same way as the headline and details.
        offer.getChild(SUBHEADING).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                body = body.replace("&amp;", "&");
                body = body.replace("&apos;", "'");
                body = body.replace("&quot;", "\"");
                body = body.replace("&amp;", "&");

                currentOffer.setSubheading(body);
            }
        });

        // Decoded like the headline, but the value lasts only until the closing </offer> replaces
        // it with the location's name.
        offer.getChild(LOCATION_NAME).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                body = body.replace("&amp;", "&");
                body = body.replace("&apos;", "'");
                body = body.replace("&quot;", "\"");
                body = body.replace("&amp;", "&");

                currentOffer.setLocation_name(body);
            }
        });

        offer.getChild(OFFERCODE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setOffercode(body);
            }
        });

        // time_left, tz_value, timed and the active dates are stored as raw text, and no parsing
        // or time-zone handling happens here.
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

        offer.getChild(OLD_IMAGEURL).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setImageurl(body);
            }
        });

        offer.getChild(UPDATED_AT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setUpdated_at(body);
            }
        });

        if (offer.getChild(VIDEO_URL) != null) {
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


        // If we've enabled offer categories in app.
        if (_includeOfferCategories) {
            // Creating the category when <offer_categories> opens means values from one offer's
            // block never carry into the next offer.
            offer.getChild(OFFER_CATEGORIES).setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {

                    offerCategory = new OfferCategory();

                }
            });

            offer.getChild(OFFER_CATEGORIES).setEndElementListener(new EndElementListener() {
                public void end() {

                    // Attached only at the closing tag, after all offer_category children in the
                    // block have been read.
                    currentOffer.setOfferCategory(offerCategory);

                    offerCategory = new OfferCategory();
                }
            });

            offer.getChild(OFFER_CATEGORIES).getChild(OFFER_CATEGORY)
                    .getChild(OFFER_CATEGORY_ID).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {

                    // Only the first id is kept, because once the id differs from -1 later ids in
                    // the same block are skipped. Example: ids 4 then 9 give 4. Integer.valueOf
                    // throws on non-numeric text such as "", and that exception ends parse()
                    // through the rethrow below.
                    Integer existingCategoryId = offerCategory.get_category_id();
                    if (existingCategoryId == -1) {
                        offerCategory.set_category_id(Integer.valueOf(s));
                    }
                }
            });

            offer.getChild(OFFER_CATEGORIES).getChild(OFFER_CATEGORY)
                    .getChild(OFFER_CATEGORY_NAME).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    // The name is replaced only while it still equals "Other", so the first name
                    // that differs from "Other" sticks. Example: if the category starts as
                    // "Other", names "Other", "Food", "Drink" end as "Food".
                    if (offerCategory.get_category_name().contentEquals("Other")) {
                        offerCategory.set_category_name(s);
                    }
                }
            });
        }

        // Picture URLs are matched only as location > location_pictures > location_picture >
        // location_photo_url. They are kept in document order, with duplicates kept.
        root.getChild(LOCATION_PICTURES)
                .getChild(LOCATION_PICTURE)
                .getChild(LOCATION_PICTURE_URL)
                .setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        currentLocImages.add(body);
                    }
                });

        // Unlike the guide-locations parser, errors are not swallowed, because the catch only
        // rethrows. A malformed feed, a root other than <location>, a failing stream or a failing
        // listener reaches the caller, and no Loc is returned.
        try {
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8,
                    root.getContentHandler());
        } catch (Exception e) {
            throw e;
        }
        // Fields whose tags never appeared keep the values a new Loc starts with. An empty
        // <location> still returns a Loc carrying the given category id.
        return currentLoc;
    }
}
