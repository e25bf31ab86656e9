/*
 * Robolectric tests of the rules under the service jobs, run against the stub server: how
 * pullProducts pages the catalogue, which sync areas SyncUtil starts and how it stores their
 * times, how the tracking repository marks uploaded rows, and which message each LicenceKeyService
 * failure broadcasts. The shared helpers (app, offMain, startAndAwait, listen, startupSync) come
 * from ServiceJobsTest. Each test writes SyncUtil's static sync times directly, so tearDown resets
 * SyncUtil after TestHost.finish.
 */
package za.co.lannelor.services;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import za.co.lannelor.Downloads;
import za.co.lannelor.TestHost;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.Tracking;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.TrackingRepo;
import za.co.lannelor.stubserver.AppServer;
import za.co.lannelor.util.LannelorApiUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.TrackingUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.services.ServiceJobsTest.app;
import static za.co.lannelor.services.ServiceJobsTest.listen;
import static za.co.lannelor.services.ServiceJobsTest.offMain;
import static za.co.lannelor.services.ServiceJobsTest.startAndAwait;
import static za.co.lannelor.services.ServiceJobsTest.startupSync;

/** The rules the service jobs rest on: catalogue paging, sync throttling, tracking uploads and the licence failures. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    @Before
    public void setUp() {
        TestHost.newProcess();
    }

    /** Leaves SyncUtil as a new process finds it, for the test classes that follow. */
    @After
    public void tearDown() {
        TestHost.finish();
        TestHost.resetSyncUtil();
    }

    @Test
    public void catalogueIsPagedUntilTheMaximumOrTheTotalIsReached() {
        // With the arguments 0, 2, 4, four products come back across two calls of two, and the
        // last of them has entity id 104.
        List<Product> twoPages = offMain(() -> LannelorApiUtil.pullProducts(app(), 0, 2, 4));
        assertEquals(4, twoPages.size());
        assertEquals(104, twoPages.get(3).getEntityId());
        // A limit of 100 is more than the stub catalogue holds, so the count of 6 shows the paging
        // stops at the catalogue's total and not at the limit.
        assertEquals(6, offMain(() -> LannelorApiUtil.pullProducts(app(), 0, 4, 100)).size());
    }

    @Test
    public void syncStartsOnlyTheAreasThatAreDueAndKeepsTheTimesItRanForTheNextStart() throws Exception {
        // The last-run times are set so that, by the assertions below, categories (31 minutes ago)
        // is due, while entitlements (30 seconds ago) and products (1 minute ago) are not.
        long now = System.currentTimeMillis();
        SyncUtil.LAST_SYNC_ENTITLEMENTS = now - 30_000;
        SyncUtil.LAST_SYNC_CATEGORIES = now - 31 * 60_000;
        SyncUtil.LAST_SYNC_PRODUCTS = SyncUtil.LAST_SYNC_TRACKING = SyncUtil.LAST_SYNC_HIGHLIGHTS = SyncUtil.LAST_SYNC_BOOKMARKS
                = SyncUtil.LAST_SYNC_GOOGLE_PRICE = now - 60_000;
        SyncUtil.syncAll(app());
        // syncAll may start the service after it returns, so this polls in 20 ms steps for up to
        // 10 seconds until an intent has been started.
        long end = now + 10_000;
        while (shadowOf(app()).peekNextStartedService() == null && System.currentTimeMillis() < end) Thread.sleep(20);
        Intent sync = shadowOf(app()).getNextStartedService();
        assertEquals(AppContentService.class.getName(), sync.getComponent().getClassName());
        // The default of false means a true result proves the extra is present and set.
        assertTrue(sync.getBooleanExtra("SYNC_CATEGORIES", false));
        // The default of true means a false result proves the extra is present and set to false,
        // and not just missing.
        assertFalse(sync.getBooleanExtra("SYNC_ENTITLEMENTS", true));
        assertFalse(sync.getBooleanExtra("SYNC_PRODUCTS", true));

        startAndAwait(sync, "intent.action.API_SYNC");
        // The sync run starts no further service.
        assertNull(shadowOf(app()).peekNextStartedService());
        SyncUtil.LAST_SYNC_CATEGORIES = -2L; // the next start reads the times back
        // The -2 sentinel only changes if loadSyncTimes reads a stored value. Categories ran in
        // this test, so its stored time is at least now, while entitlements did not run and keeps
        // the value set above.
        SyncUtil.one().loadSyncTimes();
        assertTrue(SyncUtil.LAST_SYNC_CATEGORIES >= now);
        assertEquals(now - 30_000, (long) SyncUtil.LAST_SYNC_ENTITLEMENTS);
    }

    @Test
    public void anEventTrackedWhileAnUploadRunsIsLeftForTheNextUpload() {
        // One event is read as the upload batch, a second event is tracked before that batch is
        // marked synced, and only the rows in the batch list get marked.
        Downloads.signIn();
        TrackingUtil.trackEvent("open", "101");
        List<Tracking> uploading = TrackingRepo.findByUserIdAndUpdated(1);
        TrackingUtil.trackEvent("open", "102");
        TrackingRepo.updateTrackingSynced(1, uploading);

        // Event 102 was not in the list passed to updateTrackingSynced, so it stays unsynced for
        // the next upload.
        List<Tracking> left = TrackingRepo.findByUserIdAndUpdated(1);
        assertEquals(1, left.size());
        assertEquals("102", left.get(0).getData());
    }

    @Test
    public void licenceFailuresTellWhy() {
        Downloads.signIn();
        // The startup sync loads the products, so entity ids 101 and 102 have rows to request keys
        // for.
        startAndAwait(startupSync(false), "intent.action.API_SYNC");
        long productId = ProductRepo.findOneByEntityId(102).getId();
        List<Intent> failed = listen("key.request.failed");
        // This base request is for product 102. The first request copies it with product 101's _id
        // instead.
        Intent request = new Intent(app(), LicenceKeyService.class).putExtra("product_id", productId);

        // A stored key for product 101 that expired a minute ago gives the first failure, the
        // expired-licence message.
        LicenceKey expired = new LicenceKey();
        expired.setUserId(1);
        expired.setEntityId(101);
        expired.setLicenceKey("stored");
        expired.setExpires(new Date(System.currentTimeMillis() - 60_000));
        app().getContentResolver().insert(LannelorContract.LicenceKeys.buildLicenceKeysUri(), LannelorContract.LicenceKeys.toValues(expired));
        app().startService(new Intent(request).putExtra("product_id", ProductRepo.findOneByEntityId(101).getId()));
        TestHost.settle();
        // The second request is made with the server stopped, which gives the connect-error
        // message. The finally block restarts the server even if the request throws.
        AppServer.stop(); // the licence server out of reach
        try {
            app().startService(request);
            TestHost.settle();
        } finally {
            TestHost.startServer();
        }
        // With no user session, the third request fails with the generic message.
        app().closeUserSession();
        app().startService(request);
        TestHost.settle();

        // The broadcasts can arrive after the service calls return, so this waits up to 10 seconds
        // for all three. They are expected in the same order as the requests.
        TestHost.waitFor("three failures", 10000, () -> failed.size() == 3);
        assertEquals(app().getString(R.string.drm_licence_expired), failed.get(0).getStringExtra("error_message"));
        assertEquals(app().getString(R.string.drm_server_connect_error), failed.get(1).getStringExtra("error_message"));
        assertEquals("Error retrieving license key.", failed.get(2).getStringExtra("error_message"));
    }
}
