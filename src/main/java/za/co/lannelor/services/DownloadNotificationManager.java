/*
 * Tracks completed-download notifications in memory, keyed by notification id, and posts each one
 * singly plus a group summary that lists every label. Delete intents route dismissals to
 * NotificationDismissedReceiver with the notification id. Dismissing an item drops it and
 * refreshes or cancels the summary, while dismissing the summary (id 884325) cancels every tracked
 * item. Item ids must therefore differ from 884325.
 */
package za.co.lannelor.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.LongSparseArray;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.receiver.NotificationDismissedReceiver;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.OpenReaderActivity;

public class DownloadNotificationManager {

  private final Context ctx;
  /**
   * LongSparseArray keeps its keys sorted, so the summary can list labels in id order.
   */
  private final LongSparseArray<DownloadNotification> notifications = new LongSparseArray<>();

  DownloadNotificationManager() {
    // The application context is held so the manager does not keep any activity alive.
    ctx = LannelorApplication.one().getApplicationContext();
  }

  public void show(DownloadNotification n) {
    // A notification with an existing id replaces the old entry; the summary is posted before the
    // item.
    notifications.put(n.id, n);
    showSummary();
    showSingle(n);
  }

  public void onUserDismissedNotification(int id) {
    // 884325 is the summary's notification id, used for posting, cancelling and its delete intent.
    if (id != 884325){
      notifications.remove(id);
      updateSummary();
    } else {
      // Summary was dismissed so clear all items
      final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
      // Entries are walked by index with keyAt, since the map is keyed by notification id.
      for (int i = 0; i < notifications.size(); i++) {
        final DownloadNotification n = notifications.get(notifications.keyAt(i));
        notificationManager.cancel(n.id);
      }

      notifications.clear();
    }
  }

  /**
   * The system notification is cancelled even if it is not tracked, but the summary is only
   * refreshed when a tracked entry was removed.
   */
  void clearNotification(int itemId) {
    NotificationManagerCompat.from(ctx).cancel(itemId);
    final DownloadNotification n = notifications.get(itemId, null);
    if (n != null) {
      notifications.remove(n.id);
      updateSummary();
    }
  }

  private void updateSummary() {
    // Once no items remain, the summary is cancelled rather than reposted with a count of zero.
    if (notifications.size() <= 0) {
      NotificationManagerCompat.from(ctx).cancel(884325);
    } else {
      showSummary();
    }
  }

  private void showSummary(){
    Timber.d("Showing notification summary %s", 884325);

    final Intent viewIntent = new Intent(ctx, BrowseActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
    stackBuilder.addNextIntentWithParentStack(viewIntent);

    int resId = R.string.notify_downloads_new_download;
    // The plural string is used for more than one item, and the count is passed as its format
    // argument.
    if (notifications.size() > 1) {
      resId = R.string.notify_downloads_new_downloads;
    }

    final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
    final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
            .setBigContentTitle(ctx.getString(resId, notifications.size()))
            .setSummaryText(ctx.getString(R.string.APP_TITLE));
    // Looping from the last index lists the highest ids first.
    for (int i = notifications.size() - 1; i >= 0; i--) {
      inboxStyle.addLine(notifications.get(notifications.keyAt(i)).label);
    }

    // The summary shares the items' group key and is flagged as group summary so the system
    // bundles them; its delete intent carries the summary id, which clears all items.
    final Notification summaryNotification = new NotificationCompat.Builder(ctx)
            .setContentTitle(ctx.getString(resId, notifications.size()))
            .setContentText(ctx.getString(R.string.notify_downloads_library_updated))
            .setStyle(inboxStyle)
            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
            .setSmallIcon(R.drawable.sys_snap_progress0)
            .setGroup("za.co.lannelor.getawaymagazine.download.notifications")
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
            .setDeleteIntent(newDismissedIntent(884325))
            .setNumber(notifications.size())
            .build();

    notificationManager.notify(884325, summaryNotification);
  }

  private void showSingle(DownloadNotification n) {
    Timber.d("Showing notification: %s", n.id);

    final Intent intent = new Intent(ctx, OpenReaderActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                      | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("id", n.itemId);
      intent.setData(n.uri);

    final TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
    stackBuilder.addNextIntentWithParentStack(intent);

    final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
    // The content intent uses n.id as its request code, so each item keeps its own PendingIntent
    // with its own uri and item id; FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
    final Notification notification = new NotificationCompat.Builder(ctx)
            .setContentTitle(n.label)
            .setContentText(ctx.getString(R.string.notify_downloads_download_complete))
            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
            .setDeleteIntent(newDismissedIntent(n.id))
            .setContentIntent(stackBuilder.getPendingIntent(n.id, PendingIntent.FLAG_UPDATE_CURRENT))
            .setSmallIcon(R.drawable.ic_file_download_white)
            .setAutoCancel(true)
            .setGroup("za.co.lannelor.getawaymagazine.download.notifications")
            .build();

    notificationManager.notify(n.id, notification);
  }

  @NonNull
  private PendingIntent newDismissedIntent(int requestCode) {
    // The notification id is both the broadcast request code, which keeps each delete intent
    // distinct, and the extra that the receiver reads back.
    final Intent intent = new Intent(ctx, NotificationDismissedReceiver.class);
    intent.putExtra("android.support.compat.notification.id", requestCode);
    return PendingIntent.getBroadcast(ctx, requestCode, intent, 0);
  }

  /**
   * Holds one notification: id is the system notification id, uri becomes the reader intent's
   * data, label is the title and summary line, and itemId is passed as the "id" extra.
   */
  static class DownloadNotification {
    final int id;
    final Uri uri;
    final String label;
    final long itemId;

    DownloadNotification(int id, Uri uri, String label, long itemId) {
      this.id = id;
      this.uri = uri;
      this.label = label;
      this.itemId = itemId;
    }
  }
}
