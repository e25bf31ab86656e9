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

public class UserLibraryItemRepo {

    @Nullable
    public static UserLibraryItem findOneByProductIdAndNotRemoved(long productId) {
        UserLibraryItem userLibraryItem;
        int userId = LannelorApplication.getAuthCredentials().getUserId();
        userLibraryItem = findOneWhere("PRODUCT_ID = ? AND USER_ID = ?",
                new String[]{String.valueOf(productId), String.valueOf(userId)});

        return userLibraryItem;
    }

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
                // Resets to before the first row so the loop reads every row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    userLibraryItems.add(LannelorContract.UserLibraryItems.fromCursor(cursor));
                }
            }
            cursor.close();
        }

        return userLibraryItems;
    }

    @Nullable
    public static UserLibraryItem findOneByProductId(long productId) {
        UserLibraryItem userLibraryItem;
        int userId = LannelorApplication.getAuthCredentials().getUserId();
        userLibraryItem = findOneWhere("PRODUCT_ID = ? AND USER_ID = ?",
                new String[]{String.valueOf(productId), String.valueOf(userId)});

        return userLibraryItem;
    }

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
