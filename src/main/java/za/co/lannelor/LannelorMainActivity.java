package za.co.lannelor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import za.co.lannelor.ui.AppDeployment;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.SplashActivity;
import za.co.lannelor.ui.StartupLoadActivity;

/**
 * The launcher: routes to the deployment import until it is closed, then to the first-run load
 * until it has completed (or when asked for after a sign-in), to the sign-in entry when asked for,
 * and otherwise to the browse screen.
 */
public class LannelorMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = LannelorApplication.one().getSettings();
        Intent intent = getIntent();

        Class<?> next;
        // Both flags default to true, so a new install goes through deployment first and the
        // first-run load next. The deployment check wins over every other route.
        if (settings.getBoolean("run_app_deploy", true)) {
            next = AppDeployment.class;
        } else if (settings.getBoolean("run_startup_load", true)
                || intent.getBooleanExtra("flag_show_startup_load", false)) {
            next = StartupLoadActivity.class;
        } else if (intent.getBooleanExtra("flag_show_login", false)) {
            next = SplashActivity.class;
        } else {
            next = BrowseActivity.class;
        }
        startActivity(new Intent(this, next));
        // Finishes so Back never returns to this screen, which shows nothing itself.
        finish();
    }
}
