/*
 * Runs the first-load screen that syncs content before the app opens. onCreate binds the views,
 * registers a local receiver for the sync broadcast and calls startDataSync, which takes one of
 * three paths: a storage error with a retry button, a wait for network, or a start of
 * AppContentService. The waitingForNetwork flag ties the wait state to a connectivity receiver,
 * registered from onResume to onPause, which restarts the sync once a connection appears. A sync
 * broadcast or a skipped sync shows the ready screen, and after a delay or a button tap
 * completeLoadUp clears the first-run setting and opens BrowseActivity.
 */
package za.co.lannelor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.services.AppContentService;
import za.co.lannelor.util.ConnectivityUtil;
import za.co.lannelor.util.StorageUtil;
import za.co.lannelor.util.SyncUtil;

public class StartupLoadActivity extends AppCompatActivity {
  /**
   * Will restart the sync if network access becomes available.
   */
  private boolean waitingForNetwork = false;

  @BindView(R.id.splash_logo)
  ImageView splashLogo;

  @BindView(R.id.progressBar)
  ProgressBar progressBar;

  @BindView(R.id.text1)
  TextView text1;

  @BindView(R.id.text2)
  TextView text2;

  @BindView(R.id.button1)
  Button button1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_first_time_load);
    ButterKnife.bind(this);

    Picasso.with(this).load(R.drawable.splash_logo).into(splashLogo);

    // This is registered before startDataSync runs, so the receiver is already listening by the
    // time the service can first broadcast.
    LocalBroadcastManager.getInstance(this).registerReceiver(dataSyncedReceiver,
        new IntentFilter("za.co.lannelor.getawaymagazine.intent.action.API_SYNC"));

    startDataSync();
  }

  @UiThread
  protected void startDataSync() {
    SharedPreferences settings = LannelorApplication.one().getSettings();
    // With no stored value this defaults to true, so a fresh install counts as a first run until
    // completeLoadUp writes false.
    boolean firstTimeRun = settings.getBoolean("run_startup_load", true);
    boolean upgradeRequired =
        settings.getBoolean("requires_upgraded_from_old_app", false);
    boolean networkAvailable = LannelorApplication.isNetworkAvailable();

    // Storage is checked before the network, so with no download storage the sync never starts,
    // whatever the connection state, and only the retry button leads on.
    if (!StorageUtil.isDownloadStorageAvailable()) {
      showStorageError();
    } else if (!networkAvailable) {
      // Without network, a first run or a pending upgrade has to wait. Otherwise the sync is
      // skipped and the screen goes straight to ready.
      if (upgradeRequired || firstTimeRun) {
        onWaitForNetwork();
      } else {
        Timber.w("Start-up content sync not run.");

        onLastTaskComplete();
      }
    } else {
      showInProgress(R.string.please_wait_for_load);

      Intent service = new Intent(this, AppContentService.class);

      service.putExtra("SHOW_NOTIFICATION", false);
      service.putExtra("REGISTER_DEVICE", true);
      service.putExtra("SYNC_ANONYMOUS_USER", true);
      service.putExtra("SYNC_CATEGORIES", true);
      service.putExtra("SYNC_ENTITLEMENTS", true);
      // RENEW_TOKEN and LEGACY_UPGRADE both follow the upgrade setting, while the other extras are
      // fixed for every start-up sync.
      service.putExtra("RENEW_TOKEN", upgradeRequired);
      service.putExtra("LEGACY_UPGRADE", upgradeRequired);

      // The sync result comes back through dataSyncedReceiver, registered from onCreate to
      // onDestroy, so a broadcast sent while paused is seen too.
      startService(service);
    }
  }

  /**
   * This is only registered between onResume and onPause, so connectivity changes while the
   * activity is paused never reach it.
   */
  private final BroadcastReceiver networkChangeReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          resumeFromNetwork(ConnectivityUtil.hasConnection(context));
        }
      };

  private final BroadcastReceiver dataSyncedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The intent's extras are not read, so any broadcast with this action counts as a finished
      // sync and saves the sync times.
      SyncUtil.one().saveSyncTimes();

      onLastTaskComplete();
    }
  };

  @Override
  protected void onResume() {
    super.onResume();

    registerReceiver(networkChangeReceiver,
        new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

    // A connection that returned while the activity was paused sent no broadcast here, so the
    // network is checked again on every resume.
    resumeFromNetwork(LannelorApplication.isNetworkAvailable());
  }

  @Override
  protected void onPause() {
    super.onPause();

    unregisterReceiver(networkChangeReceiver);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    LocalBroadcastManager.getInstance(this).unregisterReceiver(dataSyncedReceiver);
  }

  @UiThread
  private void onLastTaskComplete() {
    showIsReady();

    // The Handler uses the looper of the calling thread, here the UI thread. After 1500 ms it
    // calls completeLoadUp, which returns early if the "Get started" tap has already finished the
    // activity, so BrowseActivity opens only once.
    new Handler().postDelayed(() -> completeLoadUp(), 1500);
  }

  /**
   * @param networkAvailable {@code true} if the connection is available, else
   * {@code false}.
   */
  @UiThread
  protected void resumeFromNetwork(boolean networkAvailable) {
    // Both conditions are needed: a connection event is ignored unless a wait is pending. The flag
    // is cleared before startDataSync, so a second event cannot start another sync, and
    // startDataSync sets it again if the network is gone by then.
    if (waitingForNetwork && networkAvailable) {
      waitingForNetwork = false;

      startDataSync();
    }
  }

  /**
   * Update status settings and move along to main menu
   */
  @UiThread
  final void completeLoadUp() {
    // "Get started" may already have moved on before the delay ends.
    if (isFinishing()) return;
    SharedPreferences settings = LannelorApplication.one().getSettings();
    SharedPreferences.Editor editor = settings.edit();
    // Once this is false, a later launch without network goes straight to ready, unless the
    // upgrade setting is true.
    editor.putBoolean("run_startup_load", false);
    editor.apply();

    startActivity(new Intent(this, BrowseActivity.class));

    // Finishing removes this screen from the back stack, so pressing back from BrowseActivity does
    // not return here.
    finish();
  }

  /**
   * Network is not available and background sync should start when it
   * does.
   */
  @UiThread
  private void onWaitForNetwork() {
    waitingForNetwork = true;

    text1.setText(R.string.first_time_no_network_error);
    text2.setText(R.string.first_time_no_network_summary);

    progressBar.setVisibility(View.VISIBLE);
    // The button is hidden and its listener cleared, so a retry or get-started handler left from
    // an earlier state cannot fire.
    button1.setVisibility(View.GONE);

    button1.setOnClickListener(null);
  }

  /**
   * Storage is not available.
   */
  @UiThread
  private void showStorageError() {
    text1.setText(R.string.first_time_no_storage_error);
    text2.setText(R.string.first_time_no_storage_error_summary);

    progressBar.setVisibility(View.GONE);

    button1.setText(R.string.retry);

    button1.setVisibility(View.VISIBLE);
    // Retry reruns the whole decision, so it may end in the storage error again, a wait for
    // network, or a sync.
    button1.setOnClickListener(v -> startDataSync());
  }

  /**
   * Show that the sync is in progress. Not waiting for network.
   *
   * @param desc The description of the waiting.
   */
  @UiThread
  private void showInProgress(@StringRes int desc) {
    // welcome_to_reader is formatted with the app title as its argument.
    text1.setText(getString(R.string.welcome_to_reader,
        getString(R.string.APP_TITLE)));
    text2.setText(desc);

    progressBar.setVisibility(View.VISIBLE);
    button1.setVisibility(View.GONE);

    button1.setOnClickListener(null);
  }

  @UiThread
  private void showIsReady() {
    text1.setText(R.string.first_time_load_success_thanks_summary);
    text2.setText(R.string.first_time_load_success_summary);

    progressBar.setVisibility(View.GONE);

    button1.setText(R.string.first_time_load_get_started);

    button1.setVisibility(View.VISIBLE);
    button1.setOnClickListener(v -> completeLoadUp());
  }
}
