// Stand-in of Google Play services' signed-in account (play-services-auth is not served here): a plain holder of
// the account id and the server auth code that Google sign-in hands back in its result intent.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/**
 * Serializable here, unlike Play services' Parcelable account.
 */
public class GoogleSignInAccount implements Serializable {
    private final String id;
    private final String serverAuthCode;

    public GoogleSignInAccount(String id, String serverAuthCode) {
        this.id = id;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
