/*
 * RSSHandler sets the channel fields only from elements outside any item and appends each item as
 * its element closes.
 */
package com.galvalin.hawaiimag.newsfeed;

import java.util.List;
import java.util.Vector;

/**
 * The news feed's channel fields and its items in document order.
 */
public class RSSFeed {

	private String title = null;
	private String description = null;
	private String link = null;
	private String pubdate = null;

	private List<RSSItem> itemList;

	/**
	 * Package-private, so only code in this package creates a feed; the item list starts empty.
	 */
	RSSFeed() {
		itemList = new Vector<RSSItem>(0);
	}

	public void addItem(RSSItem item) {
		itemList.add(item);
	}

	/**
	 * Throws IndexOutOfBoundsException for a location outside 0 to size minus 1, e.g. 0 on an
	 * empty feed.
	 */
	public RSSItem getItem(int location) {
		return itemList.get(location);
	}

	/**
	 * Returns the stored list itself, so a caller's additions change the feed.
	 */
	public List<RSSItem> getList() {
		return itemList;
	}

	// Setters
	public void setTitle(String value) {
		title = value;
	}

	public void setDescription(String value) {
		description = value;
	}

	public void setLink(String value) {
		link = value;
	}

	public void setPubDate(String value) {
		pubdate = value;
	}

	// Getters

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getPubDate() {
		return pubdate;
	}

}
