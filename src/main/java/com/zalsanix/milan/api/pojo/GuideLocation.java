/*
 * Map marker for the digital guide that keeps a place's details in private fields and hands them
 * to the map through the overridden getPoint, getTitle and getSnippet. Fields are filled through
 * the setters or rebuilt from a Parcel, and writeToParcel and the private Parcel constructor must
 * handle the fields in exactly the same order. Coordinates are stored as decimal degrees and
 * turned into a GeoPoint only when one is requested. The update time stays a string until
 * get_updated_at parses it with the shared FORMATTER.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.zalsanix.milan.api.utils.LocationUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * OverlayItem holding a location marker on the digital guide
 */

public class GuideLocation extends OverlayItem implements Comparable<GuideLocation>, Cloneable, Parcelable {

	/**
	 * Shared by every instance, and the only place the stored update time is interpreted: it
	 * expects year-month-day hour:minute:second text.
	 */
	static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// Private references to the otherwise public attributes of an OverlayItem
	private String _id;
	private String _name;
	private String _address1;
	private String _address2;
	/**
	 * Decimal degrees; getGeoPoint, getPoint and routableAddress all derive their results from
	 * these two fields.
	 */
	private double _lat;
	private double _lng;
	private String _url;
	private String _zip;
	private String _city;
	private String _state;
	private String _country;
	/**
	 * Set as a float directly or from text via setDistance, and read back as a float or as text
	 * via getDistance.
	 */
	private float _distance;
	private String _icon_url;
	/**
	 * Kept as the raw string so it goes into the parcel unchanged; get_updated_at parses it on
	 * each call.
	 */
	private String _updated_at;
	private String _click_price;
	private String _description;
	private String _phone_number;
	private ArrayList<String> _location_images;

	/**
	 * Constructor which initializes with default parameters for start-up
	 */
	public GuideLocation() {
		// The superclass gets a zero point and fixed text, but getPoint, getTitle and getSnippet
		// are overridden to read the fields, so only the setters decide what the map shows.
		super(new GeoPoint(0, 0), "Dummy Name", "Dummy Address");
	}

	/* _id */
	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	/* _name */
	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	/* _address1 */
	public String get_address1() {
		return _address1;
	}

	public void set_address1(String _address1) {
		this._address1 = _address1;
	}

	/* _address2 */
	public String get_address2() {
		return _address2;
	}

	public void set_address2(String _address2) {
		this._address2 = _address2;
	}

	/* _lat */
	public double get_lat() {
		return _lat;
	}

	public void set_lat(double lat) {
		this._lat = lat;
	}

	/**
	 * Parses the text, e.g. "45.5" stores 45.5; bad text surfaces as an unchecked RuntimeException
	 * wrapping the NumberFormatException, so callers face no checked exception.
	 */
	public void set_lat(String lat) {
		try {
			this._lat = Double.parseDouble(lat);
		} catch (NumberFormatException e) {
			throw new RuntimeException(e);
		}
	}

	/* _lng */
	public double get_lng() {
		return _lng;
	}

	public void set_lng(double lng) {
		this._lng = lng;
	}

	/**
	 * Same parsing and failure behaviour as set_lat(String).
	 */
	public void set_lng(String lng) {
		try {
			this._lng = Double.parseDouble(lng);
		} catch (NumberFormatException e) {
			throw new RuntimeException(e);
		}
	}

	/* _url */
	public String get_url() {
		return _url;
	}

	public void set_url(String _url) {
		this._url = _url;
	}

	/* _zip */
	public String get_zip() {
		return _zip;
	}

	public void set_zip(String _zip) {
		this._zip = _zip;
	}

	/* _city */
	public String get_city() {
		return _city;
	}

	public void set_city(String _city) {
		this._city = _city;
	}

	/* _state */
	public String get_state() {
		return _state;
	}

	public void set_state(String _state) {
		this._state = _state;
	}

	/* _country */
	public String get_country() {
		return _country;
	}

	public void set_country(String _country) {
		this._country = _country;
	}

	/* _distance */
	public float get_distance() {
		return _distance;
	}

	public void set_distance(float _distance) {
		this._distance = _distance;
	}

	/* _icon_url */
	public String get_icon_url() {
		return _icon_url;
	}

	public void set_icon_url(String _icon_url) {
		this._icon_url = _icon_url;
	}

