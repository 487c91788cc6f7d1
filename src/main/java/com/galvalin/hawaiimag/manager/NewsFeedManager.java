/*
 * Holds the current RSS feed in a lazily created singleton beside a presence flag that callers set
 * independently. destroy resets both and drops the instance, so a later getInstance starts empty.
 */
package com.galvalin.hawaiimag.manager;

import com.galvalin.hawaiimag.newsfeed.RSSFeed;

public class NewsFeedManager {

	private static NewsFeedManager instance = null;
	private boolean hasRssFeed = false;
	private RSSFeed rssFeed = null;

	private NewsFeedManager(){}
	
	public static NewsFeedManager getInstance(){
		if (instance == null){
			instance = new NewsFeedManager();
		}
		return instance;
	}

	public RSSFeed getRssFeed() {
		return rssFeed;
	}

	public void setRssFeed(RSSFeed rssFeed) {
		this.rssFeed = rssFeed;
	}

	public boolean isHasRssFeed() {
		return hasRssFeed;
	}

	public void setHasRssFeed(boolean hasRssFeed) {
		this.hasRssFeed = hasRssFeed;
	}

	public void destroy() {
		this.hasRssFeed = false;
		this.rssFeed = null;
		instance = null;		
	}
	
}
