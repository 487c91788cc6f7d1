package com.zalsanix.milan.api.pojo;

import android.graphics.drawable.Drawable;

import com.zalsanix.milan.api.app.MilanApp;

/**
 * One featured offer slide: a picture and the page its tap opens.
 */
public class CampaignPicture implements Cloneable {

	private String id;
	private String url;
	private String position;
	private String photo_url;
	private String clickPrice;
	private Drawable _cached_image;

	/**
	 * The app argument is not kept. Strings start empty, so an offer missing an element reads as
	 * "" and the slider can test getUrl().length().
	 */
	public CampaignPicture(MilanApp app) {
		id = "";
		url = "";
		position = "";
		photo_url = "";
		clickPrice = "";
	}

	/* id */
	public void setId(String id) {
		this.id = id;
	}

	/* url */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/* position */
	public void setPosition(String position) {
		this.position = position;
	}

	/* photo_url */
	public String getPhoto_url() {
		return photo_url;
	}

	public void setPhoto_url(String photo_url) {
		this.photo_url = photo_url;
	}

	/* clickPrice */
	public void setClickPrice(String clickPrice) {
		this.clickPrice = clickPrice;
	}

	/* _cached_image */
	public void set_cached_image(Drawable _cached_image) {
		// A Drawable, as the offer banner image cache keeps.
		this._cached_image = _cached_image;
	}

	@Override
	public CampaignPicture clone() {
		CampaignPicture clone = null;
		try {
			// Shallow copy: a cached image is shared with the original.
			clone = (CampaignPicture) super.clone();
		} catch (CloneNotSupportedException e) {}
		return clone;
	}
}