	/* _updated_at */
	public Date get_updated_at() {
		// Stays null if the stored text does not match FORMATTER's pattern, after the stack trace
		// is printed.
		Date _updated_at = null;
		try {
			_updated_at = FORMATTER.parse(this._updated_at);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return _updated_at;

	}

	public void set_updated_at(String _updated_at) {
		this._updated_at = _updated_at;
	}

	/* _click_price */
	public String get_click_price() {
		return _click_price;
	}

	public void set_click_price(String _click_price) {
		this._click_price = _click_price;
	}

	/* _description */
	public String get_description() {
		return _description;
	}

	public void set_description(String _description) {
		this._description = _description;
	}

	/* _phone_number */
	public String get_phone_number() {
		return _phone_number;
	}

	public void set_phone_number(String _phone_number) {
		this._phone_number = _phone_number;
	}

	/* _location_images */
	public ArrayList<String> get_location_images() {
		return _location_images;
	}

	public void set_location_images(ArrayList<String> _location_images) {
		this._location_images = _location_images;
	}

	@Override
	public int hashCode() {
		// Hash is the identity hash, so hash, equality and toString() follow the object, not the
		// individual fields; changing fields does not change any of them.
		return System.identityHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Only the object itself counts as equal, matching the identity hash.
		return this == obj;
	}

	@Override
	public GuideLocation clone() {
		// If cloning fails, the trace is printed and null is returned, so callers get null rather
		// than an exception.
		GuideLocation nl = null;
		try {
			nl = (GuideLocation) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return nl;
	}

	@Override
	public int compareTo(GuideLocation another) {
		// Compares the other object's toString() with this one's, which reverses natural string
		// order, so a sort puts larger strings first; a null argument ranks below this object.
		return (another == null) ? 1 : another.toString().compareTo(this.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these writes is the parcel layout: the private Parcel constructor reads the
		// same fields in the same order, so adding or moving a field needs the same change in both
		// places.
		dest.writeString(this._id);
		dest.writeString(this._name);
		dest.writeString(this._address1);
		dest.writeString(this._address2);
		dest.writeDouble(this._lat);
		dest.writeDouble(this._lng);
		dest.writeString(this._url);
		dest.writeString(this._zip);
		dest.writeString(this._city);
		dest.writeString(this._state);
		dest.writeString(this._country);
		dest.writeFloat(this._distance);
		dest.writeString(this._icon_url);
		dest.writeString(this._updated_at);
		dest.writeString(this._click_price);
		dest.writeString(this._description);
		dest.writeString(this._phone_number);
		dest.writeStringList(this._location_images);
	}

	public static final Parcelable.Creator<GuideLocation> CREATOR = new Parcelable.Creator<GuideLocation>() {
		public GuideLocation createFromParcel(Parcel in) {
			return new GuideLocation(in);
		}

		public GuideLocation[] newArray(int size) {
			return new GuideLocation[size];
		}
	};

	private GuideLocation(Parcel in) {
		// Reads mirror writeToParcel one for one, and the superclass gets the same values as in
		// the public constructor.
		super(new GeoPoint(0, 0), "Dummy Name", "Dummy Address");
		this._id = in.readString();
		this._name = in.readString();
		this._address1 = in.readString();
		this._address2 = in.readString();
		this._lat = in.readDouble();
		this._lng = in.readDouble();
		this._url = in.readString();
		this._zip = in.readString();
		this._city = in.readString();
		this._state = in.readString();
		this._country = in.readString();
		this._distance = in.readFloat();
		this._icon_url = in.readString();
		this._updated_at = in.readString();
		this._click_price = in.readString();
		this._description = in.readString();
		this._phone_number = in.readString();
		// readStringList fills an existing list, so a fresh one is created first.
		this._location_images = new ArrayList<String>();
		in.readStringList(this._location_images);
	}

	public GeoPoint getGeoPoint() {
		// Scales degrees to microdegrees and truncates toward zero through intValue: lat 45.5
		// gives 45500000, lng -9.25 gives -9250000.
		Double latGeoPoint = this._lat * 1E6;
		Double lngGeoPoint = this._lng * 1E6;
		GeoPoint gp = new GeoPoint(latGeoPoint.intValue(), lngGeoPoint.intValue());
		return gp;
	}

	@Override
	public GeoPoint getPoint() {
		// Built from the current fields on each call, not from the point passed to the superclass.
		return LocationUtil.convertLatLngToGeoPoint(_lat, _lng);
	}

	@Override
	public String getSnippet() {
		return _address1;
	}

	@Override
	public String getTitle() {
		return _name;
	}

	public String routableAddress() {
		// Joins latitude and longitude with a comma, e.g. 45.5 and 9.25 give "45.5,9.25".
		return new StringBuilder().append(_lat).append(",").append(_lng).toString();
	}

	public void setDistance(String distance) {
		// Float.valueOf throws NumberFormatException for text that is not a number; "1.5" stores
		// 1.5f.
		_distance = Float.valueOf(distance);
	}

	public String getDistance() {
		// Returns the float as text, e.g. 1.5f gives "1.5".
		return String.valueOf(_distance);
	}
}
