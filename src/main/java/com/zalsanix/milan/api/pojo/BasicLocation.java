package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.zalsanix.milan.api.utils.LocationUtil;

/**
 * OverlayItem holding one place of a news event. Unlike Loc it carries no offers, and unlike
 * GuideLocation it has no detail screen of its own.
 */
public class BasicLocation extends OverlayItem implements Cloneable, Parcelable {

	// Private references to the otherwise public attributes of an OverlayItem
	private String _id;
	private String _name;
	private String _address1;
	private String _address2;
	private String _city;
	private String _state;
	private String _zip;
	private String _country;
	private String _phone_number;
	private String _tz_value;
	private double _lat;
	private double _lng;
	private float _distance;

	/**
	 * Strings start empty: the event screen tests get_address1() against "" and the details
	 * screen compares get_id() without a null check.
	 */
	public BasicLocation() {
		// The point, title and snippet passed to super are placeholders: getPoint, getTitle and
		// getSnippet are overridden to return the fields below instead.
		super(new GeoPoint(0, 0), "", "");
		_id = "";
		_name = "";
		_address1 = "";
		_address2 = "";
		_city = "";
		_state = "";
		_zip = "";
		_country = "";
		_phone_number = "";
		_tz_value = "";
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
	public void set_address2(String _address2) {
		this._address2 = _address2;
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

	/* _zip */
	public String get_zip() {
		return _zip;
	}

	public void set_zip(String _zip) {
		this._zip = _zip;
	}

	/* _country */
	public void set_country(String _country) {
		this._country = _country;
	}

	/* _phone_number */
	public String get_phone_number() {
		return _phone_number;
	}

	public void set_phone_number(String _phone_number) {
		this._phone_number = _phone_number;
	}

	/* _tz_value */
	public void set_tz_value(String _tz_value) {
		this._tz_value = _tz_value;
	}

	/* _lat */
	public double get_lat() {
		return _lat;
	}

	public void set_lat(double lat) {
		this._lat = lat;
	}

	/**
	 * A non-numeric string is rethrown as an unchecked RuntimeException wrapping the
	 * NumberFormatException, as in GuideLocation.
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

	public void set_lng(String lng) {
		try {
			this._lng = Double.parseDouble(lng);
		} catch (NumberFormatException e) {
			throw new RuntimeException(e);
		}
	}

	/* _distance */
	public void set_distance(float _distance) {
		this._distance = _distance;
	}

	public void set_distance(String distance) {
		// A bad string throws NumberFormatException unwrapped.
		this._distance = Float.valueOf(distance);
	}

	@Override
	public BasicLocation clone() {
		BasicLocation bl = null;
		try {
			bl = (BasicLocation) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return bl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in the Parcel constructor exactly.
		dest.writeString(this._id);
		dest.writeString(this._name);
		dest.writeString(this._address1);
		dest.writeString(this._address2);
		dest.writeString(this._city);
		dest.writeString(this._state);
		dest.writeString(this._zip);
		dest.writeString(this._country);
		dest.writeString(this._phone_number);
		dest.writeString(this._tz_value);
		dest.writeDouble(this._lat);
		dest.writeDouble(this._lng);
		dest.writeFloat(this._distance);
	}

	public static final Parcelable.Creator<BasicLocation> CREATOR = new Parcelable.Creator<BasicLocation>() {
		public BasicLocation createFromParcel(Parcel in) {
			return new BasicLocation(in);
		}

		public BasicLocation[] newArray(int size) {
			return new BasicLocation[size];
		}
	};

	private BasicLocation(Parcel in) {
		super(new GeoPoint(0, 0), "", "");
		this._id = in.readString();
		this._name = in.readString();
		this._address1 = in.readString();
		this._address2 = in.readString();
		this._city = in.readString();
		this._state = in.readString();
		this._zip = in.readString();
		this._country = in.readString();
		this._phone_number = in.readString();
		this._tz_value = in.readString();
		this._lat = in.readDouble();
		this._lng = in.readDouble();
		this._distance = in.readFloat();
	}

	@Override
	public GeoPoint getPoint() {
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
}
