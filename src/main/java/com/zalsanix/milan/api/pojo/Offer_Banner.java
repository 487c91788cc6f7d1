package com.zalsanix.milan.api.pojo;

/**
 * A rotating offer banner. Fields stay null until the parser sets them; a null store location id
 * means the banner opens its url instead of a store.
 */
public class Offer_Banner implements Cloneable {

	private String _id;
	private String _headline;
	private String _details;
	private String _url;
	private String _image_url;
	private String _click_price;
	private String _store_location_id;

	/* _id */
	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	/* _headline */
	public void set_headline(String _headline) {
		this._headline = _headline;
	}

	/* _details */
	public void set_details(String _details) {
		this._details = _details;
	}

	/* _url */
	public String get_url() {
		return _url;
	}

	public void set_url(String _url) {
		this._url = _url;
	}

	/* _image_url */
	public String get_image_url() {
		return _image_url;
	}

	public void set_image_url(String _image_url) {
		this._image_url = _image_url;
	}

	/* _click_price */
	public void set_click_price(String _click_price) {
		this._click_price = _click_price;
	}

	/* _store_location_id */
	public String get_store_location_id() {
		return _store_location_id;
	}

	public void set_store_location_id(String _store_location_id) {
		this._store_location_id = _store_location_id;
	}

	@Override
	public Offer_Banner clone() {
		Offer_Banner clone = null;
		try {
			clone = (Offer_Banner) super.clone();
		} catch (CloneNotSupportedException e) {}
		return clone;
	}
}
