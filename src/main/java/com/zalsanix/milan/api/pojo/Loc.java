package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.zalsanix.milan.api.utils.LocationUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * OverlayItem holding a store location with its offers, products and pictures. It travels between
 * screens as a Parcelable only: being Serializable as well would make putExtra(String, Loc)
 * ambiguous. Equality stays identity: the lists that use contains or indexOf hold the very
 * instances they look for, and one store listed twice must still count twice.
 */
public class Loc extends OverlayItem implements Cloneable, Parcelable {

	private int id;
	private int categoryId;
	private String name;
	private String description;
	private String tagline;
	private String formatted_phone_number;
	private double lat;
	private double lng;
	private String url;
	private String address1;
	private String address2;
	private String city;
	private String state;
	private String country;
	private String zip;
	private String click_price;
	private String distance;
	private String icon;
	private String photo;
	private String payment_types;
	private String hours_of_operation;
	private String group;
	private String videoUrl;
	private Date updated_at;
	private ArrayList<String> images;
	private ArrayList<Offer> offers;
	private ArrayList<Offer> products;

	/**
	 * The -99 category id marks one that was never set; the JSON parser looks at the categories
	 * array only while it still reads -99. Strings start empty, so a missing phone number reads as
	 * "" and not null.
	 */
	public Loc() {
		// The point, title and snippet passed to super are placeholders: getPoint, getTitle and
		// getSnippet are overridden to return the fields below instead.
		super(new GeoPoint(0, 0), "", "");
		categoryId = -99;
		name = "";
		description = "";
		tagline = "";
		formatted_phone_number = "";
		url = "";
		address1 = "";
		address2 = "";
		city = "";
		state = "";
		country = "";
		zip = "";
		click_price = "";
		distance = "";
		icon = "";
		photo = "";
		payment_types = "";
		hours_of_operation = "";
		group = "";
		videoUrl = "";
	}

	/* id */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * A null or non-numeric id becomes a RuntimeException, as in Offer.setId(String).
	 */
	public void setId(String id) {
		try {
			this.id = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			throw new RuntimeException(e);
		}
	}

	/* categoryId */
	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * A non-numeric string throws NumberFormatException and leaves the previous id.
	 */
	public void setCategoryId(String categoryId) {
		this.categoryId = Integer.parseInt(categoryId);
	}

	/* name */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/* description */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/* tagline */
	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	/* formatted_phone_number */
	public String getFormatted_phone_number() {
		return formatted_phone_number;
	}

	public void setFormatted_phone_number(String formatted_phone_number) {
		this.formatted_phone_number = formatted_phone_number;
	}

	/* lat */
	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	/**
	 * A non-numeric string keeps the previous latitude, which is 0 if none was ever set.
	 */
	public void setLat(String lat) {
		try {
			this.lat = Double.parseDouble(lat);
		} catch (NumberFormatException e) {}
	}

	/* lng */
	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setLng(String lng) {
		try {
			this.lng = Double.parseDouble(lng);
		} catch (NumberFormatException e) {}
	}

	/* url */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/* address1 */
	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	/* address2 */
	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	/* city */
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/* state */
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/* country */
	public void setCountry(String country) {
		this.country = country;
	}

	/* zip */
	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	/* click_price */
	public void setClick_price(String click_price) {
		this.click_price = click_price;
	}

	/* distance */
	public void setDistance(String distance) {
		// Kept as the server sent it; the screens work the distance out from lat and lng.
		this.distance = distance;
	}

	/* icon */
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/* photo */
	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	/* payment_types */
	public String getPayment_types() {
		return payment_types;
	}

	public void setPayment_types(String payment_types) {
		this.payment_types = payment_types;
	}

	/* hours_of_operation */
	public String getHours_of_operation() {
		return hours_of_operation;
	}

	public void setHours_of_operation(String hours_of_operation) {
		this.hours_of_operation = hours_of_operation;
	}

	/* group */
	public void setGroup(String group) {
		this.group = group;
	}

	/* videoUrl */
	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	/* updated_at */
	public void setUpdated_at(Date updated_at) {
		this.updated_at = updated_at;
	}

	/**
	 * Creates the list on first use, so this never returns null. Callers change the stored list
	 * directly.
	 */
	public ArrayList<String> getImages() {
		if (images == null) {
			images = new ArrayList<String>();
		}
		return images;
	}

	public void setImages(ArrayList<String> images) {
		this.images = images;
	}

	/**
	 * Never null, like getImages; FavoriteOffersListExActivity removes from the stored list.
	 */
	public ArrayList<Offer> getOffers() {
		if (offers == null) {
			offers = new ArrayList<Offer>();
		}
		return offers;
	}

	public void setOffers(ArrayList<Offer> offers) {
		this.offers = offers;
	}

	/* products */
	public ArrayList<Offer> getProducts() {
		if (products == null) {
			products = new ArrayList<Offer>();
		}
		return products;
	}

	public void setProducts(ArrayList<Offer> products) {
		this.products = products;
	}

	@Override
	public Loc clone() {
		Loc loc = null;
		try {
			// Shallow copy: the clone shares the images, offers and products lists with the
			// original.
			loc = (Loc) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return loc;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in the Parcel constructor exactly.
		dest.writeInt(id);
		dest.writeInt(categoryId);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(tagline);
		dest.writeString(formatted_phone_number);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeString(url);
		dest.writeString(address1);
		dest.writeString(address2);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(country);
		dest.writeString(zip);
		dest.writeString(click_price);
		dest.writeString(distance);
		dest.writeString(icon);
		dest.writeString(photo);
		dest.writeString(payment_types);
		dest.writeString(hours_of_operation);
		dest.writeString(group);
		dest.writeString(videoUrl);
		// 0 stands for a null date, as in Offer.
		dest.writeLong(updated_at != null ? updated_at.getTime() : 0);
		dest.writeStringList(getImages());
		// Read back with Offer.CREATOR.
		dest.writeTypedList(getOffers());
		dest.writeTypedList(getProducts());
	}

	public static final Parcelable.Creator<Loc> CREATOR = new Parcelable.Creator<Loc>() {
		public Loc createFromParcel(Parcel in) {
			return new Loc(in);
		}

		public Loc[] newArray(int size) {
			return new Loc[size];
		}
	};

	private Loc(Parcel in) {
		super(new GeoPoint(0, 0), "", "");
		id = in.readInt();
		categoryId = in.readInt();
		name = in.readString();
		description = in.readString();
		tagline = in.readString();
		formatted_phone_number = in.readString();
		lat = in.readDouble();
		lng = in.readDouble();
		url = in.readString();
		address1 = in.readString();
		address2 = in.readString();
		city = in.readString();
		state = in.readString();
		country = in.readString();
		zip = in.readString();
		click_price = in.readString();
		distance = in.readString();
		icon = in.readString();
		photo = in.readString();
		payment_types = in.readString();
		hours_of_operation = in.readString();
		group = in.readString();
		videoUrl = in.readString();
		long updatedAtLong = in.readLong();
		updated_at = (updatedAtLong == 0L) ? null : new Date(updatedAtLong);
		images = in.createStringArrayList();
		offers = in.createTypedArrayList(Offer.CREATOR);
		products = in.createTypedArrayList(Offer.CREATOR);
	}

	@Override
	public GeoPoint getPoint() {
		return LocationUtil.convertLatLngToGeoPoint(lat, lng);
	}

	@Override
	public String getSnippet() {
		return address1;
	}

	@Override
	public String getTitle() {
		return name;
	}
}
