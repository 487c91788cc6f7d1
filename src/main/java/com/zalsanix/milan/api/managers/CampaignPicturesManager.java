/*
 * Holds one process-wide list of campaign pictures, created lazily by getInstance, with two flags:
 * hasList, set once a non-empty list arrives, and hasUpdated, a one-shot signal raised by each
 * setCampaignPictureList call and cleared by the first isUpdated read.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.CampaignPicture;

import java.util.ArrayList;

public class CampaignPicturesManager {

	private static CampaignPicturesManager instance = null;
	private ArrayList<CampaignPicture> campaignPictureList = null;
	private boolean hasList = false;
	private boolean hasUpdated = false;

	private CampaignPicturesManager() {}

	public static CampaignPicturesManager getInstance() {
		if (instance == null) {
			instance = new CampaignPicturesManager();
		}
		return instance;
	}
	
	/**
	 * The list must be non-null because size() is called on it; an empty list leaves hasList at
	 * its previous value.
	 */
	public void setCampaignPictureList(ArrayList<CampaignPicture> campaignPictureList) {
		this.campaignPictureList = campaignPictureList;
		if (this.campaignPictureList.size() > 0) {
			hasList = true;
		}
		hasUpdated = true;
	}

	public ArrayList<CampaignPicture> getCampaignPictureList() {
		return campaignPictureList;
	}
	
	/**
	 * Read-and-clear: returns true once after each update, then false until the next set or
	 * setHasUpdated(true).
	 */
	public boolean isUpdated() {
		if (hasUpdated) {
			hasUpdated = false;
			return true;
		} else {
			return hasUpdated;
		}
	}
	
	public void setHasUpdated(boolean hasUpdated) {
		this.hasUpdated = hasUpdated;
	}

	public void destroyList() {
		this.campaignPictureList = null;
		hasList = false;
	}
	
	public boolean getHasList() {
		return hasList;
	}
	
	/**
	 * Needs a list to be set, since it iterates it directly; it drops each picture's cached image
	 * but keeps the pictures.
	 */
	public void clearImageCache() {
		for (CampaignPicture camp : campaignPictureList) {
			camp.set_cached_image(null);
		}
	}

	/**
	 * Does nothing when no instance exists; the next getInstance starts with no list.
	 */
	public static void destroyInstance() {
		if (instance == null) {
			return;
		}
		instance.campaignPictureList = null;
		instance.hasList = false;
		instance = null;
	}
}
