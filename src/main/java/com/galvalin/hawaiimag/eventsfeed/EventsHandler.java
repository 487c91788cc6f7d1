/*
 * Builds an EventsFeed from the activity feed XML as a SAX parser streams it. startElement maps
 * each tag name to a state code and clears the text buffer. characters appends the incoming text
 * and writes the text so far into the current item or the feed, depending on whether an activity
 * element has been seen. endElement sets the fields that need the complete text, appends the item
 * to the feed when its activity element closes, and resets the state. getEventFeed returns null
 * until startDocument runs, and returns the full feed only after the parse ends.
 */
package com.galvalin.hawaiimag.eventsfeed;

import android.text.Html;
import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventsHandler extends DefaultHandler{

	// =========================================== Fields
	// ===========================================

	EventsFeed eFeed;
	/**
	 * The item being filled. A new one is made at each opening activity tag, and it is added to
	 * the feed when that tag closes.
	 */
	EventsItem eItem;

	// Used to determine which tag we are in
	final int state_unknown = 0;
	/**
	 * The codes only need to be distinct case labels; state_unknown (0) makes characters ignore
	 * the text.
	 */
	final int state_title = 1;
	final int state_description = 3;
	final int state_link = 4;
	final int state_thumbnail = 5;
	final int state_startdatetime = 6;
	final int state_enddatetime = 7;
	final int state_phone = 8;
	final int state_rtf = 9;
	final int state_isWebDisplay = 10;
	final int state_price = 11; 
	final int state_age = 12;
	final int state_time = 13;
	final int state_where = 14;
	final int state_city = 15; 
	final int state_address1 = 16;
	final int state_address2 = 17;
	final int state_zip = 18;
	final int state_country = 19;
	final int state_lng = 20;
	final int state_lat = 21;
	final int state_state = 22;
	final int state_locIcon = 23;
	final int state_webTemplate = 24;
	
	/**
	 * Set from the tag name in startElement and put back to unknown in endElement, so text that
	 * falls between a closing tag and the next opening tag is dropped.
	 */
	int currentState = 0;

	/**
	 * Holds all text since the last opening tag. characters may be called several times for one
	 * element, so each call applies the whole text so far and the last call wins.
	 */
	private StringBuilder strBldr = null;
	/**
	 * Nothing in this class sets it back to false, so the feed-level branch of characters applies
	 * only to text before the first activity element.
	 */
	boolean eventFound = false; // Set once an activity element has been seen

	public EventsFeed getEventFeed() {
		return eFeed;
	}

	// =========================================== Methods
	// ===========================================

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A fresh feed, item and buffer for each parse, so a handler that is reused starts with an
		// empty item list.
		eFeed = new EventsFeed();
		eItem = new EventsItem();
		strBldr = new StringBuilder();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
		super.endDocument();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX can split one text node across calls. For example, "Hono" then "lulu" calls setCity
		// with "Hono" and then with "Honolulu".
		strBldr.append(ch, start, length);
		String strCharacters = strBldr.toString();

		if (eventFound) {
				switch (currentState) {


				// Title, description, link and start time do nothing here; endElement sets them
				// once from the complete text.
				case state_title:
					break;
				case state_description:
					break;
				case state_link:
					break;
				case state_thumbnail:
					// The feed gives a relative icon path, which is prefixed with the feed host so
					// it can be loaded as a full URL.
					eItem.setThumbnail("http://magazine-feeds.example/"+strCharacters);
					break;
				case state_startdatetime:
					break;
				case state_enddatetime:
					eItem.setEndDateTime(strCharacters);
					break;
				case state_phone:
					eItem.setPhone(strCharacters);
					break;
				case state_rtf:
					break;
				case state_isWebDisplay:
					Log.d("isWebDisplay", strCharacters);
					// Boolean.valueOf gives true only for "true" in any case; after trimming, any
					// other text, including empty text, gives false.
					eItem.setIsWebDisplay(Boolean.valueOf(strCharacters.trim()));
					break;
				case state_price:
					eItem.setPrice(strCharacters);
					break;
				case state_age:
					eItem.setAge(strCharacters);
					break;
				case state_time:
					eItem.setTime(strCharacters);
					break;
				case state_where:
					eItem.setWhere(strCharacters);
					break;
				case state_city:
					eItem.setCity(strCharacters);
					break;
				case state_address1:
					eItem.setAddress1(strCharacters);
					break;
				case state_address2:
					eItem.setAddress2(strCharacters);
					break;
				case state_zip:
					eItem.setZip(strCharacters);
					break;
				case state_country:
					eItem.setCountry(strCharacters);
					break;
				case state_lng:
					Log.d("LNG", strCharacters);
					// Double.valueOf throws NumberFormatException on text that is not a number,
					// such as empty text or a chunk that has only "-". The exception leaves
					// characters and ends the parse.
					eItem.setLng(Double.valueOf(strCharacters.trim()));
					
					break;
				case state_lat:
					Log.d("LAT", strCharacters);
					eItem.setLat(Double.valueOf(strCharacters.trim()));
					break;
				case state_state:
					eItem.setState(strCharacters);
					break;
				case state_locIcon:
					eItem.setLocIcon(strCharacters);
					break;
				case state_webTemplate:
					eItem.setWebTemplate(strCharacters);
					break;
				}


		} else {
			// Feed-level values come from text before the first activity. The thumbnail in this
			// branch goes onto the item made in startDocument, and that item is replaced when the
			// first activity starts.
			switch (currentState) {
			case state_title:
				eFeed.setTitle(strCharacters);
				break;
			case state_description:
				eFeed.setDescription(strCharacters);
				break;
			case state_link:
				eFeed.setLink(strCharacters);
				break;
			case state_thumbnail:
				eItem.setThumbnail(strCharacters);
				break;
			case state_startdatetime:
				eFeed.setStartDateTime(strCharacters);
				break;
			case state_enddatetime:
				eFeed.setEndDateTime(strCharacters);
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (localName.equalsIgnoreCase("hawaii-magazine-activity")) {
			eventFound = true;
			eItem = new EventsItem();
			// The activity tag carries no text of its own, so no field is targeted until a child
			// tag opens.
			currentState = state_unknown;
		} else if (localName.equalsIgnoreCase("title"))
			currentState = state_title;
		else if (localName.equalsIgnoreCase("description"))
			currentState = state_description;
		else if (localName.equalsIgnoreCase("url"))
			currentState = state_link;
		else if (localName.equalsIgnoreCase("start-time"))
			currentState = state_startdatetime;
		else if (localName.equalsIgnoreCase("end-time"))
			currentState = state_enddatetime;
		else if (localName.equalsIgnoreCase("activity_icon")) {
			currentState = state_thumbnail;
		} else if (localName.equalsIgnoreCase("use-web-display"))
			currentState = state_isWebDisplay;
		else if (localName.equalsIgnoreCase("phone"))
			currentState = state_phone;
		else if (localName.equalsIgnoreCase("display-price"))
			currentState = state_price;
		else if (localName.equalsIgnoreCase("display-age"))
			currentState = state_age;
		else if (localName.equalsIgnoreCase("display-time"))
			currentState = state_time;
		else if (localName.equalsIgnoreCase("display-where"))
			currentState = state_where;
		else if (localName.equalsIgnoreCase("city"))
			currentState = state_city;
		else if (localName.equalsIgnoreCase("address1"))
			currentState = state_address1;
		else if (localName.equalsIgnoreCase("address2"))
			currentState = state_address2;
		else if (localName.equalsIgnoreCase("country"))
			currentState = state_country;
		else if (localName.equalsIgnoreCase("zip"))
			currentState = state_zip;	
		else if (localName.equalsIgnoreCase("state"))
			currentState = state_state;
		else if (localName.equalsIgnoreCase("lng"))
			currentState = state_lng;
		else if (localName.equalsIgnoreCase("lat"))
			currentState = state_lat;
		else if (localName.equalsIgnoreCase("location_icon"))
			currentState = state_locIcon;
		else if (localName.equalsIgnoreCase("display-web-template"))
			currentState = state_webTemplate;
		else
			currentState = state_unknown;

		/* Reset */
		strBldr = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		String value = strBldr.toString();

		// Here value is the complete text of the element, provided it had no child tags, because
		// startElement clears the buffer.
		if (eventFound) {
			// The item enters the feed only when its closing activity tag arrives.
			if (localName.equalsIgnoreCase("hawaii-magazine-activity"))
				eFeed.addItem(eItem);
			if (localName.equalsIgnoreCase("description"))
				eItem.setDescription(value);
			// The display-rich-text block below sets rtf again from the raw value, and that later
			// call is the value kept.
			if (localName.equalsIgnoreCase("display-rich-text"))
				eItem.setRtf(Html.fromHtml(value).toString());
			if (localName.equalsIgnoreCase("title"))
				eItem.setTitle(Html.fromHtml(value).toString());
		
			if (localName.equalsIgnoreCase("start-time")){ 
				Log.d("endElement start-time", value);
				eItem.setStartDateTime(value);
				}
			if (localName.equalsIgnoreCase("url")){
				Log.d("endElement url", value);
				eItem.setLink(value);
			}
			if (localName.equalsIgnoreCase("display-rich-text")) {
				// Text of 14 or more characters sets the flag; 13 or fewer leaves it as it was.
				if (value.length() > 13) {
					Log.d("isRTF", "true");
					eItem.setIsRTF(true);
				}
				eItem.setRtf(value);
			}

		} else {
			// Before the first activity, a url element sets the feed's own link.
			if (localName.equalsIgnoreCase("url")){
				Log.d("endElement url", value);
				eFeed.setLink(value);
			}
		}

		// Reset state to unknown
		currentState = state_unknown;

	}

}
