package com.galvalin.hawaiimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvalin.hawaiimag.guides.GuidesFeedsActivity;
import com.galvalin.hawaiimag.guides.activities.LocationsActivitiesActivity;
import com.galvalin.hawaiimag.guides.gui.LocationDetailsActivity;
import com.galvalin.hawaiimag.guides.gui.LocationListCustomView;
import com.galvalin.hawaiimag.guides.gui.LocationRowCustomView;
import com.galvalin.hawaiimag.manager.GuidesListManager;
import com.galvalin.hawaiimag.map.GuidesCurrentLocationMapActivity;
import com.galvalin.hawaiimag.map.LocationMapActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.location.RestaurantLocationDetailsActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.HttpStandIn;

/** The guides: the list of places, a place's details, its bonus content and sharing, and the two maps. */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

    private static final String LIST = "/api/member/hawaii_magazine/locations/around";
    /**
     * The details screen shows three address lines ending in the country code, while the map
     * dialogs show only the first line.
     */
    private static final String IOLANI_ADDRESS = "364 S King St\nHonolulu, HI 96813\nUS";

    private Application app;

    /**
     * A new process of a returning user: no guides loaded yet, and the location loader set up from
     * the default place the first start stored (this JVM keeps both singletons between tests).
     */
    @Before
    public void returningUser() {
        // Both singletons survive between tests in this JVM, so they are cleared before
        // initialize() sets the loader up again from the stored default place.
        app = RuntimeEnvironment.getApplication();
        GuidesListManager.getInstance().destroy();
        LocationLoader.destroyInstance();
        ((MilanApp) app).initialize();
    }

    @Test
    public void guideButtonListsPlacesWithDistancesRefreshesAndShowsTheBanner() {
        int mark = HttpStandIn.requests().size();
        GuidesFeedsActivity guides = guides();

        // The rows keep the server's order, not distance order, which the distances list below
        // shows (8.7 before 6.66).
        List<LocationRowCustomView> rows = rows(guides);
        assertEquals(4, rows.size());
        assertEquals("Iolani Palace", text(rows.get(0), R.id.location_name));
        assertEquals("The only royal palace in the United States, home of the last Hawaiian monarchs.",
                text(rows.get(0), R.id.location_description));
        List<String> distances = new ArrayList<>();
        for (LocationRowCustomView row : rows) {
            distances.add(text(row, R.id.location_distance));
        }
        // measured from the device, which stands at Iolani Palace
        assertEquals(Arrays.asList("0.0 miles", "4.16 miles", "8.7 miles", "6.66 miles"), distances);
        // Exactly one list request shows that opening the screen fetches the list once.
        assertEquals(1, count(mark, "guides.example", LIST));
        ImageView icon = rows.get(0).findViewById(R.id.location_icon);
        // Row icons load after the rows appear, so the test waits for the drawable rather than
        // checking it at once.
        AppHost.waitFor(() -> icon.getDrawable() != null);

        // Refresh asks the server again and puts a new list in place.
        View before = ((ViewGroup) guides.findViewById(R.id.container)).getChildAt(0);
        guides.findViewById(R.id.title_refresh_button).performClick();
        AppHost.waitFor(() -> ((ViewGroup) guides.findViewById(R.id.container)).getChildAt(0) != before
                && rows(guides).size() == 4);
        // The count is taken from the same mark, so 2 means the refresh made exactly one more list
        // request.
        assertEquals(2, count(mark, "guides.example", LIST));

        // The banner loads as on News; a tap opens its store or its page.
        ImageView banner = guides.findViewById(R.id.bannerAds);
        // The banner is shown only once its picture has loaded, so the test waits for both the
        // visibility and the drawable.
        AppHost.waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null);
        assertTrue(count(mark, "offers.example", "/api/brand/offer_banners.xml") > 0);
        // Clears earlier started intents so that the intent read after the tap is the banner's
        // own.
        shadowOf(app).clearNextStartedActivities();
        banner.performClick();
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        String opened = shadowOf(app).getNextStartedActivity().getComponent().getClassName();
        // Either target passes, since the banner may lead to a store's details or to a web page,
        // and the class name is the failure message.
        assertTrue(opened, opened.equals(RestaurantLocationDetailsActivity.class.getName())
                || opened.equals(WebSiteViewerActivity.class.getName()));
    }

    @Test
    public void tapOnAPlaceShowsItsDetailsAndCallsItsPhone() {
        int mark = HttpStandIn.requests().size();
        LocationDetailsActivity details = details(0);

        // The details screen requests place 801 by its own URL once, in addition to the list
        // request.
        assertEquals(1, count(mark, "guides.example", "/api/member/guide_app/locations/801/target_load"));
        assertEquals("Iolani Palace", text(details, R.id.location_name));
        assertEquals("The only royal palace in the United States, home of the last Hawaiian monarchs.",
                text(details, R.id.location_description));
        assertEquals(IOLANI_ADDRESS, text(details, R.id.location_address));
        assertEquals("Mon-Sat 9am - 4pm", text(details, R.id.location_visiting_hours));
        assertEquals("(808) 555-0801", text(details, R.id.location_phone_number));
        // Checks only that these texts appear somewhere in the details container, so their order
        // and the views that hold them are not tested.
        assertTrue(texts(details.findViewById(R.id.location_details_container))
                .containsAll(Arrays.asList("Website", "http://guides.example/places/iolani-palace", "Unlock")));
        ImageView picture = details.findViewById(R.id.location_pic);
        // The place's picture loads after the texts, so it is waited for on its own.
        AppHost.waitFor(() -> picture.getDrawable() != null);

        details.findViewById(R.id.location_phone_icon).performClick();
        // The call is started straight from the icon tap, so it is the next intent the application
        // recorded.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(808) 555-0801", call.getDataString());
    }

    @Test
    public void shareMenuHandsThePlaceToTwitterFacebookAndEmail() {
        LocationDetailsActivity details = details(0);
        // The shared text joins the name, the three-line address and the phone number with
        // newlines; Twitter and Facebook both get this same string.
        String content = "Iolani Palace\n" + IOLANI_ADDRESS + "\n(808) 555-0801";
        details.findViewById(R.id.header_button_share).performClick();
        // The share button only opens the menu; the test then selects each item through
        // onOptionsItemSelected.
        Menu menu = AppHost.optionsMenu(details);

        details.onOptionsItemSelected(menu.findItem(R.id.twitter));
        Intent tweet = shadowOf(app).getNextStartedActivity();
        assertEquals(TwitterAuthActivity.class.getName(), tweet.getComponent().getClassName());
        assertEquals(content, tweet.getStringExtra("content.to.tweet"));
        // The tweet carries the place's middle-size icon URL next to the text.
        assertEquals("http://guides.example/images/guides/801/icon_middle.png", tweet.getStringExtra("image.to.tweet"));

        details.onOptionsItemSelected(menu.findItem(R.id.facebook));
        Intent post = shadowOf(app).getNextStartedActivity();
        assertEquals(FacebookShareActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(content, post.getStringExtra("facebookMessage"));
        // Only checks that the Facebook attachment contains the website, not the attachment's
        // exact format.
        assertTrue(post.getStringExtra("facebook.attachment").contains("http://guides.example/places/iolani-palace"));

        details.onOptionsItemSelected(menu.findItem(R.id.email));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Iolani Palace", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is read as a CharSequence extra, and only the street line is checked
        // within it.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("364 S King St"));
    }

    @Test
    public void unlockShowsTheBonusImagesOfThePlaceOnly() {
        LocationDetailsActivity details = details(0);
        // The mark is taken after the details screen is open, so only the bonus screen's image
        // requests are counted.
        int mark = HttpStandIn.requests().size();
        button(details, "Unlock").performClick();
        LocationsActivitiesActivity bonus = (LocationsActivitiesActivity) AppHost.next();

        ViewGroup images = bonus.findViewById(R.id.container);
        // Waits until both image views exist and each has a drawable, since the images arrive one
        // at a time.
        AppHost.waitFor(() -> images.getChildCount() == 2
                && ((ImageView) images.getChildAt(0)).getDrawable() != null
                && ((ImageView) images.getChildAt(1)).getDrawable() != null);
        // Each bonus image is fetched exactly once, and from place 801's own folder only.
        assertEquals(1, count(mark, "guides.example", "/images/guides/801/bonus1.png"));
        assertEquals(1, count(mark, "guides.example", "/images/guides/801/bonus2.png"));

        // A place without main activities offers no bonus content.
        LocationDetailsActivity falls = details(1);
        assertEquals("Manoa Falls Trail", text(falls, R.id.location_name));
        // texts() also collects hidden views, so this proves no Unlock text exists at all, not
        // just that it is hidden.
        assertFalse(texts(falls.findViewById(R.id.location_details_container)).contains("Unlock"));
    }

    @Test
    public void guidesMapMarksEveryPlaceAndTheUserAndAMarkerOffersDirectionsAndDetails() {
        GuidesFeedsActivity guides = guides();
        guides.findViewById(R.id.mapButton).performClick();
        GuidesCurrentLocationMapActivity map = (GuidesCurrentLocationMapActivity) AppHost.next();
        MapView mapView = map.findViewById(R.id.map_view);
        ItemizedOverlay<?> markers = markers(mapView);

        // Five markers: the four places, with the user's saved place added last.
        assertEquals(5, markers.size());
        assertEquals("Manoa Falls Trail", markers.getItem(1).getTitle());
        // the last marker is the user's saved place
        assertEquals(21315702, markers.getItem(4).getPoint().getLatitudeE6());

        // 21332500 and -157800500 in E6 are 21.3325 and -157.8005, the Manoa Falls point that the
        // daddr below also carries.
        markers.onTap(new GeoPoint(21332500, -157800500), mapView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Manoa Falls Trail", shadowOf(dialog).getTitle().toString());
        assertEquals("3860 Manoa Rd", shadowOf(dialog).getMessage().toString());
        // Uses this class's click, which idles the main looper so the press reaches its handler
        // before the intent is read.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent directions = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The start point is the stored default place, not the GPS fix from guides(), and the
        // destination is the tapped marker.
        assertEquals("http://maps.google.com/maps?saddr=21.3157026,-157.8542541&daddr=21.3325,-157.8005",
                directions.getDataString());

        // The marker is tapped again so that a new dialog offers the positive button.
        markers.onTap(new GeoPoint(21332500, -157800500), mapView);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        LocationDetailsActivity details = (LocationDetailsActivity) AppHost.next();
        assertEquals("Manoa Falls Trail", text(details, R.id.location_name));
        // The visiting hours differ from the palace's, so this shows the details belong to the
        // tapped place.
        assertEquals("Daily 7am - 6pm", text(details, R.id.location_visiting_hours));
    }

    @Test
    public void placeMapMarksThePlaceAndTheUserAndItsMarkerOffersDirections() {
        LocationDetailsActivity details = details(0);
        details.findViewById(R.id.mapButton).performClick();
        LocationMapActivity map = (LocationMapActivity) AppHost.next();
        // The map's title bar reads the guide locations title, compared with the resource string.
        assertEquals(app.getString(R.string.title_bar_guide_locations), text(map, R.id.title_bar));
        MapView mapView = map.findViewById(R.id.map_view);
        ItemizedOverlay<?> markers = markers(mapView);
        assertEquals(2, markers.size());
        // Item 0 is the place at 21.3066 degrees (21306600 in E6), and the map is centred on it.
        assertEquals(21306600, markers.getItem(0).getPoint().getLatitudeE6());
        assertEquals(21306600, mapView.getMapCenter().getLatitudeE6());

        markers.onTap(new GeoPoint(21306600, -157858800), mapView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Iolani Palace", shadowOf(dialog).getTitle().toString());
        assertEquals("364 S King St", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        // As on the guides map, directions start from the stored default place, here ending at the
        // palace.
        assertEquals("http://maps.google.com/maps?saddr=21.3157026,-157.8542541&daddr=21.3066,-157.8588",
                shadowOf(app).getNextStartedActivity().getDataString());

        markers.onTap(new GeoPoint(21306600, -157858800), mapView);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // On a single place's map the positive button finishes the map, returning to the details
        // below, and opens no new screen.
        assertTrue(map.isFinishing());
    }

    @Test
    public void withoutTheListTheGuidesScreenAlertsAndClosesOnOk() throws Exception {
        // The guides host has no list for this run.
        Path list = Paths.get("stubs/server/files/guides.example" + LIST);
        // The reply file is moved next to its own path and moved back in finally, so later tests
        // find the list again even if this one fails.
        Path aside = Paths.get(list + ".aside");
        Files.move(list, aside);
        try {
            HomeActivity home = AppHost.home();
            home.findViewById(R.id.home_btn_guide).performClick();
            GuidesFeedsActivity guides = (GuidesFeedsActivity) AppHost.next();
            // Waits for a dialog whose texts include the no-network string, since the failed
            // request is reported after the screen opens.
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                            .contains(app.getString(R.string.no_network)));
            // rows() returns an empty list here because the container no longer holds a list view.
            assertTrue(rows(guides).isEmpty());
            assertTrue(texts(guides.findViewById(R.id.container)).contains(app.getString(R.string.no_network_details)));
            // A null label takes the first shown button in the dialog, which the test presses as
            // its OK.
            button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null).performClick();
            // Pressing the dialog's only button also finishes the guides screen.
            assertTrue(guides.isFinishing());
        } finally {
            Files.move(aside, list);
        }
    }

    /** Starts the app, puts the device at Iolani Palace, taps Guide and waits for the places. */
    private GuidesFeedsActivity guides() {
        HomeActivity home = AppHost.home();
        // The device is placed at the palace's coordinates through GPS, and the fix is fed to the
        // location manager as a new location update.
        shadowOf(app.getSystemService(LocationManager.class))
                .simulateLocation(AppHost.placeDevice(LocationManager.GPS_PROVIDER, 21.3066, -157.8588));

        home.findViewById(R.id.home_btn_guide).performClick();
        GuidesFeedsActivity guides = (GuidesFeedsActivity) AppHost.next();
        // Waits for at least one row; tests that need all four rows check the count themselves.
        AppHost.waitFor(() -> rows(guides).size() > 0);
        return guides;
    }

    /** Opens the guides list and taps the row at the index. */
    private LocationDetailsActivity details(int index) {
        // Each call runs guides() again, so it opens a new home screen and list before tapping.
        rows(guides()).get(index).findViewById(R.id.location_row).performClick();
        return (LocationDetailsActivity) AppHost.next();
    }

    private static List<LocationRowCustomView> rows(Activity guides) {
        List<LocationRowCustomView> rows = new ArrayList<>();
        ViewGroup container = guides.findViewById(R.id.container);
        // The type check makes this return an empty list while the container shows anything other
        // than the places list, such as the no-network message.
        if (container.getChildCount() > 0 && container.getChildAt(0) instanceof LocationListCustomView) {
            // The rows are the children of the list view's first child, and each one is cast to
            // LocationRowCustomView.
            ViewGroup list = (ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add((LocationRowCustomView) list.getChildAt(i));
            }
        }
        return rows;
    }

    /** Presses the dialog's button; the dialog hands the press on through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ItemizedOverlay<?> markers(MapView mapView) {
        // Returns the first ItemizedOverlay; any other overlays on the map are skipped.
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof ItemizedOverlay) {
                return (ItemizedOverlay<?>) overlay;
            }
        }
        throw new AssertionError("no markers on the map");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searching the decor view covers the whole window, title bar included, not only the
        // content view.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The texts of every text view inside the view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Depth-first in layout order, so the texts come in the order the views are laid out.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first shown button inside the view with the label, or any shown one for a null label. */
    private static Button button(View view, String label) {
        // isShown() is false when the view or any parent is hidden, so hidden buttons never match.
        if (view instanceof Button && view.isShown()
                && (label == null || label.equals(((Button) view).getText().toString()))) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are searched depth-first in layout order, and the first match ends the
                // search.
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Button button(Activity activity, String label) {
        Button found = button(activity.getWindow().getDecorView(), label);
        // The label is the failure message, so a missing button is named; a null label gives no
        // message.
        assertNotNull(label, found);
        return found;
    }

    /** How many requests for the host and target the server got since the mark. */
    private static int count(int mark, String host, String target) {
        List<HttpStandIn.Request> requests = HttpStandIn.requests();
        int n = 0;
        // Requests made before the mark are left out through the sub-list.
        for (HttpStandIn.Request r : requests.subList(mark, requests.size())) {
            // A target matches as given or followed by a query; for example "/images/a.png"
            // matches "/images/a.png?s=1" but not "/images/a.png2".
            if (r.host().equals(host) && (r.target().equals(target) || r.target().startsWith(target + "?"))) {
                n++;
            }
        }
        return n;
    }
}
