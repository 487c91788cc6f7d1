/*
 * Robolectric tests that drive the deals screens the way a user does, through menu items, row
 * taps, button clicks and dialog answers, and check both what the screens show and what requests
 * HttpStandIn has logged. Each test takes the size of the request log as a mark before an action,
 * and request, count and since then look only at entries logged after that mark, so earlier loads
 * cannot satisfy a check. Setup and teardown share the Screens callbacks: returningUser registers
 * them so every created and resumed screen is tracked, and leaveTheApp uses those lists to pause
 * and detach what is still shown. The helpers below read list rows by building each row from the
 * adapter and joining its visible texts, which is how both the assertions and the taps find rows
 * by text.
 */
package com.galvalin.hawaiimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.milan.api.persistence.SavedLocationsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.activity.feedback.FeedbackActivity;
import com.zalsanix.milan.ui.activity.gallery.GalleryShowActivity;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.CategorySelectListActivity;
import com.zalsanix.milan.ui.activity.lists.LimitedTimeOfferListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferNearListActivity;
import com.zalsanix.milan.ui.activity.lists.SavedLocationsListActivity;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.location.RestaurantLocationDetailsActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.ProductDetailsShowActivity;
import com.zalsanix.milan.ui.activity.photo.PhotoShareActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.objects.CustomGallerySliderView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import server.HttpStandIn;

