/*
 * Parses an offers XML feed into a list of NewsEvent objects, each holding the BasicLocation
 * entries listed under it, via android.sax listeners. Text listeners fill currentNewsEvent and
 * currentBasicLocation. A location end puts one clone of the location into two lists, and the
 * locations end hands a shallow copy of the first list to the event. The offer end renames the
 * locations in the second list after the offer's headline and then stores a clone of the event.
 * All state lives in fields reset at the start of parse, so one instance runs one parse at a time.
 */
package com.zalsanix.milan.api.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;

import java.util.ArrayList;

public class NewsEventsXmlParser extends BaseFeedParser {

	// XML Tags
	private static final String OFFERS = "offers";
	private static final String OFFER = "offer";
	private static final String ID = "id";
	private static final String HEADLINE = "headline";
	private static final String SUBHEADING = "subheading";
	private static final String DETAILS = "details";
	private static final String URL = "url";
	private static final String ACTIVE_START_DATE = "active_start_date";
	private static final String ACTIVE_END_DATE = "active_end_date";
	private static final String IMAGE_URL = "image_url";
	private static final String CLICK_PRICE = "click_price";
	private static final String OFFER_CODE = "offer_code";
	private static final String UPDATED_AT = "updated_at";

	// Location XML Tags
	private static final String LOCATIONS = "locations";
	private static final String LOCATION = "location";
	private static final String LOCATION_ID = "location_id";
	private static final String LOCATION_NAME = "name";
	private static final String ADDRESS1 = "address1";
	private static final String ADDRESS2 = "address2";
	private static final String CITY = "city";
	private static final String STATE = "state";
	private static final String ZIP = "zip";
	private static final String COUNTRY = "country";
	private static final String PHONE_NUMBER = "formatted_phone_number";
	private static final String TZ_VALUE = "tz_value";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String DISTANCE = "distance";

	// Current Offer Object
	NewsEvent currentNewsEvent;

	// Current Location Object
	BasicLocation currentBasicLocation;

	// ArrayList to be returned
	ArrayList<NewsEvent> newsEvents;

	// ArrayList of Basic Locations
	ArrayList<BasicLocation> basicLocations;

	// Locations of the offer being parsed, named from its headline when the offer ends
	ArrayList<BasicLocation> offerLocations;

	// Headline of the offer being parsed
	String currentHeadline;

