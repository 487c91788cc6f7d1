/*
 * Robolectric tests that walk the app's screens to share on Twitter, Facebook and by e-mail, and
 * to open the web viewer. They check the outcome through the requests and tweets HttpStandIn
 * records, toasts, started intents and the credentials the app saves. Before each test the Twitter
 * keys and Facebook preferences are cleared. A test reaches its screen through the navigation
 * helpers and steps on with AppHost.next or nextActivity whenever the app starts a screen. Twitter
 * sign-in is finished by fetching the allow or deny link from the sign-in page and handing it to
 * the page's WebView client, and AppHost.waitFor holds each assertion back until background work
 * has produced its result.
 */
package com.galvalin.hawaiimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalin.hawaiimag.facebook.FacebookShareActivity;
import com.galvalin.hawaiimag.guides.GuidesFeedsActivity;
import com.galvalin.hawaiimag.guides.gui.LocationDetailsActivity;
import com.galvalin.hawaiimag.share.ShareActivity;
import com.galvalin.hawaiimag.twitter.TwitterShareAcitivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.utils.FacebookTokenUtil;
import com.zalsanix.milan.api.utils.TwitterKeysUtil;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterTweetActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.HttpStandIn;

/** Sharing on Twitter, Facebook and by e-mail from offers, guide places and the app's own screens; the web viewer. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The application context under Robolectric, used to reach preferences, string resources,
     * system services and the saved tokens.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new user: signed in to neither service. */
    @Before
    public void signedOut() {
        // Saving null keys leaves no Twitter token, so every test's first tweet has to go through
        // sign-in.
        TwitterKeysUtil.saveOAuthKeys(context, null, null);
        // commit() writes synchronously, so the Facebook credentials are already gone when the
        // test body runs rather than at some later point.
        context.getSharedPreferences("facebook-credentials", 0).edit().clear().commit();
    }

    /**
     * Covers the whole Twitter path from a guide place: sign-in, the prefilled editor, the tweet
     * that is sent, and a second share that reuses the saved keys.
     */
    @Test
    public void tweetFromAGuidePlaceSignsInEditsSendsWithItsPictureAndStaysSignedIn() throws Exception {
        // The helper reaches the place through Home and Guide, with a simulated location beside
        // it, just as a user would.
        LocationDetailsActivity place = guidePlace();
        share(place, R.id.twitter);
        // Without saved keys the share menu's Twitter item opens the sign-in screen first.
        TwitterAuthActivity auth = (TwitterAuthActivity) AppHost.next();
        signIn(auth);
        // Once the allow link is accepted a token is stored, and the later share relies on it to
        // skip sign-in.
        assertNotNull(TwitterKeysUtil.restoreOAuthToken(context));

        Activity tweet = AppHost.next();
        assertTrue(tweet instanceof TwitterTweetActivity);
        EditText text = tweet.findViewById(R.id.twitter_text_edit_text);
        TextView signedInAs = tweet.findViewById(R.id.twitter_text_signed_in_as);
        ImageView image = tweet.findViewById(R.id.iv_tweet_image);
        // The place title and a newline open the tweet text; the text is passed as the message so
        // a failure shows what was actually there.
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Iolani Palace\n"));
        // The counter shows the current length over 117, so a 40-character text reads "40/117".
        assertEquals(text.length() + "/117", ((TextView) tweet.findViewById(R.id.twitter_text_count)).getText());
        // The picture and the signed-in name arrive in the background, so the test waits until
        // both are filled before reading the name.
        AppHost.waitFor(() -> image.getDrawable() != null && signedInAs.length() > 0);
        assertEquals("aloha_tester", signedInAs.getText().toString());

        text.setText("Iolani Palace at sunset");
        tweet.findViewById(R.id.twitter_tweet_button).performClick();
        // The tweet screen closes itself once the post succeeds, and only after that are the toast
        // and the recorded tweet checked.
        AppHost.waitFor(tweet::isFinishing);
        assertEquals(context.getString(R.string.twitter_tweet_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Iolani Palace at sunset", last(HttpStandIn.tweets()));

        // Next time the saved keys skip the sign-in.
        share(place, R.id.twitter);
        // With keys already saved, the sign-in screen that starts finishes at once and hands over
        // to the tweet screen.
        assertTrue(AppHost.next().isFinishing());
        assertTrue(AppHost.next() instanceof TwitterTweetActivity);
    }

    /**
     * Reaches an offer through the near-me map, then shares it on Twitter and on Facebook.
     */
    @Test
    public void offerTweetCarriesTheShortLinkFromTheSharePostAndPostsToFacebook() throws Exception {
        OfferShowActivity offer = offer();
        // The request count before the share, so that skip(mark) only sees requests this share
        // makes.
        int mark = HttpStandIn.requests().size();
        shareOffer(offer, R.string.share_menu_twitter);
        TwitterAuthActivity auth = (TwitterAuthActivity) nextActivity();
        // Of the new requests only those to the share endpoint are kept, in the order they were
        // made.
        List<HttpStandIn.Request> posts = HttpStandIn.requests().stream().skip(mark)
                .filter(r -> r.target().startsWith("/offer_shares.xml")).toList();
        // The first share call carries the locale as a query; the second posts the share itself as
        // XML, naming offer 101 and the Twitter share type.
        assertEquals("/offer_shares.xml?locale=en", posts.get(0).target());
        assertEquals("/offer_shares.xml", posts.get(1).target());
        assertTrue(posts.get(1).body().startsWith("<offer_share><offer_id>101</offer_id>"));
        assertTrue(posts.get(1).body().contains("<share_type>Twitter</share_type>"));
        signIn(auth);

        Activity tweet = AppHost.next();
        EditText text = tweet.findViewById(R.id.twitter_text_edit_text);
        // The tweet text joins the prefix, the short link returned by the share post and "store:
        // offer title", split by a space and a newline.
        assertEquals("Check out this deal: http://offers.example/o/101 \nKaimana Shave Ice: Free topping on any shave ice",
                text.getText().toString());
        ImageView image = tweet.findViewById(R.id.iv_tweet_image);
        AppHost.waitFor(() -> image.getDrawable() != null);
        tweet.findViewById(R.id.twitter_tweet_button).performClick();
        AppHost.waitFor(tweet::isFinishing);
        assertTrue(last(HttpStandIn.tweets()).contains("http://offers.example/o/101"));

        shareOffer(offer, R.string.share_menu_facebook);
        Activity facebook = AppHost.next();
        // The library's own Facebook screen, fully qualified because the app has a class with the
        // same simple name.
        assertTrue(facebook instanceof com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity);
        AppHost.waitFor(facebook::isFinishing);
        assertEquals("Message posted to your facebook wall..", ShadowToast.getTextOfLatestToast());
        // The token saved after posting begins with the app id and a "|".
        assertTrue(FacebookTokenUtil.restoreFacebookToken(context).startsWith(context.getString(R.string.facebook_app_id) + "|"));
    }

    /**
     * The app's own Twitter screen, where sign-in goes out to the browser and comes back by a
     * callback intent instead of a WebView.
     */
    @Test
    public void appTweetScreenSignsInThroughTheBrowserAndSendsTheEditedText() throws Exception {
        ShareActivity events = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // shareViaTwitter only starts the screen; the started intent is then used to build that
        // screen with a controller, so newIntent can be delivered to it later.
        events.shareViaTwitter("http://magazine-feeds.example/events/lei-day", events);
        ActivityController<TwitterShareAcitivity> screen = Robolectric.buildActivity(TwitterShareAcitivity.class,
                shadowOf(events).getNextStartedActivity()).setup();

        // The sign-in page opens in the browser, which comes back through the callback link.
        Intent[] browser = new Intent[1];
        AppHost.waitFor(() -> (browser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        // Rebuilds the browser's return trip: the allow link as a VIEW intent in the BROWSABLE
        // category, as a browser sends it.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(allowLink(browser[0].getDataString())))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the intent through the manifest proves the callback link leads back to the
        // same screen and that it is singleTask, so it arrives through newIntent rather than as a
        // new instance.
        ActivityInfo target = context.getPackageManager().resolveActivity(back, 0).activityInfo;
        assertEquals(TwitterShareAcitivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        screen.newIntent(back);
        EditText text = screen.get().findViewById(R.id.twitter_text_edit_text);
        // The token exchange finishes in the background, after which the text is filled with the
        // prefix, the shared link and more after "@ ".
        AppHost.waitFor(() -> text.getText().toString()
                .startsWith("Hawaii Mag Android Tweet: http://magazine-feeds.example/events/lei-day @ "));
        assertNotNull(TwitterKeysUtil.restoreOAuthToken(context));

        text.setText("Lei Day at Kapiolani Park");
        // This counter shows what is left out of 140: "Lei Day at Kapiolani Park" has 25
        // characters, and 140 − 25 = 115.
        assertEquals("115", ((TextView) screen.get().findViewById(R.id.twitter_text_count)).getText().toString());
        screen.get().findViewById(R.id.twitter_tweet_button).performClick();
        AppHost.waitFor(() -> context.getString(R.string.twitter_tweet_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Lei Day at Kapiolani Park", last(HttpStandIn.tweets()));
    }

    /**
     * Facebook from the app's share screen: the first post saves a token, and the second reuses
     * the same one.
     */
    @Test
    public void appFacebookScreenSignsInOncePostsAndKeepsTheToken() {
        ShareActivity events = Robolectric.buildActivity(ShareActivity.class).setup().get();
        events.shareViaFacebook("http://magazine-feeds.example/events/lei-day", events);
        Activity first = AppHost.next();
        assertTrue(first instanceof FacebookShareActivity);
        AppHost.waitFor(first::isFinishing);
        assertEquals("Message posted to your facebook wall..", ShadowToast.getTextOfLatestToast());
        String token = FacebookTokenUtil.restoreFacebookToken(context);
        assertTrue(token.startsWith(context.getString(R.string.facebook_app_id) + "|"));

        // An empty link still posts, and the unchanged token shows no new sign-in took place.
        events.shareViaFacebook("", events);
        Activity second = AppHost.next();
        AppHost.waitFor(second::isFinishing);
        assertEquals("Message posted to your facebook wall..", ShadowToast.getTextOfLatestToast());
        assertEquals(token, FacebookTokenUtil.restoreFacebookToken(context));
    }

    /**
     * E-mail from a guide place goes out as a direct SEND; the app share screen wraps its SEND,
     * typed as an e-mail message, inside a chooser.
     */
    @Test
    public void emailFromAGuidePlaceAndFromTheAppsShareScreenHandsTheMessageToSend() {
        LocationDetailsActivity place = guidePlace();
        share(place, R.id.email);
        Intent mail = shadowOf(place).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Iolani Palace", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Iolani Palace"));

        ShareActivity events = Robolectric.buildActivity(ShareActivity.class).setup().get();
        events.shareViaEmail("Lei Day at Kapiolani Park", events);
        Intent chooser = shadowOf(events).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals("Lei Day at Kapiolani Park", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Opens the subscription page from Home's More screen, then checks media hand-off and the HTML
     * mode with its flags.
     */
    @Test
    public void webViewerOpensPagesAndHtmlSendsMediaOutAndKeepsItsFlags() {
        AppHost.home().findViewById(R.id.home_btn_more).performClick();
        AppHost.next().findViewById(R.id.subscribe_link_button).performClick();
        Activity viewer = AppHost.next();
        assertTrue(viewer instanceof WebSiteViewerActivity);
        WebView web = viewer.findViewById(R.id.web_view);
        String subscribe = context.getString(R.string.HM_Subscription_link);
        assertEquals(subscribe, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the test fires the page-finished callback
        // itself; after it the share header is shown.
        shadowOf(web).getWebViewClient().onPageFinished(web, subscribe);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.header_share_container).getVisibility());

        // A video link starting to load is handed to another app as a VIEW intent with the same
        // link.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://offers.example/media/hula.mp4", null);
        Intent video = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://offers.example/media/hula.mp4", video.getDataString());
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://offers.example/media/aloha.mp3", null);
        assertEquals("audio/*", shadowOf(viewer).getNextStartedActivity().getType());

        // HTML mode: the text is loaded as data, and the two flags turn off the share header and
        // the title.
        Activity html = AppHost.launch(new Intent(context, WebSiteViewerActivity.class)
                .putExtra("HtmlText", "<p>Aloha</p>").putExtra("DissableShare", true).putExtra("hideTitle", true));
        WebView htmlWeb = html.findViewById(R.id.web_view);
        assertEquals("<p>Aloha</p>", shadowOf(htmlWeb).getLastLoadDataWithBaseURL().data);
        // A title received from the page still leaves the title bar empty when hideTitle is set.
        shadowOf(htmlWeb).getWebChromeClient().onReceivedTitle(htmlWeb, "Aloha page");
        shadowOf(htmlWeb).getWebViewClient().onPageFinished(htmlWeb, "about:blank");
        assertEquals(View.GONE, html.findViewById(R.id.header_share_container).getVisibility());
        assertEquals("", ((TextView) html.findViewById(R.id.titleBarTitle)).getText().toString());
    }

    /**
     * A denied sign-in saves nothing and opens no screen; keys the service rejects are cleared and
     * sign-in starts again.
     */
    @Test
    public void refusedSignInSavesNoKeysAndARevokedSignInAsksAgain() throws Exception {
        Intent share = new Intent(context, TwitterAuthActivity.class).putExtra("content.to.tweet", "Aloha");
        // The sign-in screen is opened directly with a tweet already attached to it.
        TwitterAuthActivity auth = (TwitterAuthActivity) AppHost.launch(share);
        WebView page = auth.findViewById(R.id.twitter_auth_web_view);
        AppHost.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        String deny = link(shadowOf(page).getLastLoadedUrl(), "deny");
        // true means the screen takes over the deny link instead of letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, deny));
        AppHost.waitFor(auth::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.twitter_oauth_fail)));
        assertNull(TwitterKeysUtil.restoreOAuthToken(context));
        // Nothing starts after the refusal, not even the tweet screen.
        assertNull(AppHost.next());

        // Keys the service no longer accepts: the tweet fails and the user is sent to sign in again.
        TwitterKeysUtil.saveOAuthKeys(context, "1001-revoked", "revoked-secret");
        // The tweet count before the attempt, so the check below proves nothing was posted.
        int tweets = HttpStandIn.tweets().size();
        // The stored keys let the sign-in screen pass straight on to the tweet screen.
        AppHost.launch(share);
        Activity tweet = AppHost.next();
        tweet.findViewById(R.id.twitter_tweet_button).performClick();
        AppHost.waitFor(tweet::isFinishing);
        // The rejected post adds no tweet, the keys are removed and the sign-in screen opens
        // again.
        assertEquals(tweets, HttpStandIn.tweets().size());
        assertNull(TwitterKeysUtil.restoreOAuthToken(context));
        assertTrue(AppHost.next() instanceof TwitterAuthActivity);
    }

    // ---------------------------------------------------------------- the user's way there

    /** Home, Guide, then the first place (Iolani Palace) with the device beside it. */
    private LocationDetailsActivity guidePlace() {
        // Opens Home first so the Guide button can be clicked.
        HomeActivity home = AppHost.home();
        shadowOf(context.getSystemService(LocationManager.class))
                .simulateLocation(AppHost.placeDevice(LocationManager.GPS_PROVIDER, 21.3066, -157.8588));
        home.findViewById(R.id.home_btn_guide).performClick();
        GuidesFeedsActivity guides = (GuidesFeedsActivity) AppHost.next();
        ViewGroup container = guides.findViewById(R.id.container);
        // Places load in the background; the first row shows up once the container has children
        // and a row exists.
        AppHost.waitFor(() -> container.getChildCount() > 0 && container.findViewById(R.id.location_row) != null);
        container.findViewById(R.id.location_row).performClick();
        return (LocationDetailsActivity) AppHost.next();
    }

    /** The share button, then an item of the share menu it opens. */
    private static void share(Activity screen, int item) {
        screen.findViewById(R.id.header_button_share).performClick();
        // onOptionsItemSelected is called directly with the item taken from the screen's options
        // menu, rather than by tapping a menu.
        screen.onOptionsItemSelected(AppHost.optionsMenu(screen).findItem(item));
    }

    /** Places near me, the map, Kaimana Shave Ice's pin, then its offer. */
    private static OfferShowActivity offer() {
        // Drops any list the manager still holds, so the near-me screen builds its store list
        // afresh.
        LocationsNearListManager.getInstance(null).destroyList();
        HomeActivity home = AppHost.home();
        shadowOf(home).clickMenuItem(R.id.menu_app_locations_near);
        Activity near = AppHost.next();
        ListView stores = near.findViewById(android.R.id.list);
        // The list also holds header views, so at least one store is present only when the count
        // exceeds the header count.
        AppHost.waitFor(() -> stores.getAdapter() != null && stores.getAdapter().getCount() > stores.getHeaderViewsCount());
        near.findViewById(R.id.mapBttn).performClick();
        Activity map = AppHost.next();
        MapView mapView = map.findViewById(R.id.map_view);
        // There is one pin per store row, so 5 rows with 1 header means 4 pins; pins() is null
        // until the overlay is added, and that is checked first.
        AppHost.waitFor(() -> pins(mapView) != null
                && pins(mapView).size() == stores.getAdapter().getCount() - stores.getHeaderViewsCount());
        // GeoPoint takes microdegrees; tapping at these coordinates hits the store's pin, which
        // opens a dialog.
        pins(mapView).onTap(new GeoPoint(21271300, -157822500), mapView);
        // The positive button of that dialog opens the store screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The store screen starts after the dialog's click has been handled, so it is waited for.
        Activity store = nextActivity();
        ListView offers = store.findViewById(R.id.locshow_offerlistview);
        clickRow(offers, "Free topping on any shave ice");
        return (OfferShowActivity) nextActivity();
    }

    /** Launches the next screen the app starts, once it starts one. */
    private static Activity nextActivity() {
        // peek leaves the started intent in place, so AppHost.next can still take it.
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppHost.next();
    }

    private void shareOffer(OfferShowActivity offer, int label) {
        offer.findViewById(R.id.header_button_share).performClick();
        // The share button opens a dialog listing its choices in the vgItems list.
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.vgItems);
        clickRow(options, context.getString(label));
    }

    /**
     * Returns the first ItemizedOverlay on the map, or null while there is none yet.
     */
    private static ItemizedOverlay<?> pins(MapView view) {
        for (Overlay o : view.getOverlays()) {
            if (o instanceof ItemizedOverlay) {
                return (ItemizedOverlay<?>) o;
            }
        }
        return null;
    }

    /**
     * Builds each row from the adapter and clicks the first whose joined text contains the string,
     * passing the position and item id the list would pass.
     */
    private static void clickRow(ListView list, String text) {
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            View row = list.getAdapter().getView(p, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, p, list.getAdapter().getItemId(p));
                return;
            }
        }
        // No row matched, so the test fails here with the text it was looking for.
        throw new AssertionError("no row shows " + text);
    }

    /**
     * A TextView gives its own text; a group gives each child's text followed by a newline, so two
     * labels "A" and "B" give "A\nB\n"; any other view gives an empty string.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i))).append('\n');
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- the Twitter stand-in's sign-in page

    /** The user allows the app on the sign-in page; the WebView hands the callback to the screen. */
    private void signIn(TwitterAuthActivity auth) throws Exception {
        WebView page = auth.findViewById(R.id.twitter_auth_web_view);
        AppHost.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        String callback = allowLink(shadowOf(page).getLastLoadedUrl());
        assertTrue(callback.startsWith(context.getString(R.string.twitter_callback_url)));
        // The client has to take over the callback link, and the sign-in screen then finishes
        // itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
        AppHost.waitFor(auth::isFinishing);
    }

    private static String allowLink(String signInPage) throws Exception {
        return link(signInPage, "allow");
    }

    /** The link behind a button of the sign-in page, fetched as the user's browser would. */
    private static String link(String signInPage, String id) throws Exception {
        // Fetches the page over the network the way a browser would, and reads it as UTF-8.
        try (InputStream in = new URL(signInPage).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Matches an element whose id is followed straight by its href attribute; the page is
            // the failure message, so a miss shows what was fetched.
            Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(html);
            assertTrue(html, m.find());
            // Hrefs in HTML escape ampersands, so "a?x=1&amp;y=2" becomes "a?x=1&y=2" before the
            // link is used.
            return m.group(1).replace("&amp;", "&");
        }
    }

    /**
     * Fails on an empty list, and otherwise returns its last element, which is the newest tweet.
     */
    private static String last(List<String> list) {
        assertFalse(list.isEmpty());
        return list.get(list.size() - 1);
    }
}
