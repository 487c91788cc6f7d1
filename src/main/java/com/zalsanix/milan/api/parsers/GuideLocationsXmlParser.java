/*
 * Reads a UTF-8 XML feed of <locations> into a list of GuideLocation objects using Android's SAX
 * element listeners. parse() first resets the shared working state. It then registers one listener
 * per tag under each <location> and runs Xml.parse over the stream that BaseFeedParser supplies.
 * Text listeners write into the single currentGuideLocation, and picture URLs collect in
 * guideImages until their <location_pictures> closes. Each closing </location> stores a clone of
 * the current object in the result list and starts a fresh one.
 */
package com.zalsanix.milan.api.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.GuideLocation;

import java.util.ArrayList;

/**
 * The working state lives in instance fields that every listener of a parse writes into, so two
 * parse() calls running at once on one instance would write into the same objects.
 */
public class GuideLocationsXmlParser extends BaseFeedParser {

    // names of the XML tags
    private static final String LOCATIONS = "locations";
    private static final String LOCATION = "location";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String PHONE_NUMBER = "formatted_phone_number";
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final String URL = "url";
    private static final String ADDRESS1 = "address1";
    private static final String ADDRESS2 = "address2";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String ZIP = "zip";
    private static final String COUNTRY = "country";
    private static final String UPDATE_AT = "updated_at";
    private static final String ICON_URL = "icon_url";
    private static final String DISTANCE = "distance";
    /**
     * These three tags nest as location_pictures > location_picture > location_photo_url inside
     * each location, and only that exact path is matched.
     */
    private static final String LOCATION_PICTURES = "location_pictures";
    private static final String LOCATION_PICTURE = "location_picture";
    private static final String LOCATION_PICTURE_URL = "location_photo_url";

    /**
     * The location whose child tags are being read. It is replaced by a new object at each closing
     * </location>.
     */
    GuideLocation currentGuideLocation;
    /**
     * The result list, created anew at the start of each parse() and returned even when parsing
     * stops partway.
     */
    ArrayList<GuideLocation> guideLocations;
    /**
     * Picture URLs of the current location, buffered until its <location_pictures> element closes.
     */
    ArrayList<String> guideImages;

    public GuideLocationsXmlParser(String feedUrl, MilanApp app) {
        super(feedUrl, app);
    }


    /**
     * Never returns null. On any failure the stack trace is printed and the locations finished
     * before the failure are returned, possibly none. Failures include a root that is not
     * <locations>.
     */
    public ArrayList<GuideLocation> parse() {

        // Resetting here means a second parse() on the same instance starts an empty result
        // instead of appending to the previous one.
        guideLocations = new ArrayList<GuideLocation>();
        currentGuideLocation = new GuideLocation();
        guideImages = new ArrayList<String>();

        // Gives the first location an empty image list, so a first location without
        // <location_pictures> ends with an empty list. Later locations start with whatever a new
        // GuideLocation holds.
        currentGuideLocation.set_location_images(new ArrayList<String>());


        // android.sax matches only the exact element paths built from this root. A <location>
        // outside <locations>, or a known tag nested at another depth, is ignored.
        final RootElement root = new RootElement(LOCATIONS);

        final Element locationRootElement = root.getChild(LOCATION);

        locationRootElement.setEndElementListener(new EndElementListener() {
            public void end() {
                // This runs after all children of the location have been handled, so the clone
                // holds every field read for it. The next location's listeners then write into a
                // separate new object.
                guideLocations.add(currentGuideLocation.clone());
                currentGuideLocation = new GuideLocation();
            }
        });

        final Element locationPictures = locationRootElement.getChild(LOCATION_PICTURES);

        locationPictures.setEndElementListener(new EndElementListener() {
            public void end() {
                // ArrayList.clone gives a new list holding the same strings, and guideImages is
                // then replaced, so the next location's URLs never join this list. Example:
                // location_photo_url values a then b give this location [a, b].
                currentGuideLocation.set_location_images((ArrayList<String>) guideImages.clone());
                guideImages = new ArrayList<String>();
            }
        });

        final Element locationPictureItem = locationPictures.getChild(LOCATION_PICTURE);

        final Element locationPictureUrl = locationPictureItem.getChild(LOCATION_PICTURE_URL);

        locationPictureUrl.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Runs once per location_photo_url, so URLs are kept in document order and
                // duplicates are kept.
                guideImages.add(body);
            }
        });

        // Each text listener below runs at the closing tag and overwrites its field. If a tag
        // repeats within one location, the last value wins, and a location missing a tag keeps the
        // field's starting value.
        final Element id = locationRootElement.getChild(ID);

        id.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_id(body);
            }
        });

        final Element name = locationRootElement.getChild(NAME);

        name.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_name(body);
            }
        });

        final Element description = locationRootElement.getChild(DESCRIPTION);

        description.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_description(body);
            }
        });

        final Element phone_number = locationRootElement.getChild(PHONE_NUMBER);

        phone_number.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_phone_number(body);
            }
        });

        final Element icon_url = locationRootElement.getChild(ICON_URL);

        icon_url.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_icon_url(body);
            }
        });

        final Element lat = locationRootElement.getChild(LAT);

        lat.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_lat(body);
            }
        });

        final Element lng = locationRootElement.getChild(LNG);

        lng.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_lng(body);
            }
        });

        final Element url = locationRootElement.getChild(URL);

        url.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_url(body);
            }
        });

        final Element address1 = locationRootElement.getChild(ADDRESS1);

        address1.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_address1(body);
            }
        });

        final Element address2 = locationRootElement.getChild(ADDRESS2);

        address2.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_address2(body);
            }
        });

        final Element city = locationRootElement.getChild(CITY);

        city.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_city(body);
            }
        });

        final Element state = locationRootElement.getChild(STATE);

        state.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_state(body);
            }
        });

        final Element zip = locationRootElement.getChild(ZIP);

        zip.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_zip(body);
            }
        });

        final Element country = locationRootElement.getChild(COUNTRY);

        country.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_country(body);
            }
        });

        final Element updatedat = locationRootElement.getChild(UPDATE_AT);

        updatedat.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentGuideLocation.set_updated_at(body);
            }
        });

        final Element distance = locationRootElement.getChild(DISTANCE);

        distance.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // "2.5" becomes 2.5f. Text such as "" or "1.2 km" is printed and skipped, and the
                // location keeps its previous distance value.
                try {
                    currentGuideLocation.set_distance(Float.valueOf(body));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });


        // The listener tree is fully built before this call, because the content handler
        // dispatches events only to listeners already attached.
        try {
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8,
                      root.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guideLocations;
    }
}
