/*
 * Throttles and dispatches background content sync: syncAll starts at most one worker task per
 * five seconds, and that task's sync compares each content kind's last-sync timestamp with that
 * kind's own interval, then starts AppContentService, UserContentService or PurchaseSyncService
 * with extras saying which kinds are due. The timestamps live in public static fields shared with
 * other code and start at -2. saveSyncTimes writes them to the application preferences and
 * loadSyncTimes reads them back. sendNotification and closeNotification post and cancel one sync
 * notification under the same id, 50.
 */
package za.co.lannelor.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.services.AppContentService;
import za.co.lannelor.services.PurchaseSyncService;
import za.co.lannelor.services.UserContentService;

public class SyncUtil {

    private static SyncUtil instance;

    /**
     * Millisecond timestamps of the last sync for each content kind; any negative value, such as
     * the initial -2, makes isAfterNow report that kind as due.
     */
    public static Long LAST_SYNC_CATEGORIES = -2L;
    public static Long LAST_SYNC_ENTITLEMENTS = -2L;
    public static Long LAST_SYNC_PRODUCTS = -2L;
    public static Long LAST_SYNC_HIGHLIGHTS = -2L;
    public static Long LAST_SYNC_TRACKING = -2L;
    public static Long LAST_SYNC_BOOKMARKS = -2L;
    public static Long LAST_SYNC_GOOGLE_PRICE = -2L;


    /**
     * Intervals in milliseconds: 5,000, 60,000, 300,000, 1,800,000 and 86,400,000. XXS throttles
     * syncAll itself; the others gate individual kinds in sync.
     */
    private static final long INTERVAL_XXS = TimeUnit.SECONDS.toMillis(5);
    private static final long INTERVAL_XS = TimeUnit.SECONDS.toMillis(60);
    private static final long INTERVAL_SM = TimeUnit.MINUTES.toMillis(5);
    private static final long INTERVAL_MED = TimeUnit.MINUTES.toMillis(30);
    private static final long INTERVAL_LG = TimeUnit.HOURS.toMillis(24);

    /**
     * Wall-clock time of the last accepted syncAll call; the initial -1 lets the first call
     * through.
     */
    private long lastSyncCall = -1;
    private AsyncTask<Void, Void, Void> syncTask;

    /**
     * Lazily creates the single instance on first use.
     */
    public static SyncUtil one() {
        if (instance == null) {
            instance = new SyncUtil();
        }
        return instance;
    }