/** Deals by category, the stores of a category, store details and saved stores. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {

    /**
     * The Robolectric application, cast to MilanApp and Application in setup and teardown, so
     * these tests need the app class to be a MilanApp.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Registered as lifecycle callbacks in returningUser and walked in leaveTheApp; it holds every
     * screen this test created.
     */
    private final Screens shown = new Screens();

    /**
     * A new process of a returning user: the location loader set up from the default place the
     * first start stored, and no lists or caches loaded yet. This JVM keeps the library's
     * singletons between tests, the managers with the application they were made for: those that
     * keep one are made anew.
     */
    @Before
    public void returningUser() {
        // These two singletons are dropped before initialize runs, so the ones made afterwards
        // belong to this test's application rather than to an earlier test's.
        MilanTaskRunnerManager.destroyInstance();
        SavedLocationsListManager.destroyInstance();
        ((MilanApp) context).initialize();
        // The category list and tree are cleared so each test loads them anew; the grid test
        // relies on nothing being loaded when it opens.
        CategoryListManager.getInstance().destroyList();
        CategoryListManager.getInstance().destroyTreeMap();
        // The per-category store cache and the offer-location list are emptied so store lists and
        // offers are fetched again rather than served from a previous test.
        LocationsListsCacheManager.getInstance().removeAll();
        OfferLocationCacheManager.getInstance().destroyList();
        // Banners are cleared too, so the banner test waits for a fresh load before the banner
        // becomes visible.
        OfferBannersManager.getInstance((MilanApp) context, null).destroyList();
        ((Application) context).registerActivityLifecycleCallbacks(shown);
    }

    /**
     * The user leaves the app and its process ends: its screens pause, which stops what they run
     * while shown (the time-left counter of a store's deals of the day runs until midnight
     * otherwise), and their windows go, so that no frame reaches them after Robolectric has torn
     * down the library's managers (MilanApp.onTerminate).
     */
    @After
    public void leaveTheApp() {
        // Walks a copy of the created list, because the lifecycle calls made inside the loop write
        // back into the Screens lists.
        for (Activity screen : new ArrayList<>(shown.created)) {
            // Only screens still resumed are paused; those the test already left are not paused a
            // second time.
            if (shown.resumed.contains(screen)) {
                // Pausing goes through instrumentation so the activity's own onPause runs and the
                // Screens callback removes it from resumed.
                ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
            }
            // A screen whose decor view was never attached, or is already detached, is skipped;
            // only attached windows are removed from the window manager.
            View window = screen.getWindow().getDecorView();
            if (window.isAttachedToWindow()) {
                screen.getWindowManager().removeViewImmediate(window);
            }
        }
        ((Application) context).unregisterActivityLifecycleCallbacks(shown);
    }

    /**
     * Opening the categories from home loads four lists, a parent row opens its children on the
     * same screen, back returns to the top level without finishing, and a pull triggers exactly
     * one reload.
     */
    @Test
    public void dealCategoriesListTheTreeAParentOpensInPlaceAndAPullReloads() {
        // Taken before the categories screen opens, so the four request checks below match only
        // requests made by this screen.
        int mark = HttpStandIn.requests().size();
        CategoryListActivity cats = openCategories(AppHost.home());
        ListView list = cats.findViewById(android.R.id.list);
        assertEquals(List.of("One day only", "Top 10 deals", "Local Buzz", "Island Life", "Shopping",
                "Food and Drink", "Activities and Tours"), rows(list));
        // Each request call waits for its own match, so the four loads are checked without
        // depending on the order they were sent in.
        request(mark, r -> r.target().startsWith("/api/brand/categories.json?"));
        request(mark, r -> r.target().startsWith("/api/brand/location_stores/local_buzz.json?"));
        request(mark, r -> r.target().startsWith("/api/brand/offer_coupons.json?"));
        request(mark, r -> r.target().startsWith("/api/brand/offer_coupons/time_limited.json?"));

        // The tap does not start a new screen: the same list now holds the parent's four children
        // and the title bar shows the parent's name.
        tap(list, "Food and Drink");
        assertEquals("Food and Drink", text(cats, R.id.titleBarTitle));
        assertEquals(List.of("Restaurants", "Coffee and Cafes", "Shave Ice and Treats", "Bars and Lounges"),
                rows(list));
        // Back at a child level steps up to the top level; the screen stays open and the list is
        // back to its seven rows.
        cats.onBackPressed();
        assertFalse(cats.isFinishing());
        assertEquals("Categories", text(cats, R.id.titleBarTitle));
        assertEquals(7, rows(list).size());

        // A second mark, taken after the first loads, so count sees only what the pull sends; a
        // value of 1 means the pull sent one categories request and no more.
        int before = HttpStandIn.requests().size();
        pull(list);
        AppHost.waitFor(() -> count(before, "/api/brand/categories.json?") == 1 && rows(list).size() == 7);

        // News has the same way in
        NewsFeeds news = (NewsFeeds) AppHost.launch(new Intent(context, NewsFeeds.class));
        // The same menu item on the news screen starts the categories screen as well.
        shadowOf(news).clickMenuItem(R.id.menu_app_shopping);
        assertTrue(AppHost.next() instanceof CategoryListActivity);
    }

    /**
     * Each category row shows a spinner while its icon loads; once the spinner is gone the icon
     * view must be visible.
     */
    @Test
    public void eachDealCategoryShowsItsIconOnceItHasLoaded() {
        CategoryListActivity cats = openCategories(AppHost.home());
        ListView list = cats.findViewById(android.R.id.list);
        // Positions start after the header rows, because the adapter of a list with headers counts
        // them too.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a new row for each
            // position, so the row checked is the one the adapter produces now.
            View row = list.getAdapter().getView(i, null, list);
            AppHost.waitFor(() -> row.findViewById(R.id.pb_category_image).getVisibility() == View.GONE);
            // The row's own texts serve as the failure message, naming the category whose icon did
            // not show.
            assertEquals(texts(row), View.VISIBLE, row.findViewById(R.id.category_image).getVisibility());
        }
    }

    /**
     * A keyword search from the categories screen opens the nearby-offers list with the match, a
     * tap opens its store, and a search with no match shows the no-offers message on the same
     * screen.
     */
    @Test
    public void theSearchBarFindsOffersByKeywordAndSaysWhenNoneMatch() {
        CategoryListActivity cats = openCategories(AppHost.home());
        assertEquals(View.VISIBLE, cats.findViewById(R.id.lySearchBar).getVisibility());
        // Taken after the categories have loaded, so the around request found below must come from
        // the search.
        int mark = HttpStandIn.requests().size();
        ((TextView) cats.findViewById(R.id.txt_search)).setText("shave");
        cats.findViewById(R.id.btn_search).performClick();
        OfferNearListActivity near = (OfferNearListActivity) AppHost.next();
        ListView list = near.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(list).size() == 1);
        // The row text joins the offer's title and subtitle with a newline, since texts joins
        // visible child texts that way.
        assertTrue(rows(list).toString(), rows(list).get(0).contains("Free topping on any shave ice\nMochi, azuki beans or ice cream"));
        request(mark, r -> r.target().startsWith("/api/brand/offer_coupons/around.json?")
                && r.target().contains("keyword=shave"));
        tap(list, "Free topping on any shave ice");
        // The store opens only after a load, hence awaitNext rather than a single AppHost.next.
        Activity store = awaitNext();
        assertEquals("Kaimana Shave Ice", text(store, R.id.locshow_name));

        ((TextView) near.findViewById(R.id.txt_search)).setText("snowboard");
        near.findViewById(R.id.btn_search).performClick();
        AppHost.waitFor(() -> near.findViewById(R.id.ly_no_results).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.milan_no_offers), text(near, R.id.tv_no_results_text));
    }

    /**
     * A leaf category opens a store list for the stored place, with a map button and a recorded
     * click when a store is opened; Local Buzz opens its stores the same way and adds an info
     * panel.
     */
    @Test
    public void aLeafListsTheStoresNearThePlaceWithTheirMapAndATapOpensTheStore() {
        CategoryListActivity cats = openCategories(AppHost.home());
        ListView catList = cats.findViewById(android.R.id.list);
        tap(catList, "Food and Drink");
        // Taken after the parent tap and before the leaf tap, so only the leaf's store request and
        // the later click are seen.
        int mark = HttpStandIn.requests().size();
        tap(catList, "Shave Ice and Treats");
        LocationsListActivity stores = (LocationsListActivity) AppHost.next();
        ListView list = stores.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(list).size() == 1);
        assertEquals("Shave Ice and Treats", text(stores, R.id.titleBarTitle));
        String row = rows(list).get(0);
        assertTrue(row, row.contains("Kaimana Shave Ice\n2850 Kalakaua Ave\nHonolulu, HI 96815"));
        // The row also carries a distance in miles; only the unit is checked, not the number.
        assertTrue(row, row.contains(" mi"));
        String query = request(mark, r -> r.target().startsWith("/api/brand/location_stores.json?")).target();
        // The store request must carry these exact category, latitude and page values; this test
        // does not check what the numbers mean.
        assertTrue(query, query.contains("cat=21") && query.contains("lat=21.3157026") && query.contains("page=1"));

        assertEquals(View.VISIBLE, stores.findViewById(R.id.header_map_container).getVisibility());
        // The map button starts the map screen with the listed stores as a parcelable list; the
        // first of them has id 11, the store shown in the row.
        stores.findViewById(R.id.mapBttn).performClick();
        Intent map = shadowOf(stores).getNextStartedActivity();
        assertEquals(LocationsMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(11, ((Loc) map.getParcelableArrayListExtra("com.zalsanix.milan.m_locs").get(0)).getId());

        tap(list, "Kaimana Shave Ice");
        RestaurantLocationDetailsActivity store = (RestaurantLocationDetailsActivity) AppHost.next();
        assertEquals("Kaimana Shave Ice", text(store, R.id.locshow_name));
        // Opening a store posts a click record whose body names the store's id.
        HttpStandIn.Request click = request(mark, r -> r.target().equals("/api/brand/location_clicks.xml"));
        assertTrue(click.body(), click.body().contains("<location_id>11</location_id>"));

        // Local Buzz lists its stores the same way
        cats.onBackPressed();
        // The previous line stepped the categories list back up from Food and Drink, so Local Buzz
        // is tappable at the top level again.
        tap(catList, "Local Buzz");
        LocationsListActivity buzz = (LocationsListActivity) AppHost.next();
        ListView buzzList = buzz.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(buzzList).size() > 0);
        // Local Buzz lists show an extra panel; its info button reveals the info view.
        assertEquals(View.VISIBLE, buzz.findViewById(R.id.rlBuzz).getVisibility());
        buzz.findViewById(R.id.btnBuzzInfo).performClick();
        assertEquals(View.VISIBLE, buzz.findViewById(R.id.svBuzzInfo).getVisibility());
    }

    /**
     * The two special categories each list offers; a tap on an offer opens the store that gives it
     * and records views of the listed offers under that category's negative id.
     */
    @Test
    public void topTenAndTimeLimitedDealsListTheirOffersAndOpenTheOffersStore() {
        CategoryListActivity cats = openCategories(AppHost.home());
        ListView catList = cats.findViewById(android.R.id.list);
        // Taken before either special list opens, so the view records of both lists can be found
        // from it.
        int mark = HttpStandIn.requests().size();
        tap(catList, "Top 10 deals");
        OfferListActivity top = (OfferListActivity) AppHost.next();
        ListView list = top.findViewById(android.R.id.list);
        // The Top 10 list waits for exactly ten rows.
        AppHost.waitFor(() -> rows(list).size() == 10);
        assertTrue(rows(list).toString(), rows(list).stream()
                .anyMatch(r -> r.contains("20% off your first surf lesson\nGroup or private\n")));
        tap(list, "20% off your first surf lesson");
        RestaurantLocationDetailsActivity surf = (RestaurantLocationDetailsActivity) awaitNext();
        assertEquals("Waikiki Surf School", text(surf, R.id.locshow_name));
        // the tap on the entry recorded the views of its offers
        String viewed = request(mark, r -> r.target().equals("/api/brand/offer_views/bulk_create.xml")
                && r.body().contains("<category_id>-1</category_id>")).body();
        // Both offer ids must appear in the view record sent with category id -1; the order of the
        // ids is not checked.
        assertTrue(viewed, viewed.contains("107") && viewed.contains("101"));

        // The categories screen is still alive under the store, so its list can be tapped again
        // directly.
        tap(catList, "One day only");
        LimitedTimeOfferListActivity limited = (LimitedTimeOfferListActivity) AppHost.next();
        ListView limitedList = limited.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(limitedList).size() == 2);
        String limitedRows = String.join("\n", rows(limitedList));
        // Each one-day row shows the offer, its store and a time-left counter; this counter is
        // what leaveTheApp stops by pausing the screens.
        assertTrue(limitedRows, limitedRows.contains("Two-for-one Rainbow Cones\nKaimana Shave Ice\nTime left")
                && limitedRows.contains("Early bird snorkel tour 10 dollars off\nHanauma Bay Snorkel Tours\nTime left"));
        tap(limitedList, "Early bird snorkel tour");
        RestaurantLocationDetailsActivity snorkel = (RestaurantLocationDetailsActivity) awaitNext();
        assertEquals("Hanauma Bay Snorkel Tours", text(snorkel, R.id.locshow_name));
        viewed = request(mark, r -> r.target().equals("/api/brand/offer_views/bulk_create.xml")
                && r.body().contains("<category_id>-2</category_id>")).body();
        // Both orders of the two ids are accepted, because the order in which the list sends them
        // is not fixed.
        assertTrue(viewed, viewed.contains("<offer_ids>102,108</offer_ids>") || viewed.contains("<offer_ids>108,102</offer_ids>"));
    }

    /**
     * A store's details page fills its specials, products and events, opens dialogs for hours and
     * about, and starts the call, website, offer, product, gallery and photo screens from their
     * views.
     */
    @Test
    public void storeDetailsShowTheStoreAndEveryActionWorks() {
        HomeActivity home = AppHost.home();
        // the news and events list of the menu gives the store its events
        shadowOf(home).clickMenuItem(R.id.menu_app_news_events);
        // Launches the news list the menu item started; its load is what fills the store's events
        // section, so the store is opened only after the manager reports a list.
        AppHost.next();
        AppHost.waitFor(() -> NewsEventsListManager.getInstance().getHasList());
        // openStore goes parent, then leaf, then the named store, starting from the top level of
        // the categories list.
        RestaurantLocationDetailsActivity store = openStore(openCategories(home), "Shopping", "Boutiques and Gifts",
                "Kakaako Aloha Boutique");
        assertEquals("Kakaako Aloha Boutique", text(store, R.id.titleBarTitle));
        assertEquals("691 Auahi St\nHonolulu, HI 96813", text(store, R.id.locshow_address));
        assertEquals("(808) 555-0114", text(store, R.id.locshow_phonenumber));
        // Section texts are collected from the whole section view, so a match anywhere in it
        // passes.
        String specials = texts(store.findViewById(R.id.ly_locshow_specials_list));
        assertTrue(specials, specials.contains("15% off aloha shirts"));
        String products = texts(store.findViewById(R.id.ly_locshow_products_list));
        assertTrue(products, products.contains("Hibiscus Aloha Shirt") && products.contains("Koa Wood Bracelet"));
        String events = texts(store.findViewById(R.id.ly_locshow_events_list));
        assertTrue(events, events.contains("Kakaako Night Market"));
        // This store has no menu, so the menu section is hidden.
        assertEquals(View.GONE, store.findViewById(R.id.ly_locshow_menu).getVisibility());

        store.findViewById(R.id.locshow_button_hours).performClick();
        assertEquals("Daily 10am - 7pm", text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_message));
        // Each dialog is dismissed before the next button opens its own, so getLatestDialog always
        // refers to the one just opened.
        ShadowDialog.getLatestDialog().dismiss();
        store.findViewById(R.id.locshow_button_about).performClick();
        String about = text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_message);
        // Payment types appear as a newline-and-space separated block inside the about text.
        assertTrue(about, about.contains("Aloha shirts, dresses") && about.contains("Visa\n MasterCard\n Amex"));
        ShadowDialog.getLatestDialog().dismiss();

        // Tapping the number dials it directly with a call intent whose data is the number as
        // displayed, prefixed with tel:.
        store.findViewById(R.id.locshow_phonenumber).performClick();
        Intent call = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(808) 555-0114", call.getData().toString());
        store.findViewById(R.id.locshow_button_website).performClick();
        Intent web = shadowOf(store).getNextStartedActivity();
        assertEquals(WebSiteViewerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.news-feed.example/places/kakaako-aloha", web.getStringExtra("url"));

        ((ViewGroup) ((ViewGroup) store.findViewById(R.id.ly_locshow_specials_list)).getChildAt(1)).getChildAt(0)
                .performClick();
        // The click went to the first child of the second child of the specials list; it must
        // start the offer details screen.
        Intent offer = shadowOf(store).getNextStartedActivity();
        assertEquals(OfferDetailsShowActivity.class.getName(), offer.getComponent().getClassName());
        // productRow skips header sections, so the click lands on the bracelet's row itself.
        productRow(store, "Koa Wood Bracelet").performClick();
        Intent product = shadowOf(store).getNextStartedActivity();
        assertEquals(ProductDetailsShowActivity.class.getName(), product.getComponent().getClassName());

        CustomGallerySliderView gallery = store.findViewById(R.id.gallery_view);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        // The store's gallery holds two pictures, and the gallery screen it opens shows the same
        // two.
        assertEquals(2, gallery.getAdapter().getCount());
        // findViewById returns the first image view inside the slider, which is enough to open the
        // gallery screen.
        gallery.findViewById(R.id.idImage).performClick();
        GalleryShowActivity pictures = (GalleryShowActivity) AppHost.next();
        assertEquals("Kakaako Aloha Boutique Gallery", text(pictures, R.id.titleBarTitle));
        assertEquals(2, ((CustomGallerySliderView) pictures.findViewById(R.id.gallery_view)).getAdapter().getCount());

        store.findViewById(R.id.header_button_photo).performClick();
        PhotoShareActivity photo = (PhotoShareActivity) AppHost.next();
        photo.findViewById(R.id.photo_share_choose_button).performClick();
        // The choose button of the photo screen asks the system for a picture with a pick intent.
        assertEquals(Intent.ACTION_PICK, shadowOf(photo).getNextStartedActivity().getAction());
    }

    /**
     * Saving a store asks for confirmation and sends a PUT with its id; unsaving sends an empty id
     * list; the saved stores screen lists it, records its view, opens it on tap and deletes it in
     * edit mode.
     */
    @Test
    public void saveAndUnsaveSyncWithThePutAndSavedStoresListTheStoreAndDeleteIt() {
        HomeActivity home = AppHost.home();
        RestaurantLocationDetailsActivity store = openStore(openCategories(home), "Food and Drink",
                "Shave Ice and Treats", "Kaimana Shave Ice");
        // The button's selected state shows whether the store is saved: unselected at first,
        // selected after a confirmed save.
        Button save = store.findViewById(R.id.header_button_add_location);
        assertFalse(save.isSelected());
        int mark = HttpStandIn.requests().size();
        save.performClick();
        // Nothing changes until the dialog's positive button is pressed; answer does that on the
        // dialog on top.
        answer(R.id.btn_dialog_positive);
        assertTrue(save.isSelected());
        // The first PUT after the mark sends the whole saved set, here only store 11.
        HttpStandIn.Request put = request(mark, r -> r.method().equals("PUT"));
        assertTrue(put.target(), put.target().startsWith("/api/brand/location_stores/favorites.xml?ids=11&"));
        // a second tap unsaves it, a third saves it again
        int unsave = HttpStandIn.requests().size();
        save.performClick();
        answer(R.id.btn_dialog_positive);
        assertFalse(save.isSelected());
        put = request(unsave, r -> r.method().equals("PUT"));
        // With the one store unsaved, the PUT carries an empty id list.
        assertTrue(put.target(), put.target().startsWith("/api/brand/location_stores/favorites.xml?ids=&"));
        int resave = HttpStandIn.requests().size();
        save.performClick();
        answer(R.id.btn_dialog_positive);
        // Saving again writes the id back to local storage, as a one-element list.
        assertEquals(List.of("11"), SavedLocationsPersistor.getAllIds(context));
        request(resave, r -> r.method().equals("PUT") && r.target().contains("ids=11&"));

        shadowOf(home).clickMenuItem(R.id.menu_app_saved_stores);
        SavedLocationsListActivity saved = (SavedLocationsListActivity) AppHost.next();
        ListView list = saved.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(list).size() == 1);
        assertTrue(rows(list).get(0), rows(list).get(0).startsWith("Kaimana Shave Ice"));
        assertEquals("Saved stores", text(saved, R.id.titleBarTitle));
        // Searched from the first mark, so the view record sent when the saved list loaded is
        // found wherever it falls after the first save.
        String viewed = request(mark, r -> r.target().equals("/api/brand/location_views/bulk_create.xml")).body();
        assertTrue(viewed, viewed.contains("<location_ids>11</location_ids>"));
        // Outside edit mode a tap opens the store's details screen.
        tap(list, "Kaimana Shave Ice");
        assertEquals(RestaurantLocationDetailsActivity.class, AppHost.next().getClass());

        int before = HttpStandIn.requests().size();
        // In edit mode the same tap selects the row instead of opening it, and delete acts on the
        // selected rows after confirmation.
        saved.findViewById(R.id.header_button_edit_offers).performClick();
        tap(list, "Kaimana Shave Ice");
        saved.findViewById(R.id.btn_delete_selected).performClick();
        answer(R.id.btn_dialog_positive);
        // Deleting the only saved store sends the same empty-list PUT as unsaving it on its page.
        HttpStandIn.Request delete = request(before, r -> r.method().equals("PUT"));
        assertTrue(delete.target(), delete.target().startsWith("/api/brand/location_stores/favorites.xml?ids=&"));
        AppHost.waitFor(() -> saved.findViewById(R.id.ly_no_results).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.milan_no_saved_locations), text(saved, R.id.tv_no_results_text));
        // The local store of saved ids is emptied as well, not just the list on screen.
        assertTrue(SavedLocationsPersistor.getAllIds(context).isEmpty());
    }

    /**
     * Sending empty feedback shows a prompt and leaves the screen open; sending text posts it with
     * the store's id, shows a success toast and closes the screen once the final dialog is
     * answered.
     */
    @Test
    public void feedbackRefusesAnEmptyTextAndPostsAText() {
        RestaurantLocationDetailsActivity store = openStore(openCategories(AppHost.home()), "Food and Drink",
                "Coffee and Cafes", "Nuuanu Kope House");
        store.findViewById(R.id.header_button_feedback).performClick();
        FeedbackActivity feedback = (FeedbackActivity) AppHost.next();
        int mark = HttpStandIn.requests().size();
        // With the comment field empty, the send shows a dialog carrying the enter-text message
        // instead of posting.
        feedback.findViewById(R.id.feedback_send_button).performClick();
        assertEquals(context.getString(R.string.feedback_entertext),
                text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_message));
        answer(R.id.btn_dialog_positive);
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.feedback_comments)).setText("Best latte & scones");
        feedback.findViewById(R.id.feedback_send_button).performClick();
        HttpStandIn.Request post = request(mark, r -> r.target().equals("/feedbacks.xml"));
        assertEquals("POST", post.method());
        // The body is XML, so the ampersand typed by the user must reach the server as an escaped
        // entity.
        assertTrue(post.body(), post.body().contains("<location_id>13</location_id>")
                && post.body().contains("<feedback>Best latte &amp; scones</feedback>"));
        AppHost.waitFor(() -> context.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
        // The success toast comes first; answering the dialog that follows is what finishes the
        // screen.
        answer(R.id.btn_dialog_positive);
        assertTrue(feedback.isFinishing());
    }

    /**
     * The banner on the categories screen changes as the user moves around, and each banner tap
     * records an offer view and opens either a store or a web page.
     */
    @Test
    public void theBannerRotatesAndATapOpensItsStoreOrItsPage() {
        CategoryListActivity cats = openCategories(AppHost.home());
        ListView list = cats.findViewById(android.R.id.list);
        View banner = cats.findViewById(R.id.bannerAds);
        AppHost.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        List<String> seen = new ArrayList<>();
        // Repeats until three different banner offers have been seen; a banner seen again is
        // checked again but not counted twice.
        while (seen.size() < 3) {
            int mark = HttpStandIn.requests().size();
            banner.performClick();
            String body = request(mark, r -> r.target().equals("/api/brand/offer_views/bulk_create.xml")).body();
            // Takes the single offer id out of the view record; for a body containing
            // <offer_ids>501</offer_ids> it yields "501".
            String id = body.replaceAll("(?s).*<offer_ids>(\\d+)</offer_ids>.*", "$1");
            Activity opened = awaitNext();
            // Offer 503 opens the web viewer with its page in the URL extra; the other two open
            // the details of their stores.
            if (id.equals("503")) {
                assertEquals("http://www.news-feed.example/subscribe",
                        opened.getIntent().getStringExtra(WebSiteViewerActivity.URL));
            } else {
                assertEquals(id.equals("501") ? "Kaimana Shave Ice" : "Waikiki Surf School",
                        text(opened, R.id.locshow_name));
            }
            if (!seen.contains(id)) {
                seen.add(id);
            }
            // opening a parent and going back shows the next banner
            tap(list, "Shopping");
            // Opening a parent and stepping back is the action that makes the banner move on to
            // the next offer.
            cats.onBackPressed();
        }
    }

    /**
     * The category grid starts empty with a refresh offer, builds seven buttons on refresh, opens
     * a parent's children in place, keeps that parent open through an app-wide reload and opens a
     * store list from a leaf.
     */
    @Test
    public void theCategoryGridLoadsOnRefreshOpensAParentKeepsItOverAReloadAndOpensALeaf() {
        AppHost.home();
        CategorySelectListActivity grid = (CategorySelectListActivity) AppHost
                .launch(new Intent(context, CategorySelectListActivity.class));
        // The grid's buttons sit somewhere under this container; buttons and button search it at
        // any depth.
        ViewGroup cells = grid.findViewById(R.id.lyList);
        // nothing has loaded the categories yet in this app: the grid says so and offers a refresh
        assertEquals(View.VISIBLE, grid.findViewById(R.id.ly_no_results).getVisibility());
        // The screen says there are no categories because returningUser cleared them and nothing
        // has loaded them since.
        assertEquals(context.getString(R.string.milan_no_categories), text(grid, R.id.tv_no_results_text));
        grid.findViewById(R.id.btn_no_results_refresh).performClick();
        AppHost.waitFor(() -> buttons(cells).size() == 7);
        assertEquals(List.of("One day only", "Top 10 deals", "Local Buzz", "Island Life", "Shopping",
                "Food and Drink", "Activities and Tours"), buttons(cells));
        // A parent button replaces the grid's buttons with its children and puts its name in the
        // title bar.
        button(cells, "Island Life").performClick();
        assertEquals(List.of("Beaches and Parks", "Culture and History"), buttons(cells));
        assertEquals("Island Life", text(grid, R.id.titleBarTitle));

        // the app reloads its data, as after the user picks another place; the open parent stays
        int mark = HttpStandIn.requests().size();
        ((MilanApp) context).reloadData();
        // The reload is done when one categories request has gone out and the next-page indicator
        // is hidden again; only then is the grid compared.
        AppHost.waitFor(() -> count(mark, "/api/brand/categories.json?") == 1
                && grid.findViewById(R.id.lyNextPage).getVisibility() == View.GONE);
        // After the reload the grid still shows the open parent's children, not the top level.
        assertEquals(List.of("Beaches and Parks", "Culture and History"), buttons(cells));

        button(cells, "Beaches and Parks").performClick();
        LocationsListActivity stores = (LocationsListActivity) AppHost.next();
        ListView list = stores.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(list).size() == 1);
        assertTrue(rows(list).get(0), rows(list).get(0).startsWith("Magic Island Beach Rentals"));
    }

    /**
     * On the store map, a tap on a pin opens a dialog whose positive button starts the older store
     * screen, which shows the store's address, payment types, offers and gallery button.
     */
    @Test
    public void aMapPinOpensTheOlderStoreScreenWithItsOffers() {
        CategoryListActivity cats = openCategories(AppHost.home());
        ListView catList = cats.findViewById(android.R.id.list);
        tap(catList, "Food and Drink");
        tap(catList, "Restaurants");
        LocationsListActivity stores = (LocationsListActivity) AppHost.next();
        ListView list = stores.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(list).size() == 1);
        stores.findViewById(R.id.mapBttn).performClick();
        LocationsMapActivity map = (LocationsMapActivity) AppHost.next();
        MapView mapView = map.findViewById(R.id.map_view);
        // The map's overlays are scanned for pins; when several are itemized overlays, the last
        // one found is used.
        ItemizedOverlay<?> pins = null;
        for (Overlay o : mapView.getOverlays()) {
            if (o instanceof ItemizedOverlay) {
                pins = (ItemizedOverlay<?>) o;
            }
        }
        assertNotNull(pins);
        // Taps the first pin at its own point, which brings up the pin's dialog.
        pins.onTap(pins.getItem(0).getPoint(), mapView);
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The store screen opens only after its data arrives, hence awaitNext.
        LocationShowActivity show = (LocationShowActivity) awaitNext();
        assertEquals("Ala Moana Poke Bar", text(show, R.id.locshow_name));
        assertEquals("1450 Ala Moana Blvd", text(show, R.id.locshow_address1));
        assertEquals("Visa, MasterCard, Amex", text(show, R.id.locshow_paymenttypes));
        ListView offers = show.findViewById(R.id.locshow_offerlistview);
        // The offer rows are joined into one text so the offer can be found in any row.
        assertTrue(rows(offers).toString(), String.join("\n", rows(offers)).contains("10% off poke bowls"));
        show.findViewById(R.id.locshow_button_gallery).performClick();
        assertEquals(GalleryShowActivity.class.getName(),
                shadowOf(show).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- the host's part

    /** The app's screens, and those of them resumed now. */
    private static final class Screens implements Application.ActivityLifecycleCallbacks {
        /**
         * Screens are added on creation and never removed, so teardown can reach every window this
         * test opened.
         */
        final List<Activity> created = new ArrayList<>();
        /**
         * Holds screens between resume and pause; leaveTheApp pauses only these.
         */
        final List<Activity> resumed = new ArrayList<>();

        @Override
        public void onActivityResumed(Activity activity) {
            resumed.add(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Removes the first entry equal to this screen, the one added when it resumed.
            resumed.remove(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            created.add(activity);
        }

        /**
         * Only creation, resume and pause are tracked; the other callbacks do nothing.
         */
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Opens the categories from any screen with that menu item and returns only once all seven
     * top-level categories are listed, so callers can tap any of them at once.
     */
    private static CategoryListActivity openCategories(Activity from) {
        shadowOf(from).clickMenuItem(R.id.menu_app_shopping);
        CategoryListActivity cats = (CategoryListActivity) AppHost.next();
        ListView list = cats.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(list).size() == 7);
        return cats;
    }

    /**
     * Expects the categories list at its top level: the parent tap opens its children in place,
     * the leaf tap starts a store list, and once any store is listed the named one is opened.
     */
    private static RestaurantLocationDetailsActivity openStore(CategoryListActivity cats, String parent, String leaf,
            String name) {
        ListView catList = cats.findViewById(android.R.id.list);
        tap(catList, parent);
        tap(catList, leaf);
        LocationsListActivity stores = (LocationsListActivity) AppHost.next();
        ListView list = stores.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(list).size() > 0);
        tap(list, name);
        return (RestaurantLocationDetailsActivity) AppHost.next();
    }

    /** Waits for the app to start its next screen (after a load), then launches it. */
    private static Activity awaitNext() {
        // A one-element array, because the lambda cannot assign a local variable; it keeps the
        // screen found by the last check.
        Activity[] next = new Activity[1];
        AppHost.waitFor(() -> (next[0] = AppHost.next()) != null);
        return next[0];
    }

    /** The texts of the list's rows, without its header rows. */
    private static List<String> rows(ListView list) {
        // A list with no adapter yet gives no rows, so a wait on the row count before loading just
        // keeps failing its check instead of throwing.
        List<String> rows = new ArrayList<>();
        if (list.getAdapter() != null) {
            // The adapter of a list with headers counts the headers too, so rows start at
            // getHeaderViewsCount and read positions in adapter terms.
            for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
                // Leading and trailing whitespace is trimmed, so the startsWith checks in the
                // tests compare from the first visible character.
                rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
            }
        }
        return rows;
    }

    /** Taps the first row that shows the text. */
    private static void tap(ListView list, String text) {
        // Uses the same positions as rows, so the position and id given to performItemClick are
        // the adapter's own for the tapped row.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A substring match: the first row whose joined text contains the given text is
            // tapped, even when other rows also match.
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails with the list's current rows, so a wrong or missing text shows what was there
        // instead.
        throw new AssertionError("no row shows " + text + ": " + rows(list));
    }

    /**
     * Names only: no button list is passed, so collect skips gathering the buttons.
     */
    private static List<String> buttons(ViewGroup grid) {
        List<String> names = new ArrayList<>();
        collect(grid, names, null);
        return names;
    }

    private static Button button(ViewGroup grid, String name) {
        List<Button> found = new ArrayList<>();
        collect(grid, new ArrayList<>(), found);
        // Exact text match; when no button has that name, orElseThrow raises
        // NoSuchElementException.
        return found.stream().filter(b -> b.getText().toString().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Depth-first in child order, so names come out in layout order; a button is recorded and not
     * searched further, while other groups are walked child by child.
     */
    private static void collect(View v, List<String> names, List<Button> found) {
        if (v instanceof Button) {
            names.add(((Button) v).getText().toString());
            if (found != null) {
                found.add((Button) v);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), names, found);
            }
        }
    }

    /**
     * Sections that contain a txt_header view count as headers and are skipped; every other child
     * group is searched row by row for the title.
     */
    private static View productRow(Activity store, String title) {
        ViewGroup sections = store.findViewById(R.id.ly_locshow_products_list);
        for (int s = 0; s < sections.getChildCount(); s++) {
            if (sections.getChildAt(s) instanceof ViewGroup && sections.getChildAt(s).findViewById(R.id.txt_header) == null) {
                ViewGroup rows = (ViewGroup) sections.getChildAt(s);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    if (texts(rows.getChildAt(i)).contains(title)) {
                        return rows.getChildAt(i);
                    }
                }
            }
        }
        throw new AssertionError("no product row shows " + title);
    }

    /** Pulls the list down from its top and lets go, as a finger does. */
    private static void pull(ListView list) {
        // A press near the top, a move down to 60, another to 700, then a release at 700, each
        // event 50 ms after the one before, all sharing one down time.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 60, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 700, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 700, 0));
    }

    /** Presses a button of the dialog on top. */
    private static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        AppHost.waitFor(() -> true);
    }

    /**
     * Returns the first logged request from the mark onwards that matches; found[0] is set inside
     * the condition, so the value the wait ends on is the one returned.
     */
    private static HttpStandIn.Request request(int from, Predicate<HttpStandIn.Request> wanted) {
        HttpStandIn.Request[] found = new HttpStandIn.Request[1];
        AppHost.waitFor(() -> (found[0] = since(from).stream().filter(wanted).findFirst().orElse(null)) != null);
        return found[0];
    }

    /**
     * Counts by prefix, so any query string after the path still matches.
     */
    private static long count(int from, String prefix) {
        return since(from).stream().filter(r -> r.target().startsWith(prefix)).count();
    }

    private static List<HttpStandIn.Request> since(int from) {
        List<HttpStandIn.Request> all = HttpStandIn.requests();
        // A view of the log from the mark to its current end; a mark equal to the log's size gives
        // an empty list.
        return all.subList(from, all.size());
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView; any other view type fails the cast with ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Joins the visible texts under a view with newlines, skipping empty ones; a view that is not
     * visible, together with its subtree, contributes nothing. For a group holding visible "A",
     * hidden "B", visible "" and visible "C" the result is "A\nC". Buttons are TextViews, so their
     * labels count as text.
     */
    private static String texts(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? "\n" : "").append(t);
                }
            }
        }
        return sb.toString();
    }
}
