/*
 * Tests the content provider and the repositories against the application's database: products and
 * their categories, entitlements and library listings, download records and reading positions,
 * highlights with locations, notes and bookmarks, a schema upgrade, and licence keys. Most rows
 * are written through the resolver or a repo and then read back through another repo or a listing
 * URI. Every test starts with SyncUtil.LAST_SYNC_ENTITLEMENTS reset to -2L; the entitlements test
 * changes that shared static to match the sync time it checks.
 */
package za.co.lannelor.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.CategoryRepo;
import za.co.lannelor.repository.EntitlementRepo;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.LicenceKeyRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.SyncUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The test methods take no part in one another's data except through the static sync marker that
 * setUp() resets.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // All inserts, updates, deletes and listing queries go through the application's resolver.
        resolver = LannelorApplication.one().getContentResolver();
        // A static that outlives each test, so it is reset here to keep one test's value from
        // leaking into the next.
        SyncUtil.LAST_SYNC_ENTITLEMENTS = -2L;
    }

    /**
     * Every product gets the label "Title " + name and the EPUB document type; only the entity id,
     * name and asset type vary.
     */
    static Product product(int entityId, String name, String assetType) {
        Product p = new Product();
        p.setEntityId(entityId);
        p.setName(name);
        p.setLabel("Title " + name);
        p.setAssetType(assetType);
        p.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
        return p;
    }

    /**
     * Maps product_name to the REMOVED column; a later row with the same name replaces an earlier
     * one. The cursor is closed by try-with-resources.
     */
    private Map<String, Integer> removedByName(Uri uri) {
        Map<String, Integer> rows = new HashMap<>();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.put(c.getString(c.getColumnIndex("product_name")), c.getInt(c.getColumnIndex("REMOVED")));
            }
        }
        return rows;
    }

    @Test
    public void savedProductsReadBackLinkedToTheirCategoriesAndCounted() {
        Product magazine = product(11, "mag-1", "asset");
        magazine.setDoublePageModeOnFirstPage(true);
        // Two products share entity id 12. Reading back entity 12 gives "res-1", so the later
        // "dup" did not replace the first.
        ProductRepo.saveProducts(Arrays.asList(magazine, product(12, "res-1", "resource"), product(12, "dup", "asset")));
        EntitlementRepo.saveEntitlements(Arrays.asList(
                new Entitlement(ProductRepo.findOneByEntityId(11), 0),
                new Entitlement(ProductRepo.findOneByEntityId(12), 0)));

        Product read = ProductRepo.findOneByEntityId(11);
        assertEquals("asset", read.getAssetType());
        assertTrue(read.isDoublePageModeOnFirstPage());
        assertEquals("res-1", ProductRepo.findOneByEntityId(12).getName());

        Map<String, Integer> counts = new HashMap<>();
        // Counts come per category name: the one asset product counts under "ebooks", the one
        // resource product under "resources", and no "library" category is returned.
        for (Category category : CategoryRepo.findAllWithCounts()) {
            counts.put(category.getName(), category.getCount());
        }
        assertEquals(Integer.valueOf(1), counts.get("ebooks"));
        assertEquals(Integer.valueOf(1), counts.get("resources"));
        assertFalse(counts.containsKey("library"));
    }

    @Test
    public void aPriceAloneIsUpdatedAndTheCollectionIsUpdatedAndDeletedBySelection() {
        ProductRepo.saveProducts(Arrays.asList(product(71, "a", "asset"), product(72, "b", "asset")));
        ContentValues price = new ContentValues();
        price.put("price", 9.5);
        // Updates one product through its item URI with only the price; the other columns keep
        // their values.
        resolver.update(LannelorContract.Products.buildProductUri(ProductRepo.findOneByEntityId(71).getId()), price, null, null);
        assertEquals(9.5, ProductRepo.findOneByEntityId(71).getPrice(), 0);

        // The collection URI takes a selection and returns the number of rows changed, here 1.
        assertEquals(1, resolver.update(LannelorContract.Products.buildProductsUri(), price, "entity_id = ?", new String[]{"72"}));
        assertEquals(9.5, ProductRepo.findOneByEntityId(72).getPrice(), 0);
        // A null selection deletes every product row, 2 here.
        assertEquals(2, resolver.delete(LannelorContract.Products.buildProductsUri(), null, null));
    }

    @Test
    public void entitlementsShowInTheLibraryAndOneTheLastSyncDroppedShowsAsRemoved() {
        ProductRepo.saveProducts(Arrays.asList(product(21, "kept", "asset"), product(22, "dropped", "asset"),
                product(23, "purchased", "asset"), product(24, "store-only", "asset")));
        // The first sync, at time 1000, gives entitlements for 21 and 22.
        EntitlementRepo.saveEntitlements(Arrays.asList(
                new Entitlement(ProductRepo.findOneByEntityId(21), 0),
                new Entitlement(ProductRepo.findOneByEntityId(22), 0)), 1000L);
        Entitlement purchase = new Entitlement(ProductRepo.findOneByEntityId(23), 0);
        // Marked as not updatable, then inserted directly instead of through a sync.
        purchase.notUpdatable();
        resolver.insert(LannelorContract.Entitlements.buildEntitlementsUri(), LannelorContract.Entitlements.toValues(purchase));

        // the next sync returns only the first entitlement
        EntitlementRepo.saveEntitlements(Collections.singletonList(new Entitlement(ProductRepo.findOneByEntityId(21), 0)), 2000L);
        // Set to the second sync's time, which the listing compares against when it marks rows as
        // removed.
        SyncUtil.LAST_SYNC_ENTITLEMENTS = 2000L;

        // Three entitled rows: 21 kept, 22 missing from the last sync and marked removed, and 23
        // not removed even though the last sync did not return it.
        Map<String, Integer> entitled = removedByName(LannelorContract.Products.buildListingEntitledProductsUri());
        assertEquals(3, entitled.size());
        assertEquals(Integer.valueOf(0), entitled.get("kept"));
        assertEquals(Integer.valueOf(1), entitled.get("dropped"));
        assertEquals("the -2 marker keeps a purchase", Integer.valueOf(0), entitled.get("purchased"));

        insertDownload(ProductRepo.findOneByEntityId(21), "/downloads/0_21");
        insertDownload(ProductRepo.findOneByEntityId(22), "/downloads/0_22");
        // The download for 21 is found, while the one for 22 is not returned because its product's
        // entitlement was dropped.
        assertEquals("/downloads/0_21", UserLibraryItemRepo.findOneByProductIdAndNotRemoved(ProductRepo.findOneByEntityId(21).getId()).getFilePath());
        assertNull(UserLibraryItemRepo.findOneByProductIdAndNotRemoved(ProductRepo.findOneByEntityId(22).getId()));

        // The store listing returns all four products, and store-only is not marked removed.
        Map<String, Integer> library = removedByName(LannelorContract.Products.buildListingStoreProductsUri());
        assertEquals(4, library.size());
        assertEquals(Integer.valueOf(0), library.get("store-only"));
    }

    /**
     * Inserts a finished EPUB download record for the product, carrying the product's id, entity
     * id and label.
     */
    private void insertDownload(Product product, String path) {
        UserLibraryItem item = new UserLibraryItem();
        item.setProductId(product.getId());
        item.setEntityId(product.getEntityId());
        item.setLabel(product.getLabel());
        item.setFilePath(path);
        item.setStatus(UserLibraryItem.STATUS.COMPLETE);
        item.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
        resolver.insert(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(), LannelorContract.UserLibraryItems.toValues(item));
    }

    @Test
    public void downloadRecordIsFoundByProductAndReadingPositionIsKept() {
        ProductRepo.saveProducts(Collections.singletonList(product(31, "book", "asset")));
        Product product = ProductRepo.findOneByEntityId(31);

        insertDownload(product, "/downloads/0_31");

        UserLibraryItem found = UserLibraryItemRepo.findOneByProductId(product.getId());
        assertEquals(UserLibraryItem.STATUS.COMPLETE, found.getStatus());
        assertEquals("/downloads/0_31", found.getFilePath());
        // The record is listed for user id 0.
        assertEquals(1, UserLibraryItemRepo.findAllByUserId(0).size());

        // getProductMetaData() gives the record's meta row; after an update, reading it again
        // returns the same row id and the position text unchanged.
        UserProductMeta meta = ProductsUserMetaDataRepo.getProductMetaData(found);
        meta.setLastPosition("{\"page\":7}");
        ProductsUserMetaDataRepo.updateProductMetaData(meta);
        UserProductMeta again = ProductsUserMetaDataRepo.getProductMetaData(found);
        assertEquals(meta.getId(), again.getId());
        assertEquals("{\"page\":7}", again.getLastPosition());
    }

    /**
     * Each highlight gets owner 0, user "0" and asset "41", and is linked to the location by its
     * guid.
     */
    private Highlight highlight(String guid, String color, Location location) {
        Highlight highlight = new Highlight();
        highlight.setGuid(guid);
        highlight.setColor(color);
        highlight.setOwnerId(0);
        highlight.setUserId("0");
        highlight.setAssetId("41");
        highlight.setLocationId(location.getGuid());
        return highlight;
    }

    @Test
    public void highlightsWithLocationAndNoteAndBookmarksAreUpsertedByGuid() {
        Location location = new Location();
        location.setGuid("loc-1");
        location.setText("a highlighted passage");
        location.setPage(4);
        resolver.insert(LannelorContract.Locations.buildLocationUri(), LannelorContract.Locations.toValues(location));
        resolver.insert(LannelorContract.Highlights.buildHighlightUri(), LannelorContract.Highlights.toValues(highlight("h-1", "yellow", location)));
        // Inserting the same guid again updates the existing row, so the later colour, "green", is
        // the one stored.
        resolver.insert(LannelorContract.Highlights.buildHighlightUri(), LannelorContract.Highlights.toValues(highlight("h-1", "green", location)));
        Note note = new Note();
        note.setGuid("n-1");
        note.setHighlightId("h-1");
        note.setContent("my note");
        resolver.insert(LannelorContract.Notes.buildNoteUri(), LannelorContract.Notes.toValues(note));

        // One joined row holds the highlight's colour, its location's text and page, and its
        // note's content.
        try (Cursor c = resolver.query(LannelorContract.Highlights.buildHighlightLocationUri(), null,
                "highlight._user_id = ?", new String[]{"0"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("green", c.getString(c.getColumnIndex("color")));
            assertEquals("a highlighted passage", c.getString(c.getColumnIndex("text")));
            assertEquals(4, c.getInt(c.getColumnIndex("page")));
            assertEquals("my note", c.getString(c.getColumnIndex("content")));
        }
        Highlight stored = HighlightRepo.findBy("id = ?", new String[]{"h-1"}).get(0);
        // The stored highlight has updated set to -2 and reads as owned.
        assertEquals(-2, stored.getUpdated());
        assertTrue(stored.isOwner());
        // Appending "locations" to the highlight's item URI returns its one location.
        try (Cursor c = resolver.query(Uri.withAppendedPath(LannelorContract.Highlights.buildHighlightItemUri(stored.getId()), "locations"),
                null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        Bookmark bookmark = new Bookmark();
        bookmark.setGuid("b-1");
        bookmark.setPage(3);
        bookmark.setLabel("Page 3");
        bookmark.setLocationId("loc-1");
        resolver.insert(LannelorContract.Bookmarks.buildBookmarksUri(), LannelorContract.Bookmarks.toValues(bookmark));
        bookmark.setPage(5);
        // The same guid again updates the bookmark: the page becomes 5, while the label, the
        // location and updated -2 read back as asserted.
        resolver.insert(LannelorContract.Bookmarks.buildBookmarksUri(), LannelorContract.Bookmarks.toValues(bookmark));
        List<Bookmark> bookmarks = BookmarkRepo.findBy(null, null);
        assertEquals(1, bookmarks.size());
        assertEquals(5, bookmarks.get(0).getPage());
        assertEquals("Page 3", bookmarks.get(0).getLabel());
        assertEquals("loc-1", bookmarks.get(0).getLocationId());
        assertEquals(-2, bookmarks.get(0).getUpdated());
    }

    @Test
    public void aSoftDeletedHighlightKeepsItsRowsAndARemovedOneTakesThemAlong() {
        Location location = new Location();
        location.setGuid("loc-2");
        resolver.insert(LannelorContract.Locations.buildLocationUri(), LannelorContract.Locations.toValues(location));
        Uri uri = resolver.insert(LannelorContract.Highlights.buildHighlightUri(), LannelorContract.Highlights.toValues(highlight("h-2", "red", location)));
        Note note = new Note();
        note.setGuid("n-2");
        note.setHighlightId("h-2");
        resolver.insert(LannelorContract.Notes.buildNoteUri(), LannelorContract.Notes.toValues(note));

        Highlight highlight = HighlightRepo.findBy("id = ?", new String[]{"h-2"}).get(0);
        // Setting deleted and updating through the item URI keeps the row, now flagged, and its
        // location.
        highlight.setDeleted(true);
        resolver.update(uri, LannelorContract.Highlights.toValues(highlight), null, null);
        assertTrue(HighlightRepo.findBy("id = ? AND deleted = 1", new String[]{"h-2"}).get(0).isDeleted());
        assertEquals("loc-2", za.co.lannelor.repository.LocationRepo.findOneLocationByGuid("loc-2").getGuid());

        // Deleting through the item URI removes the highlight together with its location and its
        // note.
        resolver.delete(uri, null, null);
        assertTrue(HighlightRepo.findBy("id = ?", new String[]{"h-2"}).isEmpty());
        assertNull(za.co.lannelor.repository.LocationRepo.findOneLocationByGuid("loc-2"));
        assertNull(NoteRepo.findOneByHighlightGuid("h-2"));
    }

    @Test
    public void selectionsAreAndedAndBoundAfterTheJoinArguments() {
        ProductRepo.saveProducts(Arrays.asList(product(51, "a", "asset"), product(52, "b", "asset"), product(53, "c", "asset")));
        for (int entityId : new int[]{51, 52}) {
            UserLibraryItem item = new UserLibraryItem();
            item.setProductId(ProductRepo.findOneByEntityId(entityId).getId());
            // Products 51 and 52 get library items with different statuses; 53 gets none.
            item.setStatus(entityId == 51 ? UserLibraryItem.STATUS.COMPLETE : UserLibraryItem.STATUS.PROCESSING);
            item.setDocumentType(Product.DOCUMENT_TYPE.PDF);
            resolver.insert(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(), LannelorContract.UserLibraryItems.toValues(item));
        }
        // With no selection, the reading list holds only the two products that have library items.
        assertEquals(2, ProductRepo.findAllReadingWhere(null, null).size());
        // The extra selection is combined with the listing's own conditions, and its argument is
        // bound after theirs, so only "b" (entity 52) remains.
        List<Product> reading = ProductRepo.findAllReadingWhere("products.entity_id > ?", new String[]{"51"});
        assertEquals(1, reading.size());
        assertEquals("b", reading.get(0).getName());
    }

    @Test
    public void upgradingAVersion63DatabaseGivesItsBookmarksTheLocationColumn() {
        // An in-memory database holding only a bare BOOKMARK table; upgrading it from 63 to 84
        // must add location_id.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE BOOKMARK (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID TEXT)");
        new LannelorDatabase(LannelorApplication.one()).onUpgrade(db, 63, 84);
        try (Cursor c = db.rawQuery("SELECT * FROM BOOKMARK", null)) {
            assertTrue(c.getColumnIndex("location_id") >= 0);
        }
    }

    @Test
    public void theDeviceKeyPairAndALicenceKeyAreKeptAndTheKeyDecrypts() throws Exception {
        // The application's key pair and the one stored for user 0 must have the same public and
        // private keys.
        ApplicationChecksum current = LannelorApplication.one().getApplicationChecksum();
        ApplicationChecksum stored = LicenceUtil.getApplicationChecksum(LannelorApplication.one(), 0);
        assertEquals(ApplicationChecksum.getPublicKey(current), ApplicationChecksum.getPublicKey(stored));
        assertEquals(ApplicationChecksum.getPrivateKey(current), ApplicationChecksum.getPrivateKey(stored));

        // The stored public key is Base64 text of an X.509-encoded RSA key.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(ApplicationChecksum.getPublicKey(stored), 0)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        // The content key is the Base64 text of 16 bytes.
        String contentKey = Base64.encodeToString(new byte[16], Base64.NO_WRAP);

        LicenceKey key = new LicenceKey();
        key.setUserId(0);
        key.setEntityId(61);
        // The licence key is the Base64 of the RSA-encrypted bytes of that text, so
        // decryptAsString() must give back the Base64 text itself.
        key.setLicenceKey(Base64.encodeToString(rsa.doFinal(contentKey.getBytes()), Base64.NO_WRAP));
        // Expires one minute from now, so the stored key is still valid when it is read back.
        key.setExpires(new Date(System.currentTimeMillis() + 60000));
        resolver.insert(LannelorContract.LicenceKeys.buildLicenceKeysUri(), LannelorContract.LicenceKeys.toValues(key));

        LicenceKey found = LicenceKeyRepo.findOneByUserIdAndEntityId(0, 61);
        assertEquals(contentKey, LicenceUtil.decryptAsString(found.getLicenceKey()));
        // The cipher built from the licence key uses AES.
        Cipher aes = LicenceUtil.getLicenceKeyCipher(found);
        assertEquals("AES", aes.getAlgorithm());
    }
}
