// Stand-in for Google Play services' API client (a service on the device, not here): connect() reports
// connected on the caller's looper; the APIs it carries hand on to the platform (see LocationServices).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** An API the client can carry; only its marker is needed here. */
    public static final class Api {}

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public Context getContext() { return mContext; }

    public boolean isConnected() { return mConnected; }

    public void connect() {
        // Always connects, on the caller's next looper turn; the library can fail and call the
        // failure listener, which this Builder drops.
        new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).post(() -> {
            mConnected = true;
            for (ConnectionCallbacks c : mCallbacks) c.onConnected(null);
        });
    }

    public void disconnect() { mConnected = false; }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) { mContext = context; }

        public Builder addApi(Api api) { return this; }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { mCallbacks.add(callbacks); return this; }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(mContext, mCallbacks); }
    }
}
