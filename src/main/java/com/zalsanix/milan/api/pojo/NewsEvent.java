/*
 * Holds a news item or offer together with its linked locations, filled through the setters or
 * rebuilt from a Parcel. Dates are kept as raw strings and are parsed into Date objects only by
 * their getters, using the shared FORMATTER. Those getters return null when the string is unset or
 * does not match the pattern. writeToParcel and the private Parcel constructor must agree on field
 * order, and both handle the location list last, as a typed list of BasicLocation.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Unlike GuideLocation this is not a map item, but equality and hashing follow the same
 * identity rules.
 */
public class NewsEvent implements Comparable<NewsEvent>, Cloneable, Parcelable {

	/**
	 * Shared by all instances for the update time and both active dates.
	 */
	static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String _id;
	private String _click_price;
	private String _updated_at;
	private String _url;
	private String _details;
	private String _headline;
	private String _image_url;
	/**
	 * Parceled as a typed list, so each element is rebuilt through BasicLocation.CREATOR when read
	 * back.
	 */
	private ArrayList<BasicLocation> _locations;
	private String _offer_code;
	private String _subheading;
	private String _active_end_date;
	private String _active_start_date;

	/**
	 * Leaves every field null; the date getters then return null rather than failing.
	 */
	public NewsEvent() {
	}

	/* _id */
	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	/* _click_price */
	public String get_click_price() {
		return _click_price;
	}

	public void set_click_price(String click_price) {
		this._click_price = click_price;
	}

	/* _updated_at */
	public Date get_updated_at() {
		Date _updated_at = null;
		try {
			// The null check makes an unset time return null instead of throwing; unparseable text
			// also returns null, after the stack trace is printed.
			if (this._updated_at != null) _updated_at = FORMATTER.parse(this._updated_at);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return _updated_at;

	}

	public void set_updated_at(String _updated_at) {
		this._updated_at = _updated_at;
	}

	/* _url */
	public String get_url() {
		return _url;
	}

	public void set_url(String _url) {
		this._url = _url;
	}

	/* _details */
	public String get_details() {
		return _details;
	}

	public void set_details(String _details) {
		this._details = _details;
	}

	/* _headline */
	public String get_headline() {
		return _headline;
	}

	public void set_headline(String _headline) {
		this._headline = _headline;
	}

	/* _image_url */
	public String get_image_url() {
		return _image_url;
	}

	public void set_image_url(String _image_url) {
		this._image_url = _image_url;
	}

	public ArrayList<BasicLocation> get_locations() {
		return this._locations;
	}

	public void set_locations(ArrayList<BasicLocation> _locations) {
		this._locations = _locations;
	}

	public String get_offer_code() {
		return _offer_code;
	}

	public void set_offer_code(String _offer_code) {
		this._offer_code = _offer_code;
	}

	public String get_subheading() {
		return _subheading;
	}

	public void set_subheading(String _subheading) {
		this._subheading = _subheading;
	}

	public Date get_active_end_date() {
		Date _active_end_date = null;
		try {
			// Same null-or-parse rule as get_updated_at.
			if (this._active_end_date != null) _active_end_date = FORMATTER.parse(this._active_end_date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return _active_end_date;
	}

	public void set_active_end_date(String _active_end_date) {
		this._active_end_date = _active_end_date;
	}

	public Date get_active_start_date() {
		Date _active_start_date = null;
		try {
			// Same rule: null means the start date is unset or unparseable.
			if (this._active_start_date != null) _active_start_date = FORMATTER.parse(this._active_start_date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return _active_start_date;

	}

	public void set_active_start_date(String _active_start_date) {
		this._active_start_date = _active_start_date;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	@Override
	public NewsEvent clone() {
		// On failure the trace is printed and null is returned.
		NewsEvent nl = null;
		try {
			nl = (NewsEvent) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return nl;
	}

	@Override
	public int compareTo(NewsEvent another) {
		// Same reversed toString ordering as GuideLocation: the other object's text is compared
		// with this one's, and null ranks below this object.
		return (another == null) ? 1 : another.toString().compareTo(this.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order defines the parcel layout and must match the reads in the private
		// constructor.
		dest.writeString(this._id);
		dest.writeString(this._click_price);
		dest.writeString(this._updated_at);
		dest.writeString(this._url);
		dest.writeString(this._details);
		dest.writeString(this._headline);
		dest.writeString(this._image_url);
		dest.writeString(this._offer_code);
		dest.writeString(this._subheading);
		dest.writeString(this._active_end_date);
		dest.writeString(this._active_start_date);
		dest.writeTypedList(this._locations);
	}

	public static final Parcelable.Creator<NewsEvent> CREATOR = new Parcelable.Creator<NewsEvent>() {
		public NewsEvent createFromParcel(Parcel in) {
			return new NewsEvent(in);
		}

		public NewsEvent[] newArray(int size) {
			return new NewsEvent[size];
		}
	};

	private NewsEvent(Parcel in) {
		this._id = in.readString();
		this._click_price = in.readString();
		this._updated_at = in.readString();
		this._url = in.readString();
		this._details = in.readString();
		this._headline = in.readString();
		this._image_url = in.readString();
		this._offer_code = in.readString();
		this._subheading = in.readString();
		this._active_end_date = in.readString();
		this._active_start_date = in.readString();
		// readTypedList adds into an existing list, so a new empty list is created first, and
		// BasicLocation.CREATOR builds each element.
		this._locations = new ArrayList<BasicLocation>();
		in.readTypedList(this._locations, BasicLocation.CREATOR);
	}

}
