/*
 * Robolectric tests that drive the More page, the notifications screen, push delivery, photo
 * sharing, the social pages and the about parser the way a user would, then check the activities,
 * intents, dialogs and HTTP requests that result. Each test starts from AppHost, clicks views or
 * menu items, and reads either the next activity from AppHost.next() or the intent that was
 * started but not launched from the shadow application. Push registration passes through the main
 * looper and an intent service, so the helpers idle the looper and run services before
 * AppHost.waitFor polls the GCMRegistrar state. Request checks read HttpStandIn.requests() from a
 * size taken before the action, so only the requests that action made are examined.
 */
package com.galvalin.hawaiimag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galvalin.hawaiimag.about.parser.AboutXmlParser;
import com.galvalin.hawaiimag.facebook.FacebookPageActivity;
import com.galvalin.hawaiimag.sharephoto.SharePhotoActivity;
import com.galvalin.hawaiimag.twitter.TwitterPageActivity;
import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.ui.activity.about.AboutActivity;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.ProductDetailsShowActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.helper.MilanHelpDialog;
import com.zalsanix.milan.ui.notifications.MilanNotificationsActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.HttpStandIn;

/** The More page and its links, push notifications on and off and their messages, photo sharing, the social pages. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * The application context, used for resources, GCMRegistrar state, shared preferences and push
     * broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void morePageOpensSubscribeSocialPagesAboutFeedbackAndHelp() {
        HomeActivity home = AppHost.home();
        home.onOptionsItemSelected(AppHost.optionsMenu(home).findItem(R.id.menu_app_more));
        // This only confirms that the menu item starts the More page. The page clicked below comes
        // from Home's More button through more().
        assertTrue(AppHost.next() instanceof APP_LinksPage);
        APP_LinksPage more = more(home);
        assertEquals("Info", text(more, R.id.titleBarTitle));

        more.findViewById(R.id.subscribe_link_button).performClick();
        Activity subscribe = AppHost.next();
        assertTrue(subscribe instanceof WebSiteViewerActivity);
        // The subscribe link loads a URL taken from a string resource rather than a fixed value.
        assertEquals(context.getString(R.string.HM_Subscription_link), webUrl(subscribe, R.id.web_view));
        more.findViewById(R.id.facebook_link_button).performClick();
        assertEquals("http://m.facebook.com/examplepublication", webUrl(AppHost.next(), R.id.web_view));
        more.findViewById(R.id.twitter_link_button).performClick();
        assertEquals("https://mobile.twitter.com/ExamplePublication", webUrl(AppHost.next(), R.id.web_view));

        more.findViewById(R.id.about_link_button).performClick();
        Activity about = AppHost.next();
        assertTrue(about instanceof AboutActivity);
        assertEquals(context.getString(R.string.about_text), text(about, R.id.about_text));
        // The footer only has to contain the version text, so the words around it may change
        // freely.
        assertTrue(text(about, R.id.about_footer).contains("1.0"));

        more.findViewById(R.id.feedback_button).performClick();
        // chosen() fails unless feedback started a chooser, and it returns the send intent wrapped
        // inside that chooser.
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"letters@publication.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        more.findViewById(R.id.btnApp_Help).performClick();
        // Help opens a MilanHelpDialog on the same screen rather than starting an activity.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MilanHelpDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void morePageToggleRegistersTheDeviceOnTheServerAndOffUnregistersIt() {
        HomeActivity home = AppHost.home();
        ToggleButton toggle = more(home).findViewById(R.id.notificationButton);
        assertFalse(toggle.isChecked());

        // Marks the length of the request log, so registrations(before) returns only the POSTs
        // this switch-on causes.
        int before = HttpStandIn.requests().size();
        toggle.performClick();
        // Switching on asks for confirmation first. answer() idles the looper so the Yes listener
        // runs before the push service is run.
        answer(AlertDialog.BUTTON_POSITIVE);
        runPushService();
        // Registration finishes asynchronously, so this polls until GCMRegistrar reports the
        // device registered on the server.
        AppHost.waitFor(() -> GCMRegistrar.isRegisteredOnServer(context));
        String regId = GCMRegistrar.getRegistrationId(context);
        assertTrue(regId.length() > 0);
        // The first register POST carries the GCM registration id as notification_token and
        // receive_alerts 1, and the body must match this whole document exactly.
        assertEquals("<device><device_type>2</device_type><notification_token>" + regId
                + "</notification_token><receive_alerts>1</receive_alerts></device>", registrations(before).get(0).body());
        assertTrue(toggle.isChecked());
        // A More page opened fresh must also show the toggle checked, so the state comes from
        // stored registration and not from the old view.
        assertTrue(((ToggleButton) more(home).findViewById(R.id.notificationButton)).isChecked());

        // A new mark, so the switch-off POST is not confused with the earlier switch-on POST.
        int off = HttpStandIn.requests().size();
        // Switching off shows no confirmation here, so the test goes straight to the push service.
        toggle.performClick();
        runPushService();
        AppHost.waitFor(() -> !registrations(off).isEmpty());
        // Both conditions are polled: first the POST must appear, then the server flag must clear.
        AppHost.waitFor(() -> !GCMRegistrar.isRegisteredOnServer(context));
        // Switching off sends an empty token and receive_alerts 0 on the same register path.
        assertTrue(registrations(off).get(0).body().contains("<notification_token></notification_token><receive_alerts>0</receive_alerts>"));
        // The device is also unregistered from GCM itself, not only on the server.
        assertFalse(GCMRegistrar.isRegistered(context));
        assertFalse(toggle.isChecked());
        assertFalse(((ToggleButton) more(home).findViewById(R.id.notificationButton)).isChecked());
    }

    @Test
    public void morePageShowsPushesOffAfterTheFirstStartYesUntilTheDeviceIsRegistered() {
        Activity splash = AppHost.startApp();
        // On a first start the splash shows a dialog, and answering Yes lets the splash finish and
        // start Home.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(splash::isFinishing);
        HomeActivity home = (HomeActivity) AppHost.next();
        // The Yes answer leaves notifications_flag true in the notifications_token preferences.
        // The toggle below still reads off, because the device is not registered yet.
        assertTrue(context.getSharedPreferences("notifications_token", 0).getBoolean("notifications_flag", false));

        ToggleButton toggle = more(home).findViewById(R.id.notificationButton);
        assertFalse(toggle.isChecked());
        // It turns checked only after the confirmation and a completed registration.
        toggle.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        runPushService();
        AppHost.waitFor(() -> GCMRegistrar.isRegisteredOnServer(context));
        assertTrue(toggle.isChecked());
    }

    @Test
    public void notificationsScreenFromTheMenuSwitchesPushesOnAndOff() {
        HomeActivity home = AppHost.home();
        // The notifications screen is reached from Home's options menu rather than from the More
        // page.
        home.onOptionsItemSelected(AppHost.optionsMenu(home).findItem(R.id.milan_notifications));
        Activity screen = AppHost.next();
        assertTrue(screen instanceof MilanNotificationsActivity);
        ToggleButton toggle = screen.findViewById(R.id.tbNotificationButton);
        assertFalse(toggle.isChecked());

        int before = HttpStandIn.requests().size();
        toggle.performClick();
        // This screen confirms with a custom dialog that has its own btn_dialog_positive view, so
        // the click is made on that view and not through answer().
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        runPushService();
        AppHost.waitFor(() -> GCMRegistrar.isRegisteredOnServer(context));
        assertTrue(registrations(before).get(0).body().contains("<receive_alerts>1</receive_alerts>"));
        // Reopening the screen from the menu checks that the checked state is stored, not just
        // held by the first screen's toggle.
        home.onOptionsItemSelected(AppHost.optionsMenu(home).findItem(R.id.milan_notifications));
        assertTrue(((ToggleButton) AppHost.next().findViewById(R.id.tbNotificationButton)).isChecked());

        // The switch-off goes through the first screen's toggle, which is still live, and needs no
        // confirmation.
        toggle.performClick();
        runPushService();
        AppHost.waitFor(() -> !GCMRegistrar.isRegisteredOnServer(context));
        home.onOptionsItemSelected(AppHost.optionsMenu(home).findItem(R.id.milan_notifications));
        assertFalse(((ToggleButton) AppHost.next().findViewById(R.id.tbNotificationButton)).isChecked());
    }

    @Test
    public void pushMessageIsShownAndViewDetailsOpensItsOffer() {
        // Pushes are switched on first, so the messages below reach a registered device.
        APP_LinksPage more = switchedOn();
        // The push extras use location_id, and the app passes it on as offer_location_id in the
        // details intent.
        push("mid", "m1", "title", "Aloha deal", "body", "Half off shave ice today", "offer_id", "101", "location_id", "11");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Aloha deal", text(shown, R.id.tv_dialog_title));
        assertEquals("Half off shave ice today", text(shown, R.id.tv_dialog_message));
        assertEquals("View details", text(shown, R.id.btn_dialog_positive));
        shown.findViewById(R.id.btn_dialog_positive).performClick();
        // Reads the intent that the View details button started without launching it.
        // AppHost.launch then starts it on purpose.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OfferDetailsShowActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("101", details.getStringExtra("offer_id"));
        assertEquals("11", details.getStringExtra("offer_location_id"));
        Activity offer = AppHost.launch(details);
        // The offer details load asynchronously, so the test polls until the headline shows the
        // offer's text.
        AppHost.waitFor(() -> "Free topping on any shave ice".equals(text(offer, R.id.offershow_headline)));
        // Opening the offer leaves the More page open underneath.
        assertFalse(more.isFinishing());
    }

    @Test
    public void pushMessagesOfAGroupOrWithoutOfferAndRepeatsAreHandledByTheirKind() {
        switchedOn();
        // Adding offer_group sends the message to ProductDetailsShowActivity with product_id and
        // product_location_id in place of the offer extras.
        push("mid", "m2", "title", "Poke week", "body", "New poke bowls", "offer_id", "201", "location_id", "12",
                "offer_group", "food");
        Dialog product = ShadowDialog.getLatestDialog();
        product.findViewById(R.id.btn_dialog_positive).performClick();
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProductDetailsShowActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("201", details.getStringExtra("product_id"));
        assertEquals("12", details.getStringExtra("product_location_id"));

        // A message with no title and no offer shows the title from the notification_title
        // resource and just its body.
        push("mid", "m3", "body", "Surf is up on the north shore");
        Dialog plain = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.notification_title), text(plain, R.id.tv_dialog_title));
        // Here the positive button is not pressed, so the dialog stays as the latest one for the
        // repeat check.
        assertEquals("Surf is up on the north shore", text(plain, R.id.tv_dialog_message));

        // The same mid m3 again must not show a new dialog, so the latest dialog stays the very
        // same object.
        push("mid", "m3", "body", "Surf is up on the north shore");
        assertTrue(ShadowDialog.getLatestDialog() == plain);
    }

    @Test
    public void sharePhotoFromNewsSendsAGalleryPhotoToHawaiiMagAndACameraPhotoToFriends() {
        HomeActivity home = AppHost.home();
        // the events screen has a menu of its own
        for (int[] button : new int[][] {{R.id.home_btn_guide, R.id.menu_app_photo}, {R.id.home_btn_calendar, R.id.menu_sharephoto}}) {
            // button[0] is the Home button that opens the screen, and button[1] is the item in
            // that screen's options menu that must start SharePhotoActivity.
            home.findViewById(button[0]).performClick();
            Activity list = AppHost.next();
            list.onOptionsItemSelected(AppHost.optionsMenu(list).findItem(button[1]));
            assertTrue(AppHost.next() instanceof SharePhotoActivity);
        }
        home.findViewById(R.id.home_btn_news).performClick();
        Activity news = AppHost.next();
        news.onOptionsItemSelected(AppHost.optionsMenu(news).findItem(R.id.menu_app_photo));
        Activity share = AppHost.next();
        assertTrue(share instanceof SharePhotoActivity);

        // Send to the magazine followed by Yes opens a gallery picker for images, wrapped in a
        // chooser.
        share.findViewById(R.id.buttonSendHawaii).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent picker = chosen();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri picked = Uri.parse("content://gallery.example/photos/7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][] {{"/sdcard/DCIM/beach.jpg"}});
        shadowOf(context.getContentResolver()).setCursor(picked, row);
        // The picked Uri goes back as the result of the intent the screen started for a result.
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        Intent mail = chosen();
        assertEquals("image/jpeg", mail.getType());
        assertEquals(Uri.parse("file:///sdcard/DCIM/beach.jpg"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // Gallery photos sent to the magazine get the magazine's photo address as the recipient.
        assertArrayEquals(new String[] {"photo@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        share.findViewById(R.id.buttonSendFriends).performClick();
        // In this dialog the neutral button takes a new photo with the camera instead of using the
        // gallery.
        answer(AlertDialog.BUTTON_NEUTRAL);
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to a file named IMAG, then digits, then .jpg under a DCIM folder. The
        // app chooses that Uri before the camera runs.
        assertTrue(photo.getPath().matches(".*/DCIM/IMAG\\d+\\.jpg"));
        // The camera returns no data intent, so the app must attach the EXTRA_OUTPUT Uri it kept
        // itself.
        shadowOf(share).receiveResult(camera, Activity.RESULT_OK, null);
        mail = chosen();
        assertEquals(photo, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The friends path leaves the recipient empty for the user to fill in.
        assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void sharePhotoSendsTheCameraPhotoWhenTheScreenIsRecreatedWhileTheCameraRuns() {
        HomeActivity home = AppHost.home();
        home.findViewById(R.id.home_btn_news).performClick();
        Activity news = AppHost.next();
        news.onOptionsItemSelected(AppHost.optionsMenu(news).findItem(R.id.menu_app_photo));
        // A controller, in place of a plain activity, lets the test recreate the share screen
        // partway through.
        ActivityController<? extends Activity> share = AppHost.controller(
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        for (int button : new int[] {R.id.buttonSendFriends, R.id.buttonSendHawaii}) {
            share.get().findViewById(button).performClick();
            answer(AlertDialog.BUTTON_NEUTRAL);
            Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The screen is recreated while the camera is open. The photo Uri must survive
            // recreation, or the mail below would attach a different stream or none at all.
            share.recreate();
            shadowOf(share.get()).receiveResult(camera, Activity.RESULT_OK, null);
            Intent mail = chosen();
            assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), mail.getParcelableExtra(Intent.EXTRA_STREAM));
            // Only the magazine button adds the photo address. The friends button leaves
            // EXTRA_EMAIL null.
            assertArrayEquals(button == R.id.buttonSendHawaii ? new String[] {"photo@publisher.example"} : null,
                    mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
    }

    @Test
    public void facebookAndTwitterPagesLoadTheirPagesAndHandLinksOn() {
        Activity facebook = AppHost.launch(new Intent(context, FacebookPageActivity.class));
        WebView page = facebook.findViewById(R.id.facebook_page_web_view);
        // The page loads a fixed mobile URL whose query carries the desktop page address,
        // URL-encoded.
        assertEquals("http://m.facebook.com/tropicpress?refsrc=http%3A%2F%2Fwww.facebook.com%2Ftropicpress&_rdr",
                shadowOf(page).getLastLoadedUrl());
        // The page finish is called by hand, because the WebView does not run it here. It must
        // hide the progress bar.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, facebook.findViewById(R.id.progress_bar).getVisibility());
        // Returning true means the WebView does not follow the link itself. The app starts an
        // activity with the link as its data instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://m.facebook.com/photos"));
        assertEquals(Uri.parse("http://m.facebook.com/photos"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        Activity twitter = AppHost.launch(new Intent(context, TwitterPageActivity.class));
        assertEquals("https://twitter.com/#!/ExamplePublisher",
                webUrl(twitter, R.id.twitter_page_web_view));
    }

    @Test
    public void aboutParserReadsTheAboutTextFromTheMagazineFeed() {
        int before = HttpStandIn.requests().size();
        AboutXmlParser parser = new AboutXmlParser();
        // parse() fetches and reads the feed before it returns, because the buffer is checked
        // straight away with no wait.
        parser.parse();
        assertTrue(parser.getParseBufferString().startsWith("Hawaii Magazine brings you the best of the islands"));
        // Only requests made since the mark count, and one of them must hit the member programs
        // path on the feeds host.
        assertTrue(HttpStandIn.requests().stream().skip(before)
                .anyMatch(r -> r.host().startsWith("magazine-feeds.example") && r.target().equals("/api/member/programs/hm")));
    }

    /** Opens the More page with Home's More button. */
    private APP_LinksPage more(HomeActivity home) {
        home.findViewById(R.id.home_btn_more).performClick();
        // The cast fails with ClassCastException if the More button starts anything other than
        // APP_LinksPage.
        return (APP_LinksPage) AppHost.next();
    }

    /** Switches pushes on from the More page as a user does, and returns the open More page. */
    private APP_LinksPage switchedOn() {
        APP_LinksPage more = more(AppHost.home());
        more.findViewById(R.id.notificationButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        runPushService();
        AppHost.waitFor(() -> GCMRegistrar.isRegisteredOnServer(context));
        return more;
    }

    /** Taps a button of the alert dialog shown last; the dialog hands the tap to its listener through the main looper. */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a push message the way the push service does: its RECEIVE broadcast to the app. */
    private void push(String... keysAndValues) {
        // setPackage limits the broadcast to this app's receivers, the way the push service
        // addresses it.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        // The arguments are read in key and value pairs, so an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        context.sendBroadcast(message);
        runPushService();
        // A final idle runs anything the service left queued on the main looper before the caller
        // reads the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the pending broadcasts reach the receiver, then runs the intent service it started. */
    private static void runPushService() {
        shadowOf(Looper.getMainLooper()).idle();
        // The order matters: without the idle before it, the receiver has not yet started the
        // service, and runServices would find nothing to run.
        AppHost.runServices();
    }

    /**
     * Returns the register POSTs made since index from, in the order they were sent, so get(0) is
     * the first. If from is larger than the log size, subList throws.
     */
    private static List<HttpStandIn.Request> registrations(int from) {
        List<HttpStandIn.Request> all = HttpStandIn.requests();
        return all.subList(from, all.size()).stream()
                .filter(r -> r.method().equals("POST") && r.target().startsWith("/api/brand/devices/register.xml?cid=1&device_token="))
                .collect(Collectors.toList());
    }

    /** The intent inside the chooser the app started last. */
    private static Intent chosen() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails unless the last started activity was a chooser. EXTRA_INTENT then holds the intent
        // the user chooses a handler for.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String webUrl(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

}
