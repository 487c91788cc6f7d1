// Stand-in for the Google Maps v1 add-on's OverlayItem: a point with a title and a snippet, the
// unit an ItemizedOverlay holds.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.Arrays;

public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * The marker for the given state bits; null means the overlay's default marker.
     */
    public Drawable getMarker(int stateBitset) {
        return null;
    }

    /**
     * Puts the drawable in the state the bits name: 1 pressed, 2 selected, 4 focused.
     */
    public static void setState(Drawable drawable, int stateBitset) {
        int[] states = new int[3];
        int n = 0;
        if ((stateBitset & 1) != 0) {
            states[n++] = android.R.attr.state_pressed;
        }
        if ((stateBitset & 2) != 0) {
            states[n++] = android.R.attr.state_selected;
        }
        if ((stateBitset & 4) != 0) {
            states[n++] = android.R.attr.state_focused;
        }
        drawable.setState(Arrays.copyOf(states, n));
    }
}
