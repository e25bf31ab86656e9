/*
 * Robolectric tests of BrowseActivity for signed-in user 1, who is entitled to three products.
 * Only product 101 has a downloaded file. setUp turns off the deploy and startup-load settings, so
 * launch can go through LannelorMainActivity and take the BrowseActivity it starts next. Each
 * tab's list is found through the ViewPager fragment tag "android:switcher:<pager id>:<position>",
 * and row titles are read from each child's text1. Across the tests, whether an item is downloaded
 * decides the reading tab's contents, the long-press menu entries and what a tap opens. In store
 * mode, scrolling pages in products from the stub server.
 */
package za.co.lannelor.startui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.Downloads;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.TestHost;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.EntitlementRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.services.AppContentService;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.util.SyncUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The browse screen of a signed-in reader: the tabs, the category filter, the drawer's refresh, the
 * long-press menu and a tap on an item.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The _id values returned by entitle, compared against the extras of the intents the screen
     * starts.
     */
    private long coastal, atlas;
    private BrowseActivity browse;

    @Before
    public void setUp() {
        TestHost.newProcess();
        Downloads.signIn();
        // Only 101 gets a file. That is why it alone shows on the reading tab and why only its
        // menu offers Open and Remove.
        Downloads.download(101, "The Coastal Route", Product.DOCUMENT_TYPE.EPUB, Downloads.file(101), false);
        coastal = entitle(101, "9780000000101", "The Coastal Route", "asset");
        atlas = entitle(102, "9780000000102", "Karoo Atlas", "asset");
        // 103 is the only product with the asset type "librarybook", so the second category entry
        // in the filter test selects it alone.
        entitle(103, "GW-2024-12", "Winelands Weekend", "librarybook");
        // commit writes the settings at once, so the launch reads both as false.
        LannelorApplication.one().getSettings().edit().putBoolean("run_app_deploy", false).putBoolean("run_startup_load", false).commit();
    }

    @After
    public void tearDown() {
        TestHost.finish();
    }

    /** The product entitled to user 1; returns its _id. */
    private static long entitle(int entityId, String name, String title, String assetType) {
        // The product is saved with its name and asset type and entitled to user 1, then read back
        // to get the _id the repository assigned.
        Product product = Downloads.product(entityId, title, Product.DOCUMENT_TYPE.EPUB);
        product.setName(name);
        product.setAssetType(assetType);
        ProductRepo.saveProducts(List.of(product));
        EntitlementRepo.saveEntitlements(List.of(new Entitlement(product, 1)));
        return ProductRepo.findOneByEntityId(entityId).getId();
    }

    private void launch() {
        // The launcher intent starts LannelorMainActivity, and startNext takes the BrowseActivity
        // it goes on to start.
        TestHost.start(LannelorMainActivity.class, new Intent(Intent.ACTION_MAIN));
        browse = TestHost.startNext(BrowseActivity.class);
    }

    /** The titles the shown tab lists, once it has loaded. */
    private List<String> shownTitles(int count) {
        List<String> titles = new ArrayList<>();
        // Titles are cleared on each attempt so that a partial read does not add up across polls.
        // A hidden list adds nothing, and the wait ends only when the count matches exactly.
        TestHost.waitFor(count + " rows", 10000, () -> {
            titles.clear();
            RecyclerView list = shownList();
            for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
                titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
            }
            return titles.size() == count;
        });
        return titles;
    }

    private RecyclerView shownList() {
        ViewPager pager = browse.findViewById(R.id.pager);
        // FragmentPagerAdapter tags each page fragment as "android:switcher:<view id>:<position>",
        // so this finds the page fragment of the current tab.
        return browse.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem())
                .getView().findViewById(R.id.list_view);
    }

    @Test
    public void theFlagTabOpensItsTabAndTheOtherTabIsAClickAway() {
        // FLAG_TAB holds a string resource id. With drawer_reading_title the screen opens on the
        // reading tab, which lists only the downloaded 101.
        browse = TestHost.start(BrowseActivity.class, new Intent().putExtra("FLAG_TAB", R.string.drawer_reading_title));
        assertEquals(List.of("The Coastal Route"), shownTitles(1));
        ((TabLayout) browse.findViewById(R.id.tabs)).getTabAt(0).select();
        assertEquals(List.of("The Coastal Route", "Karoo Atlas", "Winelands Weekend"), shownTitles(3));
    }

    @Test
    public void aCategoryFiltersTheListsAndResetClearsIt() {
        launch();
        shownTitles(3);
        Toolbar toolbar = browse.findViewById(R.id.app_bar);
        // findItem returns null because a signed-in user gets no sign-in item.
        assertNull("signed in: no sign-in item", toolbar.getMenu().findItem(R.id.sign_in));
        Menu categories = toolbar.getMenu().findItem(R.id.categories).getSubMenu();
        // There are two category entries. The second one's title matches the single product saved
        // with the asset type "librarybook".
        assertEquals(2, categories.size());
        MenuItem library = categories.getItem(1);
        assertEquals("Library (1)", library.getTitle().toString());
        categories.performIdentifierAction(library.getItemId(), 0);
        assertEquals(List.of("Winelands Weekend"), shownTitles(1));

        ((TabLayout) browse.findViewById(R.id.tabs)).getTabAt(1).select();
        View readingPage = browse.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
        Button resetButton = readingPage.findViewById(R.id.refresh_button);
        TestHost.waitFor("the empty reading list", 10000, resetButton::isShown);
        assertEquals(browse.getString(R.string.reset), resetButton.getText().toString());
        // Reset clears the filter, so the reading tab lists 101 again and the category id goes
        // back to -1.
        resetButton.performClick();
        assertEquals(List.of("The Coastal Route"), shownTitles(1));
        assertEquals(-1, LannelorApplication.one().getCategoryId());
    }

    @Test
    public void aListWhoseViewIsMadeAgainListsAgain() {
        launch();
        List<String> titles = shownTitles(3);
        Fragment library = browse.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // What the pager does with a page that leaves its reach and comes back.
        browse.getSupportFragmentManager().beginTransaction().detach(library).commitNow();
        browse.getSupportFragmentManager().beginTransaction().attach(library).commitNow();
        assertEquals(titles, shownTitles(3));
    }

    @Test
    public void theDrawerOpensFromTheToolbarAndRefreshesTheContent() {
        launch();
        StartRunTest.clickNavigationIcon(browse.findViewById(R.id.app_bar));
        DrawerLayout drawer = browse.findViewById(R.id.drawer_layout);
        // frame always returns true. It sits in the condition so that each poll advances the
        // drawer's slide before the state is checked.
        TestHost.waitFor("the open drawer", 5000, () -> frame() && drawer.isDrawerOpen(Gravity.START));
        ((NavigationView) browse.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_help_refresh, 0);
        // The drawer's refresh item must start AppContentService.
        TestHost.waitFor("the content sync", 10000, () -> TestHost.service(AppContentService.class) != null);
        TestHost.waitFor("the closed drawer", 5000, () -> frame() && !drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void longPressOffersDetailsOpenAndRemove() {
        launch();
        shownTitles(3);
        RecyclerView list = shownList();
        // Row 1, the undownloaded Karoo Atlas, offers only Details, while row 0, the downloaded
        // 101, offers all three entries.
        assertEquals(List.of("Details"), titles(contextMenu(list.getChildAt(1))));
        AlertDialog menu = contextMenu(list.getChildAt(0));
        assertEquals(List.of("Details", "Open", "Remove"), titles(menu));
        select(menu, 0);
        assertEquals(coastal, Downloads.started(ProductDetailActivity.class).getLongExtra("library_item_id", -1));
        // Each choice is made on a menu opened by a new long-press.
        select(contextMenu(list.getChildAt(0)), 1);
        assertEquals(coastal, Downloads.started(OpenReaderActivity.class).getLongExtra("id", -1));
        select(contextMenu(list.getChildAt(0)), 2);
        // Remove starts no activity. It starts DownloadService with the "delete" action and the
        // product's _id.
        Intent delete = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), delete.getComponent().getClassName());
        assertEquals("delete", delete.getStringExtra("FLAG_ACTION"));
        assertEquals(coastal, delete.getLongExtra("FLAG_PRODUCT_ID", -1));
    }

    @Test
    public void aTapOpensTheDetailsOfAnItemNotDownloadedAndOpensADownloadedOne() {
        launch();
        shownTitles(3);
        // A tap on the undownloaded row 1 opens its details. A tap on row 0 opens the reader with
        // FLAG_ACTIVITY_NO_HISTORY set.
        shownList().getChildAt(1).performClick();
        assertEquals(atlas, Downloads.started(ProductDetailActivity.class).getLongExtra("library_item_id", -1));
        shownList().getChildAt(0).performClick();
        Intent open = Downloads.started(OpenReaderActivity.class);
        assertEquals(coastal, open.getLongExtra("id", -1));
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void inStoreModeScrollingToTheEndPagesInMoreProducts() {
        // Both store-mode statics are set before the launch, so the screen is built in store mode.
        LannelorApplication.READER_MODE = LannelorApplication.READER_MODES.STORE;
        LannelorApplication.IS_STORE_MODE = true;
        launch();
        RecyclerView list = shownList();
        // First the three products on the device show. Scrolling to position 2, the last of them,
        // must page in more until the adapter holds 6.
        TestHost.waitFor("the products on this device", 10000, () -> list.getChildCount() >= 3);
        list.scrollToPosition(2);
        TestHost.waitFor("the next page", 10000, () -> list.getAdapter().getItemCount() == 6);
        list.scrollToPosition(5);
        // "Waves" is the title that is expected to show once position 5 is scrolled into view.
        TestHost.waitFor("the paged-in products", 10000, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().equals("Waves")) return true;
            }
            return false;
        });
    }

    @Test
    public void inStoreModeARowBoundAgainShowsItsPriceAndItsDownload() {
        LannelorApplication.READER_MODE = LannelorApplication.READER_MODES.STORE;
        LannelorApplication.IS_STORE_MODE = true;
        launch();
        TestHost.waitFor("the products on this device", 10000, () -> row("Karoo Atlas") != null);
        // Entitlements older than the last entitlement sync show as removed.
        SyncUtil.LAST_SYNC_ENTITLEMENTS = Long.MAX_VALUE;
        // The API_SYNC broadcast makes the rows bind again. With the last entitlement sync at
        // Long.MAX_VALUE, every entitlement counts as older, so the row shows the not-entitled
        // label.
        LocalBroadcastManager.getInstance(browse).sendBroadcast(new Intent("za.co.lannelor.getawaymagazine.intent.action.API_SYNC"));
        TestHost.waitFor("the removed rows", 10000, () -> progressLabel("Karoo Atlas").equals(browse.getString(R.string.download_item_not_entitled)));

        // With -2 the entitlements no longer count as older. The entitlements are deleted and a
        // pending library item for 102 is inserted, and the wait below expects the row to bind
        // again with the downloading label, a visible progress bar and a visible price.
        SyncUtil.LAST_SYNC_ENTITLEMENTS = -2L;
        browse.getContentResolver().delete(LannelorContract.Entitlements.buildEntitlementsUri(), null, null);
        UserLibraryItem pending = new UserLibraryItem();
        pending.setProductId(atlas);
        pending.setEntityId(102);
        pending.setUserId(1);
        pending.setStatus(UserLibraryItem.STATUS.PENDING);
        pending.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
        browse.getContentResolver().insert(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(), LannelorContract.UserLibraryItems.toValues(pending));
        TestHost.waitFor("the pending download", 10000, () -> progressLabel("Karoo Atlas").equals(browse.getString(R.string.download_item_downloading)));
        assertTrue(row("Karoo Atlas").findViewById(R.id.progress_bar).isShown());
        assertTrue(row("Karoo Atlas").findViewById(R.id.product_list_item_price).isShown());
    }

    /** The shown list's row of the title, or null. */
    private View row(String title) {
        RecyclerView list = shownList();
        // Only attached children are scanned, so a row scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().equals(title)) return list.getChildAt(i);
        }
        return null;
    }

    private String progressLabel(String title) {
        View row = row(title);
        // An empty string for a missing row lets the waitFor conditions keep polling instead of
        // failing on a null.
        return row == null ? "" : ((TextView) row.findViewById(R.id.progress_label)).getText().toString();
    }

    /** Draws a frame of the screen, as the display does, which moves the drawer along its slide. */
    private boolean frame() {
        // Runs the main looper 16 ms ahead, about one display frame, then draws the decor view
        // into a bitmap of its own size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        View decor = browse.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** Long-presses a row and returns the context menu it shows. */
    static AlertDialog contextMenu(View row) {
        // The main looper is idled after the long-click so the dialog is shown before ShadowDialog
        // reports the latest one.
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // The toString of each adapter item gives the entry's title.
            titles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return titles;
    }

    static void select(AlertDialog menu, int position) {
        // The click passes a null view and the position as both position and id. Idling afterwards
        // lets the chosen action start its activity or service before the caller checks it.
        menu.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
