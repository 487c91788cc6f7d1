package com.galvalin.hawaiimag;

import static com.galvalin.hawaiimag.OffersTest.click;
import static com.galvalin.hawaiimag.OffersTest.pins;
import static com.galvalin.hawaiimag.OffersTest.press;
import static com.galvalin.hawaiimag.OffersTest.request;
import static com.galvalin.hawaiimag.OffersTest.rowText;
import static com.galvalin.hawaiimag.OffersTest.rows;
import static com.galvalin.hawaiimag.OffersTest.started;
import static com.galvalin.hawaiimag.OffersTest.tapPin;
import static com.galvalin.hawaiimag.OffersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.LocationManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.ui.activity.lists.FeaturedOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.GuideListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferActivityListActivity;
import com.zalsanix.milan.ui.activity.location.GuideLocationShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferActivityShowActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;
import com.zalsanix.milan.ui.objects.CustomGallerySliderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.HttpStandIn;

/** Featured offers, news and events, the guide list and their maps, reached as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedEventsGuideTest {

    /**
     * Used only to launch the guide list by an explicit intent and to read string resources for
     * comparison.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new process on a device in Honolulu: the list managers that earlier tests left are gone. */
    @Before
    public void newProcess() {
        // Places the device through the network provider, not GPS; the map and direction checks
        // below depend on this fix.
        AppHost.placeDevice(LocationManager.NETWORK_PROVIDER, 21.3157026, -157.8542541);
        // Clearing the managers makes each screen fetch again, which is what the request checks
        // after each mark expect to find.
        CampaignPicturesManager.getInstance().destroyList();
        NewsEventsListManager.getInstance().destroyList();
        GuideLocationsListManager.getInstance().destroyList();
    }

    @Test
    public void featuredShowsTheSlidesAndATapOpensItsPage() {
        // The mark is the request log's size before the test acts; later request checks look only
        // at entries from this index on.
        int mark = HttpStandIn.requests().size();
        HomeActivity home = AppHost.home();
        shadowOf(home).clickMenuItem(R.id.menu_app_featured);
        FeaturedOffersListActivity featured = (FeaturedOffersListActivity) AppHost.next();
        CustomGallerySliderView gallery = featured.findViewById(R.id.gallery_view);
        // The gallery has no adapter until the slides are read, so the test waits before it checks
        // the request or the count.
        AppHost.waitFor(() -> gallery.getAdapter() != null);
        // Checked after the wait, so the slides request has already been made when OffersTest's
        // helper looks for it.
        request(mark, r -> r.target().startsWith("/api/brand/offer_slides.xml"));
        LocationGalleryImagesAdapter slides = gallery.getAdapter();
        assertEquals(3, slides.getCount());
        // Index 1 is the slide whose page is built and tapped below, so its link is the one
        // expected in the web intent.
        assertEquals("http://offers.example/images/slides/602.jpg", slides.getItem(1));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_images).getVisibility());

        // Builds slide 1's page inside the gallery's image container directly, in place of swiping
        // to it.
        View page = (View) slides.instantiateItem(gallery.findViewById(R.id.gallery_images), 1);
        page.findViewById(R.id.idImage).performClick();
        // A predicate that is always true takes the next started intent, whatever it is.
        Intent web = started(i -> true);
        assertEquals(WebSiteViewerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.news-feed.example/features/surf-season", web.getStringExtra(WebSiteViewerActivity.URL));

        // back Home and Featured again: the slides read before show at once
        featured.onBackPressed();
        // This second visit has no wait: the adapter must be set as soon as the screen opens,
        // because the slides read by the first visit are still held.
        shadowOf(home).clickMenuItem(R.id.menu_app_featured);
        CustomGallerySliderView again = AppHost.next().findViewById(R.id.gallery_view);
        assertNotNull(again.getAdapter());
        assertEquals(3, again.getAdapter().getCount());
    }

    @Test
    public void newsAndEventsShowTheEventsWithTheirPlacesAndMap() {
        int mark = HttpStandIn.requests().size();
        HomeActivity home = AppHost.home();
        shadowOf(home).clickMenuItem(R.id.menu_app_news_events);
        OfferActivityListActivity events = (OfferActivityListActivity) AppHost.next();
        ListView list = events.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(list) == 2);
        request(mark, r -> r.target().startsWith("/api/brand/offer_activities.xml"));
        assertEquals("Aloha Friday Hula Show", rowText(list, 0, R.id.toptext));
        assertEquals("Kakaako Night Market", rowText(list, 1, R.id.toptext));

        // Opens the first row, so the show screen below belongs to the hula show.
        click(list, 0);
        OfferActivityShowActivity event = (OfferActivityShowActivity) AppHost.next();
        assertEquals("Aloha Friday Hula Show", text(event, R.id.tv_news_event_title));
        assertEquals("Free hula and live music every Friday evening.", text(event, R.id.tv_news_event_description));
        // The address text spans two lines, street then city, state and zip, joined by a newline.
        assertEquals("364 S King St\nHonolulu, HI 96813", text(event, R.id.tv_table_value_address));
        event.findViewById(R.id.rl_row_phone).performClick();
        Intent call = started(i -> true);
        // A phone row tap starts ACTION_CALL directly with a tel: URI holding the number as
        // written, not an ACTION_DIAL.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(808) 555-0118", call.getData().toString());
        event.findViewById(R.id.rl_row_website).performClick();
        assertEquals("http://www.news-feed.example/events/aloha-friday-hula",
                started(i -> true).getStringExtra(WebSiteViewerActivity.URL));
        // The email action is a menu item on the event screen, not a row, so it is reached through
        // clickMenuItem.
        shadowOf(event).clickMenuItem(R.id.email);
        Intent mail = started(i -> true);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Aloha Friday Hula Show", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        event.findViewById(R.id.rl_row_address).performClick();
        Activity map = AppHost.next();
        // The map opened from one event's address row shows two pins, while the list's map button
        // below shows three.
        assertEquals(2, pins(map).size());
        // Picks the pin at the event's coordinates; its dialog's title and message are the event's
        // name and first address line.
        AlertDialog pin = tapPin(map, 21.3069, -157.8583);
        assertEquals("Aloha Friday Hula Show", shadowOf(pin).getTitle().toString());
        assertEquals("364 S King St", shadowOf(pin).getMessage().toString());
        // On this map the positive button is hidden, so directions through the neutral button are
        // the only action offered.
        assertEquals(View.GONE, pin.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        press(pin, AlertDialog.BUTTON_NEUTRAL);
        Intent directions = started(i -> true);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Only the destination part of the maps URI is checked; the coordinates match the pin that
        // was tapped.
        assertTrue(directions.getDataString(), directions.getDataString().contains("daddr=21.3069,-157.8583"));

        // The map button belongs to the events list screen, which is still open under the event
        // and its map.
        events.findViewById(R.id.mapBttn).performClick();
        Activity all = AppHost.next();
        assertEquals(3, pins(all).size());
    }

    @Test
    public void guideListOpensAPlaceAndBothMapsShowTheirPins() {
        int mark = HttpStandIn.requests().size();
        AppHost.home();
        // The guide list is launched by an explicit intent after the home screen has started, not
        // through a home menu item.
        GuideListActivity guide = (GuideListActivity) AppHost.launch(new Intent(context, GuideListActivity.class));
        LinearLayout rows = guide.findViewById(R.id.lyList);
        // The guide rows are plain children of a LinearLayout rather than ListView rows, so the
        // wait counts child views.
        AppHost.waitFor(() -> rows.getChildCount() == 2);
        request(mark, r -> r.target().startsWith("/api/brand/location_guides.json"));
        assertEquals(context.getString(R.string.title_guide), text(guide, R.id.titleBarTitle));

        // Rows are tapped with touch events, not performClick, so the row's own touch handling
        // opens the place.
        tap(rows.getChildAt(0));
        GuideLocationShowActivity place = (GuideLocationShowActivity) AppHost.next();
        assertEquals("Foster Botanical Garden", text(place, R.id.tvGuideTitle));
        assertEquals("180 N Vineyard Blvd\nHonolulu, HI 96817", text(place, R.id.tv_table_value_address));
        place.findViewById(R.id.mapBttn).performClick();
        Activity map = AppHost.next();
        // A single place's map shows only that place's pin.
        assertEquals(1, pins(map).size());
        AlertDialog pin = tapPin(map, 21.3172, -157.8589);
        // On the guide map the positive button is shown and opens the place's screen again, here
        // as a new activity.
        press(pin, AlertDialog.BUTTON_POSITIVE);
        GuideLocationShowActivity again = (GuideLocationShowActivity) AppHost.next();
        assertEquals("Foster Botanical Garden", text(again, R.id.tvGuideTitle));

        guide.findViewById(R.id.mapBttn).performClick();
        Activity all = AppHost.next();
        assertEquals(2, pins(all).size());
    }

    /**
     * Sends ACTION_DOWN then ACTION_UP at (1, 1), inside the row's top-left corner, both with the
     * same timestamp, so the row receives a quick tap and not a long press.
     */
    private static void tap(View row) {
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
