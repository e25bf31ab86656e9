// Stand-in of Google Play services' signed-in account (play-services-auth is not served here): a plain holder of
// the account id and the server auth code that Google sign-in hands back.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private String id;
    private String serverAuthCode;

    public String getId() {
        return id;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
