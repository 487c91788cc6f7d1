/*
 * Holds the values read from the events feed: a set of feed-level text fields plus an ordered list
 * of EventsItem entries, one per activity. EventsHandler creates one at the start of each SAX
 * parse, fills the feed-level fields from text seen before the first activity element, and appends
 * each finished item through addItem. Callers then read items by position or as the whole list.
 * The class only stores values and does no checks or conversion.
 */
package com.galvalin.hawaiimag.eventsfeed;

import java.util.List;
import java.util.Vector;

public class EventsFeed {

	private String title = null;
	private String description = null;
	private String link = null;
	private String thumbnail = null;
	private String startdatetime = null;
	private String enddatetime = null;
	private String phone = null;
	private String rtf = null;
	/**
	 * Unlike the other fields this starts as false rather than null, so the matching getter
	 * returns false when no value was ever set, though the setter can still store null.
	 */
	private Boolean isWebDisplay = false;
	private String price = null;
	private String age = null;
	private String time = null;
	private String where = null;
	private String city = null;
	private String address1 = null;
	private String address2 = null;
	private String zip = null;
	private String country = null;
	/**
	 * Boxed Float values that stay null until set, so callers must check for null before unboxing.
	 */
	private Float lng = null;
	private Float lat = null;
	private String state = null;
	private String locIcon = null;
	private String webTemplate = null; 

	/**
	 * Items stay in the order addItem was called, which is the order their activity elements close
	 * in the feed.
	 */
	private List<EventsItem> itemList;

	/**
	 * Package-private, so only code in this package can create a feed; the Vector starts with
	 * capacity 0 and grows on the first add.
	 */
	EventsFeed() {
		itemList = new Vector<EventsItem>(0);
	}

	public void addItem(EventsItem item) {
		itemList.add(item);
	}

	/**
	 * Vector.get throws ArrayIndexOutOfBoundsException for an index below 0 or at or past the list
	 * size.
	 */
	public EventsItem getItem(int location) {
		return itemList.get(location);
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it alter this feed.
	 */
	public List<EventsItem> getList() {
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

	public void setThumbnail(String value) {
		thumbnail = value;
	}

	public void setStartDateTime(String value) {
		startdatetime = value;
	}

	public void setEndDateTime(String value) {
		enddatetime = value;
	}
	
	public void setPhone(String value) {
		phone = value;
	}
	
	public void setRtf(String value) {
		rtf = value;
	}
	
	public void setIsWebDisplay(Boolean value) {
		isWebDisplay = value;
	}

	public void setPrice(String value) {
		price = value;
	}

	public void setAge(String value) {
		age = value;
	}

	public void setTime(String value) {
		time = value;
	}

	public void setWhere(String value) {
		where = value;
	}

	public void setCity(String value) {
		city = value;
	}

	public void setAddress1(String value) {
		address1 = value;
	}

	public void setAddress2(String value) {
		address2 = value;
	}

	public void setZip(String value) {
		zip = value;
	}

	public void setCountry(String value) {
		country = value;
	}

	public void setLng(Float value) {
		lng = value;
	}

	public void setLat(Float value) {
		lat = value;
	}

	public void setState(String value) {
		state = value;
	}

	public void setLocIcon(String value) {
		locIcon = value;
	}

	public void setWebTemplate(String value) {
		webTemplate = value;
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

	public String getThumbnail() {
		return thumbnail;
	}

	public String getStartDateTime() {
		return startdatetime;
	}

	public String getEndDateTime() {
		return enddatetime;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public String getRtf() {
		return rtf;
	}
	
	/**
	 * Despite the set prefix, this no-argument overload returns the stored flag.
	 */
	public Boolean setIsWebDisplay() {
		return isWebDisplay;
	}

	public String getPrice() {
		return price;
	}

	public String getAge() {
		return age;
	}

	public String getTime() {
		return time;
	}

	/**
	 * This no-argument overload returns the stored value; setCity, setAddress1 and setAddress2
	 * below work the same way.
	 */
	public String setWhere() {
		return where;
	}

	public String setCity() {
		return city;
	}

	public String setAddress1() {
		return address1;
	}

	public String setAddress2() {
		return address2;
	}

	public String getZip() {
		return zip;
	}

	public String getCountry() {
		return country;
	}

	public Float getLng() {
		return lng;
	}

	public Float getLat() {
		return lat;
	}

	public String getState() {
		return state;
	}

	public String getLocIcon() {
		return locIcon;
	}

	public String getWebTemplate() {
		return webTemplate;
	}

}
