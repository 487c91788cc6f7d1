/*
 * Holds one event's values as given, with no parsing or checks: each setter stores its argument
 * and each getter returns it. Strings start null, so a getter returns null for any field never
 * set, and lat and lng start at 0.0.
 */
package com.galvalin.hawaiimag.eventsfeed;

/**
 * One event of the events feed, filled by EventsHandler. The two flags start false, so an item
 * without use-web-display or rich text picks the view template.
 */
public class EventsItem {

	private String title = null;
	private String description = null;
	private String link = null;
	private String thumbnail = null;
	/**
	 * Start and end times are kept as the raw strings passed in; no date parsing happens here, so
	 * any format rule belongs to the caller.
	 */
	private String startdatetime = null;
	private String enddatetime = null;
	private String phone = null;
	/**
	 * Setting rtf does not touch isRTF, and setting the flag does not need any text, so the two
	 * must be set together to agree.
	 */
	private String rtf = null;
	/**
	 * Boxed Boolean: setIsWebDisplay(null) stores null, and unboxing that getter result in a
	 * condition throws NullPointerException; the same holds for isRTF.
	 */
	private Boolean isWebDisplay = false;
	private Boolean isRTF = false;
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
	 * Primitive coordinates default to 0.0, so an event whose coordinates were never set reads as
	 * latitude 0, longitude 0.
	 */
	private double lng;
	private double lat;
	private String state = null;
	private String locIcon = null;
	private String webTemplate = null;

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

	public void setIsRTF(Boolean value) {
		isRTF = value;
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

	public void setLng(double value) {
		lng = value;
	}

	public void setLat(double value) {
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

	public String getPhone() {
		return phone;
	}

	public String getRtf() {
		return rtf;
	}

	public Boolean getIsWebDisplay() {
		return isWebDisplay;
	}

	/**
	 * Named without the get prefix, unlike getIsWebDisplay, yet returns the boxed field the same
	 * way, including a null stored by setIsRTF(null).
	 */
	public Boolean isRTF() {
		return isRTF;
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

	public String getWhere() {
		return where;
	}

	public String getCity() {
		return city;
	}

	public String getAddress1() {
		return address1;
	}

	public String getZip() {
		return zip;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}

	public String getState() {
		return state;
	}

	public String getWebTemplate() {
		return webTemplate;
	}

}
