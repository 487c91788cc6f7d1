/*
 * Parses a locations XML feed into a list of Loc objects, each carrying its offers and picture
 * URLs, using android.sax listeners that parse registers on an element tree. The listeners share
 * instance fields. A location start creates a fresh Loc, offer list and image list, and each child
 * text end fills the current Loc or Offer. An offer end copies the Offer into the offer list, and
 * a location end attaches both lists to the Loc and adds a clone of it to the result. Offer
 * category listeners are wired only when the app flag read in the constructor is set, and because
 * all parse state lives in fields, one instance runs one parse at a time.
 */
package com.zalsanix.milan.api.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * The input stream comes from the inherited getInputStream; this class adds only the element tree
 * and the mapping of tags to setters.
 */
public class LocationsXmlParser extends BaseFeedParser {
	// names of the XML tags
	private static final String LOCATIONS = "locations";
	private static final String LOCATION = "location";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String FORMATTED_PHONE_NUMBER = "formatted_phone_number";
	private static final String ADDRESS1 = "address1";
	private static final String ADDRESS2 = "address2";
	private static final String CITY = "city";
	private static final String STATE = "state";
	private static final String COUNTRY = "country";
	private static final String ZIP = "zip";
	private static final String CLICK_PRICE = "click_price";
	private static final String DISTANCE = "distance";
	private static final String ICON = "icon_url";
	private static final String PHOTO = "photo_url";
	/**
	 * Older tag names for the icon and photo. Old and new names call the same setters, so when a
	 * location has both, the value of the element that closes later wins.
	 */
	private static final String OLD_ICON = "icon";
	private static final String OLD_PHOTO = "photo";
	private static final String PAYMENT_TYPES = "payment_types";
	private static final String HOURS_OF_OPERATION = "hours_of_operation";
	private static final String GROUP = "group";
	private static final String VIDEO_URL = "video_url";
	private static final String URL = "url";
	private static final String LAT = "lat";
	private static final String LNG = "lng";

	// inner Offers
	private static final String OFFERS = "offers";
	private static final String OFFER = "offer";
	private static final String HEADLINE = "headline";
	private static final String SUBHEADING = "subheading";
	private static final String DETAILS = "details";
	private static final String TIME_LEFT = "time_left";
	private static final String TZ_VALUE = "tz_value";
	private static final String OFFERCODE = "offercode";
	private static final String TIMED = "timed";
	private static final String PRICE = "price";
	private static final String ACTIVE_START_DATE = "active_start_date";
	private static final String ACTIVE_END_DATE = "active_end_date";
	private static final String IMAGEURL = "image_url";
	/**
	 * Like the icon and photo pairs, image_url and imageurl both set the image URL, and the later
	 * one in the document wins.
	 */
	private static final String OLD_IMAGEURL = "imageurl";
	private static final String UPDATED_AT = "updated_at";
	private static final String DISCOUNT = "discount";
	
	// category/offer categories
	private static final String OFFER_CATEGORIES = "offer_categories";
	private static final String OFFER_CATEGORY = "offer_category";
	/**
	 * These tags have the same names as the location id and name, but android.sax matches by path,
	 * so they fire only under offer_categories/offer_category.
	 */
	private static final String OFFER_CATEGORY_ID = "id";
	private static final String OFFER_CATEGORY_NAME = "name";
	
	// location pictures
	private static final String LOCATION_PICTURES = "location_pictures";
	private static final String LOCATION_PICTURE = "location_picture";
	private static final String LOCATION_PICTURE_URL = "location_photo_url";

	/**
	 * Replaced at each location start, so the clone added at location end is the copy that ends up
	 * in the result.
	 */
	private Loc currentLoc;
	/**
	 * Replaced at each offer start and cloned into currentOffers at each offer end.
	 */
	private Offer currentOffer;
	/**
	 * A new list is made at each location start and handed to the Loc at its end, so offers never
	 * carry over between locations.
	 */
	private ArrayList<Offer> currentOffers;
	/**
	 * The list that parse returns; a new one is made on each call.
	 */
	private ArrayList<Loc> locations;
	/**
	 * The category being built for the current offer. Inside parse, a local Element of the same
	 * name shadows it, which is why the listeners qualify it with LocationsXmlParser.this.
	 */
	private OfferCategory offerCategory;
	/**
	 * Picture URLs of the current location, renewed at each location start like currentOffers.
	 */
	private ArrayList<String> currentLocImages;

