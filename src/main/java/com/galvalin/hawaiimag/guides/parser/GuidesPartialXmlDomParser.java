package com.galvalin.hawaiimag.guides.parser;

import com.galvalin.hawaiimag.guides.constants.IGuidesURLs;
import com.galvalin.hawaiimag.guides.constants.ILocationTags;
import com.galvalin.hawaiimag.guides.constants.IMainActivityTags;
import com.galvalin.hawaiimag.guides.models.LocationModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads the locations list and builds one LocationModel per location element. Only the fields the
 * list shows are read; main activities are left to GuidesDetailsXmlDomParser.
 */
public class GuidesPartialXmlDomParser {

	private List<LocationModel> locationModelsList;

	/**
	 * Null until parse() has completed.
	 */
	public List<LocationModel> getLocationModelsList() {
		return locationModelsList;
	}

	/**
	 * Fetches and reads the whole list. Any failure is thrown, and the list from an earlier
	 * parse stays as it was.
	 */
	public void parse() throws ParserConfigurationException, SAXException, IOException {
		URL url = new URL(IGuidesURLs.LOCATIONS_LIST_URL);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations to keep external entities out, where the parser supports it
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputStream in = url.openStream();
		Document doc;
		try {
			doc = db.parse(new InputSource(in));
		} finally {
			in.close();
		}
		doc.getDocumentElement().normalize();

		NodeList locationNodeList = doc.getDocumentElement().getElementsByTagName(ILocationTags.LOCATION_TAG);
		List<LocationModel> list = new ArrayList<LocationModel>();

		for (int i = 0; i < locationNodeList.getLength(); i++) {
			NodeList locationChildNodeList = locationNodeList.item(i).getChildNodes();
			LocationModel locationModel = new LocationModel();

			for (int j = 0; j < locationChildNodeList.getLength(); j++) {
				Node locationChildNode = locationChildNodeList.item(j);
				// Whitespace text between the elements is skipped.
				if (locationChildNode.getNodeType() != Node.ELEMENT_NODE)
					continue;

				String tag = locationChildNode.getNodeName();
				// The whole trimmed text of the element, CDATA included; "" for an empty one.
				String nodeValue = locationChildNode.getTextContent().trim();

				if (tag.equals(ILocationTags.ID_TAG))
					locationModel.setLocationId(nodeValue);

				else if (tag.equals(ILocationTags.NAME_TAG))
					locationModel.setName(nodeValue);

				else if (tag.equals(ILocationTags.DESCRIPTION_TAG))
					locationModel.setDescription(nodeValue);

				else if (tag.equals(ILocationTags.LATITUDE_TAG) && nodeValue.length() > 0)
					locationModel.setLatitude(Double.valueOf(nodeValue));

				else if (tag.equals(ILocationTags.LONGITUDE_TAG) && nodeValue.length() > 0)
					locationModel.setLongitude(Double.valueOf(nodeValue));

				else if (tag.equals(ILocationTags.ADDRESS_ONE_TAG))
					locationModel.setAddressOne(nodeValue);

				else if (tag.equals(ILocationTags.ADDRESS_TWO_TAG))
					locationModel.setAddressTwo(nodeValue);

				else if (tag.equals(ILocationTags.ADDRESS_THREE_TAG))
					locationModel.setAddressThree(nodeValue);

				else if (tag.equals(ILocationTags.ADDRESS_FOUR_TAG))
					locationModel.setAddressFour(nodeValue);

				else if (tag.equals(ILocationTags.CITY_TAG))
					locationModel.setCity(nodeValue);

				else if (tag.equals(ILocationTags.STATE_TAG))
					locationModel.setState(nodeValue);

				else if (tag.equals(ILocationTags.ZIP_TAG))
					locationModel.setZip(nodeValue);

				else if (tag.equals(ILocationTags.COUNTRY_TAG))
					locationModel.setCountry(nodeValue);

				else if (tag.equals(ILocationTags.PHONE_TAG))
					locationModel.setPhoneNumber(nodeValue);

				else if (tag.equals(ILocationTags.URL_TAG))
					locationModel.setUrl(nodeValue);

				else if (tag.equals(ILocationTags.VISITING_HOURS_TAG))
					locationModel.setVisitingHours(nodeValue);

				// Icon paths are relative to the guides host.
				else if (tag.equals(ILocationTags.LOCATION_ICON_TAG))
					locationModel.setLocationIcon(IGuidesURLs.ROOT_URL + nodeValue);

				else if (tag.equals(ILocationTags.LOCATION_ICON_MIDDLE_TAG))
					locationModel.setLocationIconMiddle(IGuidesURLs.ROOT_URL + nodeValue);

				else if (tag.equals(ILocationTags.DISTANCE_TAG) && nodeValue.length() > 0)
					locationModel.setDistance(Double.valueOf(nodeValue));

				// Only whether the location has any main activity is noted here.
				else if (tag.equals(ILocationTags.MAIN_ACTIVITIES_TAG))
					locationModel.setHasMainActivities(((Element) locationChildNode)
							.getElementsByTagName(IMainActivityTags.MAIN_ACTIVITY_TAG).getLength() > 0);
			}
			list.add(locationModel);
		}

		locationModelsList = list;
	}
}
