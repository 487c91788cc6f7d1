/*
 * Robolectric tests that drive the offers library's splash, start, place and promo-code screens
 * through their own intents and check which screen comes next, what the settings hold and which
 * requests reach HttpStandIn. Every test runs after newProcess, which waits out queued background
 * work, resets the geocoder flag and location loader, and places the device in Honolulu; dropPromo
 * clears the promo after it. Request checks count only from a size taken before the action, so
 * earlier requests never match. The helpers chooseArea, openPromo, submit and pick carry the
 * shared screen flows.
 */
package com.galvalin.hawaiimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.PresetLocationsListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.PromoProvider;
import com.zalsanix.milan.api.taskrunners.MilanStoreLocationsHavingLoader;
import com.zalsanix.milan.ui.activity.lists.OfferNearListActivity;
import com.zalsanix.milan.ui.activity.promo.screens.MilanHomeScreenActivity;
import com.zalsanix.milan.ui.activity.promo.screens.MilanPromoCodeActivty;
import com.zalsanix.milan.ui.activity.radius.LocationSelectActivity;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;
import com.zalsanix.milan.ui.activity.splash.SplashScreenActivity;
import com.zalsanix.milan.ui.activity.splash.StartupScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import server.HttpStandIn;

/** The offers library's own start, place and promo screens, each started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class StartupPromoTest {

    /**
     * The Robolectric application, set again before each test; intents, preferences and the
     * geocoder all use it.
     */
    private Context context;

    /**
     * A new process on a device that stands in Honolulu: no promo and no background work left from an
     * earlier test (the app's tasks run one after another, so a leftover one would hold up this test's).
     */
    @Before
    public void newProcess() throws InterruptedException {
        // as the earlier process's last screen does when it goes
        MilanStoreLocationsHavingLoader.cancelAll();
        // Queues a countdown behind everything already on the serial executor; since that executor
        // runs one task at a time, the latch opens only once each earlier task has ended, and the
        // two-minute bound fails setup instead of hanging.
        CountDownLatch idle = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        assertTrue(idle.await(2, TimeUnit.MINUTES));
        context = RuntimeEnvironment.getApplication();
        // The flag is static, so a failing geocoder set by one test would leak into the next
        // without this reset.
        HostGeocoder.failing = false;
        // Drops the loader singleton, so the getInstance call below, made after the device is
        // placed, builds a new loader rather than reusing one from an earlier test.
        LocationLoader.destroyInstance();
        // areaTheGeocoderCannotPlaceIsAskedForAtTheDevice expects exactly these coordinates in its
        // request.
        AppHost.placeDevice(LocationManager.NETWORK_PROVIDER, 21.3157026, -157.8542541);
        // as the app's start does for a user whose place is not stored yet
        LocationLoader.getInstance(MilanApp.getInstance()).enableLocationManager(true);
    }

    @After
    public void dropPromo() {
        // Runs after each test, so a code accepted in one test does not carry its campaign into
        // the next.
        PromoProvider.destroyInstance();
    }

    /**
     * The start screen finishes at once while no preset places are read, and stays to offer the
     * place choice once the place screen has read them.
     */
    @Test
    public void splashGoesHomeAndStartupOffersLocationChoiceOncePlacesAreRead() {
        // a new process has not read the preset places
        PresetLocationsListManager.getInstance(MilanApp.getInstance(), null);
        // The getInstance just before makes sure an instance exists, so destroying it here leaves
        // no read list behind.
        PresetLocationsListManager.destroyInstance();
        Activity splash = AppHost.launch(new Intent(context, SplashScreenActivity.class));
        // The splash finishes when it moves on; next then gives the screen it started.
        AppHost.waitFor(splash::isFinishing);
        Activity startup = AppHost.next();
        assertTrue(startup instanceof StartupScreenActivity);
        // with a place of his own and no places read, the user goes straight on
        assertTrue(startup.isFinishing());
        assertTrue(AppHost.next() instanceof HomeActivity);

        // once the place screen has read the preset places, the start screen offers the choice
        int before = HttpStandIn.requests().size();
        // Opening the place screen is what reads the preset places; the wait polls the manager
        // until it has a list.
        Activity select = AppHost.launch(new Intent(context, LocationSelectActivity.class));
        AppHost.waitFor(() -> PresetLocationsListManager.getInstance(null, null).getHasList());
        // Only requests after the snapshot count, so the preset file must have been asked for by
        // this screen.
        assertTrue(targets(before).contains("/preset_locations.xml"));
        ((LocationSelectActivity) select).onClickHome(null);
        // A new start screen, now with places read, must stay open instead of finishing.
        startup = AppHost.launch(new Intent(context, StartupScreenActivity.class));
        assertFalse(startup.isFinishing());
        startup.findViewById(R.id.btnLocationSelect).performClick();
        Intent pick = shadowOf(startup).getNextStartedActivity();
        assertEquals(RadiusSelectActivity.class.getName(), pick.getComponent().getClassName());
        // Returning RESULT_OK as if a radius was chosen is what makes the start screen finish and
        // go home.
        shadowOf(startup).receiveResult(pick, Activity.RESULT_OK, null);
        assertTrue(startup.isFinishing());
        assertTrue(AppHost.next() instanceof HomeActivity);

        // Turns the stored area flag on first, so the check below shows the GPS button turning it
        // off.
        LocationSettingsPersistor.shouldUseArea(context, true);
        startup = AppHost.launch(new Intent(context, StartupScreenActivity.class));
        startup.findViewById(R.id.btnGPS).performClick();
        assertFalse(LocationSettingsPersistor.shouldUseArea(context));
        assertTrue(AppHost.next() instanceof HomeActivity);
    }

    /**
     * With no active network the splash shows its dialog and starts nothing; restoring the network
     * and tapping the positive button lets it go on.
     */
    @Test
    public void offlineSplashWaitsUntilRetryFindsTheNetwork() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored later; setting null is how the device goes offline
        // here.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = AppHost.launch(new Intent(context, SplashScreenActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No network", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        // peek leaves the queue as it is, so this only proves nothing was started yet.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        dialog.findViewById(R.id.btn_dialog_positive).performClick();
        AppHost.waitFor(splash::isFinishing);
        assertTrue(AppHost.next() instanceof StartupScreenActivity);
    }

    /**
     * Picking Maui stores state, area and the use-area flag, then reloads categories for that
     * area.
     */
    @Test
    public void chosenAreaIsStoredAndListsReloadForIt() throws IOException {
        int before = HttpStandIn.requests().size();
        LocationSelectActivity select = chooseArea("Maui");

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("Hawaii", LocationSettingsPersistor.restoreState(context));
        assertEquals("Maui", LocationSettingsPersistor.restoreArea(context));
        assertTrue(LocationSettingsPersistor.shouldUseArea(context));
        // the categories are those of the stores on Maui, asked for at the place the geocoder gave the state
        Address hawaii = new Geocoder(context).getFromLocationName("Hawaii", 1).get(0);
        // categoryNames is empty until a list loads, so this stays false until the Maui list, with
        // Food and Drink but no Shopping, has arrived.
        AppHost.waitFor(() -> categoryNames().contains("Food and Drink") && !categoryNames().contains("Shopping"));
        assertTrue(targets(before).stream().anyMatch(t -> t.startsWith("/api/brand/categories.json?")
                && t.contains("&lat=" + hawaii.getLatitude() + "&lng=" + hawaii.getLongitude() + "&") && t.endsWith("&area=Maui")));
    }

    @Test
    public void areaTheGeocoderCannotPlaceIsAskedForAtTheDevice() {
        // With the geocoder failing, the request must carry the device's own place set in
        // newProcess.
        HostGeocoder.failing = true;
        int before = HttpStandIn.requests().size();
        LocationSelectActivity select = chooseArea("Kauai");

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("Kauai", LocationSettingsPersistor.restoreArea(context));
        // The numbers are those given to placeDevice in setup.
        AppHost.waitFor(() -> targets(before).stream().anyMatch(t -> t.startsWith("/api/brand/categories.json?")
                && t.contains("&lat=21.3157026&lng=-157.8542541&") && t.endsWith("&area=Kauai")));
    }

    @Test
    public void acceptedPromoCodeSwitchesCampaignAndHostThenGoesOn() {
        HomeActivity home = AppHost.home();
        MilanPromoCodeActivty promo = openPromo(home);
        int before = HttpStandIn.requests().size();
        submit(promo, "aloha");

        // The check is sent under the app's own campaign, cid=1, with the code as
        // redirect_campaign_code.
        assertTrue(targets(before).stream().anyMatch(t -> t.startsWith("/api/brand/init.xml?cid=1&")
                && t.endsWith("&redirect_campaign_code=aloha")));
        MilanApp app = MilanApp.getInstance();
        // After acceptance the app talks to the promo host under campaign 2.
        assertEquals("http://promo.offers.example", app.getApiUrl());
        assertEquals("2", app.getCampaignId());
        assertEquals("aloha", context.getSharedPreferences("Deal_Piranha_Code", 0).getString("code", ""));
        // a user who was asked before is opted in to pushes without a question, through the push service
        AppHost.runServices();
        assertTrue(context.getSharedPreferences("com.google.android.gcm", 0).getString("regId", "").length() > 0);

        Intent pick = shadowOf(promo).getNextStartedActivity();
        assertEquals(RadiusSelectActivity.class.getName(), pick.getComponent().getClassName());
        // Returning RESULT_OK from the radius picker makes the promo screen finish and open home.
        shadowOf(promo).receiveResult(pick, Activity.RESULT_OK, null);
        assertTrue(promo.isFinishing());
        assertTrue(AppHost.next() instanceof HomeActivity);
    }

    @Test
    public void enterOnTheCodeFieldSubmitsOnce() {
        MilanPromoCodeActivty promo = openPromo(AppHost.home());
        int before = HttpStandIn.requests().size();
        EditText code = promo.findViewById(R.id.txt_promo_code);
        code.setText("aloha");
        // Both key events reach the field; the test requires that together they cause a single
        // submission.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppHost.waitFor(() -> shadowOf(promo).peekNextStartedActivity() != null);
        // every lookup the keys started has answered
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        AppHost.waitFor(() -> drained.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one init request across the key down and key up.
        assertEquals(1, targets(before).stream().filter(t -> t.startsWith("/api/brand/init.xml")).count());
        assertEquals(RadiusSelectActivity.class.getName(),
                shadowOf(promo).getNextStartedActivity().getComponent().getClassName());
        // get took the first started intent, so null here means no second screen was started.
        assertNull(shadowOf(promo).peekNextStartedActivity());
    }

    @Test
    public void refusedCodeShowsItsMessageAndEmptyCodeKeepsTheAppsCampaign() {
        MilanPromoCodeActivty promo = openPromo(AppHost.home());
        submit(promo, "NOPE");
        // A refused code shows the server's message, keeps the caption and button, and leaves host
        // and campaign unchanged.
        assertEquals("Sorry, Promo Code Matches No Records. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.promo_caption),
                ((TextView) promo.findViewById(R.id.lbl_promo_caption)).getText().toString());
        assertEquals(View.VISIBLE, promo.findViewById(R.id.btn_promo_submit).getVisibility());
        assertEquals("http://offers.example", MilanApp.getInstance().getApiUrl());
        assertEquals("1", MilanApp.getInstance().getCampaignId());
        assertFalse(promo.isFinishing());
        assertNull(shadowOf(promo).peekNextStartedActivity());

        // An empty code keeps the app's host and campaign yet still moves on to the radius picker.
        submit(promo, "");
        assertEquals("http://offers.example", MilanApp.getInstance().getApiUrl());
        assertEquals("1", MilanApp.getInstance().getCampaignId());
        assertEquals(RadiusSelectActivity.class.getName(),
                shadowOf(promo).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void promoHomeShowsPromoImageButtonsAndKeywordSearch() {
        HomeActivity home = AppHost.home();
        // The code goes in as ALOHA while the image asked for below is aloha_splash.png.
        submit(openPromo(home), "ALOHA");
        // Clears the screens started so far, such as the radius picker from the submit, before the
        // menu click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        int before = HttpStandIn.requests().size();
        shadowOf(home).clickMenuItem(R.id.menu_app_home);
        Activity promoHome = AppHost.next();
        assertTrue(promoHome instanceof MilanHomeScreenActivity);
        AppHost.waitFor(() -> promoHome.findViewById(R.id.ly_home_menu).getVisibility() == View.VISIBLE);
        // Matching on the host proves the image came from the promo host the code switched to.
        assertTrue(HttpStandIn.requests().stream().skip(before).anyMatch(r -> r.host().equals("promo.offers.example")
                && r.target().equals("/images/promo/aloha_splash.png")));
        for (int id : new int[] { R.id.iv_header, R.id.btnMenuOptOne, R.id.btnMenuOptTwo, R.id.btnMenuOptThree,
                R.id.lySearchBar }) {
            assertEquals(View.VISIBLE, promoHome.findViewById(id).getVisibility());
        }
        promoHome.findViewById(R.id.btnMenuOptOne).performClick();
        assertEquals(OfferNearListActivity.class.getName(),
                shadowOf(promoHome).getNextStartedActivity().getComponent().getClassName());

        ((EditText) promoHome.findViewById(R.id.txt_search)).setText("shirt");
        // New snapshot so the keyword request is found only among those made by the search.
        int searched = HttpStandIn.requests().size();
        promoHome.findViewById(R.id.btn_search).performClick();
        assertEquals(OfferNearListActivity.class.getName(),
                shadowOf(promoHome).getNextStartedActivity().getComponent().getClassName());
        // The search runs against the promo host under campaign 2 with the typed keyword.
        AppHost.waitFor(() -> HttpStandIn.requests().stream().skip(searched).anyMatch(r -> r.host().equals("promo.offers.example")
                && r.target().startsWith("/api/brand/offer_coupons/around.json?") && r.target().contains("cid=2")
                && r.target().contains("keyword=shirt")));
    }

    /** Opens the place screen, picks Hawaii and the area, clears the address and sets the place. */
    private LocationSelectActivity chooseArea(String area) {
        LocationSelectActivity select = (LocationSelectActivity) AppHost.launch(new Intent(context, LocationSelectActivity.class));
        // The pickers' rows come from the preset places, so they must be read first.
        AppHost.waitFor(() -> PresetLocationsListManager.getInstance(null, null).getHasList());
        EditText state = select.findViewById(R.id.txt_state);
        state.requestFocus();
        // Focus then click opens the state picker that pick reads from the latest dialog.
        state.performClick();
        pick("Hawaii");
        // pick reads the latest dialog each time, so the area is looked up among the rows shown
        // after the state was chosen.
        pick(area);
        // The label joins state and area with " > ", as "Hawaii > Maui".
        assertEquals("Hawaii > " + area, ((TextView) select.findViewById(R.id.txt_selected_location)).getText().toString());
        select.findViewById(R.id.img_address_clear).performClick();
        select.findViewById(R.id.radius_select_button_setaddress).performClick();
        // Callers read the result code and stored settings only after the screen finishes.
        AppHost.waitFor(select::isFinishing);
        return select;
    }

    private MilanPromoCodeActivty openPromo(Activity home) {
        shadowOf(home).clickMenuItem(R.id.menu_app_edit_promo_code);
        // A ClassCastException here means the menu started some other screen.
        return (MilanPromoCodeActivty) AppHost.next();
    }

    private void submit(MilanPromoCodeActivty promo, String code) {
        int before = HttpStandIn.requests().size();
        ((EditText) promo.findViewById(R.id.txt_promo_code)).setText(code);
        promo.findViewById(R.id.btn_promo_submit).performClick();
        // Waits for both an init request after the snapshot and the loader hidden, so callers
        // check state after the answer is handled, not only sent.
        AppHost.waitFor(() -> targets(before).stream().anyMatch(t -> t.startsWith("/api/brand/init.xml"))
                && promo.findViewById(R.id.pbPromoLoader).getVisibility() == View.GONE);
    }

    /** Clicks the row of the open picker that shows the label. */
    private void pick(String label) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.vgItems);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The row's item is compared with equals against the label, so only an exact match is
            // clicked.
            if (items.getAdapter().getItem(i).equals(label)) {
                // Clicks with no row view, using the position as the id.
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Fails naming the label when no row shows it.
        throw new AssertionError(label + " is not offered");
    }

    private static List<String> categoryNames() {
        List<Category> list = CategoryListManager.getInstance().getCategoryList();
        // A list not loaded yet gives an empty list, so waits can poll without a null check.
        return list == null ? List.of() : list.stream().map(Category::getName).collect(Collectors.toList());
    }

    private static List<String> targets(int from) {
        // Skips the first from requests: with from 5 and 7 requests, only the last 2 targets come
        // back.
        return HttpStandIn.requests().stream().skip(from).map(HttpStandIn.Request::target).collect(Collectors.toList());
    }
}
