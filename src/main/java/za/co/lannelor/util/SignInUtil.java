/*
 * Coordinates sign-in and sign-out between screens and the application's user session. On sign-in,
 * the old session is closed, the new credentials are saved and a new session starts, in that
 * order. A deployed device keeps its device auth token and the previous user's id in shared
 * settings before the switch.
 */
package za.co.lannelor.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.repository.UserRepo;

public class SignInUtil {

    private static SignInUtil instance;


    /**
     * Created lazily on first call; every later call returns that same instance.
     */
    public static SignInUtil one(){
        if (instance == null){
            instance = new SignInUtil();
        }

        return instance;
    }


    /**
     * Reads the deployment flag from the app settings, defaulting to false when it has never been
     * set.
     */
    public static boolean isDeployedUser(){
        return LannelorApplication
                .one()
                .getSettings()
                .getBoolean("app_is_deployed", false);
    }

    /**
     *  Called on successful user authentication
     *  1.  Keep the device auth token for deployed users
     *  2.  Destroy local user session
     *  3.  Save user credentials
     *  4.  Create new local user session
     *  5.  Start target intent
     */
    public void onSuccessSignIn(Activity activity,
                                @NonNull AuthCredentials auth,
                                @NonNull Intent targetIntent){

        LannelorApplication app = LannelorApplication.one();

        //Keep the auth token for later on
        boolean isDeployedUser = isDeployedUser();
        // Must run before closeUserSession, because saveDeviceAuthToken reads the credentials of
        // the user being replaced.
        if (isDeployedUser && LannelorApplication.getAuthCredentials().isAuthenticated()){
            saveDeviceAuthToken();
        }


        app.closeUserSession();
        UserRepo.save(auth);
        app.startUserSession(auth);

        activity.startActivity(targetIntent);
        activity.finish();
    }


    public void SignInIntent(Activity activity){
        // Deployed devices keep their session, so only non-deployed, authenticated users are
        // signed out here.
        if (!isDeployedUser() && LannelorApplication.getAuthCredentials().isAuthenticated()){
            //Remove the user session details
            LannelorApplication.one().closeUserSession();
        }

        Intent intent = new Intent(activity, LannelorMainActivity.class);
        intent.putExtra("flag_show_login", true);
        // Clearing the task removes every other screen, so the back button cannot return to
        // content from the previous session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }


    /**
     * Copies the current auth token to device_authtoken only when none is stored yet, so the first
     * token seen on the device is kept. It always records the outgoing user's id; apply() writes
     * asynchronously.
     */
    private void saveDeviceAuthToken(){
        LannelorApplication app = LannelorApplication.one();
        AuthCredentials oldCreds = LannelorApplication.getAuthCredentials();

        SharedPreferences prefs = app.getSettings();
        SharedPreferences.Editor editor = prefs.edit();

        String authToken = prefs.getString("auth_token", null);
        String deviceCred = prefs.getString("device_authtoken", null);

        if (StringUtils.isEmpty(deviceCred) && !StringUtils.isEmpty(authToken)){
            //this is our device cred token
            editor.putString("device_authtoken", authToken);
        }

        editor.putInt("app_deployed_user_id", oldCreds.getUserId());

        editor.apply();
    }

}
