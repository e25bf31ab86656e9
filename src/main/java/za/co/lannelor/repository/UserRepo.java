/*
 * Stores and loads AuthCredentials as rows of the users provider keyed by USER_ID; save checks for
 * an existing row through findOneById to choose between update and insert.
 */
package za.co.lannelor.repository;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract;

public class UserRepo {
    /**
     * Null when the provider returns no cursor or no row for that user id; if several rows match,
     * the first is used.
     */
    @Nullable
    public static AuthCredentials findOneById(int userId) {
        AuthCredentials auth = null;

        Context ctx = LannelorApplication.one().getApplicationContext();
        Cursor cursor = ctx.getContentResolver().query(LannelorContract.Users.buildUsersUri(),
                null,
                "USER_ID = ?",
                new String[]{String.valueOf(userId)},
                null);

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                auth = LannelorContract.Users.fromCursor(cursor);
            }
            cursor.close();
        }

        return auth;
    }

    public static void save(AuthCredentials auth) {
        Context ctx = LannelorApplication.one().getApplicationContext();
        // Update the user if it already exists, otherwise create it.
        if (findOneById(auth.getUserId()) != null) {
            // The update selects by USER_ID rather than by row id, so every row with that user id
            // receives the same values.
            ctx.getContentResolver().update(
                    LannelorContract.Users.buildUsersUri(),
                    LannelorContract.Users.toValues(auth),
                    "USER_ID = ?",
                    new String[]{String.valueOf(auth.getUserId())});
        } else {
            ctx.getContentResolver().insert(
                    LannelorContract.Users.buildUsersUri(),
                    LannelorContract.Users.toValues(auth));
        }
    }
}