    /**
     * The request is dropped when the last accepted call was under five seconds ago or when the
     * previous task is still running. For example, a call 3,000 ms after the last accepted one
     * fails isAfterNow and does nothing, and lastSyncCall is left unchanged, so the five-second
     * window still counts from the earlier call.
     */
    public static void syncAll(Context ctx) {
        SyncUtil s = one();
        if(isAfterNow(INTERVAL_XXS, s.lastSyncCall)) {
            if(s.syncTask == null || !s.syncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                // Stamped before the task is started, so a second call that arrives while the task
                // is still queued is already throttled.
                s.lastSyncCall = System.currentTimeMillis();
                s.syncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Uses the application context rather than the caller's, so the task does
                        // not reference the caller's context.
                        s.sync(LannelorApplication.one().getApplicationContext());
                        return null;
                    }
                };
                // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                // waiting in the default serial queue.
                s.syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @WorkerThread
    private void sync(Context ctx) {
        boolean syncEntitlements = isAfterNow(INTERVAL_XS, LAST_SYNC_ENTITLEMENTS);
        boolean syncTracking = isAfterNow(INTERVAL_SM, LAST_SYNC_TRACKING);
        boolean syncCategories = isAfterNow(INTERVAL_MED, LAST_SYNC_CATEGORIES);
        boolean syncProducts = isAfterNow(INTERVAL_MED, LAST_SYNC_PRODUCTS);
        boolean syncBookmarks = isAfterNow(INTERVAL_MED, LAST_SYNC_BOOKMARKS);
        boolean syncHighlights = isAfterNow(INTERVAL_MED, LAST_SYNC_HIGHLIGHTS);

        // App content (entitlements, categories, products) goes to one service, which is also
        // asked to show a notification; user content goes to a second service.
        if (syncEntitlements || syncCategories || syncProducts) {
            Intent i = new Intent(ctx, AppContentService.class);
            i.putExtra("SYNC_ENTITLEMENTS", syncEntitlements);
            i.putExtra("SYNC_CATEGORIES", syncCategories);
            i.putExtra("SYNC_PRODUCTS", syncProducts);
            i.putExtra("SHOW_NOTIFICATION", true);
            ctx.startService(i);
        }

        if (syncTracking || syncHighlights || syncBookmarks) {
            Intent i = new Intent(ctx, UserContentService.class);
            i.putExtra("SYNC_TRACKING", syncTracking);
            i.putExtra("SYNC_BOOKMARKS", syncBookmarks);
            i.putExtra("SYNC_HIGHLIGHTS", syncHighlights);
            ctx.startService(i);
        }

        // Google prices are checked once a day, independently of the other flags.
        if (SyncUtil.isAfterNow(SyncUtil.INTERVAL_LG, SyncUtil.LAST_SYNC_GOOGLE_PRICE)) {
            Intent i = new Intent(ctx, PurchaseSyncService.class);
            i.putExtra("SYNC_PRICES", true);
            ctx.startService(i);
        }

        // Writes whatever the static timestamps hold at this moment, since this method never
        // changes them itself; a due price check alone does not trigger a save.
        if (syncEntitlements || syncCategories || syncProducts || syncTracking || syncHighlights || syncBookmarks) {
            saveSyncTimes();
        }

    }

    /* The app caches the last content sync times so it doesnt sync every time */
    private static boolean isAfterNow(Long interval, Long lastTime) {
        // True when never synced or when at least interval ms have passed. Example: with interval
        // 60,000 and lastTime 30,000 ms ago, 30,000 >= 60,000 is false; with lastTime -2 the
        // result is true without comparing.
        return (lastTime < 0 || (System.currentTimeMillis() - lastTime) >= interval);
    }

    /**
     * Keys match the field names so that loadSyncTimes can read them back; apply writes to disk
     * asynchronously.
     */
    public void saveSyncTimes(){
        Timber.d("Save sync times.");
        SharedPreferences.Editor edit = LannelorApplication.one().getPreferences().edit();
        edit.putLong("LAST_SYNC_CATEGORIES", LAST_SYNC_CATEGORIES);
        edit.putLong("LAST_SYNC_ENTITLEMENTS", LAST_SYNC_ENTITLEMENTS);
        edit.putLong("LAST_SYNC_PRODUCTS", LAST_SYNC_PRODUCTS);
        edit.putLong("LAST_SYNC_HIGHLIGHTS", LAST_SYNC_HIGHLIGHTS);
        edit.putLong("LAST_SYNC_TRACKING", LAST_SYNC_TRACKING);
        edit.putLong("LAST_SYNC_BOOKMARKS", LAST_SYNC_BOOKMARKS);
        edit.putLong("LAST_SYNC_GOOGLE_PRICE", LAST_SYNC_GOOGLE_PRICE);
        edit.apply();
    }

    /**
     * Each field's current value is used as the default, so a key missing from the preferences
     * leaves its field unchanged, at -2 on a fresh install.
     */
    public void loadSyncTimes() {
        Timber.d("Load sync times.");
        SharedPreferences prefs = LannelorApplication.one().getPreferences();
        LAST_SYNC_CATEGORIES = prefs.getLong("LAST_SYNC_CATEGORIES", LAST_SYNC_CATEGORIES);
        LAST_SYNC_ENTITLEMENTS = prefs.getLong("LAST_SYNC_ENTITLEMENTS", LAST_SYNC_ENTITLEMENTS);
        LAST_SYNC_PRODUCTS = prefs.getLong("LAST_SYNC_PRODUCTS", LAST_SYNC_PRODUCTS);
        LAST_SYNC_HIGHLIGHTS = prefs.getLong("LAST_SYNC_HIGHLIGHTS", LAST_SYNC_HIGHLIGHTS);
        LAST_SYNC_TRACKING = prefs.getLong("LAST_SYNC_TRACKING", LAST_SYNC_TRACKING);
        LAST_SYNC_BOOKMARKS = prefs.getLong("LAST_SYNC_BOOKMARKS", LAST_SYNC_BOOKMARKS);
        LAST_SYNC_GOOGLE_PRICE = prefs.getLong("LAST_SYNC_GOOGLE_PRICE", LAST_SYNC_GOOGLE_PRICE);
    }

    /**
     * Tapping the notification opens LannelorMainActivity through a task stack built with
     * TaskStackBuilder, and auto-cancel removes the notification on that tap.
     */
    public static void sendNotification(Context ctx) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.stat_snap_progress)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_appicon))
                        .setContentTitle(ctx.getString(R.string.APP_TITLE))
                        .setContentText(ctx.getString(R.string.notify_sync_summary))
                        .setSubText(ctx.getString(R.string.notify_sync_tap_to_view))
                        .setTicker(String.format(ctx.getString(R.string.notify_sync_ticker), ctx.getString(R.string.APP_TITLE)));

        // Creates an Intent for the Activity
        Intent resultIntent = new Intent(ctx, LannelorMainActivity.class);
        // The stack builder object will contain an artificial back stack for the started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        // Adds the back stack
        stackBuilder.addNextIntent(resultIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call.
        mBuilder.setContentIntent(resultPendingIntent);
        // Id 50 is shared with closeNotification, so a repeat call replaces the notification
        // already shown instead of adding another.
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(50, mBuilder.build());
    }

    public static void closeNotification(Context ctx){
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification that sendNotification posted under id 50; nothing happens when
        // none is showing.
        mNotificationManager.cancel(50);
    }
}
