/*
 * Registers or unregisters a device's GCM id with the app server on a background AsyncTask. The
 * server URL, login name, password and campaign id come from the app's string resources, looked up
 * by name through the package's R$string class. Both methods first check GCMRegistrar's on-server
 * mark, then write the server's answer back to it in onPostExecute, which runs on the UI thread
 * and shows a toast. They share mRegisterTask, which is cleared when a task finishes.
 */
package com.zalsanix.milan.api.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.ServerUtilities;

public class APNServerRegistrar {
	/**
	 * Holds the task in flight; each call replaces it, and the task's onPostExecute sets it back
	 * to null.
	 */
	private static AsyncTask<Void, Void, Boolean> mRegisterTask;
	
	public static void registerOnAPNServer(final Context context, final String regId) {
		try {
			// Resolved from the runtime package name; if the class is absent, the catch below logs
			// it and nothing is sent.
			Class<?> str_class = Class.forName(context.getPackageName() + ".R$string");
			// A device already marked as registered gets only a toast and no network call.
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				Toast.makeText(context, context.getString(ResourceUtils.getResourceByName(str_class, "already_registered")), Toast.LENGTH_SHORT).show();
	
			} else {
				// Read on the calling thread before the task starts, because the anonymous task
				// captures them as final locals.
				final String app_url = context.getString(ResourceUtils.getResourceByName(str_class, "app_root_url_release"));
				final String userName = context.getString(ResourceUtils.getResourceByName(str_class, "configurable_login_name"));
				final String password = context.getString(ResourceUtils.getResourceByName(str_class, "configurable_login_password"));
				final String campaign_id = context.getString(ResourceUtils.getResourceByName(str_class, "configurable_campaign_id"));
	
				mRegisterTask = new AsyncTask<Void, Void, Boolean>() {
	
					@Override
					protected Boolean doInBackground(Void... args) {
						boolean registered = ServerUtilities.register(context, regId, app_url, userName, password, campaign_id);
						// Registration with the app server failed, so
						// unregister the device from GCM as well.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
	
						return registered;
					}
	
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						// The server's answer sets the on-server mark directly, so a failure
						// leaves it false and a later call tries again.
						GCMRegistrar.setRegisteredOnServer(context, result);
						if (!result) {
							Toast.makeText(context, "Registration on server failed", Toast.LENGTH_SHORT).show();
						}
						mRegisterTask = null;
					}
					
				};
				mRegisterTask.execute();
			}
		} catch (ClassNotFoundException e) {
			Log.e("Register APN:", e.getMessage());
		}
	}

	public static void unregisterOnAPNServer(final Context context, final String regId) {
		try {
			Class<?> res_class=Class.forName(context.getPackageName() + ".R$string");

			// When the device is not marked as registered, the method does nothing and shows no
			// message.
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				final String app_url = context.getString(ResourceUtils.getResourceByName(res_class, "app_root_url_release"));
				final String userName = context.getString(ResourceUtils.getResourceByName(res_class, "configurable_login_name"));
				final String password = context.getString(ResourceUtils.getResourceByName(res_class, "configurable_login_password"));
				final String campaign_id = context.getString(ResourceUtils.getResourceByName(res_class, "configurable_campaign_id"));

				mRegisterTask = new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... args) {
						// Here true means the server still has alerts on for the device.
						boolean registered = ServerUtilities.unregister(context, regId, app_url, userName, password, campaign_id);
						// On a false result from the app server, unregister
						// the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}

						return registered;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						// result is the echoed receive_alerts: false clears the on-server mark.
						GCMRegistrar.setRegisteredOnServer(context, result);
						// True means the server still has alerts on, so it counts as a failure and
						// keeps the mark set.
						if (result) {
							Toast.makeText(context, "Unregistration on server failed.", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "Unregistered from server.", Toast.LENGTH_SHORT).show();

						}

						mRegisterTask = null;
					}

				};
				mRegisterTask.execute();

			}

		} catch (ClassNotFoundException e) {
			Log.e("un-Register APN:", e.getMessage());
		}
	}

}
