package com.galvalin.hawaiimag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app under Robolectric from its launcher entry, with the HTTP stand-in, and does the
 * host's part: it shows each screen (its texts) and hands the app the user's taps, given as the
 * texts of buttons, dialog buttons or menu items in -Dtaps, separated by ';', and "back".
 * Run with: mvn test -Dtest=Launcher -Dtaps="No;News"
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Deque<Activity> screens = new ArrayDeque<>();

    @Test
    public void start() {
        screens.push(AppHost.startApp());
        settle();
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (!tap.isEmpty()) {
                System.out.println("> " + tap);
                press(tap.trim());
                settle();
            }
        }
    }

    private void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && click(dialog.getWindow().getDecorView(), text)) {
            return;
        }
        Activity screen = screens.peek();
        if (text.equals("back")) {
            screen.onBackPressed();
        } else if (!click(screen.getWindow().getDecorView(), text)) {
            Menu menu = AppHost.optionsMenu(screen);
            for (int i = 0; i < menu.size(); i++) {
                if (text.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                    screen.onOptionsItemSelected(menu.getItem(i));
                    return;
                }
            }
            System.out.println("(nothing to tap named " + text + ")");
        }
    }

    private static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the app work for two seconds, starts what it asked for, and shows the screen. */
    private void settle() {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity next = AppHost.next();
            if (next != null) {
                screens.push(next);
            }
            while (screens.size() > 1 && screens.peek().isFinishing()) {
                screens.pop();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (screens.peek().isFinishing()) {
            System.out.println("== the app has closed");
            return;
        }
        System.out.println("== " + screens.peek().getClass().getSimpleName());
        print(screens.peek().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
