/*
 * Robolectric tests that drive the PDF reader screen as a user would, each starting from a fresh
 * process with a signed-in user. A test first calls download() to record product 102 with a PDF
 * file, then starts the reader with startReader() or openReader(), which fill productId and
 * readerController. Page turns and selections go through touch events dispatched on the PDF view,
 * and menu actions through the shadow activity. A screen the reader starts for a result must go
 * through startedForResult(), which stores the request and pauses the reader, and then through
 * returnResult(), which passes the result back with that request and resumes the reader.
 */
package za.co.lannelor.pdfreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pdftron.pdf.Annot;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.TextSearch;
import com.pdftron.pdf.TextSearchResult;
import com.pdftron.pdf.tools.ToolManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import za.co.lannelor.Downloads;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.TestHost;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Product;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.pdf.PdfTocListAdapter;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.search.ProductFileSearchResult;
import za.co.lannelor.ui.ReaderDetailActivity;
import za.co.lannelor.ui.ReaderNoteActivity;
import za.co.lannelor.ui.ReaderPdfActivity;
import za.co.lannelor.ui.ReaderSearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a downloaded PDF and reading it: pages, position, contents, search, bookmarks and
 * highlights with notes, each from where a user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PdfReaderTest {
    /**
     * Application instance for this test, used to resolve string resources and to reach the
     * content resolver.
     */
    private LannelorApplication app;
    /**
     * Set by download(); startReader() opens the reader for this id, so a test must download
     * before it starts the reader.
     */
    private long productId;
    /**
     * Set by startReader(); startedForResult() and returnResult() pause and resume the reader
     * through it, so they only work for a reader started that way.
     */
    private ActivityController<ReaderPdfActivity> readerController;
    /** The reader's last request for a result. */
    private Intent request;

    /**
     * Takes the application instance only after the new process has been set up and the user
     * signed in.
     */
    @Before
    public void setUp() {
        TestHost.newProcess();
        Downloads.signIn();
        app = LannelorApplication.one();
    }

    /**
     * The screens close and the services and background work they started finish before the next
     * test starts: a query still running after the test would register a provider for this test's
     * database, which the next test would then use. Closing a reader cancels the highlights load
     * its return to the front restarted.
     */
    @After
    public void tearDown() {
        TestHost.finish();
    }

    /**
     * The entity id 102 is fixed here, and the tests later look up bookmarks and highlights by
     * asset id "102", so the two values must stay the same.
     */
    private void download(File file, boolean encrypted) {
        productId = Downloads.download(102, "Karoo Atlas", Product.DOCUMENT_TYPE.PDF, file, encrypted);
    }

    /**
     * Copies the bundled karoo-atlas.pdf into the download for entity 102 and returns the copy, so
     * a test can also count open handles on that file.
     */
    private File downloadedAtlas() throws Exception {
        return Downloads.copy("karoo-atlas.pdf", 102);
    }

    private ReaderPdfActivity startReader() {
        // Returns as soon as the reader is started, without waiting for the document, so a test
        // that expects opening to fail can call it directly.
        readerController = TestHost.opened(Downloads.openReader(productId, ReaderPdfActivity.class));
        return readerController.get();
    }

    private ReaderPdfActivity openReader() {
        ReaderPdfActivity reader = startReader();
        // Waits for the view to have a width as well as a document, because edge taps and
        // page-to-screen conversions use the view's size; it gives up after 30000 ms.
        TestHost.waitFor("the document", 30000, () -> view(reader).getDoc() != null && view(reader).getWidth() > 0);
        return reader;
    }

    private static PDFViewCtrl view(Activity reader) {
        return reader.findViewById(R.id.pdf_view_ctrl);
    }

    /**
     * Sends a down and an up event at the same time and point, which the view handles as a tap
     * with no movement.
     */
    private static void tap(View view, double x, double y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (float) x, (float) y, 0));
        // Runs the main looper once so the tap has been handled before the caller asserts on the
        // view.
        TestHost.runOnce();
    }

    private static void tapEdge(Activity reader, boolean right) {
        PDFViewCtrl view = view(reader);
        // Taps 5 pixels inside the chosen edge at half the height; for a view 1000 pixels wide, a
        // right-edge tap lands at x = 995.
        tap(view, right ? view.getWidth() - 5 : 5, view.getHeight() / 2.0);
    }

    /** Starts the screen the reader asked for a result over the reader, as the system does. */
    private <T extends Activity> T startedForResult(Activity reader, Class<T> cls) {
        // peekNextStartedActivityForResult() leaves the intent in the queue; its request is kept
        // so that returnResult() can hand the result back against it.
        request = shadowOf(reader).peekNextStartedActivityForResult().intent;
        // Pauses the reader, as the system does when another screen comes over it.
        readerController.pause();
        return Downloads.startedForResult(reader, cls);
    }

    /** Hands a finished screen's result back to the reader, which comes back to the front. */
    private void returnResult(Activity reader, Activity screen) {
        // Relies on request from the startedForResult() call made earlier in the same test.
        Downloads.returnResult(reader, screen, request);
        readerController.resume();
    }

    @Test
    public void opensAtFirstPageTurnsPagesAtTheEdgesAndKeepsThePosition() throws Exception {
        download(downloadedAtlas(), false);
        ReaderPdfActivity reader = openReader();
        assertEquals(1, view(reader).getCurrentPage());

        // The taps go right, right, right, then left: pages 1 → 2 → 3 → 4 → 3.
        tapEdge(reader, true);
        tapEdge(reader, true);
        tapEdge(reader, true);
        tapEdge(reader, false);
        assertEquals(3, view(reader).getCurrentPage());
        // A tap in the middle of the page does not turn it.
        tap(view(reader), view(reader).getWidth() / 2.0, view(reader).getHeight() / 2.0);
        assertEquals(3, view(reader).getCurrentPage());

        reader.onBackPressed();
        assertTrue(reader.isFinishing());

        // Opening the same download again returns to page 3, the page the reader was left on.
        assertEquals(3, view(openReader()).getCurrentPage());
    }

    /** How many times the process holds the file open. */
    private static int openHandles(File file) throws Exception {
        int n = 0;
        // Counts the entries under /proc/self/fd whose canonical path is this file's path, which
        // is one per open descriptor.
        for (File fd : new File("/proc/self/fd").listFiles()) if (fd.getCanonicalPath().equals(file.getCanonicalPath())) n++;
        return n;
    }

    @Test
    public void contentsListTheOutlineWithItsLevelsAndGoToTheChosenEntry() throws Exception {
        File atlas = downloadedAtlas();
        download(atlas, false);
        ReaderPdfActivity reader = openReader();
        // Measured after the reader has opened the document, so the reader's own handles are part
        // of the baseline.
        int held = openHandles(atlas);

        shadowOf(reader).clickMenuItem(com.pdftron.pdf.tools.R.id.contents);
        ReaderDetailActivity contents = startedForResult(reader, ReaderDetailActivity.class);
        RecyclerView toc = contents.findViewById(R.id.toc_list);
        // Waits until all six outline rows are laid out before reading them by adapter position.
        TestHost.waitFor("the contents", 30000, () -> toc.getChildCount() == 6);

        String[] titles = {"Part One: The Plains", "Karoo Atlas", "Roads and Passes", "Part Two: Beyond", "Night Skies", "Towns"};
        // levels and pages line up index by index with titles; for example "Night Skies" at index
        // 4 is level 1 on page 3.
        int[] levels = {0, 1, 1, 0, 1, 1};
        int[] pages = {1, 1, 2, 3, 3, 4};
        PdfTocListAdapter adapter = (PdfTocListAdapter) toc.getAdapter();
        TextView first = (TextView) toc.findViewHolderForAdapterPosition(0).itemView;
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) toc.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], row.getText().toString());
            assertEquals(levels[i], adapter.getItem(i).getLevel());
            assertEquals(pages[i], adapter.getItem(i).getItem().getPage());
            // The row's left padding is the first row's padding times level + 1, and the first row
            // is level 0. With a 16 px unit, a level-1 row gets 32 px.
            assertEquals(first.getPaddingLeft() * (levels[i] + 1), row.getPaddingLeft());
        }
        // The contents read the outline from a document of their own, which they close again.
        assertEquals(held, openHandles(atlas));

        // Position 4 is "Night Skies" on page 3, so the reader must end up on page 3.
        toc.findViewHolderForAdapterPosition(4).itemView.performClick();
        returnResult(reader, contents);
        assertEquals(3, view(reader).getCurrentPage());
    }

    @Test
    public void searchListsEachPageWithItsExcerptAndGoesToTheChosenOne() throws Exception {
        download(downloadedAtlas(), false);
        ReaderPdfActivity reader = openReader();

        shadowOf(reader).clickMenuItem(com.pdftron.pdf.tools.R.id.search);
        ReaderSearchActivity search = startedForResult(reader, ReaderSearchActivity.class);
        Toolbar bar = search.findViewById(R.id.app_bar);
        // Waits until the search action has been inflated into the toolbar's menu, because the
        // field is taken from it.
        TestHost.waitFor("the search field", 5000, () -> bar.getMenu().findItem(R.id.search_action) != null);
        SearchView field = (SearchView) bar.getMenu().findItem(R.id.search_action).getActionView();
        TextView status = search.findViewById(R.id.result_summary_text);
        ListView results = search.findViewById(R.id.results);

        // Passing true submits the query; the progress view turning GONE marks the search as
        // finished.
        field.setQuery("zebra", true);
        TestHost.waitFor("the search", 30000, () -> search.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        // Builds the expected summary by putting the count in place of %d in the resource text.
        assertEquals(app.getString(R.string.search_status_completed).replace("%d", "0"), status.getText().toString());
        assertEquals(0, results.getAdapter().getCount());

        field.setQuery("waterhole", true);
        TestHost.waitFor("the search", 30000, () -> search.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        ListAdapter adapter = results.getAdapter();
        assertEquals(3, adapter.getCount());
        // One result per page, from 1 to 3, each labelled with its page and holding exactly one
        // excerpt.
        for (int i = 0; i < 3; i++) {
            ProductFileSearchResult result = (ProductFileSearchResult) adapter.getItem(i);
            assertEquals(i + 1, result.getPage());
            assertEquals("Page: " + (i + 1), result.getLabel());
            assertEquals(1, result.getSummary().size());
        }
        assertEquals(app.getString(R.string.search_status_completed).replace("%d", "3"), status.getText().toString());

        // Builds the row for index 1 (page 2) from the adapter directly; clicking its first
        // excerpt sends page 2 back to the reader.
        View row = adapter.getView(1, null, results);
        ViewGroup summaries = row.findViewById(R.id.list_view);
        TextView excerpt = summaries.getChildAt(0).findViewById(R.id.summary);
        assertTrue(excerpt.getText().toString().contains("Stop at the waterhole below the summit"));
        summaries.getChildAt(0).performClick();

        returnResult(reader, search);
        assertEquals(2, view(reader).getCurrentPage());
    }

    @Test
    public void bookmarkTheCurrentPageThenGoBackToItFromTheContents() throws Exception {
        download(downloadedAtlas(), false);
        ReaderPdfActivity reader = openReader();
        // Two right-edge taps move the reader from page 1 to page 3, the page the bookmark is then
        // made on.
        tapEdge(reader, true);
        tapEdge(reader, true);

        shadowOf(reader).clickMenuItem(com.pdftron.pdf.tools.R.id.add_bookmark);
        assertEquals(app.getString(R.string.notification_bookmark_created), ShadowToast.getTextOfLatestToast());
        List<Bookmark> bookmarks = BookmarkRepo.findBy("ASSET_ID = ?", new String[]{"102"});
        assertEquals(1, bookmarks.size());
        assertEquals(3, bookmarks.get(0).getPage());
        // The stored bookmark is flagged as modified.
        assertTrue(bookmarks.get(0).isModified());

        // Goes back to page 1 first, so that landing on page 3 shows that the bookmark entry moved
        // the reader.
        tapEdge(reader, false);
        tapEdge(reader, false);
        assertEquals(1, view(reader).getCurrentPage());
        shadowOf(reader).clickMenuItem(com.pdftron.pdf.tools.R.id.contents);
        ReaderDetailActivity contents = startedForResult(reader, ReaderDetailActivity.class);
        ListView annotations = contents.findViewById(R.id.annotation_list);
        TestHost.waitFor("the bookmarks", 30000, () -> annotations.getChildCount() == 1);

        View entry = annotations.getChildAt(0);
        assertEquals(app.getString(com.pdftron.pdf.tools.R.string.bookmark_label_page, 3),
                ((TextView) entry.findViewById(R.id.annotation_label)).getText().toString());
        entry.performClick();
        returnResult(reader, contents);
        assertEquals(3, view(reader).getCurrentPage());
    }

    /** The highlight annotation the reader drew on page 1 for the stored highlight, or null. */
    private static Annot drawnHighlight(Activity reader) throws Exception {
        return drawnHighlight(reader, null);
    }

    /** The one drawn for the stored highlight of the given text (any when null), or null. */
    private static Annot drawnHighlight(Activity reader, String text) throws Exception {
        Page page = view(reader).getDoc().getPage(1);
        for (int i = 0; i < page.getNumAnnots(); i++) {
            Annot annot = page.getAnnot(i);
            if (annot.getType() == Annot.e_Highlight && annot.getSDFObj().findObj("highlightId") != null
                    && (text == null || text.equals(annot.getSDFObj().findObj("sel").getName()))) return annot;
        }
        return null;
    }

    private static void tapHighlight(Activity reader) throws Exception {
        tapHighlight(reader, null);
    }

    private static void tapHighlight(Activity reader, String text) throws Exception {
        // Highlights are drawn some time after they are stored, so this polls; an exception while
        // reading the page counts as not drawn yet.
        TestHost.waitFor("the highlight drawn", 30000, () -> {
            try {
                return drawnHighlight(reader, text) != null;
            } catch (Exception e) {
                return false;
            }
        });
        // The quads entry is comma-separated numbers. The average of values 0 and 4, and of values
        // 1 and 5, gives the centre point of the first quad, which is converted from page-1
        // coordinates to screen coordinates and tapped.
        String[] quads = drawnHighlight(reader, text).getSDFObj().findObj("quads").getName().split(",");
        double[] at = view(reader).convPagePtToScreenPt((Double.parseDouble(quads[0]) + Double.parseDouble(quads[4])) / 2,
                (Double.parseDouble(quads[1]) + Double.parseDouble(quads[5])) / 2, 1);
        tap(view(reader), at[0], at[1]);
        // The remove button being visible shows that the tap selected the highlight.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.cab_btn_highlight_remove).getVisibility());
    }

    @Test
    public void highlightASelectionRecolourItAddANoteAndRemoveIt() throws Exception {
        download(downloadedAtlas(), false);
        ReaderPdfActivity reader = openReader();

        TextSearch textSearch = new TextSearch();
        // Finds the phrase and selects its highlights as a user selection would, which brings up
        // the action bar.
        textSearch.begin(view(reader).getDoc(), "springbok at dusk", 96, -1, -1);
        TextSearchResult hit = textSearch.run();
        view(reader).selectByHighlights(hit.getHighlights());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.cab).getVisibility());
        // The bar's buttons show pictures that carry their words, not bare shapes.
        for (int button : new int[]{R.id.cab_btn_highlight, R.id.cab_btn_highlight_remove, R.id.cab_btn_note, R.id.cab_btn_search}) {
            assertTrue(((ImageView) reader.findViewById(button)).getDrawable() instanceof BitmapDrawable);
        }
        // Choosing a colour stores the highlight; colour 2 is saved as "8BC34A" with updated set
        // to -2.
        TestHost.click(reader, R.id.cab_color2);
        Highlight highlight = Downloads.storedHighlight(102);
        assertEquals("8BC34A", highlight.getColor());
        assertEquals(-2, highlight.getUpdated());

        // Each later action first taps the highlight again so that it is selected.
        tapHighlight(reader);
        TestHost.click(reader, R.id.cab_color3);
        assertEquals("4FC3F7", Downloads.storedHighlight(102).getColor());

        tapHighlight(reader);
        TestHost.click(reader, R.id.cab_btn_note);
        ReaderNoteActivity note = startedForResult(reader, ReaderNoteActivity.class);
        assertEquals("springbok at dusk", ((TextView) note.findViewById(R.id.note_highlight_text)).getText().toString());
        ((EditText) note.findViewById(R.id.note_text)).setText("Best at sunset");
        TestHost.click(note, R.id.note_save);
        returnResult(reader, note);
        // The note is found by the guid read before the colour changes, so the recolour kept the
        // same guid.
        assertEquals("Best at sunset", NoteRepo.findOneByHighlightGuid(highlight.getGuid()).getContent());
        assertTrue(Downloads.storedHighlight(102).isModified());

        tapHighlight(reader);
        TestHost.click(reader, R.id.cab_btn_highlight_remove);
        assertTrue(Downloads.storedHighlight(102).isDeleted());
        // After removal, the stored row is only flagged as deleted; the drawn annotation goes away
        // later, so this polls for it.
        TestHost.waitFor("the highlight gone", 30000, () -> {
            try {
                return drawnHighlight(reader) == null;
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(reader.findViewById(R.id.cab).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theRecolouredHighlightStaysSelectedAmongOthersOnItsPage() throws Exception {
        download(downloadedAtlas(), false);
        ReaderPdfActivity reader = openReader();
        // Puts two highlights on page 1, both in colour 2, so the recoloured one has to be picked
        // out from the other.
        for (String words : new String[]{"Great Karoo", "springbok at dusk"}) {
            TextSearch textSearch = new TextSearch();
            textSearch.begin(view(reader).getDoc(), words, 96, -1, -1);
            view(reader).selectByHighlights(textSearch.run().getHighlights());
            TestHost.click(reader, R.id.cab_color2);
        }

        tapHighlight(reader, "springbok at dusk");
        TestHost.click(reader, R.id.cab_color3);
        TestHost.waitFor("the recoloured highlight drawn", 30000, () -> {
            try {
                return drawnHighlight(reader, "springbok at dusk").getSDFObj().findObj("color").getName().equals("4FC3F7");
            } catch (Exception e) {
                return false;
            }
        });
        // Reads private fields by reflection to get the annotation the current tool holds. After
        // the recolour it must still be the "springbok at dusk" highlight.
        ToolManager tools = ReflectionHelpers.getField(view(reader), "mToolManager");
        Annot selected = ReflectionHelpers.getField(tools.getTool(), "mAnnot");
        assertEquals("springbok at dusk", selected.getSDFObj().findObj("sel").getName());
    }

    @Test
    public void anItemThatCannotBeOpenedSaysWhy() throws Exception {
        // Asks to open item 99, which this test never downloaded. It must show the error toast and
        // start no screen.
        Downloads.open(99);
        TestHost.waitFor("the lookup", 30000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.error_reader_opening_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Records the download with the file from Downloads.file(102) instead of the copied atlas,
        // so the reader shows an error dialog rather than a document.
        download(Downloads.file(102), false);
        ReaderPdfActivity reader = startReader();
        TestHost.waitFor("the error", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_reader_opening_item), shadowOf(dialog).getMessage().toString());
        // The neutral button closes the reader.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestHost.waitFor("the reader to close", 5000, reader::isFinishing);
    }

    @Test
    public void aNoteOnANewSelectionStoresTheHighlightFirstAndOnlyTheOwnerRemovesOne() throws Exception {
        download(downloadedAtlas(), false);
        ReaderPdfActivity reader = openReader();
        TextSearch textSearch = new TextSearch();
        textSearch.begin(view(reader).getDoc(), "springbok at dusk", 96, -1, -1);
        view(reader).selectByHighlights(textSearch.run().getHighlights());
        TestHost.click(reader, R.id.cab_btn_note);
        // getNextStartedActivityForResult() takes the intent out of the queue. Its highlight extra
        // has the stored highlight's guid, which shows the highlight was stored before the note
        // screen was started.
        Intent note = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(ReaderNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(Downloads.storedHighlight(102).getGuid(), ((Highlight) note.getSerializableExtra("highlight")).getGuid());

        // The update has no selection, so every stored highlight gets user_id "7".
        ContentValues shared = new ContentValues();
        shared.put("user_id", "7");
        app.getContentResolver().update(LannelorContract.Highlights.buildHighlightUri(), shared, null, null);
        // Pausing and resuming makes the reader load the highlights again, now with the changed
        // user_id, before the highlight is tapped.
        readerController.pause().resume();
        tapHighlight(reader);
        TestHost.click(reader, R.id.cab_btn_highlight_remove);
        assertEquals(app.getString(R.string.you_do_not_own_annotation), ShadowToast.getTextOfLatestToast());
        assertFalse(Downloads.storedHighlight(102).isDeleted());
    }
}