	public NewsEventsXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	/**
	 * Returns the events in document order. A parse failure is only printed, so on error the
	 * caller gets just the events whose offer element closed before the failure, possibly none,
	 * with no sign that anything went wrong.
	 */
	public ArrayList<NewsEvent> parse() {
		// Resetting every shared field lets the same instance parse again, and a list returned
		// earlier is never appended to.
		newsEvents = new ArrayList<NewsEvent>();
		basicLocations = new ArrayList<BasicLocation>();
		offerLocations = new ArrayList<BasicLocation>();
		currentHeadline = null;
		currentNewsEvent = new NewsEvent();
		currentBasicLocation = new BasicLocation();

		RootElement root = new RootElement(OFFERS);
		Element offer = root.getChild(OFFER);

		// load values for ending offer
		offer.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// Renaming must run before the event is cloned below. It reaches the event because
				// the same BasicLocation objects sit in offerLocations and in the list given to
				// the event, since ArrayList.clone copies only references. Because names are
				// applied here rather than at location end, the headline may come before or after
				// the locations element; with no headline, the names are left untouched.
				for (BasicLocation loc : offerLocations) {
					if (currentHeadline != null) {
						loc.set_name(currentHeadline);
					}
				}
				// Reset per offer so that the next offer's locations and headline start empty.
				offerLocations = new ArrayList<BasicLocation>();
				currentHeadline = null;
				// The event is cloned and then replaced, so later offers cannot alter an event
				// already stored.
				newsEvents.add(currentNewsEvent.clone());
				currentNewsEvent = new NewsEvent();
			}
		});

		// start with offer tags
		Element id = offer.getChild(ID);
		id.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentNewsEvent.set_id(body);
			}
		});

		offer.getChild(HEADLINE).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentNewsEvent.set_headline(body);
						// The headline doubles as the name of every location of this offer,
						// because <name> under a location is ignored. The names are set when
						// the offer ends.
						currentHeadline = body;
					}
				});

		offer.getChild(SUBHEADING).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentNewsEvent.set_subheading(body);
					}
				});

		offer.getChild(DETAILS).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentNewsEvent.set_details(body);
					}
				});

		offer.getChild(URL).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentNewsEvent.set_url(body);
					}
				});

		offer.getChild(ACTIVE_START_DATE).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentNewsEvent.set_active_start_date(body);
					}
				});

		offer.getChild(ACTIVE_END_DATE).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentNewsEvent.set_active_end_date(body);
					}
				});

		offer.getChild(IMAGE_URL).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentNewsEvent.set_image_url(body);
					}
				});

		offer.getChild(CLICK_PRICE).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentNewsEvent.set_click_price(body);
					}
				});

		offer.getChild(OFFER_CODE).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentNewsEvent.set_offer_code(body);
					}
				});

		offer.getChild(UPDATED_AT).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						try {
							// A failure while setting updated_at is logged and parsing continues
							// with the rest of the offer.
							currentNewsEvent.set_updated_at(body);
						} catch (Exception e) {
							Log.e("News Events XML Parser Error",
									e.getMessage());
						}
					}
				});

		// location related tags
		Element locations = offer.getChild(LOCATIONS);
		locations.setEndElementListener(new EndElementListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void end() {
				// Shallow copy: the event's list shares its BasicLocation objects with
				// offerLocations, which the offer end still renames.
				currentNewsEvent.set_locations((ArrayList<BasicLocation>) basicLocations
						.clone());
				// A new list, so the next offer's locations element starts from empty.
				basicLocations = new ArrayList<BasicLocation>();
			}
		});

		Element location = locations.getChild(LOCATION);
		location.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// One clone is placed in both lists. Two separate clones would keep the headline
				// renaming at offer end from reaching the event's locations.
				BasicLocation added = currentBasicLocation.clone();
				basicLocations.add(added);
				offerLocations.add(added);
				// Replaced so the next location starts with no fields carried over.
				currentBasicLocation = new BasicLocation();
			}
		});

		location.getChild(LOCATION_ID).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBasicLocation.set_id(body);
					}
				});
		location.getChild(LOCATION_NAME).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						// the location name is ignored; the headline is used instead
					}
				});
		location.getChild(ADDRESS1).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBasicLocation.set_address1(body);
					}
				});
		location.getChild(ADDRESS2).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBasicLocation.set_address2(body);
					}
				});
		location.getChild(CITY).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBasicLocation.set_city(body);
					}
				});
		location.getChild(STATE).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBasicLocation.set_state(body);
					}
				});
		location.getChild(ZIP).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBasicLocation.set_zip(body);
					}
				});
		location.getChild(COUNTRY).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBasicLocation.set_country(body);
					}
				});
		location.getChild(PHONE_NUMBER).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBasicLocation.set_phone_number(body);
					}
				});
		location.getChild(TZ_VALUE).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBasicLocation.set_tz_value(body);
					}
				});
		location.getChild(LAT).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBasicLocation.set_lat(body);
					}
				});
		location.getChild(LNG).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBasicLocation.set_lng(body);
					}
				});
		location.getChild(DISTANCE).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						// An empty or non-numeric distance is logged and the location keeps its
						// previous distance value.
						try {
							currentBasicLocation.set_distance(Float
									.valueOf(body));
						} catch (NumberFormatException e) {
							Log.e("News Events XML Parser Error",
									e.getMessage());
						}
					}
				});

		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newsEvents;
	}
}
