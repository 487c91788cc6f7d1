package com.galvalin.hawaiimag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app under Robolectric from its launcher entry, with the HTTP stand-in, and does the
 * host's part: it shows each screen (its texts), dialog and toast, and hands the app the user's
 * steps, given in -Dtaps and separated by ';':
 * - a text taps the view that shows it, as a finger would: the clickable view that holds the text
 *   (a button, a dialog button, a row of links) or else its list row; an image button is tapped by
 *   its content description, a menu item and a map pin by their titles (a pin without one by the
 *   name the screen's print gives it), a link of a web page by its text;
 * - "Hint=text" types the text into the field with that hint (or that current text); "enter"
 *   presses the action key of the field typed into last;
 * - "back" presses Back.
 * The services the app starts are run as the system runs them; an intent for another app is printed
 * (action, data, type, extras), not opened; a screen that finishes hands its result to the one
 * below, which resumes.
 * Run with: mvn test -Dtest=Launcher -Dtaps="No;OK;News"
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** A screen of the app's task, and the request code it was started for (-1 for none). */
    private record Screen(ActivityController<? extends Activity> controller, int requestCode) {
        Activity activity() {
            return controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Screen> screens = new ArrayDeque<>();
    private EditText typed;
    private int toasts;

    @Test
    public void start() {
        screens.push(new Screen(AppHost.controller(app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())), -1));
        settle();
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (!tap.isEmpty() && !screens.isEmpty()) {
                System.out.println("> " + tap);
                press(tap.trim());
                settle();
            }
        }
    }

    private void press(String step) {
        Activity screen = screens.peek().activity();
        Dialog dialog = dialog();
        List<View> windows = new ArrayList<>();
        if (dialog != null) {
            windows.add(dialog.getWindow().getDecorView());
        }
        windows.add(screen.getWindow().getDecorView());
        if (step.equals("back")) {
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                screen.onBackPressed();
            }
            return;
        }
        if (step.equals("enter") && typed != null) {
            typed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            typed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            return;
        }
        int equals = step.indexOf('=');
        for (View window : windows) {
            if (equals > 0) {
                String name = step.substring(0, equals);
                for (View field : find(window, v -> v instanceof EditText
                        && (name.equals(String.valueOf(((EditText) v).getHint())) || name.equals(text(v))))) {
                    typed = (EditText) field;
                    typed.requestFocus();
                    typed.setText(step.substring(equals + 1));
                    return;
                }
            }
            for (View view : find(window, v -> step.equals(text(v)) || step.equals(String.valueOf(v.getContentDescription())))) {
                if (tap(view)) {
                    return;
                }
            }
        }
        Menu menu = AppHost.optionsMenu(screen);
        for (int i = 0; i < menu.size(); i++) {
            if (step.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                screen.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        Runnable tap = pins(screen.getWindow().getDecorView()).get(step);
        if (tap == null) {
            tap = links(screen.getWindow().getDecorView()).get(step);
        }
        if (tap != null) {
            tap.run();
            return;
        }
        System.out.println("(nothing to tap named " + step + ")");
    }

    /** Taps the view as a finger on it would: the clickable view that holds it, or else its list row. */
    private static boolean tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                return v.performClick();
            }
            if (v.getParent() instanceof AdapterView<?> list) {
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /**
     * Lets the app work for two seconds, running the services it starts, opening the screens it
     * asks for and closing those that finish, then shows the screen.
     */
    private void settle() {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && !screens.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            AppHost.runServices();
            Deque<IntentForResult> started = new ArrayDeque<>();
            for (IntentForResult next; (next = shadowOf(screens.peek().activity()).getNextStartedActivityForResult()) != null; ) {
                started.push(next);
            }
            for (IntentForResult next : started) {
                open(next);
            }
            while (!screens.isEmpty() && screens.peek().activity().isFinishing()) {
                close();
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (screens.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        System.out.println("== " + screens.peek().activity().getClass().getSimpleName());
        print(screens.peek().activity().getWindow().getDecorView());
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    /** The dialog shown over the top screen, or null (a finished screen's dialogs went with it). */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context owner = dialog.getContext();
        while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return owner == screens.peek().activity() ? dialog : null;
    }

    /** Opens one of the app's screens over the current one; an intent for another app is only printed. */
    private void open(IntentForResult started) {
        ComponentName component = started.intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("== to another app: " + describe(started.intent));
            return;
        }
        Screen below = screens.peek();
        below.controller().pause();
        screens.push(new Screen(AppHost.controller(started.intent), started.requestCode));
        below.controller().stop();
    }

    /** Ends the finished top screen and those finished below it; the next one gets its result and resumes. */
    private void close() {
        Screen top = screens.pop();
        top.controller().pause();
        while (!screens.isEmpty() && screens.peek().activity().isFinishing()) {
            screens.pop().controller().destroy();
        }
        if (!screens.isEmpty()) {
            Screen below = screens.peek();
            below.controller().restart();
            if (top.requestCode() >= 0) {
                shadowOf(below.activity()).callOnActivityResult(top.requestCode(),
                        shadowOf(top.activity()).getResultCode(), shadowOf(top.activity()).getResultIntent());
            }
            below.controller().resume();
            top.controller().stop().destroy();
        } else {
            // the last screen goes with the process, whose end tears the app down
            top.controller().stop();
        }
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            s.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            s.append(' ').append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? List.<String>of() : extras.keySet()) {
            Object value = extras.get(key);
            s.append("\n    ").append(key).append(": ").append(value instanceof Intent ? describe((Intent) value)
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return s.toString();
    }

    private static void print(View decor) {
        for (View view : find(decor, v -> text(v) != null && !text(v).isEmpty())) {
            System.out.println("  " + text(view));
        }
        for (String pin : pins(decor).keySet()) {
            System.out.println("  pin: " + pin);
        }
        for (String link : links(decor).keySet()) {
            System.out.println("  link: " + link);
        }
    }

    /**
     * The links of the web pages shown, by their texts, each with a browser's tap on it: the page's
     * client may take the link, else the page loads it.
     */
    private static Map<String, Runnable> links(View decor) {
        Map<String, Runnable> links = new LinkedHashMap<>();
        for (View view : find(decor, v -> v instanceof WebView)) {
            WebView web = (WebView) view;
            String page = shadowOf(web).getLastLoadedUrl();
            if (page == null || !page.startsWith("http")) {
                continue;
            }
            try (InputStream in = new URL(page).openStream()) {
                Matcher link = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>([^<]*)</a>")
                        .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (link.find()) {
                    String url = link.group(1).replace("&amp;", "&");
                    WebViewClient client = shadowOf(web).getWebViewClient();
                    links.put(link.group(2), () -> {
                        if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
                            web.loadUrl(url);
                        }
                    });
                }
            } catch (IOException e) {
                System.out.println("  (page not loaded: " + e + ")");
            }
        }
        return links;
    }

    /** The pins of the maps shown, by title ("pin N" for one without), each with a finger's tap on it. */
    private static Map<String, Runnable> pins(View decor) {
        Map<String, Runnable> pins = new LinkedHashMap<>();
        for (View view : find(decor, v -> v instanceof MapView)) {
            MapView map = (MapView) view;
            for (Overlay overlay : map.getOverlays()) {
                if (overlay instanceof ItemizedOverlay<?> items) {
                    for (int i = 0; i < items.size(); i++) {
                        OverlayItem pin = items.getItem(i);
                        String title = pin.getTitle() == null || pin.getTitle().isEmpty() ? "pin " + (pins.size() + 1) : pin.getTitle();
                        pins.put(title, () -> items.onTap(pin.getPoint(), map));
                    }
                }
            }
        }
        return pins;
    }

    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** The shown views in and under the view that pass the test, in the order of the layout. */
    private static List<View> find(View view, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (test.test(view)) {
                found.add(view);
            }
            if (view instanceof ViewGroup group) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    found.addAll(find(group.getChildAt(i), test));
                }
            }
        }
        return found;
    }
}
