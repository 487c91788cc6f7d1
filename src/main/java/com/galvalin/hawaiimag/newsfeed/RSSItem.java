package com.galvalin.hawaiimag.newsfeed;

/**
 * One item of the news feed, filled by RSSHandler. The subtitle starts empty, since the list
 * always appends "..." to it.
 */
public class RSSItem {

	private String title = null;
	private String description = null;
	private String link = null;
	private String pubdate = null;
	private String subtitle = "";
	private String thumbnail = null;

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

	public void setSubTitle(String value) {
		subtitle = value;
	}

	public void setThumbnail(String value) {
		thumbnail = value;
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

	public String getSubTitle() {
		return subtitle;
	}

	public String getThumbnail() {
		return thumbnail;
	}

}
