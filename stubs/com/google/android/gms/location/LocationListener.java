// Stand-in for Google Play services location (a service on the device, not here).
package com.google.android.gms.location;

public interface LocationListener {
    void onLocationChanged(android.location.Location location);
}
