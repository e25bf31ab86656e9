/*
 * Signs a Google account in to the backend in two blocking network steps. The account's server
 * auth code is exchanged at the Google token URL for an access token. That token is then sent to
 * the AuthenticateUser endpoint with the app id, APP_UUID, account id and the device values saved
 * by DeviceRegisterUtil. The reply goes to buildFromAuthResponse together with credentials that
 * start unauthenticated, and both come back wrapped in a GoogleAuthResponse.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.getawaymagazine.R;

public class GoogleAuthUtils {

    public static GoogleAuthResponse doAuth(final Context context, GoogleSignInAccount acct, final String authToken) {

        SharedPreferences preferences = LannelorApplication.one().getSettings();

        // These defaults are what the caller receives when any step below throws.
        AuthCredentials authCredentials = new AuthCredentials();
        authCredentials.setAuthenticated(false);
        authCredentials.setUserId(0);
        authCredentials.setAuthProvider("GOOGLE");
        JsonResponse jsonResponse = null;

        try {
            String authCode = acct.getServerAuthCode();
            // get() blocks the calling thread until the token request completes.
            Response<JsonObject> response = Ion.with(context)
                .load(context.getString(R.string.GOOGLE_TOKEN_URL))
                .setBodyParameter("grant_type", "authorization_code")
                .setBodyParameter("client_id", context.getString(R.string.OAUTH_CLIENT_ID))
                .setBodyParameter("client_secret", context.getString(R.string.OAUTH_CLIENT_SECRET))
                .setBodyParameter("redirect_uri", "")
                .setBodyParameter("code", authCode).asJsonObject().withResponse().get();
            // A reply without access_token makes get return null and throws here, which lands in
            // the general catch.
            String token = response.getResult().get("access_token").getAsString();
            if (StringUtils.isEmpty(token)) {
                throw new Exception("Access token could not be retrieved.");
            }

            // The device settings default to empty strings when registration has not stored them.
            Uri.Builder uriBuilder = Uri.parse(LannelorApiUtil.getAuthenticationApiEndpoint())
                .buildUpon()
                .appendPath("AuthenticateUser")
                .appendQueryParameter("appId", LannelorApplication.APP_ID)
                .appendQueryParameter("uuid", LannelorApplication.APP_UUID)
                .appendQueryParameter("userId", acct.getId())
                .appendQueryParameter("accessToken", token)
                .appendQueryParameter("provider", "GOOGLE")
                .appendQueryParameter("deviceId", preferences.getString("device_id", ""))
                .appendQueryParameter("deviceDetail", preferences.getString("device_detail", ""))
                .appendQueryParameter("deviceToken", preferences.getString("device_authtoken",""));
            // A session token, when given, is sent as authToken; otherwise the parameter is left
            // out.
            if(!StringUtils.isEmpty(authToken)){
                uriBuilder.appendQueryParameter("authToken", authToken);
            }

            jsonResponse = LannelorApiUtil
                .getWithJsonResponseWithSecurity(context, uriBuilder.toString());
            LannelorApiUtil.buildFromAuthResponse(authCredentials, jsonResponse);

        } catch (ExecutionException | InterruptedException e) {

            // A failed or interrupted token exchange is only logged, so the credentials stay
            // unauthenticated and jsonResponse stays null.
            Timber.w(e, "Error getting auth token");

        } catch (Exception e) {
            Timber.e(e, "Error processing sign in");
        }

        return new GoogleAuthResponse(authCredentials, jsonResponse);
    }
}
