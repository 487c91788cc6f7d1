/*
 * Keeps the loaded events feed in a lazily created, process-wide singleton, along with a presence
 * flag that callers set on their own. Setting the feed also copies each item's latitude and
 * longitude into two parallel arrays indexed like the feed list, so map code can read coordinates
 * by position. destroy clears the flag and feed and drops the instance, so the next getInstance
 * call builds a fresh, empty manager.
 */
package com.galvalin.hawaiimag.manager;

import com.galvalin.hawaiimag.eventsfeed.EventsFeed;
import com.galvalin.hawaiimag.eventsfeed.EventsItem;

import java.util.List;

public class EventsFeedManager {
	
	private static EventsFeedManager instance = null;
	private boolean hasEventsFeed = false;
	private EventsFeed eventsFeed = null;
	
	private double[] latitideArray = null;
	private double[] longitudeArray = null;

	private EventsFeedManager(){}
	
	public static EventsFeedManager getInstance(){
		if (instance == null){
			instance = new EventsFeedManager();
		}
		return instance;
	}

	public boolean isHasEventsFeed() {
		return hasEventsFeed;
	}

	public void setHasEventsFeed(boolean hasEventsFeed) {
		this.hasEventsFeed = hasEventsFeed;
	}

	public EventsFeed getEventsFeed() {
		return eventsFeed;
	}

	public void setEventsFeed(EventsFeed eventsFeed) {
		this.eventsFeed = eventsFeed;

		// Both arrays are rebuilt at the list's size, so index i in each matches item i; an empty
		// list gives two empty arrays.
		List<EventsItem> eventsItemList = eventsFeed.getList();

		this.latitideArray = new double[eventsItemList.size()];
		this.longitudeArray = new double[eventsItemList.size()];

		for (int i=0; i < eventsItemList.size(); i++){
			latitideArray[i] = eventsItemList.get(i).getLat();
			longitudeArray[i] = eventsItemList.get(i).getLng();
		}
	}

	public double[] getLatitideArray() {
		return latitideArray;
	}

	public double[] getLongitudeArray() {
		return longitudeArray;
	}

	public void destroy() {
		this.hasEventsFeed = false;
		this.eventsFeed = null;
		instance = null;
	}

}
