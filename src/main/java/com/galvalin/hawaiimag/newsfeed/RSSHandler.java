package com.galvalin.hawaiimag.newsfeed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the RSS 2.0 news feed. Elements are matched on qName, because the reader is not
 * namespace aware and leaves localName empty. The text of an element is collected in chunks and
 * stored, trimmed, when the element closes.
 */
public class RSSHandler extends DefaultHandler {

	// =========================================== Fields
	// ===========================================

	RSSFeed rssFeed;
	RSSItem rssItem;

	private StringBuilder strBldr = null;
	boolean itemFound = false; // Set while inside an item element
	private boolean imageFound = false; // Set while inside the channel image element

	public RSSFeed getFeed() {
		return rssFeed;
	}

	// =========================================== Methods
	// ===========================================

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		rssFeed = new RSSFeed();
		rssItem = new RSSItem();
		strBldr = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// CDATA arrives here as well, so an HTML description keeps its markup.
		strBldr.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (qName.equalsIgnoreCase("item")) {
			itemFound = true;
			rssItem = new RSSItem();
		} else if (!itemFound && qName.equalsIgnoreCase("image")) {
			imageFound = true;
		}

		/* Reset */
		strBldr = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		String value = strBldr.toString().trim();

		if (itemFound) {
			if (qName.equalsIgnoreCase("item")) {
				rssFeed.addItem(rssItem);
				itemFound = false;
			} else if (qName.equalsIgnoreCase("title"))
				rssItem.setTitle(value);
			else if (qName.equalsIgnoreCase("description"))
				rssItem.setDescription(value);
			else if (qName.equalsIgnoreCase("link"))
				rssItem.setLink(value);
			else if (qName.equalsIgnoreCase("pubDate"))
				rssItem.setPubDate(value);
			else if (qName.equalsIgnoreCase("subtitle"))
				rssItem.setSubTitle(value);
			else if (qName.equalsIgnoreCase("thumbnail"))
				rssItem.setThumbnail(value);
		} else if (imageFound) {
			if (qName.equalsIgnoreCase("image"))
				imageFound = false;
		} else {
			// Channel fields, outside any item
			if (qName.equalsIgnoreCase("title"))
				rssFeed.setTitle(value);
			else if (qName.equalsIgnoreCase("description"))
				rssFeed.setDescription(value);
			else if (qName.equalsIgnoreCase("link"))
				rssFeed.setLink(value);
			else if (qName.equalsIgnoreCase("pubDate"))
				rssFeed.setPubDate(value);
		}
	}

}
