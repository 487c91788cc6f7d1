/*
 * Drives the Eat, Shop and Play store lists, the product and offer image grids, a product's
 * details screen and the radius-and-place screen under Robolectric, and checks both what each
 * screen shows and which HTTP requests HttpStandIn records. A test starts from Home through
 * AppHost, notes the current request count as a mark, and acts on views. It then waits for the
 * matching library manager to stop loading before it reads rows or grids. The helpers at the end
 * turn the view trees into strings. Store rows become "store: product, product" and grids become
 * lists of titles, so a test can assert on plain lists.
 */
package com.galvalin.hawaiimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.managers.ProductSearchListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.ui.activity.gallery.GalleryShowActivity;
import com.zalsanix.milan.ui.activity.lists.LBProductSearchImageListActivity;
import com.zalsanix.milan.ui.activity.lists.LimitedTimeOfferListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferSearchImagesListActivity;
import com.zalsanix.milan.ui.activity.lists.ProductSearchImageListActivity;
import com.zalsanix.milan.ui.activity.location.RestaurantLocationDetailsActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.offer.ProductDetailsShowActivity;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.objects.CustomGallerySliderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import server.HttpStandIn;

/** Eat, Shop and Play, the product and offer image searches, a product's details, and the radius and place. */
@RunWith(RobolectricTestRunner.class)
public class EatShopPlayTest {

    /**
     * The Robolectric application. The hooks and helpers cast it to MilanApp to reach the list
     * managers, so the test application must be a MilanApp.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process: no list that an earlier test left in the library's caches. */
    @Before
    public void newProcess() {
        LocationsListsCacheManager.getInstance().removeAll();
        ProductSearchListManager.getInstance((MilanApp) app).destroyAllList();
        OffersNearListManager.getInstance((MilanApp) app).destroyList();
        // A test that makes geocoding fail sets this flag, as the address test does, so it is
        // cleared here for the next test.
        HostGeocoder.failing = false;
    }

    /** The lists a test made the app load (a new place reloads them all) arrive before its process ends. */
    @After
    public void loadsEnd() {
        MilanApp milan = (MilanApp) app;
        AppHost.waitFor(() -> {
            // These are the four groups the tests use: "" for all stores or products, "food" for
            // Eat, "default" for Shop and "psa" for Play, as the calls to stores() show. The
            // condition is false while any of them is loading in either manager.
            for (String group : new String[] { "", "default", "food", "psa" }) {
                if (LocationsListsCacheManager.getInstance().isLoadingLocations(group)
                        || ProductSearchListManager.getInstance(milan).isLoading(group)) {
                    return false;
                }
            }
            // The offers-near list has no group, so it is checked once, after the loop.
            return !OffersNearListManager.getInstance(milan).isLoadingOffersNear();
        });
    }

