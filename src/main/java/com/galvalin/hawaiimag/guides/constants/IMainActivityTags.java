/*
 * String constants naming a main activity entry and its id, activity type, points, radius and
 * media fields.
 */
package com.galvalin.hawaiimag.guides.constants;

public interface IMainActivityTags {
	public static final String MAIN_ACTIVITY_TAG = "main-activity";
	public static final String ID_TAG = "id";
	public static final String ACTIVITY_TYPE_TAG = "activity-type";
	public static final String POINTS_TAG = "points";
	public static final String RADIUS_TAG = "radius";
	public static final String MEDIAS_TAG = "medias";
}
