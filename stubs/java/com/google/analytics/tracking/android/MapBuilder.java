// Stand-in for Google Analytics v3's MapBuilder: builds the parameter map of an event hit.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new LinkedHashMap<String, String>();

    /**
     * Private here, unlike the library, whose set is public so callers can add fields.
     */
    private MapBuilder set(String name, String value) {
        if (value != null) {
            map.put(name, value);
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder()
                .set("&t", "event")
                .set("&ec", category)
                .set("&ea", action)
                .set("&el", label)
                .set("&ev", value == null ? null : Long.toString(value));
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(map);
    }
}
