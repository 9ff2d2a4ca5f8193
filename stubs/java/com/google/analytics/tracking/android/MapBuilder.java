// Stand-in for the analytics service's client (com.google.analytics.tracking.android MapBuilder).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mMap = new HashMap<String, String>();

    /**
     * Private in this stub, unlike the library's MapBuilder, where set is public.
     */
    private MapBuilder set(String key, String value) {
        if (value != null) mMap.put(key, value);
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
                .set("&ev", value != null ? value.toString() : null);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
