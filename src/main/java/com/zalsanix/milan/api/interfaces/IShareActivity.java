package com.zalsanix.milan.api.interfaces;

/**
 * A screen whose content can be shared by Facebook, Twitter or email.
 */
public interface IShareActivity {
	public void shareViaFacebook();

	public void shareViaTwitter();

	public void shareViaEmail();
}
