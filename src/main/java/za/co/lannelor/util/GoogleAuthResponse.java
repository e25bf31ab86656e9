/*
 * Pairs the credentials built during Google sign-in with the raw server reply. jsonResponse stays
 * null when sign-in fails before the server call.
 */
package za.co.lannelor.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import za.co.lannelor.domain.AuthCredentials;

public class GoogleAuthResponse {

    public AuthCredentials authCredentials;
    public JsonResponse jsonResponse;

    /**
     * Package-private, so only classes in this package create it.
     */
    GoogleAuthResponse(@NonNull AuthCredentials authCredentials, @Nullable JsonResponse jsonResponse) {
        this.authCredentials = authCredentials;
        this.jsonResponse = jsonResponse;
    }

    public AuthCredentials getAuthCredentials() {
        return authCredentials;
    }

    public JsonResponse getJsonResponse() {
        return jsonResponse;
    }
}
