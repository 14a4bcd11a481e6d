// Stand-in for Google Play services: a client that is connected at once, on the main thread, as
// the device's services would connect it, and that passes the platform's location fixes on.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;
    /** Ended on disconnect: the platform location listeners that this client registered. */
    public final List<Runnable> onDisconnect = new ArrayList<>();

    GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connected) {
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(new Bundle());
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        for (Runnable end : onDisconnect) {
            end.run();
        }
        onDisconnect.clear();
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /**
         * The listener is dropped, so this client never reports a failure; Play services calls it
         * when connecting fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The api is ignored in this stub; every client serves location.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
