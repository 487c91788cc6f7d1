package com.galvalin.hawaiimag;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The device's geocoder, which belongs to the host, for the launcher and the tests: it places a city,
 * zip code, area or state of the HTTP stand-in's stores and guide places (its data.xml) at the centre
 * of those that lie there, finds nothing for any other name, and fails as a geocoder without its
 * service does when a test sets failing. Set for every test in robolectric.properties.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    static boolean failing;

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        if (failing) {
            throw new IOException("Service not Available");
        }
        Document data;
        try {
            data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(System.getProperty("standin.dir", "stubs/server"), "data.xml"));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
        String wanted = name.trim().toLowerCase(Locale.US);
        Set<String> areas = new HashSet<>(Set.of(wanted));
        NodeList states = data.getElementsByTagName("state");
        for (int i = 0; i < states.getLength(); i++) {
            Element state = (Element) states.item(i);
            if (state.getAttribute("name").toLowerCase(Locale.US).equals(wanted)) {
                NodeList kids = state.getElementsByTagName("area");
                for (int k = 0; k < kids.getLength(); k++) {
                    areas.add(((Element) kids.item(k)).getAttribute("name").toLowerCase(Locale.US));
                }
            }
        }
        double latitude = 0;
        double longitude = 0;
        int count = 0;
        NodeList all = data.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element place = (Element) all.item(i);
            if (place.hasAttribute("lat") && (wanted.equals(place.getAttribute("city").toLowerCase(Locale.US))
                    || wanted.equals(place.getAttribute("zip")) || areas.contains(place.getAttribute("area").toLowerCase(Locale.US)))) {
                latitude += Double.parseDouble(place.getAttribute("lat"));
                longitude += Double.parseDouble(place.getAttribute("lng"));
                count++;
            }
        }
        List<Address> found = new ArrayList<>();
        if (count > 0) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, name.trim());
            address.setLatitude(latitude / count);
            address.setLongitude(longitude / count);
            found.add(address);
        }
        return found;
    }
}
