/*
 * Robolectric tests for the product detail screen, the downloads list and the download
 * notifications, run against the stub AppServer with a user signed in before each test. A test
 * first syncs from the server through AppContentService so the product rows exist. It then opens
 * ProductDetailActivity with the product's _id as the library_item_id extra and waits for the
 * loading view to go. Downloads are held in the queue by setting the shadowed active network to
 * null and released by restoring it, and a failure is forced by stopping AppServer. tearDown
 * restores both, so the next test starts online with the server started.
 */
package za.co.lannelor.detail;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.Downloads;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.TestHost;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.EntitlementRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.services.AppContentService;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.stubserver.AppServer;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.DownloadsActivity;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.ui.ReaderEpubActivity;
import za.co.lannelor.util.LocaleUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product detail screen (opened with the intent a tap in the browse list sends, as BrowseTest
 * checks), its download, cancel, restart and purchase; the downloads screen; the download
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    private final LannelorApplication app = LannelorApplication.one();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The active network info, captured when the test instance is built, so tearDown can put it
     * back after a test removes it.
     */
    private final NetworkInfo online = connectivity.getActiveNetworkInfo();

    @Before
    public void setUp() {
        TestHost.newProcess();
        Downloads.signIn();
    }

    @After
    public void tearDown() {
        // Tests remove the network or stop the server, so both are restored here before the
        // process is finished.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        AppServer.start();
        TestHost.finish();
    }

    /** User 1's library (the catalogue in store mode) synced from the server; returns the product's _id. */
    private long synced(int entityId) {
        // The sync kind follows the mode: SYNC_PRODUCTS fills the catalogue in store mode, and
        // SYNC_ENTITLEMENTS fills the user's library otherwise. The store-mode test must therefore
        // set IS_STORE_MODE before calling this.
        app.startService(new Intent(app, AppContentService.class).putExtra(
                LannelorApplication.IS_STORE_MODE ? "SYNC_PRODUCTS" : "SYNC_ENTITLEMENTS", true));
        // settle lets the service's work finish, so the product for the entity id is stored by the
        // time it is looked up.
        TestHost.settle();
        return ProductRepo.findOneByEntityId(entityId).getId();
    }

    /** The detail screen as the browse list opens it, once the product is shown. */
    private static ProductDetailActivity detail(long productId) {
        ProductDetailActivity detail = TestHost.start(ProductDetailActivity.class,
                new Intent().putExtra("library_item_id", productId));
        // The product counts as shown once the loading view is no longer shown.
        TestHost.waitFor("the product", 10000, () -> !detail.findViewById(R.id.loading).isShown());
        return detail;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits until the action button offers the action (Open shows, disabled, while the file is processed). */
    private static void waitForButton(Activity screen, int title) {
        // Matching the text alone would pass while Open is still disabled, so requiring isEnabled
        // as well waits until the action can actually be taken.
        TestHost.waitFor(screen.getString(title), 30000, () -> screen.findViewById(R.id.action_btn).isEnabled()
                && text(screen, R.id.action_btn).equals(screen.getString(title)));
    }

    private UserLibraryItem libraryItem(long productId) {
        // This returns null once the download's library item is removed, which the cancel test
        // waits for.
        return UserLibraryItemRepo.findOneByProductId(productId);
    }

    @Test
    public void anItemNotDownloadedShowsItsDetailsDownloadsWithProgressAndOpens() throws Exception {
        long coastal = synced(101);
        ProductDetailActivity detail = detail(coastal);
        assertEquals("The Coastal Route", text(detail, R.id.product_title));
        // The size line joins the document type and the file size, which are EPUB and 3.3 kB for
        // the served file.
        assertEquals("EPUB (3.3 kB)", text(detail, R.id.download_size));
        assertEquals("Lannelor Test Press", text(detail, R.id.publisher));
        assertTrue(text(detail, R.id.summary).startsWith("A drive along the coast."));
        assertEquals("Download", text(detail, R.id.action_btn));
        assertFalse(detail.findViewById(R.id.price_layout).isShown());

        shadowOf(connectivity).setActiveNetworkInfo(null); // the download waits in the queue
        TestHost.click(detail, R.id.action_btn);
        // With no network, the queued download already shows Cancel, the progress bar and the
        // Downloading text before any bytes arrive.
        waitForButton(detail, R.string.btn_title_cancel);
        assertTrue(detail.findViewById(R.id.progress_bar).isShown());
        assertEquals("Downloading…", text(detail, R.id.download_progress_text1));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Bringing the network back lets the queue run the download to its end, and Open then
        // appears once the file is ready. The finished notification for entity 101 is required as
        // well.
        waitForButton(detail, R.string.btn_title_open);
        Downloads.notification(101);
        assertFalse(detail.findViewById(R.id.progress_layout).isShown());
        // The stored file must match the file the server serves, byte for byte.
        assertArrayEquals(Files.readAllBytes(Downloads.served("coastal-route.epub").toPath()),
                Files.readAllBytes(Downloads.file(101).toPath()));
        TestHost.click(detail, R.id.action_btn);
        // Open starts OpenReaderActivity with the product's _id as the id extra.
        assertEquals(coastal, Downloads.started(OpenReaderActivity.class).getLongExtra("id", -1));
    }

    @Test
    public void cancelDuringTheDownloadStopsIt() {
        long atlas = synced(102);
        ProductDetailActivity detail = detail(atlas);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestHost.click(detail, R.id.action_btn);
        waitForButton(detail, R.string.btn_title_cancel);
        // The second tap on the same button, which now reads Cancel, removes the library item.
        TestHost.click(detail, R.id.action_btn);
        TestHost.waitFor("the cancelled download", 10000, () -> libraryItem(atlas) == null);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once the network returns, the test waits 1500 ms of wall-clock time (within a 5000
        // limit) so the queue can pass again. The item and file must still be absent afterwards,
        // and a newly opened detail screen offers Download.
        long queuePass = System.currentTimeMillis() + 1500;
        TestHost.waitFor("the queue's next pass", 5000, () -> System.currentTimeMillis() > queuePass);
        assertNull(libraryItem(atlas));
        assertFalse(Downloads.file(102).exists());
        assertEquals("Download", text(detail(atlas), R.id.action_btn));
    }

    @Test
    public void aFailedDownloadOffersRestart() {
        long atlas = synced(102);
        ProductDetailActivity detail = detail(atlas);
        // With the server stopped, the download fails and the button turns to Restart with the
        // failed text. After the server is started again, tapping Restart downloads a non-empty
        // file and leads to Open.
        AppServer.stop();
        TestHost.click(detail, R.id.action_btn);
        waitForButton(detail, R.string.btn_title_restart);
        assertEquals("Download failed", text(detail, R.id.download_progress_text1));

        AppServer.start();
        TestHost.click(detail, R.id.action_btn);
        waitForButton(detail, R.string.btn_title_open);
        Downloads.notification(102);
        assertTrue(Downloads.file(102).length() > 0);
    }

    @Test
    public void inStoreModePurchaseGoesToTheStoreWhichAnswersUnpaid() {
        // The session is closed and both mode fields are set before synced runs, because synced
        // chooses the sync kind from IS_STORE_MODE. Entitlements are then looked up for user 0.
        app.closeUserSession();
        LannelorApplication.READER_MODE = LannelorApplication.READER_MODES.STORE;
        LannelorApplication.IS_STORE_MODE = true;
        long atlas = synced(102);
        ProductDetailActivity detail = detail(atlas);
        // The expected price goes through LocaleUtil's default format, so it follows that format
        // instead of a literal string.
        assertEquals(LocaleUtil.DEFAULT_PRICE_FORMAT.format(49.90), text(detail, R.id.price));
        assertEquals("", text(detail, R.id.summary)); // the catalogue gives it no description
        assertEquals("Purchase", text(detail, R.id.action_btn));

        TestHost.click(detail, R.id.action_btn);
        // After settling, the purchase must have left no entitlement and no library item, and the
        // button still reads Purchase.
        TestHost.settle();
        assertNull(EntitlementRepo.findOneByUserIdAndEntityId(0, 102));
        assertNull(libraryItem(atlas));
        assertEquals("Purchase", text(detail, R.id.action_btn));
    }

    /** Each row's title and state, once the list shows the given number. */
    private static List<String> rows(DownloadsActivity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        // The list of rows is rebuilt on every check because rows can change between attempts. A
        // list that is not shown contributes no rows, and the wait ends only when the count
        // matches exactly.
        TestHost.waitFor(count + " downloads", 10000, () -> {
            rows.clear();
            for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Each entry is the title, a colon and the state, with " (progress)" appended
                // while the row's progress bar shows, for example "Karoo Atlas: Downloading…
                // (progress)".
                rows.add(text(row, android.R.id.text1) + ": " + text(row, android.R.id.text2)
                        + (row.findViewById(R.id.progress_bar).isShown() ? " (progress)" : ""));
            }
            return rows.size() == count;
        });
        return rows;
    }

    private static String text(View row, int id) {
        // This overload reads the TextView with the given id inside one row instead of an
        // activity.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theDownloadsScreenListsFinishedAndRunningDownloadsOrSaysThereAreNone() {
        long atlas = synced(102);
        DownloadsActivity downloads = TestHost.start(DownloadsActivity.class, new Intent());
        // With nothing downloaded, the empty view is shown, its first child holds the message, and
        // the progress layout stays hidden.
        TestHost.waitFor("the empty list", 10000, () -> downloads.findViewById(R.id.empty_list_view).isShown());
        assertFalse(downloads.findViewById(R.id.progress_layout).isShown());
        assertEquals("No downloads yet.", ((TextView) ((ViewGroup) downloads.findViewById(R.id.empty_list_view)).getChildAt(0)).getText().toString());

        // One finished download is recorded directly through Downloads, and one is started through
        // DownloadService while offline. The list must therefore hold a finished row followed by a
        // running row, in that order.
        Downloads.download(101, "The Coastal Route", Product.DOCUMENT_TYPE.EPUB, Downloads.file(101), false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.startService(new Intent(app, DownloadService.class).putExtra("FLAG_ACTION", "download").putExtra("FLAG_PRODUCT_ID", atlas));
        assertEquals(List.of("The Coastal Route: Downloaded", "Karoo Atlas: Downloading… (progress)"), rows(downloads, 2));
        assertFalse(downloads.findViewById(R.id.empty_list_view).isShown());

        shadowOf(connectivity).setActiveNetworkInfo(online); // the queued download ends before the test does
        Downloads.notification(102);
    }

    @Test
    public void theNotificationsOpenTheItemAndTheBrowseScreenAndTheirDismissalReachesTheReceiver() throws Exception {
        long coastal = synced(101);
        // Starting DownloadService with the product's _id runs the download, and the finished
        // notification for entity 101 is then taken.
        app.startService(new Intent(app, DownloadService.class).putExtra("FLAG_ACTION", "download").putExtra("FLAG_PRODUCT_ID", coastal));
        Notification done = Downloads.notification(101);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending its content intent opens OpenReaderActivity with the product's _id and the
        // library item's URI, which then starts the EPUB reader.
        done.contentIntent.send();
        Intent open = TestHost.startNext(OpenReaderActivity.class).getIntent();
        assertEquals(coastal, open.getLongExtra("id", -1));
        assertEquals(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem(coastal).getId()), open.getData());
        Downloads.started(ReaderEpubActivity.class);

        // The notification posted under id 884325 is the one the final assertion calls the
        // summary, and its content intent opens the browse screen.
        shadowOf(manager).getNotification(884325).contentIntent.send();
        assertEquals(BrowseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        manager.cancel(101); // swiped away: the system removes it and sends its delete intent
        done.deleteIntent.send();
        // Idling runs the receiver's handling of the delete intent. With no download left, that
        // handling removes the summary notification.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no download left: the summary goes", shadowOf(manager).getNotification(884325));
    }
}
