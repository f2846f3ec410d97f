// Stand-in for Google Play services (a service on the device, not here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
