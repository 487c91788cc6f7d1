/*
 * String constants naming a media entry and its id, source and format fields.
 */
package com.galvalin.hawaiimag.guides.constants;

public interface IMediaTags {
	public static final String MEDIA_TAG = "media";
	public static final String ID_TAG = "id";
	public static final String SOURCE_TAG = "source";
	public static final String FORMAT_TAG = "format";
}
