// Stand-in for Google Play services analytics (a service on the device, not here): no-op.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    /**
     * A new object per call, unlike the library's shared instance.
     */
    public static GoogleAnalytics getInstance(Context context) { return new GoogleAnalytics(); }

    public void setLocalDispatchPeriod(int seconds) {}

    public Tracker newTracker(String trackingId) { return new Tracker(); }
}
