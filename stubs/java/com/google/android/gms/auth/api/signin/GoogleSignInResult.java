// Stand-in of Google Play services' sign-in result (play-services-auth is not served here): the account and status.
package com.google.android.gms.auth.api.signin;

import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    @Nullable private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(@Nullable GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return status.getStatusCode() == ConnectionResult.SUCCESS;
    }

    @Nullable
    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public Status getStatus() {
        return status;
    }
}
