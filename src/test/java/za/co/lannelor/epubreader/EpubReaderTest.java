/*
 * Each test downloads a served book, opens its reader activity and then drives it from both sides.
 * loadRendererPage fetches reader.html and its scripts from the reader's local server, fires
 * onPageFinished and parses the openBook JSON out of the javascript: URL. showSpineItem and page
 * then report pagination, content loads, taps and highlights back through LauncherUI. Every check
 * of what the reader did reads the last URL loaded into the web view, because that is where each
 * script the reader runs ends up. Each opened reader is kept so tearDown can close it and wait for
 * its port to be released.
 */
package za.co.lannelor.epubreader;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import za.co.lannelor.Downloads;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.TestHost;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Product;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.ui.ReaderDetailActivity;
import za.co.lannelor.ui.ReaderEpubActivity;
import za.co.lannelor.ui.ReaderNoteActivity;
import za.co.lannelor.ui.ReaderSearchActivity;
import za.co.lannelor.ui.ReaderSnapActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading an EPUB and a snap item in the web-view readers. Robolectric's web view runs no script:
 * the test plays the page's part, fetching what the page would fetch from the reader's server and
 * calling the reader's LauncherUI methods, on a bridge thread, as the renderer page and the app's
 * scripts do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class EpubReaderTest {
    private LannelorApplication app;
    /**
     * Set by download and read by openReader, so a download must come first. A second openReader
     * reopens the same product.
     */
    private long productId;
    /**
     * Every controller openReader created, including a second reader of the same book, so tearDown
     * can destroy all of them.
     */
    private final List<ActivityController<?>> readers = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.newProcess();
        Downloads.signIn();
        app = LannelorApplication.one();
    }

    /** Closes the readers as the system does; their servers let go of their ports, and no background work is left. */
    @After
    public void tearDown() {
        // The lifecycle steps run in the order a device runs them; destroying the reader is what
        // stops its server.
        for (ActivityController<?> reader : readers) reader.pause().stop().destroy();
        // 8000 is the first port a reader uses and 7999 the one it falls back to when 8000 is
        // taken, so both must be closed before the next test starts.
        TestHost.waitFor("the readers' servers to stop", 10000, () -> !listening(8000) && !listening(7999));
        TestHost.finish();
    }

    private static boolean listening(int port) {
        // A connection that succeeds means something is still listening; a refused one throws and
        // gives false. The socket is closed either way.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void download(String served, int entityId, Product.DOCUMENT_TYPE type, boolean encrypted) throws IOException {
        // The served file name doubles as the product's label, and the copy of it becomes the
        // downloaded file.
        productId = Downloads.download(entityId, served, type, Downloads.copy(served, entityId), encrypted);
    }

    /** Opens the reader OpenReaderActivity starts, and waits until its web view loads a page. */
    private <T extends Activity> T openReader(Class<T> cls) {
        ActivityController<T> controller = Downloads.openReader(productId, cls);
        readers.add(controller);
        T reader = controller.get();
        // The reader counts as open only once a URL has been loaded, waiting at most 30 seconds.
        TestHost.waitFor("the reader page", 30000, () -> web(reader).getLastLoadedUrl() != null);
        return reader;
    }

    private static View webView(Activity reader) {
        View view = reader.findViewById(R.id.epub_web_view);
        // An EPUB reader has epub_web_view; for other readers the web view is found as
        // reader_ctrl.
        return view != null ? view : reader.findViewById(R.id.reader_ctrl);
    }

    private static ShadowWebView web(Activity reader) {
        // Throws ClassCastException if the view found is not a WebView.
        return shadowOf((android.webkit.WebView) webView(reader));
    }

    /** The page's call of a LauncherUI method, made on a bridge thread as the web view makes it. */
    private static void page(Activity reader, String method, String... args) throws Exception {
        Object ui = web(reader).getJavascriptInterface("LauncherUI");
        // The method is matched by name and argument count only, and every argument is passed as a
        // String.
        for (Method m : ui.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // The interface object's class need not be public, so its methods are made
                // accessible before being invoked.
                m.setAccessible(true);
                // A lambda cannot assign a local variable, so the bridge thread stores any
                // exception in this one-slot array.
                Throwable[] thrown = new Throwable[1];
                Thread bridge = new Thread(() -> {
                    try {
                        m.invoke(ui, (Object[]) args);
                    } catch (Throwable t) {
                        thrown[0] = t;
                    }
                });
                bridge.start();
                // join() makes the call synchronous. runOnce then runs, on the test's thread, what
                // the method posted back to the main thread.
                bridge.join();
                if (thrown[0] != null) throw new AssertionError(thrown[0]);
                TestHost.runOnce();
                return;
            }
        }
        // Reached only if no method matched, so a renamed or re-shaped LauncherUI method fails
        // here rather than silently.
        throw new AssertionError("no LauncherUI." + method);
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String pagination(int index, String idref) {
        // For example, pagination(1, "ch2") gives
        // {"openPages":[{"spineItemIndex":1,"idref":"ch2","spineItemPageIndex":0,"spineItemPageCount":1}]},
        // a spine item shown as one page of one.
        return "{\"openPages\":[{\"spineItemIndex\":" + index + ",\"idref\":\"" + idref
                + "\",\"spineItemPageIndex\":0,\"spineItemPageCount\":1}]}";
    }

    /**
     * The renderer page loads, fetching its scripts, and the reader opens the book in it; returns
     * the open request. The page then shows that spine item and reports it.
     */
    private JSONObject loadRendererPage(ReaderEpubActivity reader) throws Exception {
        String pageUrl = web(reader).getLastLoadedUrl();
        String base = pageUrl.substring(0, pageUrl.indexOf("readium-shared-js/reader.html"));
        String html = fetch(pageUrl);
        for (String script : new String[] {"/shared-js/jquery-2.1.1.min.js", "/shared-js/lannelor.2.0.0.js", "/readium-shared-js/reader.js"}) {
            assertTrue(html.contains(script));
            // The base already ends in "/", so each script's leading slash is dropped before the
            // two are joined.
            assertTrue(fetch(base + script.substring(1)).length() > 0);
        }
        // The test plays the web view's part in announcing the finished load; the reader answers
        // by loading the openBook script.
        web(reader).getWebViewClient().onPageFinished((android.webkit.WebView) webView(reader), pageUrl);
        String js = web(reader).getLastLoadedUrl();
        String prefix = "javascript:(function(){ ReadiumSDK.reader.openBook(";
        assertTrue(js, js.startsWith(prefix));
        // The JSON argument lies between the prefix and the last ");", which closes the openBook
        // call.
        JSONObject book = new JSONObject(js.substring(prefix.length(), js.lastIndexOf(");")));
        // rootUrl equals the page's base, so spine hrefs are fetched from the same local server as
        // the renderer.
        assertEquals(base, book.getJSONObject("package").getString("rootUrl"));
        return book;
    }

    private static void showSpineItem(ReaderEpubActivity reader, int index, String idref) throws Exception {
        // Pagination is reported before the content load, in the order the page reports them.
        page(reader, "onPaginationChanged", pagination(index, idref));
        page(reader, "onContentLoaded");
        // The content load paints the page's highlights in the background; waiting for that keeps
        // it from replacing the script a test checks next.
        TestHost.waitFor("the page's highlights", 30000, () -> lastScript(reader).startsWith("javascript:Lannelor.applyHighlights("));
    }

    private static String lastScript(Activity reader) {
        // javascript: URLs count as loads too, so this is the last script the reader ran.
        return web(reader).getLastLoadedUrl();
    }

    /** A tap at x across the web view, given its parent's size as a device's layout does (Robolectric's web view takes none). */
    private static void tapAt(Activity reader, float x) {
        View view = webView(reader);
        View parent = (View) view.getParent();
        // Setting mRight and mBottom gives the view its parent's width and height. Without them
        // getWidth() would be 0 and every tap would land at the same edge.
        ReflectionHelpers.setField(view, "mRight", parent.getWidth());
        ReflectionHelpers.setField(view, "mBottom", parent.getHeight());
        long t = SystemClock.uptimeMillis();
        // The down and up events are 50 ms apart at the view's vertical middle, which makes a
        // single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    private ReaderEpubActivity openCoastalRoute() throws Exception {
        download("coastal-route.epub", 101, Product.DOCUMENT_TYPE.EPUB, false);
        ReaderEpubActivity reader = openReader(ReaderEpubActivity.class);
        loadRendererPage(reader);
        showSpineItem(reader, 0, "ch1");
        return reader;
    }

    @Test
    public void opensAtTheCoverTurnsPagesAndReopensWhereItWasClosed() throws Exception {
        download("coastal-route.epub", 101, Product.DOCUMENT_TYPE.EPUB, false);
        ReaderEpubActivity reader = openReader(ReaderEpubActivity.class);
        // A reflowable book opens with the web view's built-in zoom controls off.
        assertFalse(((android.webkit.WebView) webView(reader)).getSettings().getBuiltInZoomControls());
        JSONObject book = loadRendererPage(reader);
        assertEquals("ch1", book.getJSONObject("openPageRequest").getString("idref"));
        String base = book.getJSONObject("package").getString("rootUrl");
        // Spine hrefs are relative to rootUrl, so joining the two fetches the first chapter's
        // text.
        String firstHref = book.getJSONObject("package").getJSONObject("spine").getJSONArray("items").getJSONObject(0).getString("href");
        assertTrue(fetch(base + firstHref).contains("old lighthouse"));

        // The loading view stays up until the page reports its first loaded content.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.loading).getVisibility());
        showSpineItem(reader, 0, "ch1");
        assertEquals(View.GONE, reader.findViewById(R.id.loading).getVisibility());

        // With a 360-wide view, x = 355 is at the right edge, and the tap makes the reader turn to
        // the next page.
        tapAt(reader, 355);
        page(reader, "onSingleTapDocument", "{}");
        assertEquals("javascript:(function(){ ReadiumSDK.reader.openPageRight(); })()", lastScript(reader));
        showSpineItem(reader, 1, "ch2");
        // x = 180 is the middle of the view, and a tap there shows the app bar instead of turning
        // the page.
        tapAt(reader, 180);
        page(reader, "onSingleTapDocument", "{}");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.app_bar).getVisibility());

        // Back does not finish the reader at once: it first asks the page for the current
        // position.
        reader.onBackPressed();
        assertTrue(lastScript(reader).contains("LauncherUI.getBookmarkData(ReadiumSDK.reader.bookmarkCurrentPage())"));
        page(reader, "getBookmarkData", "{\"idref\":\"ch2\",\"contentCFI\":\"/4/2\"}");
        // The reader finishes only after the page answers getBookmarkData.
        assertTrue(reader.isFinishing());

        // productId is unchanged, so this opens the same book again and should restore the
        // position saved at close.
        ReaderEpubActivity again = openReader(ReaderEpubActivity.class);
        JSONObject request = loadRendererPage(again).getJSONObject("openPageRequest");
        assertEquals("ch2", request.getString("idref"));
        // The contentCFI the page reported at close returns as the open request's elementCfi.
        assertEquals("/4/2", request.getString("elementCfi"));
    }

    @Test
    public void readerWalksDownFromPort8000WhenItIsTaken() throws Exception {
        // Holding 8000, with a backlog of 1, forces the reader onto 7999. The socket is closed
        // when the block ends, before tearDown checks the ports.
        try (ServerSocket taken = new ServerSocket(8000, 1, InetAddress.getByName("127.0.0.1"))) {
            download("coastal-route.epub", 101, Product.DOCUMENT_TYPE.EPUB, false);
            ReaderEpubActivity reader = openReader(ReaderEpubActivity.class);
            assertEquals("http://127.0.0.1:7999/readium-shared-js/reader.html", web(reader).getLastLoadedUrl());
            loadRendererPage(reader);
        }
    }

    @Test
    public void fixedLayoutBookTurnsZoomControlsOn() throws Exception {
        download("harbour-plans.epub", 105, Product.DOCUMENT_TYPE.EPUB, false);
        ReaderEpubActivity reader = openReader(ReaderEpubActivity.class);
        // A fixed-layout book turns the zoom controls on, unlike the reflowable book in the first
        // test.
        assertTrue(((android.webkit.WebView) webView(reader)).getSettings().getBuiltInZoomControls());
        assertEquals("pre-paginated", loadRendererPage(reader).getJSONObject("package").getString("rendition_layout"));
    }

    @Test
    public void contentsAndSearchOpenTheChosenChapter() throws Exception {
        ReaderEpubActivity reader = openCoastalRoute();

        shadowOf(reader).clickMenuItem(com.pdftron.pdf.tools.R.id.contents);
        // The request is peeked before the started activity is taken, so it can be handed back
        // with the result.
        Intent request = shadowOf(reader).peekNextStartedActivityForResult().intent;
        ReaderDetailActivity contents = Downloads.startedForResult(reader, ReaderDetailActivity.class);
        RecyclerView toc = contents.findViewById(R.id.toc_list);
        // The contents load in the background; three rows mean every chapter has been listed.
        TestHost.waitFor("the contents", 30000, () -> toc.getChildCount() == 3);
        assertEquals("The Kingfisher Pool", ((TextView) toc.findViewHolderForAdapterPosition(2).itemView).getText().toString());
        toc.findViewHolderForAdapterPosition(2).itemView.performClick();
        Downloads.returnResult(reader, contents, request);
        // Choosing the third row opens spine item ch3 at its first page.
        assertEquals("javascript:(function(){ ReadiumSDK.reader.openSpineItemPage(\"ch3\", 0); })()", lastScript(reader));

        shadowOf(reader).clickMenuItem(com.pdftron.pdf.tools.R.id.search);
        request = shadowOf(reader).peekNextStartedActivityForResult().intent;
        ReaderSearchActivity search = Downloads.startedForResult(reader, ReaderSearchActivity.class);
        Toolbar bar = search.findViewById(R.id.app_bar);
        TestHost.waitFor("the search field", 5000, () -> bar.getMenu().findItem(R.id.search_action) != null);
        ((SearchView) bar.getMenu().findItem(R.id.search_action).getActionView()).setQuery("baobab", true);
        // Hiding the progress view marks the end of the search.
        TestHost.waitFor("the search", 30000, () -> search.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        ListView results = search.findViewById(R.id.results);
        assertEquals(1, results.getAdapter().getCount());
        // Each result row holds its own list of hits; the first hit's summary must contain the
        // query.
        ViewGroup summaries = results.getAdapter().getView(0, null, results).findViewById(R.id.list_view);
        assertTrue(((TextView) summaries.getChildAt(0).findViewById(R.id.summary)).getText().toString().toLowerCase().contains("baobab"));
        summaries.getChildAt(0).performClick();
        Downloads.returnResult(reader, search, request);
        // The single hit lies in ch2, so the reader opens ch2 at page 0.
        assertEquals("javascript:(function(){ ReadiumSDK.reader.openSpineItemPage(\"ch2\", 0); })()", lastScript(reader));
    }

    @Test
    public void searchFindsAShortChapterNestedInTheContents() throws Exception {
        // The Coastal Route with its third chapter cut to two words and nested under the second.
        try (ZipFile served = new ZipFile(Downloads.served("coastal-route.epub"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(Downloads.file(101)))) {
            for (ZipEntry entry : Collections.list(served.entries())) {
                // ISO-8859-1 maps each byte to one char and back unchanged, so binary entries are
                // copied byte for byte.
                String text = new String(served.getInputStream(entry).readAllBytes(), StandardCharsets.ISO_8859_1);
                // Removing np2's closing tag before np3 nests np3 inside np2; the extra closing
                // tag before </navMap> keeps the tags balanced.
                if (entry.getName().endsWith("toc.ncx")) text = text.replace("</navPoint><navPoint id=\"np3\"", "<navPoint id=\"np3\"").replace("</navMap>", "</navPoint></navMap>");
                if (entry.getName().endsWith("ch3.xhtml")) text = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Kingfisher pool</p></body></html>";
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // The rewritten file is registered directly rather than a fresh copy of the served one.
        productId = Downloads.download(101, "coastal-route.epub", Product.DOCUMENT_TYPE.EPUB, Downloads.file(101), false);
        ReaderEpubActivity reader = openReader(ReaderEpubActivity.class);
        loadRendererPage(reader);
        showSpineItem(reader, 0, "ch1");

        shadowOf(reader).clickMenuItem(com.pdftron.pdf.tools.R.id.search);
        ReaderSearchActivity search = Downloads.startedForResult(reader, ReaderSearchActivity.class);
        Toolbar bar = search.findViewById(R.id.app_bar);
        TestHost.waitFor("the search field", 5000, () -> bar.getMenu().findItem(R.id.search_action) != null);
        SearchView field = (SearchView) bar.getMenu().findItem(R.id.search_action).getActionView();
        ListView results = search.findViewById(R.id.results);
        field.setQuery("kingfisher", true);
        TestHost.waitFor("the search", 30000, () -> search.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        assertEquals(1, results.getAdapter().getCount());
        ViewGroup summaries = results.getAdapter().getView(0, null, results).findViewById(R.id.list_view);
        // Even though the chapter holds only these two words, the summary still gets its leading
        // and trailing ellipses.
        assertEquals("... Kingfisher pool ...", ((TextView) summaries.getChildAt(0).findViewById(R.id.summary)).getText().toString());
    }

    @Test
    public void bookmarkHighlightAddANoteAndRemoveIt() throws Exception {
        ReaderEpubActivity reader = openCoastalRoute();

        shadowOf(reader).clickMenuItem(com.pdftron.pdf.tools.R.id.add_bookmark);
        assertTrue(lastScript(reader).contains("LauncherUI.getBookmarkData(ReadiumSDK.reader.bookmarkCurrentPage())"));
        page(reader, "getBookmarkData", "{\"idref\":\"ch1\",\"contentCFI\":\"/4/2\"}");
        assertEquals(app.getString(R.string.notification_bookmark_created), ShadowToast.getTextOfLatestToast());
        List<Bookmark> bookmarks = BookmarkRepo.findBy("ASSET_ID = ?", new String[]{"101"});
        assertEquals(1, bookmarks.size());
        // The bookmark stores the spine item's file, ch1.xhtml, not its idref.
        assertEquals("ch1.xhtml", bookmarks.get(0).getFile());
        // Unlike the answer to back, this answer to getBookmarkData leaves the reader open.
        assertFalse(reader.isFinishing());

        // The web view starts a text selection.
        webView(reader).startActionMode(new ActionMode.Callback2() {
            public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.cab).getVisibility());
        TestHost.click(reader, R.id.cab_color2);
        assertTrue(lastScript(reader).startsWith("javascript:Lannelor.highlightSelected('#"));
        // The colour is cut from between '#' and "');", then sent back in onHighlightCreated as
        // the page would report it.
        String color = lastScript(reader).substring(lastScript(reader).indexOf('#'), lastScript(reader).indexOf("');"));
        // The location's cfi is itself a JSON string, so its quotes are escaped twice, once for
        // Java and once for JSON.
        page(reader, "onHighlightCreated", "{\"id\":\"h-1\",\"color\":\"" + color + "\",\"idref\":\"ch1\",\"location\":{\"id\":\"l-1\","
                + "\"position\":\"18\",\"start\":18,\"end\":28,\"preText\":\"The Lighthouse The \",\"postText\":\"s town\","
                + "\"text\":\"road leave\",\"cfi\":\"{\\\"idref\\\":\\\"ch1\\\",\\\"cfi\\\":\\\"/4/4\\\"}\"}}");
        Highlight highlight = Downloads.storedHighlight(101);
        assertEquals("h-1", highlight.getGuid());
        // Storing the highlight makes the reader repaint the page's highlights, this time
        // including h-1.
        TestHost.waitFor("the highlight painted", 30000, () -> lastScript(reader).startsWith("javascript:Lannelor.applyHighlights(") && lastScript(reader).contains("h-1"));

        page(reader, "onSingleTapAnnotation", "{\"id\":\"h-1\"}");
        // A tap on an existing highlight shows the remove button, which a new selection does not
        // show.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.cab_btn_highlight_remove).getVisibility());
        TestHost.click(reader, R.id.cab_btn_note);
        Intent request = shadowOf(reader).peekNextStartedActivityForResult().intent;
        ReaderNoteActivity note = Downloads.startedForResult(reader, ReaderNoteActivity.class);
        ((EditText) note.findViewById(R.id.note_text)).setText("Climb at dawn");
        TestHost.click(note, R.id.note_save);
        Downloads.returnResult(reader, note, request);
        // The saved note is linked to the highlight through its guid.
        assertEquals("Climb at dawn", NoteRepo.findOneByHighlightGuid("h-1").getContent());

        page(reader, "onSingleTapAnnotation", "{\"id\":\"h-1\"}");
        reader.findViewById(R.id.cab_btn_highlight_remove).performClick();
        assertEquals("javascript:Lannelor.removeHighlight('h-1');", lastScript(reader));
        // Removal flags the stored highlight as deleted instead of removing its row, so
        // storedHighlight still finds it.
        assertTrue(Downloads.storedHighlight(101).isDeleted());
    }

    @Test
    public void encryptedBookWithoutLicenceKeyIsNotOpened() throws Exception {
        // The same book is marked encrypted, and the signed-in user has no licence key for it.
        download("coastal-route.epub", 101, Product.DOCUMENT_TYPE.EPUB, true);

        Downloads.open(productId);
        TestHost.waitFor("the licence server's answer", 30000, () -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.drm_not_entitled), ShadowToast.getTextOfLatestToast());
        // The refusal is only a toast: no reader activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void snapItemOpensItsIndexWithTheAppScriptsAndATapTogglesTheToolbar() throws Exception {
        download("winelands-weekend.snap", 103, Product.DOCUMENT_TYPE.SNAP, false);
        ReaderSnapActivity reader = openReader(ReaderSnapActivity.class);
        String url = web(reader).getLastLoadedUrl();
        // A snap item is served from port 8000, starting at its index.html rather than the
        // renderer page.
        assertEquals("http://127.0.0.1:8000/index.html", url);

        String html = fetch(url);
        // The server inserts the app's snap script just before </body> of the item's own HTML.
        assertTrue(html, html.contains("<script src='/shared-js/lannelor.snap.2.0.0.js' type='text/javascript' charset='utf-8'></script>\n</body>"));
        assertTrue(fetch("http://127.0.0.1:8000/shared-js/lannelor.snap.2.0.0.js").contains("onSingleTapDocument"));
        web(reader).getWebViewClient().onPageFinished((android.webkit.WebView) webView(reader), url);
        // Half a second of main-looper time lets the delayed hiding of the loading view run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.GONE, reader.findViewById(R.id.loading).getVisibility());

        page(reader, "onSingleTapDocument", "{}");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.app_bar).getVisibility());
        // A second tap hides the app bar that the first tap showed.
        page(reader, "onSingleTapDocument", "{}");
        assertEquals(View.GONE, reader.findViewById(R.id.app_bar).getVisibility());
    }
}
