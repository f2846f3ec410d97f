// Stand-in for Google Play services analytics (a service on the device, not here): builds the hit map, sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        /**
         * Plain key names, unlike the library's "&" hit parameters.
         */
        public EventBuilder setCategory(String category) { mHit.put("category", category); return this; }
        public EventBuilder setAction(String action) { mHit.put("action", action); return this; }
        public EventBuilder setLabel(String label) { mHit.put("label", label); return this; }
        public EventBuilder setValue(long value) { mHit.put("value", String.valueOf(value)); return this; }
        public Map<String, String> build() { return new HashMap<>(mHit); }
    }
}
