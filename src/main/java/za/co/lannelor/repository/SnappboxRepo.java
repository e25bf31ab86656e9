/*
 * Loads a single SnappBox from the content provider with a caller-supplied filter and optional
 * sort order, and writes one back by its id.
 */
package za.co.lannelor.repository;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.provider.LannelorContract;

public class SnappboxRepo {
    @Nullable
    public static SnappBox findOneBy(@NonNull String selection, @Nullable String[] selectionArgs) {
        // Delegates with no sort order.
        return SnappboxRepo.findOneBy(selection, selectionArgs, null);
    }

    /**
     * Only the first row of the result is read, so the sort order decides which box wins when
     * several match; null when nothing matches or no cursor is returned.
     */
    @Nullable
    public static SnappBox findOneBy(
            @NonNull String selection,
            @Nullable String[] selectionArgs,
            @Nullable String sortOrder) {
        SnappBox snappBox = null;
        Context ctx = LannelorApplication.one().getApplicationContext();
        Cursor cursor = ctx.getContentResolver().query(LannelorContract.Snappboxes.buildSnappboxUri(), null, selection, selectionArgs, String.valueOf(sortOrder));
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                snappBox = LannelorContract.Snappboxes.fromCursor(cursor);
            }
            cursor.close();
        }
        return snappBox;
    }

    public static void update(SnappBox snappBox) {
        Context ctx = LannelorApplication.one().getApplicationContext();
        // Updates through the item URI built from the box's id, writing all of toValues' columns
        // with no extra selection.
        ctx.getContentResolver().update(LannelorContract.Snappboxes.buildSnappboxItemUri(snappBox.getId()), LannelorContract.Snappboxes.toValues(snappBox), null, null);
    }
}
