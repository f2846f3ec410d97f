/*
 * Wraps a Google Play Services location client so a caller can connect and then record a trail of
 * fixes as LocationItem entries, keeping only fixes that have moved far enough. The caller calls
 * start() and waits for LocationManagerListener.onConnected before calling
 * startRecordingLocations. Fused-provider fixes then arrive in onLocationChanged and pass through
 * updateLocation, which appends items and forwards each saved fix to the LocationChangedListener.
 * mConnected, set by the connection callbacks, decides whether incoming fixes are accepted.
 * mLastLocation holds the newest fix whether or not it was saved. stop() or stopRecordingLocations
 * ends the updates.
 */
package com.lanlara.b2c.Capture.CaptureActivity.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class LanlaRaLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "LocationManager";

    /**
     * The recorded trail; it is cleared by each startRecordingLocations and appended to only by
     * updateLocation.
     */
    private ArrayList<LocationItem> mLocationItems = new ArrayList<LocationItem>();

    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True only between onConnected and a suspension, a failure or stop(); onLocationChanged drops
     * fixes while it is false.
     */
    private boolean mConnected = false;

    /**
     * The newest fix seen, saved or not; it is the reference point for the next distance check.
     */
    private Location mLastLocation;
    private Activity mActivity;
    private Context mContext;
    private LocationManagerListener mListener;
    private LocationChangedListener mLocationChangedListener;

    /**
     * Minimum metres between consecutive fixes for a new one to be recorded; it is also passed to
     * the request as its smallest displacement.
     */
    private double mLocationUpdateDistance;
    /**
     * Update interval in seconds; startRecordingLocations turns it into milliseconds.
     */
    private double mLocationUpdateInterval;

    private boolean mIsGooglePlayServicesAvailable;

    private String mLastErrorMessage;
    private int mLastErrorCode;

    public LanlaRaLocationManager(Activity activity, LocationManagerListener listener, double locationUpdateInterval, double locationUpdateDistance) {

        mActivity = activity;
        mContext = activity;
        mListener = listener;

        mLocationUpdateDistance = locationUpdateDistance;
        mLocationUpdateInterval = locationUpdateInterval;

        // The availability check reads mActivity, so it must come after the assignment above.
        mIsGooglePlayServicesAvailable = isGooglePlayServicesAvailable();
        if (mIsGooglePlayServicesAvailable) {

            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        else {
            // With Play Services missing, the client stays null and start() does nothing. The
            // listener gets the error code before the constructor returns, and
            // startRecordingLocations runs the check again later.
            mListener.onGooglePlayServicesError(mLastErrorCode);
        }
    }

    /**
     * This constructor leaves mActivity null, and the distance threshold stays 0.
     */
    public LanlaRaLocationManager(Context context, LocationManagerListener listener) {

        mContext = context;
        mListener = listener;

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Fixes that arrive after a suspension or failure are ignored, and so is a null fix.
        if (mConnected && location != null) {
            updateLocation(location);
        }
    }

    public boolean locationAvailable() {
        return(mLastLocation != null);
    }

    public Location getLocation() {
        return mLastLocation;
    }

    public void start() {

        // The connection result comes back asynchronously through onConnected or
        // onConnectionFailed.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    public void stop() {

        // Updates are removed only on a connected client. The last fix is then fed in again, but
        // its distance to itself is 0, so it is recorded again only if the list is empty or the
        // threshold is 0.
        if (mConnected && mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

            if (mLastLocation != null) {
                updateLocation(mLastLocation);
            }
        }

        mConnected = false;
        // This disconnects even when the client never connected, as after a failure.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // The flag is set before the listener is notified, so a listener that starts recording at
        // once has its fixes accepted.
        mConnected = true;
        mListener.onConnected();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mConnected = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        mConnected = false;
    }

    /**
     * Unlike stop(), this does not check mConnected and leaves the client connected, so recording
     * can start again without reconnecting.
     */
    public void stopRecordingLocations() {

        if (mGoogleApiClient != null) {

            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

            if (mLastLocation != null) {
                updateLocation(mLastLocation);
            }
        }
    }

    /**
     * Returns the live list, so a reference the caller keeps is emptied by the next
     * startRecordingLocations.
     */
    public ArrayList<LocationItem> getLocationItems() {
        return mLocationItems;
    }

    public interface LocationManagerListener {
        void onConnected();
        void onGooglePlayServicesError(int errorCode);
    }

    public interface LocationChangedListener {
        void onLocationChanged(Location location);
    }

    private boolean isGooglePlayServicesAvailable() {

        // Stores the status code for the error callback; any value other than SUCCESS counts as
        // unavailable.
        mLastErrorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);

        if (mLastErrorCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            mLastErrorMessage = GooglePlayServicesUtil.getErrorString(mLastErrorCode);

            return false;
        }
    }

    private void updateLocation(Location location) {

        // A null fix is recorded as a point at 0,0 with accuracy 0.
        if (location == null) {
            location = new Location("locationFail");
            location.setLatitude(0.0);
            location.setLongitude(0.0);
            location.setAccuracy(0.0f);
        }

        LocationItem locationItem = new LocationItem();
        locationItem.latitude = location.getLatitude();
        locationItem.longitude = location.getLongitude();
        locationItem.accuracy = location.getAccuracy();

        boolean save = false;

        // The first fix of each recording is always saved.
        if (mLastLocation == null || mLocationItems.isEmpty()) {
            save = true;
        }
        else {
            float[] distance = new float[1];

            // Distance is measured from the previous fix, not from the last saved item. With a 10
            // m threshold and fixes 6 m apart, only the first fix is saved, however far the trail
            // drifts.
            Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), distance);

            // A threshold of 0 saves every fix, including repeats of the same point.
            if (distance[0] >= mLocationUpdateDistance) {
                save = true;
            }
        }

        if (save) {
            mLocationItems.add(locationItem);

            if (mLocationChangedListener != null) {
                mLocationChangedListener.onLocationChanged(location);
            }
        }

        // This is updated after the check so that the comparison above uses the previous fix.
        mLastLocation = location;
    }

    public void startRecordingLocations(LocationChangedListener listener) {

        mLocationChangedListener = listener;

        // Starting again discards the old trail, and a known last fix becomes the new trail's
        // first point at once.
        mLocationItems.clear();

        if (mLastLocation != null) {
            updateLocation(mLastLocation);
        }

        LocationRequest locationRequest =  new LocationRequest();
        // Seconds become milliseconds with truncation: 2.5 gives 2500, and anything under 0.001
        // gives 0. Setting the fastest interval to the same value keeps fixes from arriving more
        // often than this.
        locationRequest.setInterval((int)(mLocationUpdateInterval * 1000));
        locationRequest.setFastestInterval((int)(mLocationUpdateInterval * 1000));
        locationRequest.setSmallestDisplacement((float)mLocationUpdateDistance);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Either permission is enough. With neither, no updates are requested, but the list has
        // already been cleared and the listener set.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (mGoogleApiClient != null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
            } else {

                // Only the Activity constructor can leave the client null, so here the failed Play
                // Services check is run again using mActivity.
                if (mActivity != null) {

                    mIsGooglePlayServicesAvailable = isGooglePlayServicesAvailable();
                    if (mIsGooglePlayServicesAvailable) {

                        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                                .addApi(LocationServices.API)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .build();

                        // Updates can only be requested on a connected client: once it connects,
                        // the listener's onConnected starts the recording on it.
                        mGoogleApiClient.connect();
                    } else {
                        // Reports the new error code; no client is built and nothing is recorded.
                        mListener.onGooglePlayServicesError(mLastErrorCode);
                    }
                }
            }
        }
    }
}
