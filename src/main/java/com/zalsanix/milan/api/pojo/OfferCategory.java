/*
 * Names one category by id, name and type text, and travels inside Offer through a Parcel or Java
 * serialization. toString produces "id - name", and equals, hashCode and compareTo all work on
 * that text, so the type takes no part in identity. writeToParcel and the private Parcel
 * constructor share one field order.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class OfferCategory implements Comparable<OfferCategory>, Cloneable, Parcelable, Serializable {
	private static final long serialVersionUID = 5640148556037038666L;

	public static final String DEFAULT_CATEGORY_NAME = "Other";
	public static final String CATEGORY_TYPE_OFFER = "type_offer";
	public static final String CATEGORY_TYPE_LOCATION  = "type_location";

	private Integer _category_id;
	private String _category_name;
	private String _category_type;

	public OfferCategory () {
		this._category_id = -1;
		this._category_name = DEFAULT_CATEGORY_NAME;
		this._category_type = "";
	}
	
	/**
	 * Leaves the type null, unlike the no-argument constructor, which sets it to empty text.
	 */
	public OfferCategory(Integer id, String name) {
		this._category_id = id;
		this._category_name = name;
	}

	public Integer get_category_id() {
		return _category_id;
	}

	public void set_category_id(Integer _category_id) {
		this._category_id = _category_id;
	}

	public String get_category_name() {
		return _category_name;
	}

	public void set_category_name(String _category_name) {
		this._category_name = _category_name;
	}
	
	public String get_category_type() {
		return _category_type;
	}

	public void set_categoryType(String categoryType) {
		this._category_type = categoryType;
	}

	@Override
	public String toString() {
		// Id 3 with name "Food" gives "3 - Food"; a null id or name shows as "null".
		return this._category_id + " - " + this._category_name;
	}
	
	public int hashCode(){
		return this.toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when the other object is a category with the same "id - name" text.
		return (obj instanceof OfferCategory) && this.toString().equals(obj.toString());
	}

	@Override
	public int compareTo(OfferCategory another) {
		// Reversed text order, with ids compared as characters rather than numbers: "9 - X" sorts
		// before "10 - X", since "9" is greater than "1" as text.
		return (another == null) ? 1 : another.toString().compareTo(this.toString());
	}
	
	public OfferCategory clone(){
		OfferCategory clone = null;
		try {
			// A shallow copy is enough here, because Integer and String values cannot be changed
			// in place.
			clone = (OfferCategory)super.clone();
		} catch ( CloneNotSupportedException e) {}
		return clone;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Unboxes the id, so the category must have a non-null id to be written; the order of
		// these writes must match the Parcel constructor.
		dest.writeInt(_category_id);
		dest.writeString(_category_name);
		dest.writeString(_category_type);
	}

	public static final Parcelable.Creator<OfferCategory> CREATOR = new Parcelable.Creator<OfferCategory>() {

		public OfferCategory createFromParcel(Parcel in) {
			return new OfferCategory(in);
		}

		public OfferCategory[] newArray(int size) {
			return new OfferCategory[size];
		}
	};

	private OfferCategory(Parcel in) {
		_category_id = in.readInt();
		_category_name = in.readString();
		_category_type = in.readString();
	}

}
