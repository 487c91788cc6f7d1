/*
 * Robolectric tests that walk from Home into the news feed, the events feed and the library
 * news-and-events list. They check list rows, detail screens, banners, maps, refresh, and
 * behaviour offline or when a feed fails. Feeds and images load asynchronously, so tests poll with
 * AppHost.waitFor until adapters, drawables or dialogs reach the expected state. Network use is
 * checked by count(), which counts HttpStandIn.requests() entries after a mark taken before the
 * action. The @Before method clears the feed managers' singletons, so each test starts with
 * nothing loaded.
 */
package com.galvalin.hawaiimag;

import static com.galvalin.hawaiimag.OffersTest.click;
import static com.galvalin.hawaiimag.OffersTest.rows;
import static com.galvalin.hawaiimag.OffersTest.tapPin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalin.hawaiimag.eventsfeed.EventsPageRTFActivity;
import com.galvalin.hawaiimag.eventsfeed.EventsPageViewActivity;
import com.galvalin.hawaiimag.eventsfeed.EventsPageWebActivity;
import com.galvalin.hawaiimag.manager.EventsFeedManager;
import com.galvalin.hawaiimag.manager.NewsFeedManager;
import com.galvalin.hawaiimag.map.EventsCurrentLocationMapActivity;
import com.galvalin.hawaiimag.map.LocationMapActivity;
import com.galvalin.hawaiimag.newsfeed.WebViewActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer_Banner;
import com.zalsanix.milan.ui.activity.lists.OfferActivityListActivity;
import com.zalsanix.milan.ui.activity.location.RestaurantLocationDetailsActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.objects.CustomAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import server.HttpStandIn;

/** News and Events as a user reaches them from Home: the feeds, their details, banners and maps. */
@RunWith(RobolectricTestRunner.class)
public class NewsEventsTest {

    /**
     * The events feed path, used to count requests and also as a file path under the stub server
     * files.
     */
    private static final String EVENTS = "/api/member/sample_member/sample_member_activities";

    /** A new process of a returning user: no feeds loaded yet (this JVM keeps their managers between tests). */
    @Before
    public void returningUser() {
        // The managers are singletons that live across tests in one JVM. Clearing them makes each
        // test fetch its feeds as on a fresh start.
        NewsFeedManager.getInstance().destroy();
        EventsFeedManager.getInstance().destroy();
        NewsEventsListManager.getInstance().destroyList();
    }

    @Test
    public void newsListsTheFeedRefreshReloadsAndItsMenuOpensEvents() {
        int mark = HttpStandIn.requests().size();
        NewsFeeds news = (NewsFeeds) open(AppHost.home(), R.id.home_btn_news);
        ListView list = (ListView) news.findViewById(android.R.id.list);
        // Four stories from the stub feed must arrive before any row is read.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals("Island News", text(news, R.id.feedtitle));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Big Surf Returns to the North Shore", text(row, R.id.title));
        // The description shows the shortened text, ending in three dots.
        assertEquals("Forty-foot faces expected at Waimea Bay...", text(row, R.id.description));
        ImageView thumb = (ImageView) row.findViewById(R.id.thumbnail);
        // Thumbnails load on their own after the row is built, so the test polls for the drawable.
        AppHost.waitFor(() -> thumb.getDrawable() != null);
        // Opening News fetches rss.xml exactly once.
        assertEquals(1, count(mark, "www.news-feed.example", "/rss.xml"));
        assertTrue(count(mark, "www.news-feed.example", "/images/stories/north-shore-big-surf.jpg") > 0);

        news.findViewById(R.id.title_refresh_button).performClick();
        // Refresh fetches rss.xml again, so two fetches have been made since the mark.
        AppHost.waitFor(() -> count(mark, "www.news-feed.example", "/rss.xml") == 2);
        // After the reload the list is rebuilt with the same four stories.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 4);

        news.onOptionsItemSelected(AppHost.optionsMenu(news).findItem(R.id.menu_app_calendar));
        assertTrue(AppHost.next() instanceof EventsFeedsActivity);
    }

