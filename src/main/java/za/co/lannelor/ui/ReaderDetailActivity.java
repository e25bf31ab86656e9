/*
 * Builds the reader's contents screen. The table-of-contents fragment is added once, and the
 * annotation list is filled off the main thread. loadEntries reads bookmarks through BookmarkRepo
 * and highlights through a location query, both filtered by the product's entity id and the
 * signed-in user, excluding deleted rows, and turns each into an Entry carrying a Location. The
 * adapter draws the entries, and a tap hands the entry to onEntrySelected.
 */
package za.co.lannelor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.ui.widget.AnnotationIcon;

/**
 * The contents screen of a reader: the table of contents (ReaderTocFragment) above the user's
 * bookmarks and highlights with their notes. The chosen entry goes back to the reader as the
 * result bundle {type, result: Location}.
 */
public class ReaderDetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // All three extras are passed on to the contents fragment; only the product is also used
        // here, for the annotation queries.
        final Product product = (Product) getIntent().getSerializableExtra("product");
        final UserLibraryItem item = (UserLibraryItem) getIntent().getSerializableExtra("libraryItem");
        final LicenceKey licenceKey = (LicenceKey) getIntent().getSerializableExtra("licenceKey");

        // On recreation the fragment manager restores the existing fragment, so it is added only
        // on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.toc_container, ReaderTocFragment.newInstance(product, item, licenceKey))
                    .commit();
        }

        final ListView annotationList = (ListView) findViewById(R.id.annotation_list);
        // The queries run on the shared executor; the adapter is set back on the UI thread.
        LannelorApplication.mExecutor.execute(() -> {
            final List<Entry> entries = loadEntries(product);
            runOnUiThread(() -> annotationList.setAdapter(new EntryAdapter(this, entries)));
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The user's bookmarks of the product, then its highlights, each with where it points to.
     */
    private List<Entry> loadEntries(Product product) {
        // Both queries bind the same two arguments in this order: the product's entity id, then
        // the user id.
        final String[] args = {String.valueOf(product.getEntityId()),
                String.valueOf(LannelorApplication.getAuthCredentials().getUserId())};
        final List<Entry> entries = new ArrayList<>();

        // Bookmarks come first, in the order BookmarkRepo returns them; highlights follow in
        // creation order.
        for (Bookmark bookmark : BookmarkRepo.findBy("ASSET_ID = ? AND _user_id = ? AND deleted = 0", args)) {
            final Location location = new Location();
            location.setPage(bookmark.getPage());
            location.setFile(bookmark.getFile());
            // A bookmark's stored position becomes the location's CFI; its location gets no
            // separate position or text.
            location.setCfi(bookmark.getPosition());
            // Bookmarks have no note or colour, so their rows show no icon.
            entries.add(new Entry("bookmark", bookmark.getLabel(), null, null, location));
        }

        // try-with-resources closes the cursor. The null check in the loop covers a query that
        // returns no cursor; the close is then skipped.
        try (Cursor c = getContentResolver().query(LannelorContract.Highlights.buildHighlightLocationUri(), null,
                "highlight.asset_id = ? AND highlight._user_id = ? AND highlight.deleted = 0", args,
                "highlight.createdDate ASC")) {
            while (c != null && c.moveToNext()) {
                final Location location = new Location();
                location.setPage(c.getInt(c.getColumnIndexOrThrow("page")));
                location.setFile(c.getString(c.getColumnIndexOrThrow("file")));
                location.setCfi(c.getString(c.getColumnIndexOrThrow("cfi")));
                location.setPosition(c.getString(c.getColumnIndexOrThrow("position")));
                location.setText(c.getString(c.getColumnIndexOrThrow("text")));
                // A highlight's label is its highlighted text; its note comes from the content
                // column returned with the location columns.
                entries.add(new Entry("highlight", location.getText(), c.getString(c.getColumnIndexOrThrow("content")),
                        c.getString(c.getColumnIndexOrThrow("color")), location));
            }
        }
        return entries;
    }

    private void onEntrySelected(Entry entry) {
        final Bundle args = new Bundle();
        // type is either "bookmark" or "highlight", matching the Entry that was tapped.
        args.putSerializable("type", entry.type);
        args.putSerializable("result", entry.location);
        final Intent returnIntent = new Intent();
        // The bundle sits under a "result" extra, with the location again under a "result" key
        // inside it.
        returnIntent.putExtra("result", args);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * One row of the list; note and color are null for bookmarks, and a null color hides the icon.
     */
    private static class Entry {
        final String type;
        final String label;
        final String note;
        final String color;
        final Location location;

        Entry(String type, String label, String note, String color, Location location) {
            this.type = type;
            this.label = label;
            this.note = note;
            this.color = color;
            this.location = location;
        }
    }

    private class EntryAdapter extends ArrayAdapter<Entry> {
        EntryAdapter(Context context, List<Entry> entries) {
            super(context, 0, entries);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Rows are reused when offered; every view below is set again, so a reused row never
            // keeps another entry's icon, note or click listener.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.reader_annotation_item, parent, false);
            }
            final Entry entry = getItem(position);
            final AnnotationIcon icon = (AnnotationIcon) convertView.findViewById(R.id.annotation_icon);
            final TextView note = (TextView) convertView.findViewById(R.id.annotation_note);

            // INVISIBLE rather than GONE keeps the icon's space, so labels of bookmark and
            // highlight rows line up.
            icon.setVisibility(entry.color == null ? View.INVISIBLE : View.VISIBLE);
            icon.setColorString(entry.color);
            ((TextView) convertView.findViewById(R.id.annotation_label)).setText(entry.label);
            // A null or empty note removes the note view from the row entirely.
            note.setVisibility(TextUtils.isEmpty(entry.note) ? View.GONE : View.VISIBLE);
            note.setText(entry.note);
            convertView.setOnClickListener(v -> onEntrySelected(entry));
            return convertView;
        }
    }
}
