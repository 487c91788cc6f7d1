package com.zalsanix.milan.api.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Facebook access token and its expiry, kept in the same preferences file and keys that the
 * app's own FacebookShareActivity uses.
 */
public class FacebookTokenUtil {
	private static final String KEY = "facebook-credentials";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static void saveFacebookCredentials(String token, long expires, Context context) {
		SharedPreferences.Editor editor = context.getApplicationContext()
				.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, token);
		editor.putLong(EXPIRES, expires);
		editor.commit();
	}

	/**
	 * Null when no token was saved.
	 */
	public static String restoreFacebookToken(Context context) {
		return context.getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE)
				.getString(TOKEN, null);
	}

	/**
	 * 0 when no expiry was saved.
	 */
	public static long restoreFacebookExpiration(Context context) {
		return context.getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE)
				.getLong(EXPIRES, 0);
	}
}
