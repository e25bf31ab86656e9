/*
 * Robolectric tests of StartupLoadActivity, the first-run load screen. Without network it shows an
 * error, starts no service and goes on after a connectivity broadcast. Stopped and restarted
 * mid-load, it shows the finished state on return. Without mounted storage it shows an error and a
 * retry button. launch goes through LannelorMainActivity with a launcher intent and takes the
 * StartupLoadActivity it starts next. setUp marks the deployment screen as already closed.
 */
package za.co.lannelor.startui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.TestHost;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.services.AppContentService;
import za.co.lannelor.ui.StartupLoadActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run load without network and without storage, and the launcher's route to it. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunLoadTest {

    @Before
    public void setUp() {
        TestHost.newProcess();
        // The deployment screen was closed on an earlier launch.
        LannelorApplication.one().getSettings().edit().putBoolean("run_app_deploy", false).commit();
    }

    private StartupLoadActivity launch() {
        TestHost.start(LannelorMainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return TestHost.startNext(StartupLoadActivity.class);
    }

    @After
    public void tearDown() {
        TestHost.finish();
    }

    @Test
    public void withoutNetworkTheLoadWaitsAndGoesOnWhenTheNetworkComesBack() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later. Setting the active network to
        // null makes the device look offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        StartupLoadActivity load = launch();
        TextView status = load.findViewById(R.id.text1);
        assertEquals(load.getString(R.string.first_time_no_network_error), status.getText().toString());
        // While offline, the load starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Restoring the network alone is not enough. The CONNECTIVITY_ACTION broadcast is what
        // lets the screen notice, and it then has up to 30 seconds to reach the success text.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.waitFor("the load once online", 30000, () -> status.getText().toString().equals(load.getString(R.string.first_time_load_success_thanks_summary)));
        assertTrue(TestHost.service(AppContentService.class) != null);
    }

    @Test
    public void aLoadThatEndsWhileTheScreenIsAwayShowsItsEndOnReturn() {
        // The screen is built directly here, without the launcher route.
        ActivityController<StartupLoadActivity> load = TestHost.opened(Robolectric.buildActivity(StartupLoadActivity.class).setup());
        // settle lets the load end while the screen is stopped, so the success text has to appear
        // after start and resume.
        load.pause().stop();
        TestHost.settle();
        load.start().resume();
        TextView status = load.get().findViewById(R.id.text1);
        TestHost.waitFor("the ready screen", 5000, () -> status.getText().toString().equals(load.get().getString(R.string.first_time_load_success_thanks_summary)));
    }

    @Test
    public void withoutStorageTheLoadSaysSoAndRetries() {
        // Storage is unmounted before the launch, so the first check already sees it missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        StartupLoadActivity load = launch();
        TextView status = load.findViewById(R.id.text1);
        TextView button = load.findViewById(R.id.button1);
        assertEquals(load.getString(R.string.first_time_no_storage_error), status.getText().toString());
        assertTrue(button.isShown());
        assertEquals(load.getString(R.string.retry), button.getText().toString());

        // Once storage is mounted again, Retry must set the please-wait text in text2 before the
        // click returns.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        button.performClick();
        assertEquals(load.getString(R.string.please_wait_for_load), ((TextView) load.findViewById(R.id.text2)).getText().toString());
    }
}
