// Stand-in of Google Play services' API client (play-services is not served here): a plain client that holds the
// sign-in options it was built with; auto-managed, it counts as connected until it is disconnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private final GoogleSignInOptions signInOptions;
    private boolean connected;

    private GoogleApiClient(GoogleSignInOptions signInOptions, boolean connected) {
        this.signInOptions = signInOptions;
        this.connected = connected;
    }

    public GoogleSignInOptions getSignInOptions() {
        return signInOptions;
    }

    public boolean isConnecting() {
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult connectionResult);
    }

    public static final class Builder {
        private GoogleSignInOptions signInOptions;
        private boolean autoManaged;

        public Builder(Context context) {
        }

        /**
         * This stub ignores the activity and listener, so onConnectionFailed never fires; the real
         * client follows the activity's lifecycle and reports failures there.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManaged = true;
            return this;
        }

        public Builder addApi(Object api, GoogleSignInOptions options) {
            signInOptions = options;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(signInOptions, autoManaged);
        }
    }
}
