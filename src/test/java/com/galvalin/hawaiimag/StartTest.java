/*
 * Robolectric tests of startup and of menu navigation. The first test starts the app twice: on the
 * first start the splash asks about push notifications, saves two flags and opens Home with its
 * seven buttons; on the second start it goes straight to Home. The second test moves between
 * screens by menu titles through pick, which looks an item up by title and takes the screen it
 * starts with AppHost.next. titles also checks that no title appears twice in a menu.
 */
package com.galvalin.hawaiimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.galvalin.hawaiimag.guides.GuidesFeedsActivity;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartAsksForPushesOnceThenHomeShowsButtonsAndMenu() {
        Context context = RuntimeEnvironment.getApplication();
        // The default address is already stored before the first start.
        assertEquals("96813", LocationSettingsPersistor.restoreAddress(context));

        Activity splash = AppHost.startApp();
        assertTrue(splash instanceof HM_SplashScreen);
        // The notification prompt appears in the background, so the test waits for it.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.notification_title), shadowOf(prompt).getTitle().toString());
        assertEquals(context.getString(R.string.notification_message_first_boot), shadowOf(prompt).getMessage().toString());
        // Accepting saves the notification and registration flags and lets the splash open Home.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(splash::isFinishing);

        assertTrue(context.getSharedPreferences("notifications_token", 0).getBoolean("notifications_flag", false));
        assertTrue(context.getSharedPreferences("register_token", 0).getBoolean("register_flag", false));
        Activity home = AppHost.next();
        assertTrue(home instanceof HomeActivity);
        // All seven home buttons are visible.
        for (int id : new int[] { R.id.home_btn_news, R.id.home_btn_guide, R.id.home_btn_calendar, R.id.home_btn_eat,
                R.id.home_btn_shop, R.id.home_btn_play, R.id.home_btn_more }) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertNotNull(AppHost.optionsMenu(home).findItem(R.id.menu_app_shopping));

        // Reset so that getLatestDialog only reports a dialog the second start might show.
        ShadowDialog.reset();
        Activity again = AppHost.startApp();
        AppHost.waitFor(() -> again.isFinishing());
        // With the flags saved, the second start asks nothing and goes to Home.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppHost.next() instanceof HomeActivity);
        // The first Home screen is left running.
        assertFalse(home.isFinishing());
    }

    /**
     * Home's menu opens the app's screens; the library's Deals list leaves out News and Guide but
     * opens Events and photo sharing.
     */
    @Test
    public void menuOpensTheAppsScreensFromHomeAndTheLibrarysListsShowOnlyWhatTheyHandle() {
        HomeActivity home = AppHost.home();
        assertEquals(NewsFeeds.class, pick(home, "News").getClass());
        assertEquals(GuidesFeedsActivity.class, pick(home, "Guide").getClass());
        assertEquals(EventsCalendar.class, pick(home, "Events").getClass());
        assertEquals(APP_PhotoShare.class, pick(home, "Share a photo").getClass());

        Activity deals = pick(home, "Deals");
        assertTrue(deals instanceof CategoryListActivity);
        assertFalse(titles(deals).contains("News") || titles(deals).contains("Guide"));
        assertEquals(EventsCalendar.class, pick(deals, "Events").getClass());
        assertEquals(APP_PhotoShare.class, pick(deals, "Share a photo").getClass());
    }

    /** The titles of the screen's menu, each shown once. */
    private static List<String> titles(Activity screen) {
        Menu menu = AppHost.optionsMenu(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // A duplicate title would make the set smaller than the list.
        assertEquals(titles.size(), new HashSet<>(titles).size());
        return titles;
    }

    /** Picks the menu item of that title and returns the screen it opens. */
    private static Activity pick(Activity screen, String title) {
        Menu menu = AppHost.optionsMenu(screen);
        // titles() reads the items in the same order getItem indexes them, so the position found
        // by title picks the right item.
        screen.onOptionsItemSelected(menu.getItem(titles(screen).indexOf(title)));
        return AppHost.next();
    }
}
