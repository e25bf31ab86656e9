/*
 * Loads bookmarks from the app's content provider using a caller-supplied selection and arguments,
 * converting each cursor row into a Bookmark.
 */
package za.co.lannelor.repository;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.provider.LannelorContract;

public class BookmarkRepo {
    public static List<Bookmark> findBy(String where, String[] params) {
        List<Bookmark> bookmarks = new ArrayList<>();

        Context c = LannelorApplication.one().getApplicationContext();

        Cursor cursor = c.getContentResolver().query(LannelorContract.Bookmarks.buildBookmarksUri(), null, where, params, null);
        // A null cursor or zero rows yields an empty list, never null. moveToPosition(-1) rewinds
        // before the first row so the loop reads every row.
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Bookmark bookmark = LannelorContract.Bookmarks.fromCursor(cursor);
                    bookmarks.add(bookmark);
                }
            }
            cursor.close();
        }
        return bookmarks;
    }

}
