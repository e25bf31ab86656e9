/*
 * Holds the process-wide state of the app. onCreate fills the static settings from string
 * resources and package info, and makes sure an install UUID is kept in the "settings"
 * preferences. It then loads the sync times and restores the signed-in user. Every change of user
 * goes through setUser, which also reloads that user's device key pair from LicenceUtil, so
 * authCredentials and applicationChecksum always belong to the same user id. startUserSession and
 * closeUserSession write or remove the auth_* keys that restoreUserSession reads back and merges
 * with the user row. The static accessors use the instance stored in onCreate, so they need
 * onCreate to have run.
 */
package za.co.lannelor;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Category;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.util.Const;
import za.co.lannelor.util.ConnectivityUtil;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.SyncUtil;

/**
 * The application: app-wide settings, the current user session and its device key pair, and the
 * state shared between screens (selected category, open book).
 */
public class LannelorApplication extends Application {

    /**
     * Parsed with valueOf from the READER_MODE string resource, so the resource text must match a
     * constant name exactly, case included, or onCreate throws IllegalArgumentException.
     */
    public enum READER_MODES { READER, STORE }

    public enum READER_TYPES { NEWSTAND, LIBRARY }

    /**
     * The static settings below hold their declared defaults, or null and 0, until onCreate
     * assigns them from resources, package info and preferences.
     */
    public static String APP_ID;
    public static String APP_UUID;
    public static String APP_VERSION;
    public static int APP_BUILD;
    public static READER_MODES READER_MODE = READER_MODES.READER;
    public static READER_TYPES READER_TYPE = READER_TYPES.NEWSTAND;
    /**
     * Derived once in onCreate as true for STORE; reassigning READER_MODE later does not update
     * it.
     */
    public static boolean IS_STORE_MODE;
    /**
     * A cached pool creates threads on demand and reuses idle ones, so it suits many short
     * background jobs but does not bound how many run at once.
     */
    public static final ExecutorService mExecutor = Executors.newCachedThreadPool();

    /**
     * Assigned in onCreate; every static accessor below dereferences it.
     */
    private static LannelorApplication instance;

    private AuthCredentials authCredentials;
    private ApplicationChecksum applicationChecksum;
    private Category category;
    private Object book;
    /**
     * Counts activities between incActivities and decActivities; isAppInForeground treats any
     * value above zero as foreground.
     */
    private int activities;

    public static LannelorApplication one() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Planting only when no tree is present keeps a second debug tree from printing every log
        // line twice.
        if (Timber.treeCount() == 0) Timber.plant(new Timber.DebugTree());

