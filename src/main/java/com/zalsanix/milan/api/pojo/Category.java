package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A store category with its sub categories. The category list also holds pseudo categories with
 * negative ids: -1 top ten, -2 time-limited offers, -3 local buzz.
 */
public class Category implements Cloneable, Parcelable {

	private int id;
	private int parent_id;
	private String name;
	private String category_icon_url;
	private int display_order;
	private ArrayList<Category> children;

	/**
	 * A parent id of 0 marks a top-level category. The children list starts empty, so callers can
	 * add to it without setting one first.
	 */
	public Category() {
		children = new ArrayList<Category>();
	}

	/* id */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * A null or non-numeric id keeps the previous one.
	 */
	public void setId(String id) {
		try {
			this.id = Integer.parseInt(id);
		} catch (NumberFormatException e) {}
	}

	/* parent_id */
	public int getParent_id() {
		return parent_id;
	}

	public void setParent_id(int parent_id) {
		this.parent_id = parent_id;
	}

	/**
	 * The JSON feed gives a top-level category the text "null"; that keeps the previous value, 0
	 * on a new Category, so the category stays top-level.
	 */
	public void setParent_id(String parent_id) {
		try {
			this.parent_id = Integer.parseInt(parent_id);
		} catch (NumberFormatException e) {}
	}

	/* name */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/* category_icon_url */
	public String getCategory_icon_url() {
		return category_icon_url;
	}

	public void setCategory_icon_url(String category_icon_url) {
		this.category_icon_url = category_icon_url;
	}

	/* display_order */
	public int getDisplay_order() {
		return display_order;
	}

	public void setDisplay_order(int display_order) {
		this.display_order = display_order;
	}

	/**
	 * A null or non-numeric order keeps the previous one.
	 */
	public void setDisplay_order(String display_order) {
		try {
			this.display_order = Integer.parseInt(display_order);
		} catch (NumberFormatException e) {}
	}

	/* children */
	public ArrayList<Category> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<Category> children) {
		this.children = children;
	}

	@Override
	public String toString() {
		// Shown as the list header when a parent category is opened.
		return name;
	}

	@Override
	public Category clone() {
		Category clone = null;
		try {
			clone = (Category) super.clone();
			// The clone gets its own children list holding the same sub categories, so adding to
			// one does not add to the other.
			clone.children = new ArrayList<Category>(children);
		} catch (CloneNotSupportedException e) {}
		return clone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match Category(Parcel). Sub categories are written with their own
		// children.
		dest.writeInt(id);
		dest.writeInt(parent_id);
		dest.writeString(name);
		dest.writeString(category_icon_url);
		dest.writeInt(display_order);
		dest.writeTypedList(children);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

	private Category(Parcel in) {
		id = in.readInt();
		parent_id = in.readInt();
		name = in.readString();
		category_icon_url = in.readString();
		display_order = in.readInt();
		children = in.createTypedArrayList(Category.CREATOR);
	}
}
