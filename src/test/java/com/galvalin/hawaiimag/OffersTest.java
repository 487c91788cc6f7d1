/*
 * Drives the app's screens under Robolectric along the paths a user takes: menus, map pins, list
 * rows, share dialogs and a push intent. It checks what the screens show, which requests
 * HttpStandIn records and which ids SavedOffersPersistor holds. Each test starts from
 * AppHost.home() or a launched intent and follows each opened screen with AppHost.next(). Before
 * an action, a test takes a mark, the current size of HttpStandIn.requests(), so that request()
 * only matches traffic sent after that point. Asynchronous results are awaited with
 * AppHost.waitFor, and the helpers at the end convert header-free row positions into adapter
 * positions.
 */
package com.galvalin.hawaiimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListExActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsNearListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferNearListActivity;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.location.RestaurantLocationDetailsActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import server.HttpStandIn;

/** Offer details, My List and the offers and places near the user, reached as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /**
     * The Robolectric application. Tests use it for shared preferences, string resources,
     * SavedOffersPersistor and building intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A new process of a new user on a device that stands in Honolulu and knows it: the lists that
     * earlier tests left are gone.
     */
    @Before
    public void newProcess() {
        // The device is placed in @Before, so every test starts with the same network-provider fix
        // before any screen reads a location.
        AppHost.placeDevice(LocationManager.NETWORK_PROVIDER, 21.3157026, -157.8542541);
        // Both near-list managers are singletons reached through getInstance, so their lists would
        // otherwise outlive a test. Destroying them makes the page=1 requests and the ten-row
        // counts asserted later come from the current test.
        OffersNearListManager.getInstance(MilanApp.getInstance()).destroyList();
        LocationsNearListManager.getInstance(MilanApp.getInstance()).destroyList();
    }

    @Test
    public void offerOfAStoreOnTheMapIsRatedSavedAndMailed() {
        // The map is reached through the places-near list. It comes back only once it shows one
        // pin per listed place.
        Activity map = openMapOfPlacesNear();
        // tapPin returns the latest AlertDialog of any origin, so this title check is what proves
        // the tap landed on this store's pin.
        AlertDialog pin = tapPin(map, 21.2713, -157.8225);
        assertEquals("Kaimana Shave Ice", shadowOf(pin).getTitle().toString());
        // press idles the main looper, so the button's click has been delivered before
        // AppHost.next() looks for the store screen.
        press(pin, AlertDialog.BUTTON_POSITIVE);
        LocationShowActivity store = (LocationShowActivity) AppHost.next();
        assertEquals("Kaimana Shave Ice", text(store, R.id.locshow_name));
        ListView offers = store.findViewById(R.id.locshow_offerlistview);
        // position counts rows without the list's headers, and click adds the header count back,
        // so the two agree.
        int row = position(offers, "Free topping on any shave ice");
        click(offers, row);

        OfferShowActivity offer = (OfferShowActivity) AppHost.next();
        assertEquals("Free topping on any shave ice", text(offer, R.id.offershow_headline));
        assertEquals("Mochi, azuki beans or ice cream", text(offer, R.id.offershow_subheading));
        assertEquals("KAIMANA1", text(offer, R.id.offershow_couponcode));
        // Only the year is pinned, which leaves the rest of the date format unchecked.
        assertTrue(text(offer, R.id.offershow_expires).contains("2030"));
        // Reached from the store's own screen, the offer hides its store button.
        assertEquals(View.GONE, offer.findViewById(R.id.RelativeLayoutTimeLimited).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.offershow_button_store).getVisibility());

        // Requests recorded before this mark are ignored by every request() call below that uses
        // it.
        int mark = HttpStandIn.requests().size();
        offer.findViewById(R.id.offershow_button_like).performClick();
        // request waits until a matching request appears, so a rating sent on a background thread
        // is still found.
        HttpStandIn.Request rating = request(mark, r -> r.target().startsWith("/ratings.xml"));
        assertTrue(rating.body().contains("<offer_id>101</offer_id>"));
        assertTrue(rating.body().contains("<value>5.0</value>"));
        // The stored rating is awaited before the button check, so the check runs after the app
        // has recorded the tap.
        AppHost.waitFor(() -> context.getSharedPreferences("Offer_Rate", 0).getInt("101", 0) == 2);
        assertFalse(offer.findViewById(R.id.offershow_button_like).isEnabled());

        // Saving shows a toast, stores the id at once and sends a favorites request that carries
        // the id.
        offer.findViewById(R.id.header_button_add_offer).performClick();
        assertEquals(context.getString(R.string.coupon_added_offer), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("101"), SavedOffersPersistor.getAllIds(context));
        // The favorites request is matched from the same mark, but the ids=101 filter ties it to
        // this save.
        request(mark, r -> r.target().startsWith("/api/brand/offer_coupons/favorites.json") && r.target().contains("ids=101"));

        offer.findViewById(R.id.header_button_share).performClick();
        // The share choice is a plain Dialog, not an AlertDialog, so it is read through
        // ShadowDialog. The email row is found by its localized label.
        Dialog choose = ShadowDialog.getLatestDialog();
        ListView options = choose.findViewById(R.id.vgItems);
        click(options, position(options, context.getString(R.string.share_menu_email)));
        HttpStandIn.Request share = request(mark, r -> r.target().startsWith("/offer_shares.xml"));
        assertTrue(share.body().contains("<share_type>Email</share_type>"));
        // started consumes started intents until one is a send action. Any activities started
        // before it, such as one from the share dialog, are dropped.
        Intent mail = started(i -> Intent.ACTION_SEND.equals(i.getAction()));
        assertEquals("text/html", mail.getType());
        assertEquals("Free topping on any shave ice", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Code: KAIMANA1"));
        assertTrue(body, body.contains("2850 Kalakaua Ave"));

        offer.findViewById(R.id.ly_btn_offer_map).performClick();
        LocationsMapActivity offerMap = (LocationsMapActivity) AppHost.next();
        // pins is null until the overlay is added, so the null test must come before size().
        AppHost.waitFor(() -> pins(offerMap) != null && pins(offerMap).size() == 1);
        assertEquals("Kaimana Shave Ice", text(offerMap, R.id.titleBarTitle));
    }

    @Test
    public void myListShowsTheSavedOffersByCategoryAndByStoreAndDeletes() {
        HomeActivity home = AppHost.home();
        FavoriteOffersListManager favorites = FavoriteOffersListManager.getInstance(MilanApp.getInstance(), null);
        // Any favorites load that home started is let finish first, so it cannot run into the
        // seeded ids and the destroyList below.
        AppHost.waitFor(() -> !favorites.isLoadingFavoriteOffers());
        SavedOffersPersistor.addIds(context, new ArrayList<>(List.of("101", "103", "107")));
        // Destroying the cached favorites list makes My List load the three seeded ids from
        // HttpStandIn instead of reusing a list built before them.
        favorites.destroyList();
        int mark = HttpStandIn.requests().size();
        assertTrue(AppHost.optionsMenu(home).findItem(R.id.menu_app_coupon_book).isVisible());
        shadowOf(home).clickMenuItem(R.id.menu_app_coupon_book);
        FavoriteOffersListActivity myList = (FavoriteOffersListActivity) AppHost.next();
        ListView list = myList.findViewById(android.R.id.list);
        // The count is awaited rather than read, because My List fills its adapter after its
        // request returns.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
        HttpStandIn.Request load = request(mark, r -> r.target().startsWith("/api/brand/offer_coupons/favorites.json"));
        // The request must carry an ids parameter, meaning My List asks for the stored ids and not
        // for everything.
        assertTrue(load.target(), load.target().contains("ids="));
        // headers sorts the names, so this order holds whatever order the ids come back in.
        assertEquals(List.of("Restaurants (1)", "Shave Ice and Treats (1)", "Surf Lessons (1)"), headers(list));

        myList.findViewById(R.id.btn_sort_store).performClick();
        // Sorting by store rebuilds the sections around store names, each holding one of the three
        // offers.
        assertEquals(List.of("Ala Moana Poke Bar (1)", "Kaimana Shave Ice (1)", "Waikiki Surf School (1)"), headers(list));

        // The section row is built fresh at adapter position headers + position, and its
        // open-store button is pressed on that built view.
        View section = list.getAdapter().getView(list.getHeaderViewsCount() + position(list, "Kaimana Shave Ice (1)"), null, list);
        section.findViewById(R.id.btn_open_store_offers).performClick();
        FavoriteOffersListExActivity store = (FavoriteOffersListExActivity) AppHost.next();
        assertEquals("Kaimana Shave Ice (1)", text(store, R.id.titleBarTitle));
        ListView storeList = store.findViewById(android.R.id.list);
        click(storeList, position(storeList, "Free topping on any shave ice"));
        OfferShowActivity offer = (OfferShowActivity) AppHost.next();
        assertEquals("Free topping on any shave ice", text(offer, R.id.offershow_headline));
        // Reached from My List, the offer shows its store button. The store screen is taken
        // through nextStarted, which launches the started intent itself.
        offer.findViewById(R.id.offershow_button_store).performClick();
        LocationShowActivity shown = (LocationShowActivity) nextStarted();
        assertEquals("Kaimana Shave Ice", text(shown, R.id.locshow_name));

        // Edit mode shows the select-all and delete controls. The delete waits for the confirm
        // dialog's positive button.
        myList.findViewById(R.id.header_button_edit_offers).performClick();
        assertEquals(View.VISIBLE, myList.findViewById(R.id.lyEditControls).getVisibility());
        ((CheckBox) myList.findViewById(R.id.ckb_select_all)).setChecked(true);
        myList.findViewById(R.id.btn_delete_selected).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(SavedOffersPersistor.getAllIds(context).isEmpty());
        // The empty state is awaited because the list reloads after the delete.
        AppHost.waitFor(() -> myList.findViewById(R.id.ly_no_results).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.milan_no_saved_offers), text(myList, R.id.tv_no_results_text));
    }

    @Test
    public void pushOpensAnOfferLoadedByItsIdAndAnUnknownIdCloses() {
        AppHost.home();
        int mark = HttpStandIn.requests().size();
        // The push intent carries the offer id and, optionally, a location id, and the load
        // request repeats both.
        Intent push = new Intent(context, OfferDetailsShowActivity.class)
                .putExtra(OfferDetailsShowActivity.OFFER_ID, "103")
                .putExtra(OfferDetailsShowActivity.OFFER_LOCATION_ID, "12");
        Activity offer = AppHost.launch(push);
        AppHost.waitFor(() -> "10% off poke bowls".equals(text(offer, R.id.offershow_headline)));
        HttpStandIn.Request load = request(mark, r -> r.target().startsWith("/api/brand/offer_coupons/103.json"));
        assertTrue(load.target(), load.target().contains("location_id=12"));
        assertEquals("POKE10", text(offer, R.id.offershow_couponcode));
        // Opened by push, the store button is visible and labelled with the store name.
        assertEquals("Ala Moana Poke Bar", text(offer, R.id.offershow_button_store));
        offer.findViewById(R.id.offershow_button_dislike).performClick();
        assertTrue(request(mark, r -> r.target().startsWith("/ratings.xml")).body().contains("<value>-5.0</value>"));
        // Disliking sends the opposite rating value and leaves the dislike button selected rather
        // than disabled.
        assertTrue(offer.findViewById(R.id.offershow_button_dislike).isSelected());
        offer.findViewById(R.id.header_button_share).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.vgItems);
        click(options, position(options, context.getString(R.string.share_menu_email)));
        assertTrue(request(mark, r -> r.target().startsWith("/offer_shares.xml")).body().contains("<offer_id>103</offer_id>"));
        Intent mail = started(i -> Intent.ACTION_SEND.equals(i.getAction()));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Code: POKE10"));

        // An id with no offer behind it, sent without a location id. The screen closes itself
        // after showing a toast.
        Activity missing = AppHost.launch(new Intent(context, OfferDetailsShowActivity.class)
                .putExtra(OfferDetailsShowActivity.OFFER_ID, "999"));
        // isFinishing is polled because the close follows the failed load, not the launch.
        AppHost.waitFor(missing::isFinishing);
        assertEquals("Sorry, The Offer was not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offersNearAreListedWithAndWithoutAKeyword() {
        HomeActivity home = AppHost.home();
        int mark = HttpStandIn.requests().size();
        shadowOf(home).clickMenuItem(R.id.menu_app_offers_near);
        OfferNearListActivity near = (OfferNearListActivity) AppHost.next();
        ListView list = near.findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The first page is requested with page=1 and fills ten rows.
        HttpStandIn.Request first = request(mark, r -> r.target().startsWith("/api/brand/offer_coupons/around.json"));
        assertTrue(first.target(), first.target().contains("page=1"));
        assertEquals(context.getString(R.string.title_offers_near), text(near, R.id.titleBarTitle));
        assertEquals(10, rows(list));
        // Selecting position rows(list) scrolls to the end of the list, which is what makes the
        // list ask for page=2. Here that page adds one row, taking the count from 10 to 11.
        list.setSelection(rows(list));
        AppHost.waitFor(() -> rows(list) == 11);
        request(mark, r -> r.target().startsWith("/api/brand/offer_coupons/around.json") && r.target().contains("page=2"));

        // A new mark keeps the keyword request from matching anything sent before the search.
        int search = HttpStandIn.requests().size();
        ((EditText) near.findViewById(R.id.txt_search)).setText("surf");
        near.findViewById(R.id.btn_search).performClick();
        AppHost.waitFor(() -> rows(list) == 1);
        request(search, r -> r.target().contains("keyword=surf"));
        assertEquals("20% off your first surf lesson", rowText(list, 0, R.id.toptext));
        // the row's save toggle puts the offer in My List, a second tap takes it out
        int save = HttpStandIn.requests().size();
        // saveToggle and rowText each build a new row view, so the label read afterwards shows
        // what the adapter now binds, not what the clicked view changed.
        saveToggle(list, 0).performClick();
        assertEquals(List.of("107"), SavedOffersPersistor.getAllIds(context));
        request(save, r -> r.target().startsWith("/api/brand/offer_coupons/favorites.json") && r.target().contains("ids=107"));
        assertEquals(context.getString(R.string.coupon_added_to_shopping_list), rowText(list, 0, R.id.lbl_add_to_fav));
        // The second tap removes the id and answers with a removal toast instead of a request
        // check.
        saveToggle(list, 0).performClick();
        assertTrue(SavedOffersPersistor.getAllIds(context).isEmpty());
        assertEquals(context.getString(R.string.coupon_removed_offer), ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.coupon_add_to_shopping_list), rowText(list, 0, R.id.lbl_add_to_fav));
        // as the user's next tap would, after My List has reloaded (which empties the store cache)
        AppHost.waitFor(() -> !FavoriteOffersListManager.getInstance(null, null).isLoadingFavoriteOffers());
        click(list, 0);
        // A row tap opens the store details with the row's Loc as a parcelable extra under the key
        // read below.
        Intent store = started(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(RestaurantLocationDetailsActivity.class.getName()));
        assertEquals("Waikiki Surf School", ((Loc) store
                .getParcelableExtra("com.zalsanix.milan.api.pojos.Loc")).getName());

        ((EditText) near.findViewById(R.id.txt_search)).setText("zzz");
        // A keyword with no match ends in the empty state with the no-offers text rather than an
        // empty list.
        near.findViewById(R.id.btn_search).performClick();
        AppHost.waitFor(() -> near.findViewById(R.id.ly_no_results).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.milan_no_offers), text(near, R.id.tv_no_results_text));
    }

    @Test
    public void placesNearAreListedWithAKeywordAndOpenTheirStore() {
        HomeActivity home = AppHost.home();
        int mark = HttpStandIn.requests().size();
        shadowOf(home).clickMenuItem(R.id.menu_app_locations_near);
        LocationsNearListActivity near = (LocationsNearListActivity) AppHost.next();
        ListView list = near.findViewById(android.R.id.list);
        // Places near shows ten rows from its first page.
        AppHost.waitFor(() -> list.getAdapter() != null && rows(list) == 10);
        request(mark, r -> r.target().startsWith("/api/brand/location_stores/around.json") && r.target().contains("page=1"));

        ((EditText) near.findViewById(R.id.txt_search)).setText("coffee");
        near.findViewById(R.id.btn_search).performClick();
        // The coffee keyword narrows the list to a single place, which opens its store details
        // like an offer row.
        AppHost.waitFor(() -> rows(list) == 1);
        assertEquals("Nuuanu Kope House", rowText(list, 0, R.id.toptext));
        click(list, 0);
        Intent store = started(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(RestaurantLocationDetailsActivity.class.getName()));
        assertEquals("Nuuanu Kope House", ((Loc) store
                .getParcelableExtra("com.zalsanix.milan.api.pojos.Loc")).getName());
    }

    // ------------------------------------------------------------------ helpers

    private Activity openMapOfPlacesNear() {
        HomeActivity home = AppHost.home();
        shadowOf(home).clickMenuItem(R.id.menu_app_locations_near);
        LocationsNearListActivity near = (LocationsNearListActivity) AppHost.next();
        ListView list = near.findViewById(android.R.id.list);
        // Waiting for the list first gives the pin count below something to match.
        AppHost.waitFor(() -> list.getAdapter() != null && rows(list) > 0);
        near.findViewById(R.id.mapBttn).performClick();
        Activity map = AppHost.next();
        // The map is ready once it has one pin per row of the list it came from.
        AppHost.waitFor(() -> pins(map) != null && pins(map).size() == rows(list));
        MapView view = map.findViewById(R.id.map_view);
        // The map must also show the user's position, through an enabled MyLocationOverlay.
        assertTrue(view.getOverlays().stream().anyMatch(o -> o instanceof MyLocationOverlay
                && ((MyLocationOverlay) o).isMyLocationEnabled()));
        return map;
    }

    /**
     * Returns the first ItemizedOverlay on the map, or null while none has been added. Callers
     * wait on non-null before using it.
     */
    static ItemizedOverlay<?> pins(Activity map) {
        MapView view = map.findViewById(R.id.map_view);
        for (Overlay o : view.getOverlays()) {
            if (o instanceof ItemizedOverlay) {
                return (ItemizedOverlay<?>) o;
            }
        }
        return null;
    }

    static AlertDialog tapPin(Activity map, double lat, double lng) {
        MapView view = map.findViewById(R.id.map_view);
        // GeoPoint takes integer microdegrees. 21.2713 becomes 21271300 and -157.8225 becomes
        // -157822500, each truncated toward zero by the int cast.
        pins(map).onTap(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), view);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rows(ListView list) {
        // Headers are subtracted so that counts match data rows. For example, 11 adapter entries
        // with 1 header give 10. A list with no adapter yet counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    static String rowText(ListView list, int row, int id) {
        // The row is built fresh through the adapter at its header-shifted position, so it
        // reflects current data even if the row is off-screen.
        View v = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The position (counted without header rows) of the first row showing the text. */
    static int position(ListView list, String text) {
        // The scan starts after the headers, and its result has the header count removed again.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // The match is a substring test on the row's joined texts, so a row whose text
            // contains the sought text also matches.
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i - list.getHeaderViewsCount();
            }
        }
        // A missing row fails at once instead of returning -1, which click would then shift onto a
        // wrong row.
        throw new AssertionError("no row shows " + text);
    }

    /** The "Add to My List" strip of an offer row. */
    private static View saveToggle(ListView list, int row) {
        // The view is built anew on each call, so a click on it runs the adapter's current
        // listener for that row.
        return list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list).findViewById(R.id.ly_bottom_offer_content);
    }

    static void click(ListView list, int row) {
        // The adapter position is the row plus the header count. With one header, row 0 becomes p
        // = 1, and that p and its item id are what the click listener receives.
        int p = row + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
    }

    static String texts(View v) {
        // A TextView, which includes buttons, returns its own text. Any other non-group view
        // contributes an empty string.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Each child's text ends with a newline, so a searched text without one cannot
                // match across two neighbouring views.
                sb.append(texts(g.getChildAt(i))).append('\n');
            }
        }
        return sb.toString();
    }

    /** The section names, sorted: the saved ids come back in the stored order, which is a set's. */
    private static List<String> headers(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // Only section rows have a txt_header, so offer rows yield null and are skipped.
            TextView header = list.getAdapter().getView(i, null, list).findViewById(R.id.txt_header);
            if (header != null) {
                names.add(header.getText().toString());
            }
        }
        // Sorting removes the dependence on the stored id order noted above.
        Collections.sort(names);
        return names;
    }

    static String text(Activity a, int id) {
        // The id must name a TextView in the activity's current layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the app's request since the mark that the predicate picks. */
    static HttpStandIn.Request request(int mark, Predicate<HttpStandIn.Request> which) {
        // A one-element array carries the match out of the lambda, which cannot assign a local
        // variable.
        HttpStandIn.Request[] found = new HttpStandIn.Request[1];
        AppHost.waitFor(() -> {
            List<HttpStandIn.Request> all = HttpStandIn.requests();
            // Only requests from the mark onward are searched, in recorded order, so the first
            // matching request after the mark is the one returned.
            for (HttpStandIn.Request r : all.subList(mark, all.size())) {
                if (which.test(r)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the app to start an activity, then launches it. */
    static Activity nextStarted() {
        // Takes the first started intent of any kind and launches it as the next activity.
        return AppHost.launch(started(i -> true));
    }

    /** Waits for an activity the app starts that the predicate picks, dropping the others. */
    static Intent started(Predicate<Intent> which) {
        Intent[] found = new Intent[1];
        AppHost.waitFor(() -> {
            Intent i;
            // Each poll drains the queue of started intents. Intents the predicate rejects are
            // consumed and cannot be found by a later call.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (which.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