        APP_ID = getString(R.string.APP_ID);
        READER_MODE = READER_MODES.valueOf(getString(R.string.READER_MODE));
        // The same exact-name rule as READER_MODE applies to the READER_TYPE resource.
        READER_TYPE = READER_TYPES.valueOf(getString(R.string.READER_TYPE));
        IS_STORE_MODE = READER_MODE != READER_MODES.READER;
        // When the package cannot be found, the error is only logged and APP_VERSION and APP_BUILD
        // stay null and 0.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_VERSION = info.versionName;
            APP_BUILD = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "No package info");
        }

        SharedPreferences settings = getSettings();
        // The UUID is generated once per install and stored. apply writes in the background, but
        // APP_UUID already holds the value for this run.
        APP_UUID = settings.getString("app_uuid", null);
        if (APP_UUID == null) {
            APP_UUID = UUID.randomUUID().toString();
            settings.edit().putString("app_uuid", APP_UUID).apply();
        }
        // Stays null when no provider has ever been stored.
        LicenceUtil.KEY_FACTORY_PROVIDER = settings.getString("encrypt_provider", null);
        SyncUtil.one().loadSyncTimes();
        // The old app's shared database is still there until the start-up sync has upgraded it.
        settings.edit().putBoolean("requires_upgraded_from_old_app", getDatabasePath("5n@ppl1fy").exists()).apply();

        // Runs last, because it reads the session keys from the settings loaded above.
        restoreUserSession();
    }

    /**
     * "settings" holds the install id, session keys and start-up flags, and "sync_preferences" is
     * a separate file.
     */
    public SharedPreferences getSettings() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return getSharedPreferences("sync_preferences", MODE_PRIVATE);
    }

    public static AuthCredentials getAuthCredentials() {
        return instance.authCredentials;
    }

    public static boolean isAuthenticated() {
        // Reports the flag stored by startUserSession or restored at start, not a check against a
        // server.
        return getAuthCredentials().isAuthenticated();
    }

    public static boolean isNetworkAvailable() {
        return ConnectivityUtil.hasConnection(instance);
    }

    public static boolean allowAnnotations() {
        return instance.getResources().getBoolean(R.bool.ALLOW_ANNOTATIONS);
    }

    public static boolean isAppInForeground() {
        // For example, two started activities and one stopped leave the count at 1, so the app
        // still counts as in the foreground.
        return instance.activities > 0;
    }

    /**
     * Each call must be matched by one decActivities; unmatched calls leave isAppInForeground
     * wrong for the rest of the process.
     */
    public void incActivities() {
        activities++;
    }

    public void decActivities() {
        activities--;
    }

    public static FirebaseAnalytics getTracker() {
        return FirebaseAnalytics.getInstance(instance);
    }

    public File getDownloadsDir() {
        // Returns null when shared storage is not available, as getExternalFilesDir does on
        // Android.
        return getExternalFilesDir(Const.EXTERNAL_FILE_TYPE_DOWNLOADS);
    }

    public Category getCategory() {
        return category;
    }

    /**
     * The category the browse screen filters by; null lists every category.
     */
    public void setCategory(Category category) {
        this.category = category;
    }

    public long getCategoryId() {
        // -1 stands for no selected category, the null case that lists every category.
        return category == null ? -1 : category.getId();
    }

    public Object getBook() {
        return book;
    }

    public void setBook(Object book) {
        this.book = book;
    }

    public ApplicationChecksum getApplicationChecksum() {
        return applicationChecksum;
    }

    public void setApplicationChecksum(ApplicationChecksum applicationChecksum) {
        // The checksum set here is replaced on the next setUser.
        this.applicationChecksum = applicationChecksum;
    }

    /**
     * Makes the user current and keeps the session, which the users table does not hold, for the
     * next start.
     */
    public void startUserSession(AuthCredentials auth) {
        // Stores the fields that restoreUserSession later merges with the user row looked up by
        // auth_user_id.
        getSettings().edit()
                .putInt("auth_user_id", auth.getUserId())
                .putString("auth_token", auth.getAuthToken())
                .putString("auth_provider", auth.getAuthProvider())
                .putBoolean("auth_authenticated", auth.isAuthenticated())
                .apply();
        // Uses the in-memory object, so the new user is current at once, even before apply has
        // finished writing.
        setUser(auth);
    }

    public void closeUserSession() {
        // With the keys gone, restoreUserSession looks up user id 0 and reads a null token and
        // false.
        getSettings().edit()
                .remove("auth_user_id")
                .remove("auth_token")
                .remove("auth_provider")
                .remove("auth_authenticated")
                .apply();
        // A fresh AuthCredentials is user 0, not authenticated, and its checksum is loaded for
        // user id 0.
        setUser(new AuthCredentials());
    }

    /**
     * Reloads the current user after its rows were rewritten.
     */
    public void updateUserState() {
        restoreUserSession();
    }

    private void restoreUserSession() {
        SharedPreferences settings = getSettings();
        // The default id 0 is used when no session was ever stored. If UserRepo finds no row, the
        // signed-out user is used instead.
        AuthCredentials auth = UserRepo.findOneById(settings.getInt("auth_user_id", 0));
        if (auth == null) {
            auth = new AuthCredentials();
        } else {
            auth.setAuthToken(settings.getString("auth_token", null));
            // Falls back to the provider on the loaded row when none was stored.
            auth.setAuthProvider(settings.getString("auth_provider", auth.getAuthProvider()));
            auth.setAuthenticated(settings.getBoolean("auth_authenticated", false));
        }
        setUser(auth);
    }

    private void setUser(AuthCredentials auth) {
        authCredentials = auth;
        // Reloaded on every user change, so a later lookup of the key pair never uses the previous
        // user's columns.
        applicationChecksum = LicenceUtil.getApplicationChecksum(this, auth.getUserId());
    }
}
