/*
 * Edits the note attached to one highlight. onCreate shows the highlighted text and loads any
 * existing note by the highlight's guid. It prefills the editor only on a fresh start. saveNote
 * makes sure the highlight and its location are stored, creates or updates the note, flags the
 * highlight as modified and returns it carrying the note text.
 */
package za.co.lannelor.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;
import java.util.UUID;

import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.NoteRepo;

/**
 * Writes the note of a highlight (extras "highlight" and "location"). A highlight that isn't
 * stored yet is stored with its location first. The highlight is returned as the result bundle
 * {type: "note", highlight}.
 */
public class ReaderNoteActivity extends AppCompatActivity {
    private Highlight highlight;
    private Location location;
    /**
     * Null while the highlight has no stored note; saveNote then creates it.
     */
    private Note note;
    private EditText noteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_note);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        highlight = (Highlight) getIntent().getSerializableExtra("highlight");
        location = (Location) getIntent().getSerializableExtra("location");
        noteText = (EditText) findViewById(R.id.note_text);

        ((TextView) findViewById(R.id.note_highlight_text)).setText(location.getText());
        note = NoteRepo.findOneByHighlightGuid(highlight.getGuid());
        // Skipped after recreation so the text the EditText restored isn't overwritten by the
        // stored note.
        if (note != null && savedInstanceState == null) {
            noteText.setText(note.getContent());
        }
        findViewById(R.id.note_save).setOnClickListener(v -> saveNote());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void saveNote() {
        // The highlight counts as stored when a row with its guid exists; only otherwise are its
        // location and highlight rows written.
        if (HighlightRepo.findBy("id = ?", new String[]{highlight.getGuid()}).isEmpty()) {
            // An existing location guid is kept, so the highlight points at that location; a new
            // one is made only when it is missing.
            if (location.getGuid() == null) {
                location.setGuid(UUID.randomUUID().toString());
            }
            // The link is set before the highlight is inserted so the stored row refers to the
            // location just written.
            highlight.setLocationId(location.getGuid());
            getContentResolver().insert(LannelorContract.Locations.buildLocationUri(), LannelorContract.Locations.toValues(location));
            getContentResolver().insert(LannelorContract.Highlights.buildHighlightUri(), LannelorContract.Highlights.toValues(highlight));
        }

        // A new note takes a fresh guid and the highlight's user id.
        if (note == null) {
            note = new Note();
            note.setGuid(UUID.randomUUID().toString());
            note.setHighlightId(highlight.getGuid());
            note.setUserId(highlight.getUserId());
        }
        note.setContent(noteText.getText().toString());
        note.setUpdatedDate(new Date());
        // Insert is used whether the note is new or loaded; a loaded note keeps its original guid.
        getContentResolver().insert(LannelorContract.Notes.buildNoteUri(), LannelorContract.Notes.toValues(note));

        // The note goes to the server with its highlight, so the highlight is marked for the next sync.
        final ContentValues values = new ContentValues();
        values.put("modified", true);
        getContentResolver().update(LannelorContract.Highlights.buildHighlightUri(), values, "id = ?",
                new String[]{highlight.getGuid()});

        // The returned highlight carries the note text just saved.
        highlight.setNote(note.getContent());
        final Bundle args = new Bundle();
        args.putSerializable("type", "note");
        args.putSerializable("highlight", highlight);
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("result", args);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
