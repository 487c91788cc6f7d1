/*
 * A process-wide holder: getInstance builds the single instance on its first call and returns that
 * same one afterwards, and setFacebook overwrites whatever session was stored before.
 */
package com.zalsanix.milan.ui.managers;

import com.facebook.android.Facebook;

/**
 * Holds the Facebook session that FacebookShareActivity signed in with.
 */
public class FacebookObjectManager {
	private static FacebookObjectManager instance = null;
	private Facebook facebook;

	private FacebookObjectManager(){

	}

	public static FacebookObjectManager getInstance(){
		if(instance == null){
			instance = new FacebookObjectManager();
		}
		return instance;
	}

	public void setFacebook(Facebook facebook) {
		this.facebook = facebook;
	}
}
