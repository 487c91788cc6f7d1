package com.zalsanix.milan.api.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id this install sends to the server as its device id.
 */
public class DeviceUtil {
	private static final String DEVICE_PREFS = "MILAN_LIB_DEVICE_KEY";
	private static final String DEVICE_UUID = "device_uuid";

	/**
	 * Made once on first use and kept in the shared preferences, so it stays the same until the
	 * app's data is cleared.
	 */
	public static synchronized String getUUID(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
		String uuid = prefs.getString(DEVICE_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(DEVICE_UUID, uuid).commit();
		}
		return uuid;
	}
}
