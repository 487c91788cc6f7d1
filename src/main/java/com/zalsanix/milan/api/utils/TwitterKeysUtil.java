package com.zalsanix.milan.api.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Twitter access token and secret, kept in the same preferences file and keys that the app's
 * own TwitterShareAcitivity uses.
 */
public class TwitterKeysUtil {
	private static final String TWITTER_O_AUTH_KEYS = "twitter_o_auth_keys";
	private static final String O_AUTH_TOKEN = "o_auth_token";
	private static final String O_AUTH_TOKEN_SECRET = "o_auth_token_secret";

	/**
	 * Saving null for both signs the user out.
	 */
	public static void saveOAuthKeys(Context context, String token, String secret) {
		SharedPreferences.Editor editor = context.getApplicationContext()
				.getSharedPreferences(TWITTER_O_AUTH_KEYS, Context.MODE_PRIVATE).edit();
		editor.putString(O_AUTH_TOKEN, token);
		editor.putString(O_AUTH_TOKEN_SECRET, secret);
		editor.commit();
	}

	/**
	 * Null when no token was saved.
	 */
	public static String restoreOAuthToken(Context context) {
		return context.getApplicationContext().getSharedPreferences(TWITTER_O_AUTH_KEYS, Context.MODE_PRIVATE)
				.getString(O_AUTH_TOKEN, null);
	}

	/**
	 * Null when no secret was saved.
	 */
	public static String restoreOAuthSecret(Context context) {
		return context.getApplicationContext().getSharedPreferences(TWITTER_O_AUTH_KEYS, Context.MODE_PRIVATE)
				.getString(O_AUTH_TOKEN_SECRET, null);
	}
}
