/*
 * Stores values only: each setter keeps its argument and each getter returns it.
 * GuidesPartialXmlDomParser writes trimmed element text, so an empty element gives "" while a
 * missing one leaves null.
 */
package com.galvalin.hawaiimag.guides.models;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable model for one guide location. The list parser fills it from a location element of
 * the locations feed, and GuidesDetailsXmlDomParser completes it from the location's own document.
 */
public class LocationModel implements Serializable {

	/**
	 * Kept fixed so serialized copies stay readable after compatible field additions; changing it
	 * makes older serialized forms fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id element; it names the location in the detail URL.
	 */
	private String locationId;
	private String name;
	private String description;
	/**
	 * The list parser stores IGuidesURLs.ROOT_URL plus the element text, so an empty icon element
	 * still leaves ROOT_URL alone here, not null.
	 */
	private String locationIcon;
	private String locationIconMiddle;
	/**
	 * Set only from non-empty text, so a missing coordinate reads 0.0; non-numeric text makes
	 * Double.valueOf throw NumberFormatException out of parse().
	 */
	private double latitude;
	private double longitude;
	private String phoneNumber;
	private String url;
	private String addressOne;
	private String addressTwo;
	private String addressThree;
	private String addressFour;
	private String city;
	private String state;
	private String zip;
	private String country;
	private String visitingHours;
	/**
	 * Boxed, so unlike the coordinates it stays null when the distance element is missing or
	 * empty.
	 */
	private Double distance;

	/**
	 * True when the list's main activities element held at least one main activity element; the
	 * list parser leaves mainActivityList null either way.
	 */
	private boolean hasMainActivities = false;

	/**
	 * The getter hands back this same list, so edits through it change the model; serializing the
	 * model fails with NotSerializableException unless the list and its elements are serializable.
	 */
	private List<MainActivityModel> mainActivityList;

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLocationIcon(String locationIcon) {
		this.locationIcon = locationIcon;
	}

	public String getLocationIconMiddle() {
		return locationIconMiddle;
	}

	public void setLocationIconMiddle(String locationIconMiddle) {
		this.locationIconMiddle = locationIconMiddle;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAddressOne() {
		return addressOne;
	}

	public void setAddressOne(String addressOne) {
		this.addressOne = addressOne;
	}

	public void setAddressTwo(String addressTwo) {
		this.addressTwo = addressTwo;
	}

	public void setAddressThree(String addressThree) {
		this.addressThree = addressThree;
	}

	public void setAddressFour(String addressFour) {
		this.addressFour = addressFour;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getVisitingHours() {
		return visitingHours;
	}

	public void setVisitingHours(String visitingHours) {
		this.visitingHours = visitingHours;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public boolean isHasMainActivities() {
		return hasMainActivities;
	}

	public void setHasMainActivities(boolean hasMainActivities) {
		this.hasMainActivities = hasMainActivities;
	}

	public List<MainActivityModel> getMainActivityList() {
		return mainActivityList;
	}

	public void setMainActivityList(List<MainActivityModel> mainActivityList) {
		this.mainActivityList = mainActivityList;
	}
}
