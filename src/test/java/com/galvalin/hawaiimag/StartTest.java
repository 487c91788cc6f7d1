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
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartAsksForPushesOnceThenHomeShowsButtonsAndMenu() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("96813", LocationSettingsPersistor.restoreAddress(context));

        Activity splash = AppHost.startApp();
        assertTrue(splash instanceof HM_SplashScreen);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.notification_title), shadowOf(prompt).getTitle().toString());
        assertEquals(context.getString(R.string.notification_message_first_boot), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(splash::isFinishing);

        assertTrue(context.getSharedPreferences("notifications_token", 0).getBoolean("notifications_flag", false));
        assertTrue(context.getSharedPreferences("register_token", 0).getBoolean("register_flag", false));
        Activity home = AppHost.next();
        assertTrue(home instanceof HomeActivity);
        for (int id : new int[] { R.id.home_btn_news, R.id.home_btn_guide, R.id.home_btn_calendar, R.id.home_btn_eat,
                R.id.home_btn_shop, R.id.home_btn_play, R.id.home_btn_more }) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertNotNull(AppHost.optionsMenu(home).findItem(R.id.menu_app_shopping));

        ShadowDialog.reset();
        Activity again = AppHost.startApp();
        AppHost.waitFor(() -> again.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppHost.next() instanceof HomeActivity);
        assertFalse(home.isFinishing());
    }
}
