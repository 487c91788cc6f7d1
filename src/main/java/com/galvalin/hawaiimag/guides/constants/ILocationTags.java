/*
 * String constants naming the fields of a location entry: its id, name and description, icons,
 * coordinates, contact details, four address lines, hours, main activities and distance. The
 * values are the exact keys and do not always match the constant names: latitude and longitude are
 * "lat" and "lng", and hours and main activities use hyphens, so editing a value changes the key
 * itself.
 */
package com.galvalin.hawaiimag.guides.constants;

public interface ILocationTags {
        public static final String LOCATIONS_TAG = "locations";
        public static final String LOCATION_TAG = "location";
        public static final String ID_TAG = "id";
        public static final String NAME_TAG = "name";
        public static final String DESCRIPTION_TAG = "description";
        public static final String LOCATION_ICON_TAG = "location_icon";
        public static final String LOCATION_ICON_MIDDLE_TAG ="location_icon_middle";
        public static final String LATITUDE_TAG = "lat";
        public static final String LONGITUDE_TAG = "lng";
        public static final String PHONE_TAG = "phone";
        public static final String URL_TAG = "url";
        public static final String ADDRESS_ONE_TAG = "address1";
        public static final String ADDRESS_TWO_TAG = "address2";
        public static final String ADDRESS_THREE_TAG = "address3";
        public static final String ADDRESS_FOUR_TAG = "address4";
        public static final String CITY_TAG = "city";
        public static final String STATE_TAG = "state";
        public static final String ZIP_TAG = "zip";
        public static final String COUNTRY_TAG = "country";
        public static final String VISITING_HOURS_TAG = "visiting-hours";
        public static final String MAIN_ACTIVITIES_TAG = "main-activities";
        public static final String DISTANCE_TAG = "distance";
}
