/*
 * Queries the user library through the content provider. findOneWhere and findAllWhere run
 * caller-supplied selections and map the first or every row; findOneByProductId and
 * findOneByProductIdAndNotRemoved narrow the lookup to the signed-in user, the latter also
 * excluding items whose entitlement is older than the last entitlement sync; findAllByUserId lists
 * a given user's items.
 */
package za.co.lannelor.repository;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.SyncUtil;

public class UserLibraryItemRepo {

    /**
     * An item is removed when its product's entitlement is older than the last entitlement sync
     * and not marked -2, as the provider's REMOVED column reads it.
     */
    @Nullable
    public static UserLibraryItem findOneByProductIdAndNotRemoved(long productId) {
        UserLibraryItem userLibraryItem;
        int userId = LannelorApplication.getAuthCredentials().getUserId();
        // The NOT EXISTS subquery joins products to entitlements on product name and user, so one
        // qualifying entitlement row is enough to hide the item, while items with no joined rows
        // are kept. The sync time is read from SyncUtil at call time and bound as a string.
        userLibraryItem = findOneWhere("PRODUCT_ID = ? AND USER_ID = ? AND NOT EXISTS (SELECT 1 FROM products"
                        + " INNER JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name AND entitlements.USER_ID = user_library.USER_ID)"
                        + " WHERE products._id = user_library.PRODUCT_ID AND entitlements._updated < ? AND entitlements._updated != -2)",
                new String[]{String.valueOf(productId), String.valueOf(userId), String.valueOf(SyncUtil.LAST_SYNC_ENTITLEMENTS)});

        return userLibraryItem;
    }

    /**
     * Returns null for a null cursor or no rows; only the first row is mapped, so the selection
     * should pin down a single item.
     */
    @Nullable
    public static UserLibraryItem findOneWhere(String selection, String[] selectionArgs) {
        UserLibraryItem userLibraryItem = null;

        Context ctx = LannelorApplication.one().getApplicationContext();
        Cursor cursor = ctx.getContentResolver().query(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(),
                null,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                userLibraryItem = LannelorContract.UserLibraryItems.fromCursor(cursor);
            }
            cursor.close();
        }

        return userLibraryItem;
    }

    /**
     * Never returns null: an empty list covers both a null cursor and no matches.
     */
    @NonNull
    public static List<UserLibraryItem> findAllWhere(String selection, String[] selectionArgs) {
        Context ctx = LannelorApplication.one().getApplicationContext();
        Cursor cursor = ctx.getContentResolver().query(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(), null,
                selection,
                selectionArgs,
                null);
        List<UserLibraryItem> userLibraryItems = new ArrayList<>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    userLibraryItems.add(LannelorContract.UserLibraryItems.fromCursor(cursor));
                }
            }
            cursor.close();
        }

        return userLibraryItems;
    }

    /**
     * Matches on product and the signed-in user without the removal check, so it can return items
     * that findOneByProductIdAndNotRemoved hides.
     */
    @Nullable
    public static UserLibraryItem findOneByProductId(long productId) {
        int userId = LannelorApplication.getAuthCredentials().getUserId();
        return findOneWhere("PRODUCT_ID = ? AND USER_ID = ?",
                new String[]{String.valueOf(productId), String.valueOf(userId)});
    }

    /**
     * Filters on the table-qualified user_library.USER_ID, unlike the other selections here, and
     * takes the user id as a parameter rather than from the credentials.
     */
    public static List<UserLibraryItem> findAllByUserId(int userId) {
        Context ctx = LannelorApplication.one().getApplicationContext();
        Cursor cursor = ctx.getContentResolver().query(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(),
                null,
                "user_library.USER_ID = ?",
                new String[]{String.valueOf(userId)},
                null);

        List<UserLibraryItem> userLibraryItems = new ArrayList<>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    userLibraryItems.add(LannelorContract.UserLibraryItems.fromCursor(cursor));
                }
            }
            cursor.close();
        }

        return userLibraryItems;
    }
}