    @Test
    public void aNewsItemOpensItsStory() {
        NewsFeeds news = (NewsFeeds) open(AppHost.home(), R.id.home_btn_news);
        ListView list = (ListView) news.findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // Position 1 is the second story, which is the shave ice story checked below.
        tap(list, 1);

        WebViewActivity story = (WebViewActivity) AppHost.next();
        assertEquals("Ten Shave Ice Stands Worth the Drive", text(story, R.id.title));
        assertEquals("Tue, 14 Jan 2025 12:00:00 -1000", text(story, R.id.date));
        // The story body is loaded as HTML data with a base URL and keeps its markup, such as the
        // italics.
        assertTrue(shadowOf((WebView) story.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
                .contains("<i>li hing mui</i>"));
        ImageView image = (ImageView) story.findViewById(R.id.image);
        AppHost.waitFor(() -> image.getDrawable() != null);
        story.findViewById(R.id.website).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebSiteViewerActivity.class.getName(), web.getComponent().getClassName());
        // The website button hands the story link to WebSiteViewerActivity in the url extra.
        assertEquals("http://www.news-feed.example/stories/shave-ice-worth-the-drive", web.getStringExtra("url"));
    }

    @Test
    public void theNewsBannerOpensItsStoreOrPage() throws Exception {
        NewsFeeds news = (NewsFeeds) open(AppHost.home(), R.id.home_btn_news);
        View banner = news.findViewById(R.id.bannerAds);
        AppHost.waitFor(() -> banner.getVisibility() == View.VISIBLE && ((ImageView) banner).getDrawable() != null);
        // The banner shown is picked from several, so the test reads the private _currentBanner
        // field to learn which one it has to expect.
        Field field = NewsFeeds.class.getDeclaredField("_currentBanner");
        field.setAccessible(true);
        Offer_Banner shown = (Offer_Banner) field.get(news);
        assertTrue(List.of("501", "502", "503").contains(shown.get_id()));

        int mark = HttpStandIn.requests().size();
        banner.performClick();
        Intent[] opened = new Intent[1];
        // The one-element array lets the polling lambda keep the intent it finally finds.
        AppHost.waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // A banner without a store location opens the subscribe page. A banner with one opens the
        // location details for the Loc whose id is that location id parsed as an int.
        if (shown.get_store_location_id() == null) {
            assertEquals(WebSiteViewerActivity.class.getName(), opened[0].getComponent().getClassName());
            assertEquals("http://www.news-feed.example/subscribe", opened[0].getStringExtra(WebSiteViewerActivity.URL));
        } else {
            assertEquals(RestaurantLocationDetailsActivity.class.getName(), opened[0].getComponent().getClassName());
            Loc store = opened[0].getParcelableExtra("com.zalsanix.milan.api.pojos.Loc");
            assertEquals(Integer.parseInt(shown.get_store_location_id()), store.getId());
        }
        // Tapping a banner also records a view through bulk_create, and the shown banner's id
        // appears in offer_ids.
        AppHost.waitFor(() -> HttpStandIn.requests().stream().skip(mark)
                .anyMatch(r -> r.target().startsWith("/api/brand/offer_views/bulk_create.xml")
                        && r.body().contains("<offer_ids>" + shown.get_id() + "</offer_ids>")));
    }

