/*
 * Serializable holder for one media item of a main activity: numeric id, MIME format text and
 * source path.
 */
package com.galvalin.hawaiimag.guides.models;

import java.io.Serializable;

public class MediaModel implements Serializable {


	private static final long serialVersionUID = 7267156059290010637L;
	private int mediaId;
	private String mimeFormat;
	/**
	 * The details parser stores this already prefixed with the fixed host string.
	 */
	private String source;
	
	public int getMediaId() {
		return mediaId;
	}
	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}
	public String getMimeFormat() {
		return mimeFormat;
	}
	public void setMimeFormat(String mimeFormat) {
		this.mimeFormat = mimeFormat;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	
}
