package za.co.lannelor.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import za.co.lannelor.Downloads;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.TestHost;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.provider.LannelorDatabase;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.CategoryRepo;
import za.co.lannelor.repository.EntitlementRepo;
import za.co.lannelor.repository.GoogleProductRepo;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.LicenceKeyRepo;
import za.co.lannelor.repository.LocationRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.SnappboxRepo;
import za.co.lannelor.repository.TrackingRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.stubserver.AppServer;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.SignInUtil;
import za.co.lannelor.util.TrackingUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the sync, download, licence, purchase and SnappBox services, each against the app server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * This is the prefix of every broadcast action. For example, listen("key.request.failed")
     * filters on "za.co.lannelor.getawaymagazine.key.request.failed".
     */
    static final String ACTION = "za.co.lannelor.getawaymagazine.";

    @Before
    public void setUp() {
        TestHost.newProcess();
    }

    /** Leaves SyncUtil as a new process finds it, for the test classes that follow. */
    @After
    public void tearDown() {
        TestHost.finish();
        // The SnappBox chosen by one test is static, so it is cleared here; otherwise later
        // downloads would go through it.
        SnappboxService.setSnappbox(null);
        TestHost.resetSyncUtil();
    }

    static LannelorApplication app() {
        return LannelorApplication.one();
    }

    /** Seed user 1 as a sign-in answers with the token. */
    static AuthCredentials reader(String token) {
        AuthCredentials auth = new AuthCredentials();
        auth.setUserId(1);
        auth.setUsername("reader");
        auth.setEmail("reader@example.test");
        auth.setAuthToken(token);
        auth.setAuthenticated(true);
        return auth;
    }

    /** Broadcasts of one action, as a screen listening for it receives them. */
    static List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(ACTION + action));
        return received;
    }

    /** The intent StartupLoadActivity sends, with the upgrade steps when an upgrade is required. */
    static Intent startupSync(boolean upgradeRequired) {
        return new Intent(app(), AppContentService.class)
                .putExtra("SHOW_NOTIFICATION", false)
                .putExtra("REGISTER_DEVICE", true)
                .putExtra("SYNC_ANONYMOUS_USER", true)
                .putExtra("SYNC_CATEGORIES", true)
                .putExtra("SYNC_ENTITLEMENTS", true)
                .putExtra("RENEW_TOKEN", upgradeRequired)
                .putExtra("LEGACY_UPGRADE", upgradeRequired);
    }

    /** Starts a service and waits for the broadcast it ends with. */
    static Intent startAndAwait(Intent service, String action) {
        // The receiver is registered before the service starts, so a broadcast sent at once is not
        // missed. Only the first broadcast is returned, and the wait fails after 30 s.
        List<Intent> received = listen(action);
        app().startService(service);
        TestHost.waitFor(action, 30000, () -> !received.isEmpty());
        return received.get(0);
    }

    /** Runs a blocking call off the main thread, where Ion may wait, and idles the main looper meanwhile. */
    static <T> T offMain(Callable<T> call) {
        // An exception thrown by the call is stored as the result and rethrown here as an
        // AssertionError. A call that returns null never sets the result, so the wait runs out
        // after 30 s.
        AtomicReference<Object> result = new AtomicReference<>();
        new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                result.set(e);
            }
        }).start();
        TestHost.waitFor("a call off the main thread", 30000, () -> result.get() != null);
        if (result.get() instanceof Exception) throw new AssertionError(result.get());
        @SuppressWarnings("unchecked") T t = (T) result.get();
        return t;
    }

    static Intent download(String action, int entityId) {
        return new Intent(app(), DownloadService.class)
                .putExtra("FLAG_ACTION", action)
                .putExtra("FLAG_PRODUCT_ID", ProductRepo.findOneByEntityId(entityId).getId());
    }

    static UserLibraryItem libraryItem(int entityId) {
        return UserLibraryItemRepo.findOneByProductId(ProductRepo.findOneByEntityId(entityId).getId());
    }

    static UserLibraryItem awaitComplete(int entityId) {
        // The library item may not exist yet when the wait starts, so it is checked for null
        // before its status is read.
        TestHost.waitFor("download of " + entityId, 30000, () -> libraryItem(entityId) != null
                && libraryItem(entityId).getStatus() == UserLibraryItem.STATUS.COMPLETE);
        return libraryItem(entityId);
    }

    static byte[] served(String file) throws Exception {
        return Files.readAllBytes(Downloads.served(file).toPath());
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startUpSyncKeepsTheDeviceTokenAndSavesCategoriesAndEntitlements() {
        Downloads.signIn();
        Intent done = startAndAwait(startupSync(false), "intent.action.API_SYNC");

        // The done broadcast must still say it covered entitlements.
        assertTrue(done.getBooleanExtra("SYNC_ENTITLEMENTS", false));
        String deviceToken = AppServer.deviceToken(LannelorApplication.APP_UUID);
        assertNotNull(deviceToken);
        assertEquals(deviceToken, app().getSettings().getString("device_authtoken", null));
        List<String> categories = new ArrayList<>();
        for (Category c : CategoryRepo.findAll()) categories.add(c.getName());
        assertTrue(categories.containsAll(List.of("ebooks", "library", "resources")));
        // User 1 is expected to be entitled to 101 to 104 and not to 105.
        for (int entityId : new int[]{101, 102, 103, 104}) {
            assertNotNull(EntitlementRepo.findOneByUserIdAndEntityId(1, entityId));
        }
        assertNull(EntitlementRepo.findOneByUserIdAndEntityId(1, 105));
        assertEquals("Karoo Atlas", ProductRepo.findOneByEntityId(102).getLabel());
    }

    @Test
    public void storeCatalogueSyncSavesEveryProduct() {
        LannelorApplication.IS_STORE_MODE = true;
        LannelorApplication.READER_MODE = LannelorApplication.READER_MODES.STORE;
        startAndAwait(new Intent(app(), AppContentService.class).putExtra("SYNC_PRODUCTS", true), "intent.action.API_SYNC");
        for (int entityId = 101; entityId <= 106; entityId++) assertNotNull(ProductRepo.findOneByEntityId(entityId));
        assertEquals("Waves", ProductRepo.findOneByEntityId(106).getLabel());
    }

    @Test
    public void trackedEventsAreUploadedAndMarkedSent() {
        Downloads.signIn();
        TrackingUtil.trackEvent("open", "101");
        TestHost.settle();

        // After the upload nothing for user 1 is left waiting in the tracking table.
        assertTrue(TrackingRepo.findByUserIdAndUpdated(1).isEmpty());
        assertEquals(List.of("1 open 101"), uploadedEvents());
    }

    static List<String> uploadedEvents() {
        List<String> uploaded = new ArrayList<>();
        // Each event reads as "userId name data", for example "1 open 101".
        for (var event : AppServer.trackingEvents()) uploaded.add(event.get("userId") + " " + event.get("name").getAsString() + " " + event.get("data").getAsString());
        return uploaded;
    }

    static Highlight highlight(String guid, int owner) {
        Highlight h = new Highlight();
        h.setGuid(guid);
        h.setOwnerId(owner);
        h.setUserId(String.valueOf(owner));
        h.setAssetId("101");
        h.setColor("yellow");
        h.setVersion(1);
        return h;
    }

    static Bookmark bookmark(String guid, int owner) {
        Bookmark b = new Bookmark();
        b.setGuid(guid);
        b.setOwnerId(owner);
        b.setUserId(String.valueOf(owner));
        b.setAssetId("101");
        b.setLabel("Chapter 2");
        b.setPage(2);
        b.setPosition("{\"idref\":\"ch2\",\"contentCFI\":\"/4/2\"}");
        return b;
    }

    /** A highlight and a bookmark as a reader saves them: the highlight with the location of its text. */
    static void insert(Highlight h, Bookmark b) {
        Location location = new Location();
        location.setGuid("loc-" + h.getGuid());
        location.setText("lighthouse");
        location.setPage(1);
        h.setLocationId(location.getGuid());
        app().getContentResolver().insert(LannelorContract.Locations.buildLocationUri(), LannelorContract.Locations.toValues(location));
        app().getContentResolver().insert(LannelorContract.Highlights.buildHighlightUri(), LannelorContract.Highlights.toValues(h));
        app().getContentResolver().insert(LannelorContract.Bookmarks.buildBookmarksUri(), LannelorContract.Bookmarks.toValues(b));
    }

    static Intent annotationSync() {
        return new Intent(app(), UserContentService.class).putExtra("SYNC_HIGHLIGHTS", true).putExtra("SYNC_BOOKMARKS", true);
    }

    static List<String> guids(List<JsonObject> items) {
        List<String> guids = new ArrayList<>();
        for (var item : items) guids.add(item.get("id").getAsString());
        return guids;
    }

    @Test
    public void highlightsAndBookmarksArePushedDeletedAndPulledBack() {
        Downloads.signIn();
        startAndAwait(startupSync(false), "intent.action.API_SYNC");
        insert(highlight("h-kept", 1), bookmark("b-kept", 1));
        insert(highlight("h-gone", 1), bookmark("b-gone", 1));
        app().startService(annotationSync());
        TestHost.settle();
        assertEquals(List.of("h-kept", "h-gone"), guids(AppServer.highlights(1, LannelorApplication.APP_ID)));
        assertEquals(List.of("b-kept", "b-gone"), guids(AppServer.bookmarks(1, LannelorApplication.APP_ID)));
        Highlight pushed = HighlightRepo.findBy("id = ?", new String[]{"h-kept"}).get(0);
        // A pushed highlight is no longer modified, and its updated value is above 0, unlike the
        // -2 of a local insert.
        assertFalse(pushed.isModified());
        assertTrue(pushed.getUpdated() > 0);

        // deleted on this device, and the kept ones lost locally as on a new device
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        app().getContentResolver().update(LannelorContract.Highlights.buildHighlightUri(), deleted, "id = ?", new String[]{"h-gone"});
        // The bookmark column is spelled ID and the highlight column id.
        app().getContentResolver().update(LannelorContract.Bookmarks.buildBookmarksUri(), deleted, "ID = ?", new String[]{"b-gone"});
        app().getContentResolver().delete(LannelorContract.Highlights.buildHighlightItemUri(pushed.getId()), null, null);
        app().getContentResolver().delete(LannelorContract.Bookmarks.buildBookmarksItemUri(BookmarkRepo.findBy("ID = ?", new String[]{"b-kept"}).get(0).getId()), null, null);
        app().startService(annotationSync());
        TestHost.settle();

        assertEquals(List.of("h-kept"), guids(AppServer.highlights(1, LannelorApplication.APP_ID)));
        assertEquals(List.of("b-kept"), guids(AppServer.bookmarks(1, LannelorApplication.APP_ID)));
        List<Highlight> highlights = HighlightRepo.findBy("_user_id = ?", new String[]{"1"});
        assertEquals(1, highlights.size());
        assertEquals("h-kept", highlights.get(0).getGuid());
        assertEquals("yellow", highlights.get(0).getColor());
        assertEquals("lighthouse", LocationRepo.findOneLocationByGuid(highlights.get(0).getLocationId()).getText());
        List<Bookmark> bookmarks = BookmarkRepo.findBy("_user_id = ?", new String[]{"1"});
        assertEquals(1, bookmarks.size());
        assertEquals("Chapter 2", bookmarks.get(0).getLabel());
        assertEquals("{\"idref\":\"ch2\",\"contentCFI\":\"/4/2\"}", bookmarks.get(0).getPosition());
    }

    @Test
    public void productFileIsDownloadedNotifiedCancelledAndDeleted() throws Exception {
        Downloads.signIn();
        startAndAwait(startupSync(false), "intent.action.API_SYNC");
        app().startService(download("download", 101));
        UserLibraryItem item = awaitComplete(101);

        File file = Downloads.file(101);
        assertEquals(file, item.getFile());
        assertArrayEquals(served("coastal-route.epub"), Files.readAllBytes(file.toPath()));
        assertFalse(item.isEncrypted());
        assertEquals("The Coastal Route", Downloads.notification(101).extras.getString("android.title"));
        assertNotNull(shadowOf(notifications()).getNotification(884325));

        // cancelled while it waits in the queue, the device offline
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no network the download of 102 stays queued. Its library row appears, and the
        // cancel must remove it before any file or notification exists.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().startService(download("download", 102));
        TestHost.waitFor("the queued download", 10000, () -> libraryItem(102) != null);
        app().startService(download("cancel_download", 102));
        TestHost.waitFor("the cancelled download", 10000, () -> libraryItem(102) == null);
        // The network is restored so that 103 can complete and show that the queue still runs
        // after the cancel.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app().startService(download("download", 103));
        awaitComplete(103);
        Downloads.notification(103);
        assertNull(shadowOf(notifications()).getNotification(102));
        assertFalse(Downloads.file(102).exists());

        app().startService(download("delete", 101));
        TestHost.waitFor("the deleted download", 10000, () -> !file.exists());
        assertNull(libraryItem(101));
        // Once 101 is deleted, notification 884325 counts only the one download left, 103.
        TestHost.waitFor("the summary without it", 10000, () -> shadowOf(notifications()).getNotification(884325).number == 1);
        assertNull(shadowOf(notifications()).getNotification(101));
        // Deleting a download also uploads a "delete" event for user 1 and that entity.
        TestHost.waitFor("the delete event uploaded", 10000, () -> uploadedEvents().contains("1 delete 101"));
    }

    @Test
    public void refusedLicenceKeyIsNotSavedAndTheFailureSaysWhy() {
        Downloads.signIn();
        startAndAwait(startupSync(false), "intent.action.API_SYNC");
        long productId = ProductRepo.findOneByEntityId(102).getId();
        Intent failed = startAndAwait(new Intent(app(), LicenceKeyService.class).putExtra("product_id", productId), "key.request.failed");

        // The failure broadcast carries the not-entitled message and echoes the product id, and no
        // key is stored.
        assertEquals(app().getString(R.string.drm_not_entitled), failed.getStringExtra("error_message"));
        assertEquals(productId, failed.getLongExtra("product_id", 0));
        assertNull(LicenceKeyRepo.findOneByUserIdAndEntityId(1, 102));
    }

    @Test
    public void restoringPurchasesAndSyncingPricesWithNoStoreBuysNothing() {
        LannelorApplication.IS_STORE_MODE = true;
        LannelorApplication.READER_MODE = LannelorApplication.READER_MODES.STORE;
        Downloads.signIn();
        startAndAwait(new Intent(app(), AppContentService.class).putExtra("SYNC_PRODUCTS", true), "intent.action.API_SYNC");
        List<Intent> prices = listen("prices.sync.complete");
        startAndAwait(new Intent(app(), PurchaseSyncService.class).putExtra("RESTORE_PURCHASES", true), "purchase.sync.complete");
        app().startService(new Intent(app(), PurchaseSyncService.class).putExtra("SYNC_PRICES", true));
        TestHost.waitFor("the price sync", 30000, () -> !prices.isEmpty());

        // With no store to answer, restoring creates no entitlement, and no Google product gets an
        // IAP_ID.
        for (int entityId = 101; entityId <= 106; entityId++) assertNull(EntitlementRepo.findOneByUserIdAndEntityId(1, entityId));
        assertNull(GoogleProductRepo.findOneWhere("IAP_ID IS NOT NULL", null));
    }

    @Test
    public void snappBoxIsDiscoveredHealthCheckedAndDownloadsGoThroughIt() throws Exception {
        Downloads.signIn();
        startAndAwait(startupSync(false), "intent.action.API_SYNC");
        app().incActivities(); // a screen in the foreground
        List<Intent> found = listen("snappbox.found");
        app().startService(new Intent(app(), SnappboxService.class));
        TestHost.waitFor("the discovered box", 30000, () -> SnappboxRepo.findOneBy("status = ?", new String[]{"3"}) != null);
        SnappBox box = SnappboxRepo.findOneBy("status = ?", new String[]{"3"});
        assertEquals("snappbox-stub", box.getIdentifier());
        // The box is expected at the stub server's own address and port.
        assertEquals("127.0.0.1:" + AppServer.PORT, box.getAddress());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the next pick of the active box
        TestHost.waitFor("the active box", 30000, () -> !found.isEmpty());
        assertEquals(box.getAddress(), SnappboxService.getSnappbox().getAddress());

        app().startService(download("download", 104));
        UserLibraryItem item = awaitComplete(104);
        // The file fetched through the box must match the served bytes exactly.
        assertArrayEquals(served("birdsong-at-dawn.mp3"), Files.readAllBytes(item.getFile().toPath()));
        Downloads.notification(104);
    }

    @Test
    public void signInMovesTheAnonymousUsersAnnotationsAndDownloadsToTheSignedInUser() {
        LannelorApplication.IS_STORE_MODE = true;
        startAndAwait(new Intent(app(), AppContentService.class).putExtra("SYNC_PRODUCTS", true), "intent.action.API_SYNC");
        insert(highlight("h-anon", 0), bookmark("b-anon", 0));
        app().startService(download("download", 101));
        awaitComplete(101);
        Downloads.notification(101);

        Activity signIn = Robolectric.buildActivity(Activity.class).setup().get();
        Intent target = new Intent(signIn, LannelorMainActivity.class).putExtra("flag_show_startup_load", true);
        // A successful sign-in starts the given target and finishes the sign-in screen.
        SignInUtil.one().onSuccessSignIn(signIn, reader(AppServer.issueToken(1)), target);
        assertEquals(target, shadowOf(signIn).getNextStartedActivity());
        assertTrue(signIn.isFinishing());
        startAndAwait(startupSync(false), "intent.action.API_SYNC");

        assertEquals(1, LannelorApplication.getAuthCredentials().getUserId());
        assertEquals(1, HighlightRepo.findBy("_user_id = ? AND user_id = ?", new String[]{"1", "1"}).size());
        assertEquals(1, BookmarkRepo.findBy("_user_id = ? AND USER_ID = ?", new String[]{"1", "1"}).size());
        UserLibraryItem moved = libraryItem(101);
        // The anonymous download now belongs to user 1 and sits at user 1's file path.
        assertEquals(1, moved.getUserId());
        assertEquals(Downloads.file(101), moved.getFile());
        assertTrue(moved.getFile().exists());
        // The anonymous user's copy, 0_101, must be moved, not copied.
        assertFalse(new File(app().getDownloadsDir(), "0_101").exists());
    }

    /** The old app's shared and per-user databases, as LegacyUpgradeUtil reads them, and its downloads folder. */
    static ApplicationChecksum buildOldApp() throws Exception {
        // The database names are kept exactly as LegacyUpgradeUtil looks them up. Both databases
        // are left at version 11.
        SQLiteDatabase shared = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("5n@ppl1fy"), null);
        shared.execSQL("CREATE TABLE products (product_id TEXT, id INTEGER)");
        shared.execSQL("CREATE TABLE epub_attributes (product_id TEXT, encrypted INTEGER)");
        shared.execSQL("CREATE TABLE pdf_attributes (product_id TEXT, encrypted INTEGER)");
        shared.execSQL("INSERT INTO products VALUES ('9780000000101', 101), ('9780000000102', 102)");
        shared.execSQL("INSERT INTO epub_attributes VALUES ('9780000000101', 0)");
        shared.execSQL("INSERT INTO pdf_attributes VALUES ('9780000000102', 0)");
        shared.setVersion(11);
        shared.close();

        SQLiteDatabase user = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("5n@ppl1fy_U5er_1"), null);
        StringBuilder checks = new StringBuilder("USER_ID INTEGER");
        // This adds the columns CHECK_1 to CHECK_15 after USER_ID.
        for (int i = 1; i <= 15; i++) checks.append(", CHECK_").append(i).append(" TEXT");
        user.execSQL("CREATE TABLE APPLICATION_CHECKSUM (" + checks + ")");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.genKeyPair();
        ApplicationChecksum checksum = LicenceUtil.buildCheckSum(1, Base64.encodeToString(pair.getPublic().getEncoded(), 0),
                Base64.encodeToString(pair.getPrivate().getEncoded(), 0));
        ContentValues values = LannelorContract.ApplicationCheckSums.toValues(checksum);
        // The old table has no _updated column, so the row could not be inserted with it.
        values.remove("_updated");
        user.insert("APPLICATION_CHECKSUM", null, values);
        user.execSQL("CREATE TABLE LICENCE_KEY (ASSET_ID TEXT, USER_ID INTEGER, LICENCE_KEY TEXT, EXPIRES TEXT)");
        user.execSQL("CREATE TABLE BOOKMARK (ID TEXT, USER_ID INTEGER, PAGE INTEGER, CHAPTER TEXT, FILE TEXT, ASSET_ID TEXT,"
                + " VERSION INTEGER, modified INTEGER, deleted INTEGER, CREATED_DATE INTEGER, UPDATED_DATE INTEGER)");
        user.execSQL("INSERT INTO BOOKMARK VALUES ('b-old', 1, 3, 'Chapter 3', 'p3', '102', 1, 0, 0, 1700000000000, 1700000000000)");
        user.execSQL("CREATE TABLE highlight (id TEXT, user_id INTEGER, color TEXT, asset_id TEXT, location_id TEXT, version INTEGER,"
                + " deleted INTEGER, modified INTEGER, createdDate INTEGER, updatedDate INTEGER)");
        user.execSQL("INSERT INTO highlight VALUES ('h-old', 1, 'green', '102', 'loc-old', 1, 0, 0, 1700000000000, 1700000000000)");
        user.execSQL("CREATE TABLE note (id TEXT, content TEXT, highlight_id TEXT, user_id INTEGER, version INTEGER, createdDate INTEGER, updatedDate INTEGER)");
        user.execSQL("INSERT INTO note VALUES ('n-old', 'Dry season', 'h-old', 1, 1, 1700000000000, 1700000000000)");
        user.execSQL("CREATE TABLE location (id TEXT, properties TEXT)");
        // The location keeps its fields as JSON text. The upgrade is expected to read "waterhole"
        // out of it.
        user.execSQL("INSERT INTO location VALUES ('loc-old', '{\"text\":\"waterhole\",\"preText\":\"the \",\"postText\":\" dries\","
                + "\"position\":\"12\",\"page\":2,\"file\":\"p2\",\"start\":4,\"end\":13}')");
        user.setVersion(11);
        user.close();

        // The old app kept an EPUB unpacked in a folder named by its label, and a PDF as the label
        // plus ".pdf".
        File old = new File(app().getFilesDir(), "Downloads/PDFs");
        new File(old, "The Coastal Route/OEBPS").mkdirs();
        Files.write(new File(old, "The Coastal Route/mimetype").toPath(), "application/epub+zip".getBytes());
        Files.write(new File(old, "The Coastal Route/OEBPS/ch1.xhtml").toPath(), "<html/>".getBytes());
        Files.write(new File(old, "Karoo Atlas.pdf").toPath(), served("karoo-atlas.pdf"));
        return checksum;
    }

    static int status(String token) throws Exception {
        // Returns only the HTTP status of a library request made with the given token.
        HttpURLConnection get = (HttpURLConnection) new URL(AppServer.BASE + "/library?userId=1").openConnection();
        get.setRequestProperty("Token", token);
        return get.getResponseCode();
    }

    @Test
    public void upgradeFromTheOldAppMovesItsDataAndDownloadsAndRenewsTheToken() throws Exception {
        Downloads.signIn();
        ApplicationChecksum oldChecksum = buildOldApp();
        // Running onCreate again lets the start find the old databases and set
        // requires_upgraded_from_old_app.
        app().onCreate(); // the next start finds the old app's database
        boolean upgradeRequired = app().getSettings().getBoolean("requires_upgraded_from_old_app", false);
        assertTrue(upgradeRequired);
        startAndAwait(startupSync(upgradeRequired), "intent.action.API_SYNC");

        String renewed = LannelorApplication.getAuthCredentials().getAuthToken();
        assertEquals(renewed, app().getSettings().getString("auth_token", null));
        // After renewal the old token is refused with 401 and the renewed one is accepted.
        assertEquals(401, status("token-reader"));
        assertEquals(200, status(renewed));

        // The old app's checksum replaces the one this app generated.
        assertEquals(oldChecksum.getCheck1(), app().getApplicationChecksum().getCheck1());
        Highlight highlight = HighlightRepo.findBy("id = ?", new String[]{"h-old"}).get(0);
        assertEquals(1, highlight.getOwnerId());
        assertEquals("waterhole", LocationRepo.findOneLocationByGuid(highlight.getLocationId()).getText());
        assertEquals("Dry season", NoteRepo.findOneByHighlightGuid("h-old").getContent());
        assertEquals("Chapter 3", BookmarkRepo.findBy("ID = ?", new String[]{"b-old"}).get(0).getChapter());
        UserLibraryItem pdf = libraryItem(102);
        assertEquals(UserLibraryItem.STATUS.COMPLETE, pdf.getStatus());
        assertArrayEquals(served("karoo-atlas.pdf"), Files.readAllBytes(pdf.getFile().toPath()));
        assertEquals(Downloads.file(101), libraryItem(101).getFile());
        assertTrue(libraryItem(101).getFile().exists());

        assertFalse(app().getDatabasePath("5n@ppl1fy").exists());
        assertFalse(app().getDatabasePath("5n@ppl1fy_U5er_1").exists());
        // The old databases and downloads folder are removed once everything has moved.
        assertFalse(new File(app().getFilesDir(), "Downloads/PDFs").exists());
        app().onCreate();
        // The default here is true, so a missing setting fails the check. Only a stored false
        // passes.
        assertFalse(app().getSettings().getBoolean("requires_upgraded_from_old_app", true));
    }

    @Test
    public void anOldProductOfUnknownTypeIsUpgradedAndFilesTheDownloadStepNeverMovedStay() throws Exception {
        Downloads.signIn();
        startAndAwait(startupSync(false), "intent.action.API_SYNC");
        buildOldApp();
        SQLiteDatabase db = new LannelorDatabase(app()).getWritableDatabase();
        // 101 is given no document type, and it must still be upgraded.
        db.execSQL("UPDATE products SET document_type = NULL WHERE entity_id = ?", new Object[]{101});
        // 102's download address is given no extension.
        db.execSQL("UPDATE products SET product_download_url = ? WHERE entity_id = ?", new Object[]{"karoo-atlas", 102});
        startAndAwait(new Intent(app(), AppContentService.class).putExtra("LEGACY_UPGRADE", true), "intent.action.API_SYNC");

        assertEquals(Downloads.file(101), UserLibraryItemRepo.findOneWhere("ENTITY_ID = ?", new String[]{"101"}).getFile());
        // the step stopped at 102, whose address has no extension
        assertTrue(new File(app().getFilesDir(), "Downloads/PDFs/Karoo Atlas.pdf").exists());
    }
}
