/*
 * Loads highlights from the content provider using the caller's selection and arguments, mapping
 * each row with the contract's fromCursor.
 */
package za.co.lannelor.repository;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.provider.LannelorContract;

public class HighlightRepo {
    public static List<Highlight> findBy(String where, String[] params) {
        List<Highlight> highlights = new ArrayList<>();

        Context c = LannelorApplication.one().getApplicationContext();

        Cursor cursor = c.getContentResolver().query(LannelorContract.Highlights.buildHighlightUri(), null, where, params, null);
        // A null cursor or zero rows gives an empty list rather than null. The cursor is closed
        // after all rows are read.
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Highlight highlight = LannelorContract.Highlights.fromCursor(cursor);
                    highlights.add(highlight);
                }
            }
            cursor.close();
        }
        return highlights;
    }

}
