/*
 * Holds the base address of the guides service and the endpoint addresses built on it; a single
 * location's address is split into a start part and an end part.
 */
package com.galvalin.hawaiimag.guides.constants;

public interface IGuidesURLs {
	public static final String ROOT_URL = "http://guides.example";

	public static final String LOCATIONS_LIST_URL = ROOT_URL +
			"/api/member/hawaii_magazine/locations/around";
	public static final String SPECIFIC_LOCATION_URL_START = ROOT_URL +
			"/api/member/hawaii_magazine/locations/";
	public static final String SPECIFIC_LOCATION_URL_END = "/target_load";
}
