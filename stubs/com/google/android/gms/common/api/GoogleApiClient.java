// Stand-in for Play services' GoogleApiClient (com.google.android.gms.common.api.GoogleApiClient):
// a connection to Google services. Play services are taken to be present, so connecting always
// succeeds at once and reports onConnected to the callbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * onConnected runs inside connect(), before it returns, with a null hint; the library connects
     * in the background and calls back later.
     */
    public void connect() {
        if (!connected) {
            connected = true;
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Object> apis = new ArrayList<Object>();
        private final List<Object> scopes = new ArrayList<Object>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Adds a service (such as Plus.API) with its options.
         */
        public Builder addApi(Object api, Object options) {
            apis.add(api);
            return this;
        }

        /**
         * Adds an access scope (such as Plus.e).
         */
        public Builder a(Object scope) {
            scopes.add(scope);
            return this;
        }

        /**
         * Only the connection callbacks reach the client; APIs, scopes and failure listeners are
         * dropped, so onConnectionFailed is never called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }
}
