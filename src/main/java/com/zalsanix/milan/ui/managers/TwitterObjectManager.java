package com.zalsanix.milan.ui.managers;

import twitter4j.Twitter;

/**
 * Holds the signed-in Twitter client that TwitterAuthActivity builds and TwitterTweetActivity
 * posts with.
 */
public class TwitterObjectManager {
	private static TwitterObjectManager instance = null;
	private Twitter twitterObj;

	private TwitterObjectManager(){

	}

	public static TwitterObjectManager getInstance(){
		if(instance == null){
			instance = new TwitterObjectManager();
		}
		return instance;
	}

	public Twitter getTwitterObj() {
		return twitterObj;
	}

	public void setTwitterObj(Twitter twitterObj) {
		this.twitterObj = twitterObj;
	}
}
