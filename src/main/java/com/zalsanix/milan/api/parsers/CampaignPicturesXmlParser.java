/*
 * Builds a list of CampaignPicture objects from an authenticated XML feed made of offers elements
 * that contain offer elements. The text of each offer's id, url, position, image_url and
 * click_price children is set on one shared current object. When an offer closes, a copy of that
 * object is stored and a fresh object is started. Parsing errors are only printed, so the caller
 * gets whatever offers were completed before the failure, possibly none.
 */
package com.zalsanix.milan.api.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.CampaignPicture;

import java.util.ArrayList;

/**
 * Parser for CampaignPicture XML data.
 * 
 */
public class CampaignPicturesXmlParser extends BaseFeedParser {

	private static final String CAMPAIGN_PHOTO_URL = "image_url";
	private static final String CAMPAIGN_PICTURE = "offer";
	private static final String CAMPAIGN_PICTURES = "offers";
	private static final String CLICK_PRICE = "click_price";
	private static final String ID = "id";
	private static final String URL = "url";
	private static final String POSITION = "position";
	/**
	 * Shared with the listeners below; both fields are reset at the start of each parse, so a
	 * second call does not append to the earlier result.
	 */
	ArrayList<CampaignPicture> campaignPictures;
	CampaignPicture currentCampaignPicture;

	/**
	 * Default constructor.
	 * 
	 * @param feedUrl for URL for the XML Feed
	 */
	public CampaignPicturesXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	/**
	 * Given Feed URL, parse the data into CampaignPicture instances
	 * 
	 * @return list of CampaignPicture instances with parsed data from feed
	 */
	public ArrayList<CampaignPicture> parse() {
		campaignPictures = new ArrayList<CampaignPicture>();
		currentCampaignPicture = new CampaignPicture(this._app);
		RootElement root = new RootElement(CAMPAIGN_PICTURES);
		Element pictures = root.getChild(CAMPAIGN_PICTURE);
		pictures.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {				
				// Storing a clone and then replacing the current object stops fields of one offer
				// from leaking into the next; an offer missing a child keeps the value a new
				// CampaignPicture starts with.
				campaignPictures.add(currentCampaignPicture.clone());
				currentCampaignPicture = new CampaignPicture(_app);
			}
		});

		Element id = pictures.getChild(ID);
		id.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentCampaignPicture.setId(body);
			}
		});

		Element url = pictures.getChild(URL);
		url.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentCampaignPicture.setUrl(body);
			}
		});

		Element position = pictures.getChild(POSITION);
		position.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentCampaignPicture.setPosition(body);
			}
		});

		Element pictureUrl = pictures.getChild(CAMPAIGN_PHOTO_URL);
		pictureUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentCampaignPicture.setPhoto_url(body);
			}
		});

		Element clickPrice = pictures.getChild(CLICK_PRICE);
		clickPrice.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentCampaignPicture.setClickPrice(body);
			}
		});

		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return campaignPictures;
	}
}
