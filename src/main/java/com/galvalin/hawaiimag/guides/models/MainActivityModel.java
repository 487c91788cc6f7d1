/*
 * Holds one main activity of a location as filled by the DOM details parser: numeric radius,
 * points, id and activity type, plus an optional list of media.
 */
package com.galvalin.hawaiimag.guides.models;

import java.io.Serializable;
import java.util.List;

public class MainActivityModel implements Serializable{

	private static final long serialVersionUID = -472386106438477707L;
	
	private Integer radius;
	/**
	 * Set to -1 by the details parser when the points element has no text.
	 */
	private Integer points;
	private Integer mainActivityId;
	private Integer activityType;

	/**
	 * The details parser sets this true only together with a non-null mediaList; when it finds no
	 * media it sets false and a null list.
	 */
	private boolean hasMedia = false;
	
	private List<MediaModel> mediaList;
	
	

	public Integer getRadius() {
		return radius;
	}

	public void setRadius(Integer radius) {
		this.radius = radius;
	}

	public Integer getPoints() {
		return points;
	}

	public void setPoints(Integer points) {
		this.points = points;
	}

	public Integer getMainActivityId() {
		return mainActivityId;
	}

	public void setMainActivityId(Integer mainActivityId) {
		this.mainActivityId = mainActivityId;
	}

	public Integer getActivityType() {
		return activityType;
	}

	public void setActivityType(Integer activityType) {
		this.activityType = activityType;
	}

	public List<MediaModel> getMediaList() {
		return mediaList;
	}

	public void setMediaList(List<MediaModel> mediaList) {
		this.mediaList = mediaList;
	}
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public boolean isHasMedia() {
		return hasMedia;
	}

	public void setHasMedia(boolean hasMedia) {
		this.hasMedia = hasMedia;
	}
}
