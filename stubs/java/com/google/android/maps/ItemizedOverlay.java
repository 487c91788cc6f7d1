// Stand-in for the Google Maps v1 add-on's ItemizedOverlay: keeps the items that populate() reads
// from the subclass and hands a tap on the map to onTap(i) of the nearest item. Draws nothing.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final List<Item> items = new ArrayList<Item>();

    /**
     * The default marker is not kept: nothing is drawn.
     */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Rebuilds the item list from size() and createItem(i).
     */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Called when item i is tapped; returns true when the tap was used.
     */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * A tap at p goes to onTap(i) of the item nearest to it.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        int nearest = -1;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            GeoPoint q = items.get(i).getPoint();
            double dLat = q.getLatitudeE6() - p.getLatitudeE6();
            double dLng = q.getLongitudeE6() - p.getLongitudeE6();
            double d = dLat * dLat + dLng * dLng;
            if (d < best) {
                best = d;
                nearest = i;
            }
        }
        return nearest >= 0 && onTap(nearest);
    }

    /**
     * Sets the drawable's bounds so its bottom centre sits on the item's point.
     */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int width = balloon.getIntrinsicWidth();
        int height = balloon.getIntrinsicHeight();
        balloon.setBounds(-width / 2, -height, width - width / 2, 0);
        return balloon;
    }
}
