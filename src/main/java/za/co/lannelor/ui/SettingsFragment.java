/*
 * Builds the settings screen from several preference XML resources, adding the account group only
 * for a signed-in user, and wires summaries and click handlers each time the screen resumes. While
 * resumed it listens to shared-preference changes and to two local broadcasts; all three are
 * registered in onResume and removed in onPause. A finished purchase sync starts the content
 * service to sync entitlements, and a finished API sync re-enables the restore-purchases entry
 * that its own click disabled. Editing the manual snappbox address starts a background check that
 * either saves the box to the content provider or clears the entry.
 */
package za.co.lannelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Date;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.SnappboxRepo;
import za.co.lannelor.services.AppContentService;
import za.co.lannelor.services.PurchaseSyncService;
import za.co.lannelor.services.SnappboxService;
import za.co.lannelor.util.SignInUtil;
import za.co.lannelor.util.UIUtil;

public class SettingsFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Last manual-address check that was started, kept so that a newer edit can cancel it while it
   * is still running.
   */
  private SetManualSnappboxTask setManualSnappboxTask;

  private final BroadcastReceiver purchaseSyncReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // isAdded guards getActivity, which returns null once the fragment is detached.
      if(isAdded()) {
        Intent getDownloads = new Intent(getActivity(), AppContentService.class);
        getDownloads.putExtra("SYNC_ENTITLEMENTS", true);
        getDownloads.putExtra("SHOW_NOTIFICATION", true);
        getActivity().startService(getDownloads);
      }
    }
  };
  private final BroadcastReceiver dataSyncReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final Activity activity = getActivity();

      if(isAdded() && activity != null && !activity.isFinishing()) {
        // The restore entry was disabled by its own click in applyPreferencesHandlers; this
        // broadcast is what enables it again.
        Preference prefSyncPurchases = findPreference(getString(R.string.pref_restore_purchases_key));

        if(prefSyncPurchases != null) {
          prefSyncPurchases.setEnabled(true);
        }
      }

      Toast.makeText(activity, getString(R.string.pref_restore_purchases_done), Toast.LENGTH_SHORT).show();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The account resource is inflated only for an authenticated user, and first, so its entries
    // sit above the store, snappbox and general groups.
    if (LannelorApplication.isAuthenticated()) {
      addPreferencesFromResource(R.xml.account_settings);
    }
    addPreferencesFromResource(R.xml.store_settings);
    addPreferencesFromResource(R.xml.snappbox_settings);
    addPreferencesFromResource(R.xml.general_settings);
  }

  @Override public void onResume() {
    super.onResume();

    // Summaries, enabled states and listeners are applied again on every resume, so changes such
    // as sign-in or snappbox status show when the user comes back.
    applyPreferencesHandlers();
    PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

    LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(getActivity());

    // Only in-process broadcasts with exactly these action strings reach the receivers.
    localBroadcaster.registerReceiver(this.purchaseSyncReceiver,
        new IntentFilter("za.co.lannelor.getawaymagazine.purchase.sync.complete"));
    localBroadcaster.registerReceiver(this.dataSyncReceiver,
        new IntentFilter("za.co.lannelor.getawaymagazine.intent.action.API_SYNC"));
  }

  @Override public void onPause() {
    super.onPause();

    // This pairs with the registration in onResume; SetManualSnappboxTask re-registers only while
    // resumed, so no listener stays active after a pause.
    PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getActivity());

    broadcaster.unregisterReceiver(this.purchaseSyncReceiver);
    broadcaster.unregisterReceiver(this.dataSyncReceiver);
  }

  /**
   * Each preference is looked up by its key string; a lookup returns null when the inflated
   * resources lack that key, which is why most branches test for null first.
   */
  private void applyPreferencesHandlers() {
    AuthCredentials authCreds = LannelorApplication.getAuthCredentials();
    final Activity activity = getActivity();

    // App Version
    Preference prefAppVersion = findPreference(getString(R.string.pref_app_version_key));

    prefAppVersion.setSummary(LannelorApplication.APP_VERSION+" ("+LannelorApplication.APP_BUILD+")");

    // Account Management
    Preference prefMngAccount = findPreference(getString(R.string.pref_account_manage_key));

    // The manage-account entry is greyed out when the account-management URL resource is empty.
    if(prefMngAccount != null && TextUtils.isEmpty(getString(R.string.ACCOUNT_MANAGEMENT_URL))) {
      prefMngAccount.setEnabled(false);
    }

    // SignOut
    Preference prefSignOut = findPreference(getString(R.string.pref_sign_out_key));

    if(prefSignOut != null) {
      // The click only opens a confirmation dialog; sign-out itself is handed to SignInUtil from
      // the neutral button.
      prefSignOut.setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              UIUtil.showActivityDialog(
                  new AlertDialog.Builder(activity)
                      .setTitle(getString(R.string.sign_out_dialog_title))
                      .setMessage(getString(R.string.sign_out_dialog_confirm))
                      .setNegativeButton(R.string.sign_out_dialog_btn_cancel, null)
                      .setNeutralButton(R.string.sign_out_dialog_btn_sign_out,
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                              SignInUtil.one().SignInIntent(getActivity());
                            }
                          })
                      .create(), activity);
              // Returning false leaves the click unconsumed, so the preference's default click
              // handling still runs.
              return false;
            }
          }
      );

      prefSignOut.setEnabled(LannelorApplication.isAuthenticated());
    }

    // Restore Purchases
    final Preference prefSyncPurchases = findPreference(getString(R.string.pref_restore_purchases_key));

    if(prefSyncPurchases != null) {
      prefSyncPurchases.setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              // The entry is disabled to prevent repeat restores until dataSyncReceiver receives
              // the API sync broadcast and enables it again.
              prefSyncPurchases.setEnabled(false);
              Toast.makeText(activity, getString(R.string.pref_restoring_purchases), Toast.LENGTH_LONG).show();

              Intent i = new Intent(activity, PurchaseSyncService.class);
              // The extra asks PurchaseSyncService for a restore; purchaseSyncReceiver reacts to
              // the purchase-sync-complete broadcast by starting the entitlement sync.
              i.putExtra("RESTORE_PURCHASES", true);
              activity.startService(i);
              return false;
            }
          }
      );
    }

    Preference prefSignWithGoogle = findPreference(getString(R.string.pref_sign_in_with_google_key));

    if(prefSignWithGoogle != null) {
      prefSignWithGoogle.setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              Intent connectToGoogle = new Intent(activity, AttachGoogleAccountActivity.class);
              startActivity(connectToGoogle);
              // The settings activity is finished straight after the launch, so it is not left on
              // the back stack.
              activity.finish();
              return false;
            }
          }
      );

      // Enabled only when the build's boolean resource allows it and the stored auth provider is
      // not already GOOGLE.
      prefSignWithGoogle.setEnabled(getResources().getBoolean(R.bool.DISPLAY_GOOGLE_SIGN_IN)
          && !authCreds.getAuthProvider().equals("GOOGLE"));
    }

    // SnappBox Address
    final Preference snappBoxAddress = findPreference(getString(R.string.pref_snappbox_address_key));

    if(snappBoxAddress != null) {
      SnappBox snappbox = SnappboxService.getSnappbox();

      if (snappbox != null) {
        snappBoxAddress.setSummary(snappbox.getAddress());
        // The address entry is enabled only when the stored box's status equals 3, the same status
        // the manual check writes. With no box, the default summary is shown and the entry is off.
        snappBoxAddress.setEnabled(snappbox.getStatus() == 3);
      } else {
        snappBoxAddress.setSummary(getString(R.string.pref_snappbox_address_summary));
        snappBoxAddress.setEnabled(false);
      }
    }

    // SnappBox Enabled
    final Preference snappBoxEnabled = findPreference(getString(R.string.pref_snappbox_enabled_key));

    if(snappBoxEnabled != null) {
      snappBoxEnabled.setOnPreferenceClickListener(
          new android.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              SharedPreferences sharedPref =
                  getPreferenceManager().getSharedPreferences();
              Intent i = new Intent(activity.getApplicationContext(), SnappboxService.class);

              // For a two-state preference the new value is stored before the click listener runs,
              // so this read gives the state just chosen; true is the default for a key never
              // stored. Enabling starts SnappboxService, and disabling stops it and resets the
              // address entry.
              if (sharedPref.getBoolean(getString(R.string.pref_snappbox_enabled_key), true)) {
                activity.startService(i);
              } else {
                activity.stopService(i);

                if(snappBoxAddress != null) {
                  snappBoxAddress.setSummary(getString(R.string.pref_snappbox_address_summary));
                  snappBoxAddress.setEnabled(false);
                }
              }

              return false;
            }
          }
      );
    }
  }

  /**
   * Only the manual-address key triggers work. A new edit cancels a running check, so the latest
   * address is the one whose result is shown.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                        String key) {
    Timber.d("Preferences changed: %s", key);
    if(key.equals(getString(R.string.pref_snappbox_manual_key))) {
      if (this.setManualSnappboxTask != null
          && this.setManualSnappboxTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
        // cancel(true) interrupts the worker thread and routes the task to onCancelled, which
        // dismisses its dialog, instead of to onPostExecute.
        this.setManualSnappboxTask.cancel(true);
      }

      this.setManualSnappboxTask = new SetManualSnappboxTask(key);
      this.setManualSnappboxTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * Checks a manually entered address off the main thread and stores the result under one fixed
   * identifier, so repeated checks update a single row rather than adding new ones.
   */
  private class SetManualSnappboxTask extends AsyncTask<Void, Void, SnappBox> {
    /**
     * Null until onPreExecute creates it.
     */
    @Nullable private ProgressDialog dialog;
    private final String preferenceKey;

    SetManualSnappboxTask(String key) { this.preferenceKey = key; }

    @Override protected void onPreExecute() {
      super.onPreExecute();
      this.dialog = new ProgressDialog(getActivity());
      this.dialog.setOwnerActivity(getActivity());
      // Not cancelable, so the user waits for the result of the check.
      this.dialog.setCancelable(false);
      this.dialog.setMessage(getString(R.string.snappbox_check_dialog_title));
      this.dialog.show();
    }

    @Override protected void onPostExecute(@Nullable SnappBox snappbox) {
      super.onPostExecute(snappbox);

      // When the fragment is detached only the dialog is dismissed, since findPreference and
      // getString need an attached fragment.
      if (!isAdded()) {
        UIUtil.dismissActivityDialog(dialog);
        return;
      }

      Context activity = getActivity();
      EditTextPreference manualSnappboxDesc = (EditTextPreference) findPreference(getString(R.string.pref_snappbox_manual_key));
      if(snappbox != null) {
        // A found box becomes the current snappbox; the address entry shows its address and is
        // enabled.
        SnappboxService.setSnappbox(snappbox);
        Preference snappBoxAddress = findPreference(getString(R.string.pref_snappbox_address_key));
        snappBoxAddress.setSummary(snappbox.getAddress());
        snappBoxAddress.setEnabled(true);

        manualSnappboxDesc.setSummary(getString(R.string.snappbox_manual_connected_to, snappbox.getAddress()));
        Toast.makeText(activity, getString(R.string.snappbox_toast_found), Toast.LENGTH_SHORT).show();
      } else {
        manualSnappboxDesc.setSummary(getString(R.string.pref_snappbox_manual_summary));
        Toast.makeText(activity, getString(R.string.snappbox_toast_not_found), Toast.LENGTH_SHORT).show();

        SharedPreferences sharedPref =
            getPreferenceManager().getSharedPreferences();
        // The listener is off while the address is cleared, so the clearing starts no second
        // check; a paused screen gets it back in onResume.
        sharedPref.unregisterOnSharedPreferenceChangeListener(SettingsFragment.this);
        SharedPreferences.Editor prefEdit = sharedPref.edit();
        // The stored address is overwritten with an empty string, which doInBackground treats like
        // an unset address.
        prefEdit.putString(preferenceKey, "");
        prefEdit.apply();
        if (isResumed()) {
          sharedPref.registerOnSharedPreferenceChangeListener(SettingsFragment.this);
        }
      }

      UIUtil.dismissActivityDialog(dialog);
    }

    @Override protected void onCancelled() {
      super.onCancelled();

      UIUtil.dismissActivityDialog(dialog);
    }

    /**
     * Reads the address stored under the key. A null or empty address, or a health result other
     * than 3, returns null without touching the database. Otherwise the single manual row is
     * looked up: if absent a new row is inserted with creation date, address and status 3,
     * otherwise that row's address and status are updated by its id.
     */
    @Override protected SnappBox doInBackground(Void... params) {
      SharedPreferences sharedPref = getPreferenceManager().getSharedPreferences();
      String address = sharedPref.getString(preferenceKey, null);
      SnappBox snappbox = null;

      if(!TextUtils.isEmpty(address)
          && SnappboxService.getSnappboxHealth(LannelorApplication.one(), address) == 3) {
        ContentResolver contentResolver = LannelorApplication.one().getContentResolver();

        snappbox = SnappboxRepo.findOneBy("identifier = ?",
            new String[] {"za.co.lannelor.getawaymagazine.snappbox.manual"});

        if (snappbox == null) {
          snappbox = new SnappBox();
          snappbox.setIdentifier("za.co.lannelor.getawaymagazine.snappbox.manual");
          snappbox.setCreatedDate(new Date());
          snappbox.setAddress(address);
          snappbox.setStatus(3);
          contentResolver.insert(LannelorContract.Snappboxes.buildSnappboxUri(),
              LannelorContract.Snappboxes.toValues(snappbox));
        } else {
          snappbox.setAddress(address);
          snappbox.setStatus(3);
          contentResolver.update(LannelorContract.Snappboxes.buildSnappboxItemUri(snappbox.getId()),
              LannelorContract.Snappboxes.toValues(snappbox), null, null);
        }
      }

      return snappbox;
    }
  }
}
