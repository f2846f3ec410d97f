package com.lanlara.b2c.Capture.CaptureActivity.location;

import android.location.Location;

/** One point of a location trail. */
public class LocationItem {

    public double latitude;
    public double longitude;
    /**
     * Accuracy is in metres, as Location.getAccuracy() gives it.
     */
    public float accuracy;

    /**
     * Leaves the same values as a null location: 0,0 with accuracy 0.
     */
    public LocationItem() {}

    /** A null location (no fix yet) gives 0,0 with accuracy 0. */
    public LocationItem(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
        }
    }
}
