/*
 * Shows the app's info screen: link rows that open the in-app web viewer, the about screen, an
 * email chooser or a help dialog, plus a toggle that turns push notifications on or off. onCreate
 * restores the saved notification and register flags before it sets the toggle from them and from
 * GCM's local and server registration state. Clicking the toggle registers or unregisters with
 * GCM, adds or removes the message receiver and saves both flags again. The receiver register and
 * unregister overrides also move the toggle, so its checked state follows the receiver.
 */
package com.galvalin.hawaiimag;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gcm.CommonUtilities;
import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.api.utils.APNServerRegistrar;
import com.zalsanix.milan.ui.activity.about.AboutActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.helper.MilanHelpDialog;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

public class APP_LinksPage extends MilanGoogleTrackingActivity {
	/**
	 * Rebuilt on every help tap, so this field holds only the latest dialog.
	 */
	private MilanHelpDialog helpDialog;

	/**
	 * Finishing returns to whichever screen started this one, so the home button acts as back
	 * here.
	 */
	public void onClickHome(View v) {
		finish();
	}
@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.links_page);
		// Use the back arrow for the home button on this screen.
		try {
			ImageButton ibHome  = (ImageButton) findViewById(R.id.header_button_home);
			ibHome.setImageResource(R.drawable.back_arrow);			
		} catch (NullPointerException npe) {
			// Layout has no home button.
		}
		
		try {
			TextView title = (TextView) findViewById(R.id.titleBarTitle);
			title.setText(R.string.info);
		} catch (NullPointerException npe) {
			// Layout has no title.
		}

		setTrackerName("More Menu");
		setUpButtons();
		// Both flags are restored before the toggle's first state is computed below, which reads
		// isNotificationsOn.
		restoreNotificationsPreference();
		restoreRegisterPreference();
		final ToggleButton togglebutton = (ToggleButton) findViewById(R.id.notificationButton);
		// The toggle starts on only when the saved flag is on and GCM reports both a local and a
		// server registration; any one of the three being false leaves it off.
		togglebutton.setChecked(isNotificationsOn
				&& GCMRegistrar.isRegistered(getApplicationContext())
				&& GCMRegistrar.isRegisteredOnServer(getApplicationContext()));
		togglebutton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {

				// Below API level 8 the toggle is forced back off and nothing is saved, because
				// the preference saves sit inside the else branch.
				if (Build.VERSION.SDK_INT < 8) {
					Toast
							.makeText(
									APP_LinksPage.this,
									"This feature is only available on Android OS version 2.2 and higher.",
									Toast.LENGTH_SHORT).show();
					togglebutton.setChecked(false);
				} else {
					// The button has already flipped by the time this listener runs, so
					// isChecked() is the state the user just asked for.
					if (togglebutton.isChecked() ) {
						// Registering for notification notifications
						String sender_id = getString(R.string.configurable_sender_id);

						checkNotNull(
								getString(R.string.app_root_url_release),
								"SERVER_URL");
						checkNotNull(sender_id, "SENDER_ID");
						final Context appContext = getApplicationContext();
						// checkDevice and checkManifest throw before any registration if the
						// device or manifest cannot use GCM. A device without GCM gets a message
						// and the toggle goes back off.
						try {
							GCMRegistrar.checkDevice(getApplicationContext());
						} catch (UnsupportedOperationException e) {
							Toast.makeText(APP_LinksPage.this, R.string.notification_message_not_available, Toast.LENGTH_SHORT).show();
							togglebutton.setChecked(false);
							return;
						}
						GCMRegistrar.checkManifest(appContext);

						// Register custom Broadcast receiver to show messages
						// on activity
						if (!isReceiverRegistered) registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));


						
            /*
             * Register with GCM, then read the stored registration id.
             */
						GCMRegistrar.register(appContext, sender_id);

						// register() only starts an asynchronous request to GCM, so the id read
						// right after it can still be empty on a first sign-up.
						final String regId = GCMRegistrar
								.getRegistrationId(appContext);
						// An empty id sends the user to a confirmation dialog; a non-empty one
						// goes straight to server registration.
						if (regId.equals("")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									APP_LinksPage.this);
							builder.setTitle(getString(R.string.notification_title));
							builder.setMessage(getString(R.string.notification_message_first_boot_1)+" "+APP_LinksPage.this.getString(R.string.app_name)+" "+getString(R.string.notification_message_first_boot_2));
							builder.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Yes keeps the GCM registration that was just
											// started, sets both flags true and saves them.
											isWarned = true;
											isNotificationsOn = true;
											saveRegisterPreference();
											saveNotificationsPreference();

										}
									});
							builder.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// No undoes what the click started: it drops the GCM
											// registration, removes the receiver if it is
											// registered, and resets the toggle to the now-false
											// flag.
											isWarned = true;
											isNotificationsOn = false;
											dialog.cancel();
											saveRegisterPreference();
											saveNotificationsPreference();
											GCMRegistrar
													.unregister(appContext);
											if (isReceiverRegistered) unregisterReceiver(mHandleMessageReceiver);
											togglebutton
													.setChecked(isNotificationsOn);
										}
									});

							// If the dialog cannot be shown, the exception text is toasted and the
							// toggle stays on.
							try {
								builder.show();
							} catch (Exception e) {
								Toast.makeText(appContext, e.getMessage(),
										Toast.LENGTH_LONG).show();
							}

						} else {
							// With an id already available, the device is registered on the app's
							// notification server and both flags turn on.
							APNServerRegistrar.registerOnAPNServer(APP_LinksPage.this.getApplicationContext(),regId);
							isNotificationsOn = true;
							isWarned = true;
						}
					} else {
						// Turning off unregisters from GCM first; the unregisterReceiver override
						// below also unchecks the toggle.
						GCMRegistrar.unregister(getApplicationContext());
						if (isReceiverRegistered) unregisterReceiver(mHandleMessageReceiver);
						isNotificationsOn = false;
						isWarned = true;
					}
					// Runs for both on and off, and in the dialog case it runs before the user
					// answers, so the flags saved here are the ones held at click time; the dialog
					// buttons save again.
					saveNotificationsPreference();
					saveRegisterPreference();
					
					
				}
			}
		});

	}
	
	/**
	 * Wires each row once; the web rows pass their target as the "url" extra, and only the
	 * subscription row also names a tracker view.
	 */
	private void setUpButtons() {
		// SUBSCRIBE BUTTON
		LinearLayout subscribeLinkButton = (LinearLayout) findViewById(R.id.subscribe_link_button);
		subscribeLinkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent webViewer = new Intent(APP_LinksPage.this,
							WebSiteViewerActivity.class);
					webViewer.putExtra("url",
							getString(R.string.HM_Subscription_link));
					webViewer.putExtra("trackerViewName",
							"Hawaii Mag Subscription Screen");
					startActivity(webViewer);
				} catch (ActivityNotFoundException anfex) {
					anfex.printStackTrace();
				}
			}
		});

		LinearLayout facebookLinkButton = (LinearLayout) findViewById(R.id.facebook_link_button);
		facebookLinkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent webViewer = new Intent(APP_LinksPage.this,
							WebSiteViewerActivity.class);
					webViewer.putExtra("url",
							"http://m.facebook.com/examplepublication");
					startActivity(webViewer);
				} catch (ActivityNotFoundException anfex) {
					anfex.printStackTrace();
				}
			}
		});

		LinearLayout twitterLinkButton = (LinearLayout) findViewById(R.id.twitter_link_button);
		twitterLinkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent webViewer = new Intent(APP_LinksPage.this,
							WebSiteViewerActivity.class);
					webViewer
							.putExtra("url", "https://mobile.twitter.com/ExamplePublication");
					startActivity(webViewer);
				} catch (ActivityNotFoundException anfex) {
					anfex.printStackTrace();
				}
			}
		});

		LinearLayout aboutLinkButton = (LinearLayout) findViewById(R.id.about_link_button);
		aboutLinkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent webViewer = new Intent(APP_LinksPage.this,
							AboutActivity.class);
					startActivity(webViewer);
				} catch (ActivityNotFoundException anfex) {
					anfex.printStackTrace();
				}
			}
		});

		LinearLayout feedbackButton = (LinearLayout) findViewById(R.id.feedback_button);
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Email feedback
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type offers the feedback only to apps that handle email
				// messages.
				sendIntent.setType("message/rfc822");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						HAWAII_MAG_FEEDBACK_SUBJECT);
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
						HAWAII_MAG_FEEDBACK_EMAIL });
				// createChooser shows the picker even when the user has set a default email app.
				startActivity(Intent.createChooser(sendIntent, "Send Feedback"));
			}
		});

		findViewById(R.id.btnApp_Help).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						helpDialog = new MilanHelpDialog(APP_LinksPage.this,
								R.style.CustomDialogTheme);
						helpDialog.show();
					}
				});

	}

	/**
	 * The toggle is unchecked after the receiver is removed, so every unregister path, including
	 * the No button, leaves the switch off.
	 */
	@Override
	public void unregisterReceiver(BroadcastReceiver r) {

		super.unregisterReceiver(r);
		ToggleButton togglebutton = ((ToggleButton) findViewById(R.id.notificationButton));
		togglebutton.setChecked(false);
	}

	/**
	 * The toggle is checked before registering, so the two-argument path that the click handler
	 * uses always shows the switch on.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver r, IntentFilter f) {
		ToggleButton togglebutton = ((ToggleButton) findViewById(R.id.notificationButton));
		togglebutton.setChecked(true);
		return super.registerReceiver(r, f);
	}

	/**
	 * Unlike the two-argument overload, the toggle keeps the state onCreate computed: onStart
	 * registers this way whenever the saved flag is on.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter, String broadcastPermission, Handler scheduler) {
		return super.registerReceiver(receiver, filter, broadcastPermission,
				scheduler);
	}

	/**
	 * Recipient and subject of the feedback email built in setUpButtons.
	 */
	private static final String HAWAII_MAG_FEEDBACK_EMAIL = "letters@publication.example";
	private static final String HAWAII_MAG_FEEDBACK_SUBJECT = "Feedback for Example Publication on Android";

}
