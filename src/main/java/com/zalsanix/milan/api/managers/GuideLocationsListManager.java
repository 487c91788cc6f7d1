/*
 * Accumulates paged guide locations in one process-wide instance. setGuideLocationsList starts
 * over at page 1, and addToGuideLocationsList appends each later page. The manager counts pages
 * and keeps the latest batch separately, so callers can render only the new rows. hasUpdated is a
 * one-shot signal raised by either call and cleared by isUpdated.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.GuideLocation;

import java.util.ArrayList;

public class GuideLocationsListManager {

	private static GuideLocationsListManager instance = null;
	private ArrayList<GuideLocation> _guideLocationsList = null;
	private ArrayList<GuideLocation> _lastUpdatedLocationsList = null;
	private boolean hasList = false;
	private boolean hasUpdated = false;
	private int _pageNum = 0;

	private GuideLocationsListManager() {}

	public static GuideLocationsListManager getInstance() {
		if (instance == null) {
			instance = new GuideLocationsListManager();
		}
		return instance;
	}
	
	public void setGuideLocationsList(ArrayList<GuideLocation> guideLocationsList) {
		this._pageNum = 1;
		// The given list itself becomes the stored list, so later pages are appended into the
		// caller's object.
		this._guideLocationsList = guideLocationsList;
		this._lastUpdatedLocationsList = guideLocationsList;
		if (this._guideLocationsList.size() > 0) {
			hasList = true;
		} else {
			hasList = false;
		}
		hasUpdated = true;
	}
	
	public void addToGuideLocationsList(ArrayList<GuideLocation> guideLocationsList) {
		// For example, a first page of 20 and one added page of 20 give page 2, a full list of 40
		// and a last batch of 20.
		this._pageNum += 1;
		if (_guideLocationsList != null) {
			this._guideLocationsList.addAll(guideLocationsList);
		} else {
			this._guideLocationsList = guideLocationsList;
		}
		this._lastUpdatedLocationsList = guideLocationsList;
		if (this._guideLocationsList.size() > 0) {
			hasList = true;
		} else {
			hasList = false;
		}
		hasUpdated = true;
	}
	
	public int getPageNum() {
		return this._pageNum;
	}

	public ArrayList<GuideLocation> getGuideLocationsList() {
		return _guideLocationsList;
	}
	
	public ArrayList<GuideLocation> getLastUpdatedGuideLocationsList() {
		return _lastUpdatedLocationsList;
	}
	
	/**
	 * Returns true once per update, then false until the next change.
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
		this._pageNum = 0;
		this._guideLocationsList = null;
		this._lastUpdatedLocationsList = null;
		hasList = false;
	}
	
	public boolean getHasList() {
		return hasList;
	}

	public static void destroyInstance() {
		if (instance == null) {
			return;
		}
		instance._guideLocationsList = null;
		instance._lastUpdatedLocationsList = null;
		instance.hasList = false;
		instance = null;
	}
}