    @Test
    public void withoutNetworkNewsAndEventsShowTheirAlert() {
        HomeActivity home = AppHost.home();
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, the app must show its offline alert and make no requests.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int mark = HttpStandIn.requests().size();

        NewsFeeds news = (NewsFeeds) open(home, R.id.home_btn_news);
        assertEquals(View.VISIBLE, news.findViewById(R.id.no_network).getVisibility());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // Confirming the news alert closes the News screen.
        alert.findViewById(com.zalsanix.milan.ui.R.id.btn_dialog_positive).performClick();
        assertTrue(news.isFinishing());

        EventsFeedsActivity events = (EventsFeedsActivity) open(home, R.id.home_btn_calendar);
        // Events shows a plain AlertDialog titled with no_network and fills its no_network view
        // with the longer details text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.no_network), shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(R.string.no_network_details), text(events, R.id.no_network));
        // The target prefix "/" matches every path, so this asserts that no request at all went to
        // either feed host.
        assertEquals(0, count(mark, "www.news-feed.example", "/") + count(mark, "feeds.example", "/"));
    }

    @Test
    public void whenTheirFeedFailsNewsAndEventsCloseTheirPleaseWait() throws Exception {
        // The feed hosts have no news or events feed for this run.
        Path rss = Paths.get("stubs/server/files/www.news-feed.example/rss.xml");
        Path feed = Paths.get("stubs/server/files/feeds.example" + EVENTS);
        // The stub feed files are renamed so both feed requests fail. The finally block moves them
        // back for later tests.
        Files.move(rss, Paths.get(rss + ".aside"));
        Files.move(feed, Paths.get(feed + ".aside"));
        try {
            HomeActivity home = AppHost.home();
            NewsFeeds news = (NewsFeeds) open(home, R.id.home_btn_news);
            Dialog loading = ShadowDialog.getLatestDialog();
            // News shows its wait as a CustomAlertDialog and Events shows a ProgressDialog, so
            // each screen is checked with its own kind.
            assertTrue(loading instanceof CustomAlertDialog);
            AppHost.waitFor(() -> !loading.isShowing());
            // After the failure, News closes its wait dialog and shows the error string as a
            // toast.
            assertEquals(news.getString(R.string.error), ShadowToast.getTextOfLatestToast());

            EventsFeedsActivity events = (EventsFeedsActivity) open(home, R.id.home_btn_calendar);
            Dialog pleaseWait = ShadowDialog.getLatestDialog();
            assertTrue(pleaseWait instanceof ProgressDialog);
            AppHost.waitFor(() -> !pleaseWait.isShowing());
            // When its feed fails, Events closes the wait dialog and never sets a list adapter.
            assertNull(events.getListView().getAdapter());
        } finally {
            Files.move(Paths.get(rss + ".aside"), rss);
            Files.move(Paths.get(feed + ".aside"), feed);
        }
    }

    @Test
    public void theCalendarButtonListsTheEventsWithBannerRefreshAndMenu() {
        int mark = HttpStandIn.requests().size();
        EventsFeedsActivity events = (EventsFeedsActivity) open(AppHost.home(), R.id.home_btn_calendar);
        ListView list = events.getListView();
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals("Hawaii Magazine Events", text(events, R.id.feedtitle));
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Slack Key Guitar Night", text(row, R.id.title));
        // The row shows the event's date with its start and end times.
        assertEquals("2026-06-12 7:00pm - 9:30pm", text(row, R.id.dateTime));
        assertEquals("Island guitar masters play under the banyan tree in Waikiki....", text(row, R.id.description));
        ImageView thumb = (ImageView) row.findViewById(R.id.thumbnail);
        AppHost.waitFor(() -> thumb.getDrawable() != null);
        assertTrue(count(mark, "magazine-feeds.example", "/images/events/slack-key-night.png") > 0);

        WebView banner = (WebView) events.findViewById(R.id.bannerAds);
        AppHost.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // The events banner is a WebView loaded with HTML data, not an image.
        assertTrue(shadowOf(banner).getLastLoadData().data.contains("Island events this week"));
        // A single banner request is made with category 0 when Events opens.
        assertEquals(1, count(mark, "offers.example", "/offer_banners/loadup.xml?cid=1&cat=0&"));

        events.findViewById(R.id.title_refresh_button).performClick();
        // Refresh asks for the live main-category events again, making two such requests since the
        // mark.
        AppHost.waitFor(() -> count(mark, "feeds.example", EVENTS + "?category_code=main&live_only=true") == 2);

        events.onOptionsItemSelected(AppHost.optionsMenu(events).findItem(R.id.menu_news));
        assertTrue(AppHost.next() instanceof NewsFeeds);
    }

