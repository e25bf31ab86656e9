/*
 * Fetches the note attached to a highlight by querying the notes provider on its highlight_id
 * column, keeping only the first matching row.
 */
package za.co.lannelor.repository;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Note;
import za.co.lannelor.provider.LannelorContract;

public class NoteRepo {
    /**
     * Null when no cursor comes back or nothing matches; if a highlight has several notes, only
     * the one the provider returns first is used.
     */
    @Nullable
    public static Note findOneByHighlightGuid(String guid) {
        Note note = null;
        Context ctx = LannelorApplication.one().getApplicationContext();
        Cursor cursor = ctx.getContentResolver().query(LannelorContract.Notes.buildNoteUri(), null,
                "highlight_id = ?", new String[] {guid}, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                note = LannelorContract.Notes.fromCursor(cursor);
            }
            cursor.close();
        }
        return note;
    }
}
