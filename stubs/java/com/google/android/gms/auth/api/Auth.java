// Stand-in of Google Play services' sign-in entry points (play-services-auth is not served here). The sign-in screen
// is another app's: its intent carries what the options ask for, and its result intent brings back the account
// (extra "googleSignInAccount") or the status code of a failed sign-in (extra "googleSignInStatus").
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    /** The status of a sign-in that brought back nothing (its screen was closed). */
    private static final int NO_RESULT = 1;

    private Auth() {
    }

    public static final class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getSignInOptions();
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms")
                    .putExtra("serverClientId", options.serverClientId).putExtra("requestEmail", options.requestEmail);
        }

        public GoogleSignInResult getSignInResultFromIntent(@Nullable Intent data) {
            GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getSerializableExtra("googleSignInAccount");
            int status = data == null ? NO_RESULT : data.getIntExtra("googleSignInStatus", account != null ? ConnectionResult.SUCCESS : NO_RESULT);
            return new GoogleSignInResult(account, new Status(status));
        }
    }
}