	/**
	 * The category id passed to parse, stamped on every Loc and every Offer built during that
	 * call.
	 */
	private int currentCategoryId;
	/**
	 * Read once here, so a later change to the app setting has no effect on an existing parser.
	 */
	private Boolean _includeOfferCategories;

	public LocationsXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
		this._includeOfferCategories = app.getUsesOfferCategories();
	}

	/**
	 * Builds the listener tree, streams the feed through it and returns the locations in document
	 * order. Exceptions from the stream propagate to the caller, and so do exceptions from
	 * listeners that lack their own catch, such as the category id conversion. Where a listener
	 * does catch, the trace is printed and parsing goes on.
	 */
	public ArrayList<Loc> parse(int categoryId) throws Exception {
		this.currentCategoryId = categoryId;
		currentLoc = new Loc();
		currentOffer = new Offer();
		// A fresh list per call, so a list returned by an earlier call is never appended to by a
		// later one.
		this.locations = new ArrayList<Loc>();
		RootElement root = new RootElement(LOCATIONS);
		Element location = root.getChild(LOCATION);
		location.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Fresh lists per location keep the offers and images of one location out of the
				// next.
				currentOffers = new ArrayList<Offer>();
				currentLocImages = new ArrayList<String>();
				currentLoc = new Loc();
				currentLoc.setCategoryId(currentCategoryId);
			}
		});
		location.setEndElementListener(new EndElementListener() {
			public void end() {
				try {
					// If attaching the lists or cloning throws, the trace is printed and this
					// location is left out of the result.
					currentLoc.setOffers(currentOffers);
					currentLoc.setImages(currentLocImages);
					locations.add(currentLoc.clone());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		location.getChild(ID).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						try {
							currentLoc.setId(body);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		location.getChild(NAME).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setName(body);
					}
				});

		location.getChild(DESCRIPTION).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setDescription(body);
					}
				});
		location.getChild(FORMATTED_PHONE_NUMBER).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setFormatted_phone_number(body);
					}
				});
		location.getChild(LAT).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setLat(body);
					}
				});
		location.getChild(LNG).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setLng(body);
					}
				});
		location.getChild(URL).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setUrl(body);
					}
				});
		location.getChild(ADDRESS1).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setAddress1(body);
					}
				});
		location.getChild(ADDRESS2).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setAddress2(body);
					}
				});
		location.getChild(CITY).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setCity(body);
					}
				});
		location.getChild(STATE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setState(body);
					}
				});
		location.getChild(COUNTRY).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setCountry(body);
					}
				});
		location.getChild(ZIP).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setZip(body);
					}
				});
		location.getChild(CLICK_PRICE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setClick_price(body);
					}
				});
		location.getChild(DISTANCE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setDistance(body);
					}
				});
		location.getChild(ICON).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setIcon(body);
					}
				});
		location.getChild(PHOTO).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setPhoto(body);
					}
				});
		location.getChild(OLD_ICON).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setIcon(body);
					}
				});
		location.getChild(OLD_PHOTO).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setPhoto(body);
					}
				});
		location.getChild(PAYMENT_TYPES).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setPayment_types(body);
					}
				});
		location.getChild(HOURS_OF_OPERATION).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setHours_of_operation(body);
					}
				});
		location.getChild(GROUP).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentLoc.setGroup(body);
					}
				});
		if(location.getChild(VIDEO_URL) != null) {
			location.getChild(VIDEO_URL).setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							currentLoc.setVideoUrl(body);
						}
					});
		}

		// Offers
		Element offer = location.getChild(OFFERS).getChild(OFFER);
		// Only offer elements nested as location/offers/offer are matched.
		offer.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes arg0) {
				currentOffer = new Offer();
			}
		});
		offer.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				try {
					// The location name is read from currentLoc when the offer closes. It is
					// therefore present only if the location's name element closes before this
					// offer; otherwise the offer gets whatever name the fresh Loc holds.
					currentOffer.setCategory_id(currentCategoryId);
					currentOffer.setLocation_name(currentLoc.getName());
					// If cloning throws, the offer is dropped from the location with a printed
					// trace.
					currentOffers.add(currentOffer.clone());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		offer.getChild(ID).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setId(body);
					}
				});
		offer.getChild(HEADLINE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						// The SAX parser has already decoded one level of entities; these
						// replacements undo a second level. Only &amp;, &apos; and &quot; are
						// undone, and &amp; is replaced both first and last. For example, XML text
						// "&amp;amp;quot;" arrives as "&amp;quot;", becomes "&quot;", and then
						// becomes a double quote.
						body = body.replace("&amp;", "&");
						body = body.replace("&apos;", "\'");
						body = body.replace("&quot;", "\"");
						body = body.replace("&amp;", "&");
						currentOffer.setHeadline(body);
					}
				});
		offer.getChild(DETAILS).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						// Same two-level unescape as the headline.
						body = body.replace("&amp;", "&");
						body = body.replace("&apos;", "\'");
						body = body.replace("&quot;", "\"");
						body = body.replace("&amp;", "&");
						currentOffer.setDetails(body);
					}
				});
		offer.getChild(SUBHEADING).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						// Unescaped the same way as the headline and details.
						body = body.replace("&amp;", "&");
						body = body.replace("&apos;", "\'");
						body = body.replace("&quot;", "\"");
						body = body.replace("&amp;", "&");
						currentOffer.setSubheading(body);
					}
				});
		offer.getChild(OFFERCODE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setOffercode(body);
					}
				});
		offer.getChild(TIME_LEFT).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setTime_left(body);
					}
				});
		offer.getChild(TZ_VALUE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setTz_value(body);
					}
				});
		offer.getChild(TIMED).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setTimed(body);
					}
				});
		offer.getChild(ACTIVE_START_DATE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setActive_start_date(body);
					}
				});
		offer.getChild(ACTIVE_END_DATE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setActive_end_date(body);
					}
				});
		offer.getChild(IMAGEURL).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setImageurl(body);
					}
				});
		offer.getChild(OLD_IMAGEURL).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setImageurl(body);
					}
				});
		offer.getChild(UPDATED_AT).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setUpdated_at(body);
					}
				});
		if(offer.getChild(VIDEO_URL) != null) {
			offer.getChild(VIDEO_URL).setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							currentOffer.setVideoUrl(body);
						}
					});
		}
		offer.getChild(PRICE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setPrice(body);
					}
				});
		offer.getChild(DISCOUNT).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentOffer.setDiscount(body);
					}
				});

		// offer categories
		if (_includeOfferCategories) {
			// Each offer_categories block yields one OfferCategory, however many offer_category
			// children it holds. The start creates a fresh object that the child listeners fill.
			offer.getChild(OFFER_CATEGORIES).setStartElementListener(
					new StartElementListener() {

						@Override
						public void start(Attributes attributes) {
							offerCategory = new OfferCategory();
						}
					});
			offer.getChild(OFFER_CATEGORIES).setEndElementListener(
					new EndElementListener() {

						@Override
						public void end() {
							// The finished category goes to the current offer, and the field is
							// replaced so that no later block writes into the object the offer
							// already holds.
							currentOffer.setOfferCategory(offerCategory);
							offerCategory = new OfferCategory();
						}
					});

			// Local Element that shadows the offerCategory field for the rest of this block.
			Element offerCategory = offer.getChild(OFFER_CATEGORIES)
					.getChild(OFFER_CATEGORY);

			offerCategory.getChild(OFFER_CATEGORY_ID)
					.setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							// The id is taken only while the category still reads -1, so the first
							// id that replaces -1 sticks. For example, if a new category reads -1
							// and the block lists ids 5 then 9, the offer gets 5. A non-numeric id
							// throws NumberFormatException, which is not caught here and ends the
							// parse.
							if (LocationsXmlParser.this.offerCategory
									.get_category_id() == -1) {
								LocationsXmlParser.this.offerCategory
										.set_category_id(Integer.valueOf(body));
							}
						}
					});
			offerCategory.getChild(OFFER_CATEGORY_NAME)
					.setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							// The name is taken only while it still equals "Other", so the first
							// name that differs from it sticks, and later names in the same block
							// are ignored.
							if (LocationsXmlParser.this.offerCategory
									.get_category_name().contentEquals("Other")) {
								LocationsXmlParser.this.offerCategory
										.set_category_name(body);
							}
						}
					});
		}
		
		// Each location_photo_url under location_pictures/location_picture is appended, in
		// document order, to the current location's image list.
		location.getChild(LOCATION_PICTURES).getChild(LOCATION_PICTURE).getChild(LOCATION_PICTURE_URL).setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				try {
					currentLocImages.add(body);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// start parser here
		try {
			// One pass over the inherited input stream, decoded as UTF-8, drives every listener
			// registered above.
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (Exception e) {
			throw e;
		}
		return this.locations;
	}
}
