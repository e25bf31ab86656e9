/*
 * Collects a user's tracking rows still waiting to be synced and later stamps them as synced.
 * findByUserIdAndUpdated selects rows whose _updated is -2 or not positive; once those are sent,
 * updateTrackingSynced sets _updated to the current time on the same selection, capped at the
 * highest synced id.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Tracking;
import za.co.lannelor.provider.LannelorContract;

public class TrackingRepo {

    public static List<Tracking> findByUserIdAndUpdated(int userId) {

        List<Tracking> trackings = new ArrayList<>();
        ContentResolver cr = LannelorApplication.one().getContentResolver();
        // A row leaves this selection once _updated holds a positive timestamp; the result is an
        // empty list, never null, when nothing matches.
        Cursor cursor = cr.query(LannelorContract.Trackings.buildTrackingUri(), null,
                "_user_id = ? AND (_updated = ? OR _updated <= 0)",
                new String[] {String.valueOf(userId), String.valueOf(-2L)}, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    trackings.add(LannelorContract.Trackings.fromCursor(cursor));
                }
            }
            cursor.close();
        }

        return trackings;
    }

    public static void updateTrackingSynced(int userId, List<Tracking> synced) {
        ContentValues contentValue = new ContentValues();
        // Epoch milliseconds, which are positive, so the updated rows no longer match the pending
        // selection.
        contentValue.put("_updated", new Date().getTime());
        long lastId = 0;
        // Highest id in the list; an empty list leaves 0, so the update then touches only rows
        // with id 0 or lower.
        for (Tracking tracking : synced) lastId = Math.max(lastId, tracking.getId());

        ContentResolver cr = LannelorApplication.one().getContentResolver();
        // Uses the selection of findByUserIdAndUpdated up to the last row that was synced; rows
        // added after that read have higher ids and are left for the next sync.
        cr.update(LannelorContract.Trackings.buildTrackingUri(),
                contentValue,
                "_user_id = ? AND (_updated = ? OR _updated <= 0) AND _id <= ?",
                new String[] {String.valueOf(userId), String.valueOf(-2L), String.valueOf(lastId)});
    }
}
