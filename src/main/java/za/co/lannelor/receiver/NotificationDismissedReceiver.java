/*
 * Handles the broadcast for a dismissed notification and passes its id on to the download
 * service's notification manager.
 */
package za.co.lannelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import za.co.lannelor.services.DownloadService;

/**
 * Tells the download notifications which one the user swiped away.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When this extra is absent, 0 is passed on.
        int id = intent.getIntExtra("android.support.compat.notification.id", 0);
        DownloadService.one().getDownloadNotificationManager().onUserDismissedNotification(id);
    }
}
