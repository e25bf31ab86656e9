package za.co.lannelor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import timber.log.Timber;

import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.util.LannelorApiUtil;
import za.co.lannelor.util.SignInUtil;

/**
 * The signed-out landing: sign in, register or sign in on the web. It also receives the web
 * sign-in's hand-off, snap://signin?token=&lt;token&gt;&amp;user=&lt;Base64 user hash&gt;, and completes
 * that sign-in.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        // A snap link that signs someone in has already moved on to the main screen, so no layout
        // is set. A link that fails falls through to the normal landing.
        if (data != null && "snap".equals(data.getScheme()) && onWebSignIn(data)) {
            return;
        }

        setContentView(R.layout.activity_splash);
        findViewById(R.id.splashSignInBtn).setOnClickListener(v -> startActivity(new Intent(this, SignInActivity.class)));
        findViewById(R.id.splashRegisterBtn).setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        findViewById(R.id.splashWebSignInBtn).setOnClickListener(v -> startActivity(new Intent(this, WebSignInActivity.class)));
    }

    /** Signs in with the hand-off's token and user hash; false, with a message, when they don't sign anyone in. */
    private boolean onWebSignIn(Uri data) {
        AuthCredentials authCredentials = null;
        // getQueryParameter gives null for an absent parameter. Any exception while building the
        // credentials is logged and treated as no sign-in.
        try {
            authCredentials = LannelorApiUtil.buildFromAuthResponse(data.getQueryParameter("token"), data.getQueryParameter("user"));
        } catch (Exception e) {
            Timber.e(e, "Web sign-in hand-off not understood.");
        }

        if (authCredentials == null || !authCredentials.isAuthenticated()) {
            Toast.makeText(this, R.string.alert_dialog_sign_in_unsuccessful, Toast.LENGTH_LONG).show();
            return false;
        }

        Toast.makeText(this, R.string.account_successful_signin, Toast.LENGTH_SHORT).show();

        Intent returnIntent = new Intent(this, LannelorMainActivity.class);
        returnIntent.putExtra("flag_show_startup_load", true);
        // NEW_TASK with CLEAR_TASK leaves the main screen alone in a fresh task, so Back does not
        // lead to this landing.
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        SignInUtil.one().onSuccessSignIn(this, authCredentials, returnIntent);
        return true;
    }
}