    @Test
    public void eachEventOpensItsTemplateAndTheMapOfItsPlace() {
        EventsFeedsActivity events = (EventsFeedsActivity) open(AppHost.home(), R.id.home_btn_calendar);
        ListView list = events.getListView();
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        // Each event opens the screen for its template: item 0 opens the web page, item 1 rich
        // text, and items 2 and 3 the plain view.
        tap(list, 0);
        EventsPageWebActivity web = (EventsPageWebActivity) AppHost.next();
        assertEquals("http://magazine-feeds.example/events/lantern-floating/page",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        web.findViewById(R.id.mapBttn).performClick();
        LocationMapActivity map = (LocationMapActivity) AppHost.next();
        // The map screen receives the event's coordinates and name as intent extras. The longitude
        // is compared to within 1e-9.
        assertEquals(-157.8497, map.getIntent().getDoubleExtra("longitude", 0), 1e-9);
        assertEquals("Lantern Floating at Ala Moana Beach", map.getIntent().getStringExtra("name"));

        tap(list, 1);
        EventsPageRTFActivity rtf = (EventsPageRTFActivity) AppHost.next();
        assertTrue(shadowOf((WebView) rtf.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("hula competition"));

        tap(list, 2);
        EventsPageViewActivity view = (EventsPageViewActivity) AppHost.next();
        assertEquals("Slack Key Guitar Night", text(view, R.id.title));
        assertEquals("Banyan Courtyard", text(view, R.id.where));
        assertEquals("Honolulu, HI 96815", text(view, R.id.CSZ));
        assertEquals("25 dollars", text(view, R.id.cost));
        assertEquals("(808) 555-0203", text(view, R.id.phone));
        view.findViewById(R.id.website).performClick();
        Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebSiteViewerActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("http://magazine-feeds.example/events/slack-key-night", site.getStringExtra("url"));

        View mapButton = view.findViewById(R.id.mapBttn);
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        map = (LocationMapActivity) AppHost.next();
        // The map title uses the event locations string.
        assertEquals(map.getString(R.string.title_bar_event_locations), text(map, R.id.title_bar));
        MapView mapView = (MapView) map.findViewById(R.id.map_view);
        // The first overlay holds the markers. Tapping one opens an AlertDialog for it.
        ItemizedOverlay<?> markers = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
        assertEquals(2, markers.size());
        // GeoPoint takes millionths of a degree, so 21277000 and -157827500 are 21.277 and
        // -157.8275, the same point that appears as daddr below.
        GeoPoint place = new GeoPoint(21277000, -157827500);
        assertTrue(markers.onTap(place, mapView));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Slack Key Guitar Night", shadowOf(dialog).getTitle().toString());
        // The neutral button asks for directions, and idling lets the click listener start the
        // maps intent.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saddr start point matches the extra marker of the events map below (21315702,
        // -157854254 in millionths). The daddr is the tapped event.
        assertEquals("http://maps.google.com/maps?saddr=21.3157026,-157.8542541&daddr=21.277,-157.8275",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        tap(list, 3);
        EventsPageViewActivity festival = (EventsPageViewActivity) AppHost.next();
        // The fourth event also opens the plain view, with its own place.
        assertEquals("Whalers Village Shops & Restaurants", text(festival, R.id.where));
    }

    @Test
    public void theEventsMapMarksEachEventAndItsDetailsMatchTheList() {
        EventsFeedsActivity events = (EventsFeedsActivity) open(AppHost.home(), R.id.home_btn_calendar);
        ListView list = events.getListView();
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        events.findViewById(R.id.mapButton).performClick();
        EventsCurrentLocationMapActivity map = (EventsCurrentLocationMapActivity) AppHost.next();
        MapView mapView = (MapView) map.findViewById(R.id.map_view);
        ItemizedOverlay<?> markers = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
        // Five markers are shown. Item 4 is not one of the four list events checked below, and its
        // point is the saddr start of the directions URLs.
        assertEquals(5, markers.size());
        assertEquals(21315702, markers.getItem(4).getPoint().getLatitudeE6());
        assertEquals(-157854254, markers.getItem(4).getPoint().getLongitudeE6());

        Intent fromMap = null;
        // For the first three events, the details opened from the list and from the map marker
        // must carry the same extras, apart from keyWebsite.
        for (int i = 0; i < 3; i++) {
            tap(list, i);
            Bundle fromList = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getExtras();
            assertTrue(markers.onTap(markers.getItem(i).getPoint(), mapView));
            // The positive button opens the event details, and idling lets the listener start the
            // activity.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fromMap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            for (String key : fromList.keySet()) {
                if (!key.equals("keyWebsite")) {
                    assertEquals(key, fromList.get(key), fromMap.getExtras().get(key));
                }
            }
        }
        // After the loop fromMap holds the details intent of item 2, Slack Key Guitar Night.
        // Launching it shows its website link works on the map route too.
        EventsPageViewActivity details = (EventsPageViewActivity) AppHost.launch(fromMap);
        details.findViewById(R.id.website).performClick();
        assertEquals("http://magazine-feeds.example/events/slack-key-night",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url"));

        // Item 3 is the fourth event, and its directions end at 20.9197, -156.6948.
        assertTrue(markers.onTap(markers.getItem(3).getPoint(), mapView));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://maps.google.com/maps?saddr=21.3157026,-157.8542541&daddr=20.9197,-156.6948",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void theLibraryNewsAndEventsMapNamesEveryPlaceOfAnEvent() {
        HomeActivity home = AppHost.home();
        // The library news and events list is reached from Home's options menu, through the
        // shadow's clickMenuItem.
        shadowOf(home).clickMenuItem(R.id.menu_app_news_events);
        OfferActivityListActivity events = (OfferActivityListActivity) AppHost.next();
        ListView list = events.findViewById(android.R.id.list);
        // rows, click and tapPin come from OffersTest and are shared with the offer tests.
        AppHost.waitFor(() -> rows(list) > 0);
        click(list, 0);
        Activity event = AppHost.next();
        assertEquals("Aloha Friday Hula Show", text(event, R.id.tv_news_event_title));
        event.findViewById(R.id.rl_row_address).performClick();
        Activity map = AppHost.next();
        // The same event owns pins at two different places, and each pin's dialog names the event.
        assertEquals("Aloha Friday Hula Show", shadowOf(tapPin(map, 21.3069, -157.8583)).getTitle().toString());
        assertEquals("Aloha Friday Hula Show", shadowOf(tapPin(map, 21.2857, -157.8480)).getTitle().toString());
    }

    private static Activity open(Activity from, int button) {
        from.findViewById(button).performClick();
        Activity next = AppHost.next();
        // Fails here, and not later with a NullPointerException, when the button starts nothing.
        assertNotNull(next);
        return next;
    }

    private static void tap(ListView list, int position) {
        // The view for the position is built fresh and the position is also passed as the row id,
        // which these adapters are assumed to use.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Requests to the host since mark whose target starts with the given text. */
    private static int count(int mark, String host, String target) {
        List<HttpStandIn.Request> all = HttpStandIn.requests();
        // Counts requests from index mark onward whose host matches exactly and whose target
        // starts with the given text. A mark above the log size makes subList throw.
        return (int) all.subList(mark, all.size()).stream()
                .filter(r -> r.host().equals(host) && r.target().startsWith(target)).count();
    }
}
