// Stand-in for the Google Maps v1 add-on's MapController: moves and zooms its MapView at once
// (no animation).
package com.google.android.maps;

public class MapController {

    /** Zoom levels run from 1 (the whole world) to 21; each level doubles the scale. */
    private static final int MAX_ZOOM = 21;
    /** The world is 256 pixels wide at zoom level 0. */
    private static final double TILE_SIZE = 256;

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    public int setZoom(int zoomLevel) {
        int level = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
        mapView.setZoomLevel(level);
        return level;
    }

    /**
     * Zooms to the closest level at which the spans (in microdegrees) fit the view; a view not
     * yet laid out counts as one tile square.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        double width = mapView.getWidth() > 0 ? mapView.getWidth() : TILE_SIZE;
        double height = mapView.getHeight() > 0 ? mapView.getHeight() : TILE_SIZE;
        int level = MAX_ZOOM;
        while (level > 1 && (pixels(lonSpanE6, level) > width || pixels(latSpanE6, level) > height)) {
            level--;
        }
        mapView.setZoomLevel(level);
    }

    private static double pixels(int spanE6, int level) {
        return Math.abs(spanE6) / 360E6 * TILE_SIZE * Math.pow(2, level);
    }
}
