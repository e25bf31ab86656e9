/*
 * Looks up the stored licence key for a user and entity pair in the content provider, returning
 * null when no row matches.
 */
package za.co.lannelor.repository;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.provider.LannelorContract;

public class LicenceKeyRepo {

    @Nullable public static LicenceKey findOneByUserIdAndEntityId(int userId, int entityId) {
        LicenceKey key = null;
        Context c = LannelorApplication.one().getApplicationContext();

        Cursor cursor = c.getContentResolver().query(LannelorContract.LicenceKeys.buildLicenceKeysUri(), null,
                "USER_ID = ? AND ENTITY_ID = ?", new String[]{String.valueOf(userId), String.valueOf(entityId)}, null);
        if(cursor != null) {
            // Both ids are bound as string selection arguments; if several rows match, only the
            // first is converted.
            if(cursor.getCount() > 0 && cursor.moveToFirst()) key = LannelorContract.LicenceKeys.fromCursor(cursor);
            cursor.close();
        }
        return key;
    }

}
