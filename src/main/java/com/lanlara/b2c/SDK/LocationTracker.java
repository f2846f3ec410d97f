package com.lanlara.b2c.SDK;

import android.app.Activity;

import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager;

/** The location manager under the name the call screens use. */
public class LocationTracker extends LanlaRaLocationManager {

    /**
     * The interval and distance are passed unchanged to LanlaRaLocationManager.
     */
    public LocationTracker(Activity activity, LocationManagerListener listener, double locationUpdateInterval, double locationUpdateDistance) {
        super(activity, listener, locationUpdateInterval, locationUpdateDistance);
    }
}