    @Test
    public void eatShopAndPlayListStoresAsProductStripsSearchAndOpenAProduct() {
        HomeActivity home = AppHost.home();
        // Only requests sent after this count are searched by request(), which leaves out Home's
        // start-up traffic.
        int mark = HttpStandIn.requests().size();
        LBProductSearchImageListActivity eat = stores(home, R.id.home_btn_eat, "food");
        assertEquals("Eat", eat.getTitle().toString());
        // rows() sorts the products inside each row, but the stores stay in the order the screen
        // shows them.
        assertEquals(List.of("Nuuanu Kope House: Kona Latte",
                "Ala Moana Poke Bar: Ahi Shoyu Poke Bowl, Spicy Salmon Poke",
                "Sunset Lanai Lounge: Lanai Mai Tai",
                "Kaimana Shave Ice: Li Hing Mui Float, Rainbow Shave Ice"), rows(eat));
        String asked = request(mark, r -> r.target().startsWith("/api/brand/location_stores/having.json")).target();
        // Passing the target as the message prints the real query on failure. The first page is
        // asked for with the default 25-mile radius.
        assertTrue(asked, asked.contains("with_offers=food") && asked.contains("page=1") && asked.contains("radius=25"));
        ImageView latte = image(item(eat, 0, "Kona Latte"));
        // The image view exists once the item is on screen, and its drawable is set only after the
        // picture loads. The next line then confirms that this product's image was fetched.
        AppHost.waitFor(() -> latte.getDrawable() != null);
        request(mark, r -> r.target().equals("/images/products/205.jpg"));

        assertEquals(List.of("Kakaako Aloha Boutique: Hibiscus Aloha Shirt, Koa Wood Bracelet",
                "Diamond Head Farmers Market: Maui Onion Jam"), rows(stores(home, R.id.home_btn_shop, "default")));
        assertEquals(List.of("Iolani Island Heritage Center: Guided Heritage Walk",
                "Magic Island Beach Rentals: Stand-Up Paddle Rental",
                "Waikiki Surf School: Group Surf Lesson, Private Surf Lesson",
                "Hanauma Bay Snorkel Tours: Morning Snorkel Tour"), rows(stores(home, R.id.home_btn_play, "psa")));

        // The keyword is kept for the group and the stores are asked again.
        mark = HttpStandIn.requests().size();
        // The search box and button are read by id, so search() works the same on the store list
        // and on the image grids.
        search(eat, "poke");
        storesLoaded("food");
        assertEquals(List.of("Ala Moana Poke Bar: Ahi Shoyu Poke Bowl, Spicy Salmon Poke"), rows(eat));
        request(mark, r -> r.target().contains("offers_keyword=poke") && r.target().contains("with_offers=food"));
        // The keyword is stored under a key ending in the group name. The default "" makes a
        // missing key fail the assert rather than throw.
        assertEquals("poke", app.getSharedPreferences("milan_search_pref", 0).getString("milan_search_store_keyword_food", ""));

        // After the "poke" filter only one store row remains, so row 0 holds both poke products.
        item(eat, 0, "Spicy Salmon Poke").performClick();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductDetailsShowActivity.class.getName(), shown.getComponent().getClassName());
        // The tapped product travels as a serialized Offer under PRODUCT, and the tap is also
        // posted as an XML offer click carrying the same id.
        assertEquals(204, ((Offer) shown.getSerializableExtra(ProductDetailsShowActivity.PRODUCT)).getId());
        request(mark, r -> r.target().equals("/api/brand/offer_clicks.xml") && r.body().contains("<offer_id>204</offer_id>"));
    }

    @Test
    public void allStoresPageOnScrollAndOpenTheMapAndTheOfferBanners() {
        HomeActivity home = AppHost.home();
        int mark = HttpStandIn.requests().size();
        // the menu's item names no group: all stores having products
        shadowOf(home).clickMenuItem(R.id.menu_app_lb_product_search);
        // The menu starts the same list screen as the Home buttons, but the title is "Products"
        // and the request carries with_offers=false instead of a group.
        LBProductSearchImageListActivity all = (LBProductSearchImageListActivity) AppHost.next();
        storesLoaded("");
        assertEquals("Products", all.getTitle().toString());
        assertEquals(4, rows(all).size());
        request(mark, r -> r.target().startsWith("/api/brand/location_stores/having.json") && r.target().contains("with_offers=false"));

        // Scrolling to the bottom asks for the next page. Here the rows go from 4 to 8 and then to
        // 10, so the third page holds only 2 stores.
        scrollToEnd(all);
        storesLoaded("");
        assertEquals(8, rows(all).size());
        request(mark, r -> r.target().startsWith("/api/brand/location_stores/having.json") && r.target().contains("page=2"));
        scrollToEnd(all);
        storesLoaded("");
        assertEquals(10, rows(all).size());
        // Index 9 is the last of the 10 rows, so the short page is appended after the earlier
        // ones.
        assertEquals("Hanauma Bay Snorkel Tours: Morning Snorkel Tour", rows(all).get(9));

        all.findViewById(R.id.mapBttn).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(LocationsMapActivity.class.getName(), map.getComponent().getClassName());
        // The map gets every row loaded across all three pages (10 pins), not just the first
        // page's 4.
        ArrayList<Loc> pins = map.getParcelableArrayListExtra(LocationsMapActivity.M_LOCATIONS);
        assertEquals(10, pins.size());

        // Both banner panels are waited on until they are visible before they are tapped. Each tap
        // should then start its own list screen, which is read from the next started intent.
        AppHost.waitFor(() -> all.findViewById(R.id.lySpecialOffers).getVisibility() == View.VISIBLE
                && all.findViewById(R.id.lyOneDayOnly).getVisibility() == View.VISIBLE);
        all.findViewById(R.id.lySpecialOffers).performClick();
        assertEquals(OfferSearchImagesListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        all.findViewById(R.id.lyOneDayOnly).performClick();
        assertEquals(LimitedTimeOfferListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The one-day banner's content comes from a first-page request for time-limited coupons.
        request(mark, r -> r.target().startsWith("/api/brand/offer_coupons/time_limited.json") && r.target().contains("page=1"));
    }

    @Test
    public void productAndOfferImageSearchesShowGridsWithKeywordAndPaging() {
        HomeActivity home = AppHost.home();
        int mark = HttpStandIn.requests().size();
        shadowOf(home).clickMenuItem(R.id.menu_app_product_search_food);
        ProductSearchImageListActivity food = (ProductSearchImageListActivity) AppHost.next();
        productsLoaded("food");
        assertEquals("Eat", food.getTitle().toString());
        // The grid's order follows the parser's shuffle, so the titles are sorted before they are
        // compared.
        assertEquals(List.of("Ahi Shoyu Poke Bowl", "Kona Latte", "Lanai Mai Tai", "Li Hing Mui Float",
                "Rainbow Shave Ice", "Spicy Salmon Poke"), sorted(grid(food)));
        // The food grid asks the food-products endpoint, while the all-products grid below asks
        // offer_products.
        request(mark, r -> r.target().startsWith("/api/brand/offer_product_foods/around.json") && r.target().contains("page=1"));
        ImageView first = image(gridItem(food, 0));
        AppHost.waitFor(() -> first.getDrawable() != null);

        search(food, "poke");
        productsLoaded("food");
        assertEquals(List.of("Ahi Shoyu Poke Bowl", "Spicy Salmon Poke"), sorted(grid(food)));
        request(mark, r -> r.target().startsWith("/api/brand/offer_product_foods/around.json") && r.target().contains("keyword=poke"));

        shadowOf(food).clickMenuItem(R.id.menu_app_product_search);
        ProductSearchImageListActivity all = (ProductSearchImageListActivity) AppHost.next();
        productsLoaded("");
        // The all-products grid shows 10 items on its first page, and a scroll adds 4 more for 14.
        assertEquals(10, grid(all).size());
        scrollToEnd(all);
        productsLoaded("");
        assertEquals(14, grid(all).size());
        request(mark, r -> r.target().startsWith("/api/brand/offer_products/around.json") && r.target().contains("page=2"));

        shadowOf(all).clickMenuItem(R.id.menu_app_offers_search);
        OfferSearchImagesListActivity offers = (OfferSearchImagesListActivity) AppHost.next();
        offersLoaded();
        assertEquals("Special offers", offers.getTitle().toString());
        assertEquals(10, grid(offers).size());
        assertTrue(grid(offers).contains("Half off pupu platters"));
        scrollToEnd(offers);
        offersLoaded();
        // A scroll adds only one offer (10 to 11), so the second page is short.
        assertEquals(11, grid(offers).size());
        gridItem(offers, 0).performClick();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(OfferShowActivity.class.getName(), shown.getComponent().getClassName());
        // grid() reads in display order, so index 0 is the item gridItem(offers, 0) tapped.
        assertEquals(grid(offers).get(0), ((Offer) shown.getSerializableExtra(OfferDetailsShowActivity.OFFER)).getHeadline());
    }

    @Test
    public void productDetailsShowTheProductAndLikeOpenItsLinkAndItsStore() {
        HomeActivity home = AppHost.home();
        LBProductSearchImageListActivity play = stores(home, R.id.home_btn_play, "psa");
        // Row 2 of the Play list is the store with two surf lessons, and item() picks the product
        // by its title.
        item(play, 2, "Private Surf Lesson").performClick();
        ProductDetailsShowActivity product = (ProductDetailsShowActivity) AppHost.next();
        assertEquals("Private Surf Lesson", text(product, R.id.titleBarTitle));
        assertEquals("Private Surf Lesson", text(product, R.id.tv_title));
        // The price is shown with two decimals after a "Price: " label.
        assertEquals("Price: 150.00", text(product, R.id.tv_price));
        assertEquals("One student, one instructor, two hours.", text(product, R.id.tv_details));
        assertEquals("Waikiki Surf School", text(product, R.id.btn_show_store));
        // its three pictures are a gallery; a tap opens them on the gallery screen
        CustomGallerySliderView gallery = product.findViewById(R.id.gallery_view);
        assertEquals(3, gallery.getAdapter().getCount());
        // findViewById returns the first idImage in the slider, and tapping it opens all three
        // picture URLs.
        ImageView picture = gallery.findViewById(R.id.idImage);
        AppHost.waitFor(() -> picture.getDrawable() != null);
        picture.performClick();
        GalleryShowActivity pictures = (GalleryShowActivity) AppHost.next();
        assertEquals("Private Surf Lesson", text(pictures, R.id.titleBarTitle));
        assertEquals(List.of("http://offers.example/images/products/215.jpg", "http://offers.example/images/products/215-2.jpg",
                "http://offers.example/images/products/215-3.jpg"),
                ((CustomGallerySliderView) pictures.findViewById(R.id.gallery_view)).getAdapter().get_imageUrls());

        int mark = HttpStandIn.requests().size();
        View like = product.findViewById(R.id.btn_like);
        // A like selects the button and posts a rating of 5.0 for offer 215 to /ratings.xml.
        like.performClick();
        assertTrue(like.isSelected());
        HttpStandIn.Request rating = request(mark, r -> r.target().equals("/ratings.xml"));
        assertTrue(rating.body(), rating.body().contains("<offer_id>215</offer_id>") && rating.body().contains("<value>5.0</value>"));
        // The wait is for the Offer_Rate preference under the offer id to reach 2, which makes
        // sure the like has been stored before the second tap.
        AppHost.waitFor(() -> app.getSharedPreferences("Offer_Rate", 0).getInt("215", -1) == 2);
        // A new mark keeps the first /ratings.xml request from matching again. The second tap
        // clears the like and posts a value of 0.
        mark = HttpStandIn.requests().size();
        like.performClick();
        assertFalse(like.isSelected());
        rating = request(mark, r -> r.target().equals("/ratings.xml"));
        assertTrue(rating.body(), rating.body().contains("<value>0</value>"));

        // The link row is visible because this product has a URL, and the tap passes that URL to
        // the web viewer.
        assertEquals(View.VISIBLE, product.findViewById(R.id.ly_product_url).getVisibility());
        product.findViewById(R.id.btn_show_url).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebSiteViewerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.news-feed.example/places/waikiki-surf/private", web.getStringExtra(WebSiteViewerActivity.URL));

        // This tap fetches store 16, finishes the product screen, and starts the store details
        // with the Loc under its full extra key.
        product.findViewById(R.id.btn_show_store).performClick();
        AppHost.waitFor(product::isFinishing);
        request(mark, r -> r.target().startsWith("/api/brand/location_stores/16.json"));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(RestaurantLocationDetailsActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("Waikiki Surf School", ((Loc) store.getParcelableExtra("com.zalsanix.milan.api.pojos.Loc")).getName());
    }

    @Test
    public void aNewRadiusAndAnAddressMoveTheListsToThePlace() {
        HomeActivity home = AppHost.home();
        home.findViewById(R.id.home_btn_eat).performClick();
        // The Eat screen is built through an ActivityController, not AppHost.next(), so the test
        // can pause it while the place screen runs and resume it afterwards.
        ActivityController<LBProductSearchImageListActivity> eat = Robolectric.buildActivity(
                LBProductSearchImageListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        storesLoaded("food");
        assertEquals(4, rows(eat.get()).size());

        eat.get().findViewById(R.id.header_button_radius).performClick();
        eat.pause();
        RadiusSelectActivity place = (RadiusSelectActivity) AppHost.next();
        assertEquals("25 miles", text(place, R.id.txt_radius));
        assertEquals("96813", text(place, R.id.radius_select_address_et));
        View radius = place.findViewById(R.id.txt_radius);
        radius.requestFocus();
        radius.performClick();
        // The radius choices are a list in the latest dialog. Position 10 is "100 miles", and
        // picking it leaves "100" in the radius field.
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.vgItems);
        assertEquals("100 miles", choices.getAdapter().getItem(10).toString());
        choices.performItemClick(null, 10, 10);
        assertEquals("100", text(place, R.id.txt_radius));

        int mark = HttpStandIn.requests().size();
        ((TextView) place.findViewById(R.id.radius_select_address_et)).setText("Lahaina");
        // Setting the address geocodes "Lahaina", saves the address and its latitude, and finishes
        // with RESULT_OK.
        place.findViewById(R.id.radius_select_button_setaddress).performClick();
        AppHost.waitFor(place::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(place).getResultCode());
        assertEquals("Lahaina", LocationSettingsPersistor.restoreAddress(app));
        assertEquals(20.8783, LocationSettingsPersistor.restoreLatitude(app), 1e-9);

        // Resuming reloads the food stores around the saved coordinates with the new 100-mile
        // radius.
        eat.resume();
        storesLoaded("food");
        String asked = request(mark, r -> r.target().startsWith("/api/brand/location_stores/having.json")).target();
        assertTrue(asked, asked.contains("lat=20.8783&lng=-156.6825") && asked.contains("radius=100"));
        assertEquals("Lahaina Island Grill: Fresh Catch Plate", rows(eat.get()).get(0));
        assertEquals(4, rows(eat.get()).size());
        scrollToEnd(eat.get());
        storesLoaded("food");
        // One more page adds a single row here, going from 4 to 5.
        assertEquals(5, rows(eat.get()).size());
    }

    @Test
    public void keywordsThatFindNothingShowTheGroupsNoResultsText() {
        HomeActivity home = AppHost.home();
        LBProductSearchImageListActivity eat = stores(home, R.id.home_btn_eat, "food");
        search(eat, "zzz");
        storesLoaded("food");
        assertEquals(0, rows(eat).size());
        // Each list shows its own empty-result text from resources: the Eat stores use the menu
        // string.
        assertEquals(app.getString(R.string.milan_no_menu), noResults(eat));

        shadowOf(home).clickMenuItem(R.id.menu_app_product_search_psa);
        ProductSearchImageListActivity play = (ProductSearchImageListActivity) AppHost.next();
        productsLoaded("psa");
        // The Play grid has 5 products before the search. Its empty-result text is the services
        // string.
        assertEquals(5, grid(play).size());
        search(play, "zzz");
        productsLoaded("psa");
        assertEquals(0, grid(play).size());
        assertEquals(app.getString(R.string.milan_no_services), noResults(play));

        shadowOf(home).clickMenuItem(R.id.menu_app_offers_search);
        OfferSearchImagesListActivity offers = (OfferSearchImagesListActivity) AppHost.next();
        offersLoaded();
        search(offers, "zzz");
        offersLoaded();
        assertEquals(0, grid(offers).size());
        // The offer grid uses the offers string when a keyword finds nothing.
        assertEquals(app.getString(R.string.milan_no_offers), noResults(offers));
    }

    @Test
    public void anAddressTheHostCannotFindKeepsThePlaceAndOkTakesTheDevicesPlace() {
        HomeActivity home = AppHost.home();
        LBProductSearchImageListActivity eat = stores(home, R.id.home_btn_eat, "food");
        eat.findViewById(R.id.header_button_radius).performClick();
        RadiusSelectActivity place = (RadiusSelectActivity) AppHost.next();
        TextView address = place.findViewById(R.id.radius_select_address_et);
        int mark = HttpStandIn.requests().size();

        address.setText("");
        place.findViewById(R.id.radius_select_button_setaddress).performClick();
        // An empty address is rejected with a toast before any lookup starts.
        assertEquals("Field is Empty!", ShadowToast.getTextOfLatestToast());

        address.setText("Atlantis");
        place.findViewById(R.id.radius_select_button_setaddress).performClick();
        // The not-found toast is the resource warning followed by ": " and the address as typed.
        String notFound = app.getString(R.string.warning_error_getting_coordinates) + ": Atlantis";
        AppHost.waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));

        // Without its service the geocoder fails; the code then asks Google's web geocoder, which this
        // host cannot reach, and says the same.
        HostGeocoder.failing = true;
        // Clearing the toasts means the wait below sees a new toast and not the same text left by
        // the previous attempt.
        ShadowToast.reset();
        place.findViewById(R.id.radius_select_button_setaddress).performClick();
        AppHost.waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(place.isFinishing());
        // A failed lookup leaves the screen open and the saved address and latitude unchanged.
        assertEquals("96813", LocationSettingsPersistor.restoreAddress(app));
        assertEquals(21.3157026, LocationSettingsPersistor.restoreLatitude(app), 1e-9);
        // That web geocoder's host is never reached, since none of the recorded requests names it.
        assertTrue(HttpStandIn.requests().stream().noneMatch(r -> r.host().contains("google")));

        // OK uses the device's own place, Waikiki: the chosen coordinates are cleared and the lists reload.
        AppHost.placeDevice(LocationManager.NETWORK_PROVIDER, 21.278, -157.829);
        place.findViewById(R.id.radius_select_button_ok).performClick();
        AppHost.waitFor(place::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(place).getResultCode());
        // OK clears the fixed place, and the reload request carries the device's coordinates set
        // just above.
        assertFalse(LocationSettingsPersistor.hasFixedLocation(app));
        String asked = request(mark, r -> r.target().startsWith("/api/brand/location_stores/having.json")).target();
        assertTrue(asked, asked.contains("lat=21.278&lng=-157.829"));
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the Home button and waits for the group's stores. */
    private static LBProductSearchImageListActivity stores(Activity home, int button, String group) {
        // AppHost.next() is expected to return the list screen that the button started.
        home.findViewById(button).performClick();
        LBProductSearchImageListActivity screen = (LBProductSearchImageListActivity) AppHost.next();
        storesLoaded(group);
        return screen;
    }

    private static void storesLoaded(String group) {
        // The second call, whose condition is already true, comes after the load flag clears, so
        // views are read only after one more waitFor round. productsLoaded and offersLoaded follow
        // the same pattern.
        AppHost.waitFor(() -> !LocationsListsCacheManager.getInstance().isLoadingLocations(group));
        AppHost.waitFor(() -> true);
    }

    private void productsLoaded(String group) {
        AppHost.waitFor(() -> !ProductSearchListManager.getInstance((MilanApp) app).isLoading(group));
        AppHost.waitFor(() -> true);
    }

    private void offersLoaded() {
        AppHost.waitFor(() -> !OffersNearListManager.getInstance((MilanApp) app).isLoadingOffersNear());
        AppHost.waitFor(() -> true);
    }

    private static void search(Activity screen, String keyword) {
        ((TextView) screen.findViewById(R.id.txt_search)).setText(keyword);
        screen.findViewById(R.id.btn_search).performClick();
    }

    private static void scrollToEnd(Activity screen) {
        // The wait comes before the scroll, so the last page's views are laid out before the
        // content height is measured.
        AppHost.waitFor(() -> true);
        ScrollView list = screen.findViewById(R.id.svList);
        // Scrolling by the child's full height reaches the bottom, which the lists treat as a
        // request for the next page.
        list.scrollTo(0, list.getChildAt(0).getHeight());
    }

    /** Each store row as "store: product, product", the products (which the parser shuffles) sorted. */
    private static List<String> rows(Activity screen) {
        ViewGroup list = screen.findViewById(R.id.lyList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each lyList child wraps the store's product strip as its first child.
            ViewGroup strip = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            List<String> products = new ArrayList<>();
            for (int j = 0; j < strip.getChildCount(); j++) {
                products.add(text(strip.getChildAt(j), R.id.tv_title));
            }
            Collections.sort(products);
            // The store name is read from the first product's subtitle, so each strip must hold at
            // least one product. An example row is "Waikiki Surf School: Group Surf Lesson,
            // Private Surf Lesson".
            rows.add(text(strip.getChildAt(0), R.id.tv_subtitle) + ": " + String.join(", ", products));
        }
        return rows;
    }

    /** The product item of a store row. */
    private static View item(Activity screen, int row, String title) {
        ViewGroup list = screen.findViewById(R.id.lyList);
        // On a bad row index the failure message lists the rows that are present.
        assertTrue(rows(screen).toString(), row < list.getChildCount());
        ViewGroup strip = (ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(0);
        for (int j = 0; j < strip.getChildCount(); j++) {
            if (text(strip.getChildAt(j), R.id.tv_title).equals(title)) {
                return strip.getChildAt(j);
            }
        }
        // No product in the row has that title.
        throw new AssertionError("no " + title);
    }

    /** The titles of an image grid, row by row (in the parser's shuffled order). */
    private static List<String> grid(Activity screen) {
        List<String> titles = new ArrayList<>();
        ViewGroup list = screen.findViewById(R.id.lyList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each grid row holds the items side by side.
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                titles.add(text(row.getChildAt(j), R.id.tv_title));
            }
        }
        return titles;
    }

    private static List<String> sorted(List<String> titles) {
        // The list is sorted in place and also returned, so it can be used inline.
        Collections.sort(titles);
        return titles;
    }

    private static View gridItem(Activity screen, int index) {
        ViewGroup list = screen.findViewById(R.id.lyList);
        // Grid rows hold two items each. For example, index 3 is row 1, column 1.
        return ((ViewGroup) list.getChildAt(index / 2)).getChildAt(index % 2);
    }

    /** The image view the list adds to an item once it is on screen. */
    private static ImageView image(View item) {
        ViewGroup frame = item.findViewById(R.id.ly_image);
        // The frame gets its image view only once the item is on screen, so this waits until the
        // frame has more than its first child.
        AppHost.waitFor(() -> frame.getChildCount() > 1);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof ImageView) {
                return (ImageView) frame.getChildAt(i);
            }
        }
        throw new AssertionError("no image view");
    }

    private static String noResults(Activity screen) {
        View panel = screen.findViewById(R.id.ly_no_results);
        // The panel must be visible, so a hidden panel with stale text fails.
        assertEquals(View.VISIBLE, panel.getVisibility());
        return text(panel, R.id.tv_no_results_text);
    }

    private static String text(View parent, int id) {
        // This overload looks up views inside a list item or panel, and the one below looks them
        // up in a whole screen.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The first request after mark that matches, waiting for it. */
    private static HttpStandIn.Request request(int mark, Predicate<HttpStandIn.Request> test) {
        // A one-element array lets the lambda hand the match back out, since it cannot assign a
        // local variable.
        HttpStandIn.Request[] found = new HttpStandIn.Request[1];
        AppHost.waitFor(() -> {
            List<HttpStandIn.Request> all = HttpStandIn.requests();
            // Searching from mark skips the requests sent before the action under test, and the
            // first match in sending order wins.
            for (HttpStandIn.Request r : all.subList(mark, all.size())) {
                if (test.test(r)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(found[0]);
        return found[0];
    }
}
