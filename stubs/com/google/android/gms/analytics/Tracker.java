// Stand-in for Google Play services analytics (a service on the device, not here): no-op.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    /**
     * Drops the hit; the library queues it for dispatch.
     */
    public void send(Map<String, String> hit) {}
}
