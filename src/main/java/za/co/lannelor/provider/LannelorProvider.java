/*
 * Exposes the app's local SQLite tables as a content provider. A static UriMatcher turns each
 * request uri into an integer code, and getType, query, insert, update and delete all switch on
 * that code. Reads, updates and deletes share buildSimpleSelection, which picks the table or join
 * and any id filter for the code, then adds the caller's own selection on top. Product listings
 * join user_library, entitlements and price rows for the signed-in user, whose id comes from
 * LannelorApplication. After a write, notifyChange tells observers about the uri or a related
 * product or highlight uri unless the uri marks a sync-adapter caller, and applyBatch runs a list
 * of operations inside one transaction.
 */
package za.co.lannelor.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.util.SyncUtil;

/**
 * Content provider mapping the Lannelor contract uris onto the local database tables.
 */
public class LannelorProvider extends ContentProvider
{
    /**
     * Built once when the class loads and shared by every entry point, so a path added in
     * buildUriMatcher also needs a case in each switch that should handle it; otherwise that code
     * reaches the UnsupportedOperationException branches.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Set in onCreate and used by query, insert, update, delete, applyBatch and the category
     * helpers, so none of them can run before onCreate.
     */
    private LannelorDatabase databaseHelper;

    /**
     * The root node is created with NO_MATCH, so any uri that fits none of the patterns below
     * matches as -1 and later throws. A '*' segment stands for any single path segment:
     * "product/42/library" gives 105, while "product/42" gives 103.
     */
    private static UriMatcher buildUriMatcher()
    {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        ///////////////
        /// USER LIBRARY
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "product/my_reading", 106);

        // Same listing as my_reading but filtered on entitlement instead of download status; see
        // case 107 in buildSimpleSelection.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "product/my_entitled", 107);

        // Two different paths, my_library and library, are registered with the same code 104, so
        // callers get identical results from either.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "product/my_library", 104);

        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "product/library", 104);

        // User library rows themselves, as opposed to the product listings above that join
        // user_library in.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "product/userlibrary", 400);

        // Single product with its joined library, entitlement and price columns, keyed by the
        // product id taken from the middle segment.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "product/*/library", 105);

        //explicitly handle uri matching request for a products user library item
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "product/*/userlibrary", 403);

        ///////////////
        /// PRODUCTS
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "product/*", 103);

        // Plain products table without joins; inserts of new products arrive on this code.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "product", 100);

        ///////////////
        /// PRODUCT CATEGORY AND CATEGORIES
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "productcategory/*", 112);

        // Both the wildcard and the bare productcategory path share code 112, which insert handles
        // as a link row in categories_product.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "categories/*", 111);

        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "productcategory", 112);

        // Collection of categories; single category items use 111 through the wildcard path above.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "categories", 110);

        //////////////
        /// GOOGLE PRODUCTS
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "googleproduct/*", 703);

        // Price rows, later joined onto products by product name in the library listings.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "googleproduct", 700);

        //////////////
        /// APPLICATION CHECKSUMS
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "checksums/*", 203);

        // Checksum rows are addressed by user id, not row id; see case 203 in
        // buildSimpleSelection.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "checksums", 200);

        //////////////
        /// ENTITLEMENTS
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "entitlements/*", 303);

        // Entitlement rows; the product listings join these by product name and user id.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "entitlements", 300);

        //////////////
        /// USERS
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "user/*", 503);

        // Users table collection; single users are matched through 503.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "user", 500);

        //////////////
        /// USER PRODUCT META
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "userproductmeta/*", 406);

        // Per-user product metadata collection; single rows use 406.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "userproductmeta", 404);

        //////////////
        /// LICENCE KEY
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "licencekey/*", 603);

        // Licence key collection; single rows use 603.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "licencekey", 600);

        //////////////
        /// HIGHLIGHTS
        ///////////////

        //route selecting all highlights with book locations
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "highlights/locations", 804);

        //route selecting a single highlight with book locations
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "highlights/*/locations", 805);

        // Plain highlight row by id, without the location and note joins that 805 adds.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "highlights/*", 803);

        // Highlight collection; insert on this code goes through insertOrUpdate keyed on the
        // highlight's own id column.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "highlights", 800);

        //////////////
        /// BOOKMARKS
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "bookmarks/*", 807);

        // Bookmark collection backed by the BOOKMARK table.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "bookmarks", 806);

        //////////////
        /// NOTES
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "notes/*", 809);

        //return the notes linked to a highlight
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "notes/notes_highlights/*", 816);

        // Note collection; notes for one highlight use 816.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "notes", 808);

        //////////////
        /// PRODUCT LOCATIONS
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "locations/*", 813);

        // Location collection referenced by highlights and bookmarks through their location_id.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "locations", 810);

        //////////////
        /// TRACKING
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "tracking/*", 815);

        // Tracking rows, inserted as plain rows with no upsert.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "tracking", 814);

        //////////////
        /// SNAPPBOXES
        ///////////////
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "snappbox/*", 827);

        // Collection code 826; single rows use 827.
        matcher.addURI("za.co.lannelor.getawaymagazine.provider", "snappbox", 826);

        // The finished matcher is kept in sUriMatcher for the lifetime of the class.
        return matcher;
    }

    /**
     * Only constructs the database helper; each CRUD method fetches a readable or writable
     * database from it per call. Returning true reports a successful start.
     */
    @Override
    public boolean onCreate()
    {
        databaseHelper = new LannelorDatabase(getContext());

        return true;
    }

    /**
     * Maps each matched code to a dir type for collections or an item type for single rows. For
     * example, "product/my_library" gives 104 and a product dir type, while "product/42" gives 103
     * and a product item type. Codes with no case here fall out of the switch to the exception.
     */
    @Override
    public String getType(@NonNull Uri uri)
    {
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case 110 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.category";
            }
            case 111 -> {
                return "vnd.android.cursor.item/vnd.lannelor.category";
            }
            case 200 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.applicationchecksums";
            }
            case 203 -> {
                return "vnd.android.cursor.item/vnd.lannelor.applicationchecksums";
            }
            case 300 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.entitlement";
            }
            case 303 -> {
                return "vnd.android.cursor.item/vnd.lannelor.entitlement";
            }
            // Every joined product listing reports the same product dir type as the plain products
            // collection.
            case 106, 107, 100, 104 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.product";
            }
            // 105 returns one product with joined columns, so it shares the item type of the plain
            // single product.
            case 105, 103 -> {
                return "vnd.android.cursor.item/vnd.lannelor.product";
            }
            case 400 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.userlibrary";
            }
            case 403 -> {
                return "vnd.android.cursor.item/vnd.lannelor.userlibrary";
            }
            case 406 -> {
                return "vnd.android.cursor.item/vnd.lannelor.products.user.meta";
            }
            case 404 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.products.user.meta";
            }
            case 500 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.user";
            }
            case 503 -> {
                return "vnd.android.cursor.item/vnd.lannelor.user";
            }
            case 603 -> {
                return "vnd.android.cursor.item/vnd.lannelor.licence.key";
            }
            case 600 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.licence.key";
            }
            case 703 -> {
                return "vnd.android.cursor.item/vnd.lannelor.google.products";
            }
            case 700 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.google.products";
            }
            // The joined highlight-with-location listing reports the same dir type as the plain
            // highlight collection.
            case 800, 804 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.highlights";
            }
            case 803, 805 -> {
                return "vnd.android.cursor.item/vnd.lannelor.highlight";
            }
            case 806 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.bookmarks";
            }
            case 807 -> {
                return "vnd.android.cursor.item/vnd.lannelor.bookmark";
            }
            case 808 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.notes";
            }
            // The notes-for-a-highlight path reports an item type even though it filters by
            // highlight and may return several rows.
            case 809, 816 -> {
                return "vnd.android.cursor.item/vnd.lannelor.note";
            }
            case 810 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.locations";
            }
            case 813 -> {
                return "vnd.android.cursor.item/vnd.lannelor.location";
            }
            case 814 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.tracking";
            }
            case 815 -> {
                return "vnd.android.cursor.item/vnd.lannelor.tracking";
            }
            case 826 -> {
                return "vnd.android.cursor.dir/vnd.lannelor.snappbox";
            }
            case 827 -> {
                return "vnd.android.cursor.item/vnd.lannelor.snappbox";
            }
        }

        // Reached for NO_MATCH (-1) and for any matched code that has no case in the switch above.
        throw new UnsupportedOperationException("Unknown uri: " + uri);

    }

    /**
     * Returns a fresh SelectionBuilder set to the table or join for the uri's code, plus any
     * filter the uri itself implies, such as its id. query, update and delete all start from this
     * and then add the caller's selection. Join placeholders get their values in the table call,
     * in the order the ? marks appear in the join text.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri)
    {
        final SelectionBuilder builder = new SelectionBuilder();
        int match = sUriMatcher.match(uri);

        switch (match) {
            // Reading list. user_library and entitlements are LEFT JOINed with the user id inside
            // the ON clause so products with no row for this user are kept with NULL columns. The
            // INNER JOIN keeps only products linked to the current category id from
            // LannelorApplication, and the where keeps only COMPLETE or PROCESSING status.
            case 106: {
                int userId = LannelorApplication.getAuthCredentials().getUserId();
                long categoryId = LannelorApplication.one().getCategoryId();
                return builder
                        .table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products._id AND user_library.USER_ID = ?)  LEFT JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name AND entitlements.USER_ID = ?)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME)  INNER JOIN categories_product ON (products._id = categories_product.product_id AND categories_product.category_id = ?) ",
                                String.valueOf(userId), String.valueOf(userId), String.valueOf(categoryId))
                        .where("STATUS = ? OR STATUS = ?",
                                UserLibraryItem.STATUS.COMPLETE.toString(),
                                UserLibraryItem.STATUS.PROCESSING.toString());
            }
            // Entitled list. It uses the same joins as 106, but the where on entitlements.USER_ID
            // drops every product whose LEFT JOIN found no entitlement row for this user.
            case 107: {
                int userId = LannelorApplication.getAuthCredentials().getUserId();
                long categoryId = LannelorApplication.one().getCategoryId();
                return builder
                        .table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products._id AND user_library.USER_ID = ?)  LEFT JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name AND entitlements.USER_ID = ?)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME)  INNER JOIN categories_product ON (products._id = categories_product.product_id AND categories_product.category_id = ?) ",
                                String.valueOf(userId), String.valueOf(userId), String.valueOf(categoryId))
                        .where("entitlements.USER_ID = ? ", String.valueOf(userId));
            }
            // All products with the user's library, entitlement and price columns. There is no
            // category join here, so the category id is not read.
            case 104: {
                int userId = LannelorApplication.getAuthCredentials().getUserId();
                return builder
                        .table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products._id AND user_library.USER_ID = ?)  LEFT JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name AND entitlements.USER_ID = ?)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME) ",
                                String.valueOf(userId), String.valueOf(userId));
            }
            case 130: {
                int userId = LannelorApplication.getAuthCredentials().getUserId();
                long categoryId = LannelorApplication.one().getCategoryId();
                return builder
                        .table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products._id AND user_library.USER_ID = ?)  LEFT JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name AND entitlements.USER_ID = ?)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME)  INNER JOIN categories_product ON (products._id = categories_product.product_id AND categories_product.category_id = ?) ",
                                String.valueOf(userId), String.valueOf(userId), String.valueOf(categoryId));
            }
            // Same joins as 104, restricted to the one product id parsed from the uri's middle
            // segment.
            case 105: { //products library active collection
                int userId = LannelorApplication.getAuthCredentials().getUserId();
                return builder
                        .table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products._id AND user_library.USER_ID = ?)  LEFT JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name AND entitlements.USER_ID = ?)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME) ",
                                String.valueOf(userId), String.valueOf(userId))
                        .where("products._id= ?", LannelorContract.Products.getProductId(uri));
            }
            // Plain single-table cases follow. An item code adds "_id = ?" with the id parsed from
            // the uri, and a collection code adds no filter.
            case 403: //single user library item
                return builder
                        .table("user_library")
                        .where("_id= ?", LannelorContract.UserLibraryItems.getUserLibraryItemId(uri));
            case 400: //user library of products on the users device
                return builder
                        .table("user_library");
            case 100: // products collection
                return builder
                        .table("products");
            case 103:
                return builder
                        .table("products")
                        .where("products._id= ?", LannelorContract.Products.getProductId(uri));
            case 110:
                return builder
                        .table("categories");
            case 111:
                return builder
                        .table("categories")
                        .where("categories._id= ?", LannelorContract.Categories.getCategoryId(uri));
            case 200:
                return builder
                        .table("application_checksum");
            // Filters on USER_ID rather than _id, matching insert case 200, which builds the
            // returned uri from the USER_ID value.
            case 203:
                return builder
                        .table("application_checksum")
                        .where("USER_ID= ?", LannelorContract.ApplicationCheckSums.getUserId(uri));
            case 303:
                return builder
                        .table("entitlements")
                        .where("_id= ?", LannelorContract.Entitlements.getEntitlementId(uri));
            case 300:
                return builder
                        .table("entitlements");
            case 503:
                return builder
                        .table("users")
                        .where("_id= ?", LannelorContract.Users.getUserId(uri));
            case 500:
                return builder
                        .table("users");
            case 406:
                return builder
                        .table("user_product_meta_data")
                        .where("_id= ?", LannelorContract.ProductsUserMetaData.getUserProductsMetaId(uri));
            case 404:
                return builder
                        .table("user_product_meta_data");
            case 603:
                return builder
                        .table("license_keys")
                        .where("_id = ?", LannelorContract.LicenceKeys.getLicenceKeyId(uri));
            case 600:
                return builder
                        .table("license_keys");
            case 703:
                return builder
                        .table("google_products")
                        .where("_id = ?", LannelorContract.GoogleProducts.getGoogleProductId(uri));
            case 700:
                return builder
                        .table("google_products");
            // INNER JOIN drops highlights that have no location row. LEFT JOIN keeps highlights
            // without notes, and a highlight with several notes yields one row per note.
            case 804:
                return builder
                        .table("highlight INNER JOIN location ON (location.id = highlight.location_id)  LEFT JOIN note ON (note.highlight_id = highlight.id) ");
            // Same join as 804, narrowed to one highlight's local _id, which is read through
            // getHighlightLocationId.
            case 805:
                return builder
                        .table("highlight INNER JOIN location ON (location.id = highlight.location_id)  LEFT JOIN note ON (note.highlight_id = highlight.id) ")
                        .where("highlight._id = ?", LannelorContract.Highlights.getHighlightLocationId(uri));
            case 803:
                return builder
                        .table("highlight")
                        .where("_id = ?", LannelorContract.Highlights.getHighlightId(uri));
            case 800:
                return builder
                        .table("highlight");
            case 806:
                return builder
                        .table("BOOKMARK");
            case 807:
                return builder
                        .table("BOOKMARK")
                        .where("_id = ?", LannelorContract.Bookmarks.getBookmarksId(uri));
            case 808:
                return builder
                        .table("note");
            case 809:
                return builder
                        .table("note")
                        .where("_id = ?", LannelorContract.Notes.getNoteId(uri));
            // Matches on the note's highlight_id column, which refers to highlight.id (the
            // highlight's own id), not highlight._id.
            case 816:
                return builder
                        .table("note")
                        .where("highlight_id = ?", LannelorContract.Notes.getHighlightId(uri));
            case 810:
                return builder
                        .table("location");
            case 813:
                return builder
                        .table("location")
                        .where("_id = ?", LannelorContract.Locations.getLocationId(uri));
            case 814:
                return builder
                        .table("tracking");
            case 815:
                return builder
                        .table("tracking")
                        .where("_id = ?", LannelorContract.Trackings.getTrackingId(uri));
            case 826:
                return builder
                        .table("snappbox");
            case 827:
                return builder
                        .table("snappbox")
                        .where("_id = ?", LannelorContract.Snappboxes.getSnappboxId(uri));
            // Unmatched uris (-1) and codes without a case here, such as 112, throw before any SQL
            // runs.
            default: {
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }

    /**
     * Reads through buildSimpleSelection. For joined product and highlight listings it first
     * chooses a default projection when the caller gave none, and a notification uri broader than
     * the request. The cursor is then registered on that uri so later notifyChange calls from the
     * write methods make observers requery.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        int match = sUriMatcher.match(uri);

        Uri notificationUri = null;

        // Every joined product listing is tied to the products collection uri, which user library
        // deletes notify, so a download or status change refreshes all these lists.
        switch (match) {
            case 104:
            case 106:
            case 107:
            case 130:
                notificationUri = LannelorContract.Products.buildProductsUri();
                //only hook into the returned projection if one has not been provided
                if (projection == null || projection.length <= 0) {
                    // REMOVED is 0 when the entitlement was updated at or after the last
                    // entitlement sync, is -2, or is NULL (no row). Otherwise it is 1. For
                    // example, with LAST_SYNC_ENTITLEMENTS at 1000, _updated 900 gives 1 and
                    // _updated 1200 gives 0.
                    Long ts = SyncUtil.LAST_SYNC_ENTITLEMENTS;
                    // Arrays.asList is fixed-size, so the copy into a new ArrayList is needed
                    // before adding the REMOVED column. It also leaves the shared
                    // PRODUCT_LIBRARY_PROJECTION array unchanged.
                    List<String> workingList = new ArrayList<>(Arrays.asList(PRODUCT_LIBRARY_PROJECTION));
                    workingList.add("CASE WHEN (entitlements._updated >= " + ts
                            + " OR entitlements._updated = -2 OR entitlements._updated IS NULL) THEN 0 ELSE 1 END AS REMOVED");
                    projection = workingList.toArray(new String[workingList.size()]);
                }
                break;
            case 105:
                // A single product listing observes only that product's uri; the id is parsed from
                // the request uri.
                notificationUri = LannelorContract.Products.buildProductUri(Long.valueOf(LannelorContract.Products.getProductId(uri)));

                if (projection == null || projection.length <= 0) {
                    // Same REMOVED column as the listing codes above, built from the same sync
                    // timestamp.
                    Long ts = SyncUtil.LAST_SYNC_ENTITLEMENTS;
                    List<String> workingList = new ArrayList<>(Arrays.asList(PRODUCT_LIBRARY_PROJECTION));
                    workingList.add("CASE WHEN (entitlements._updated >= " + ts
                            + " OR entitlements._updated = -2 OR entitlements._updated IS NULL) THEN 0 ELSE 1 END AS REMOVED");
                    projection = workingList.toArray(new String[workingList.size()]);
                }
                break;
            case 804:
                // Joined highlight listings observe the highlight collection uri rather than the
                // locations path they were requested on.
                notificationUri = LannelorContract.Highlights.buildHighlightUri();
                if (projection == null || projection.length <= 0) {
                    projection = PRODUCT_HIGHLIGHT_PROJECTION;
                }
                break;
            case 805:
                // The notification uri uses the id from getHighlightId, while the selection for
                // 805 reads getHighlightLocationId.
                notificationUri = LannelorContract.Highlights.buildHighlightItemUri(Long.valueOf(LannelorContract.Highlights.getHighlightId(uri)));
                if (projection == null || projection.length <= 0) {
                    projection = PRODUCT_HIGHLIGHT_PROJECTION;
                }
                break;
        }

        // Every other code observes exactly the uri that was queried.
        if (notificationUri == null) {
            notificationUri = uri;
        }

        // Build up the select statement
        SelectionBuilder selectionBuilder = buildSimpleSelection(uri).where(selection, selectionArgs);

        // Logs the request uri, the chosen notification uri and the builder's text form at debug
        // level.
        Timber.d(
                "query(uri=%s, notify=%s, sql=%s)",
                uri,
                notificationUri,
                selectionBuilder.toString());

        // Selection and args are null here because they already sit in the builder.
        Cursor cursor = selectionBuilder.query(db, projection, null, null, sortOrder, null);
        Context context = getContext();

        // With no context the cursor is still returned, but it is not registered for change
        // notifications.
        if (null != context) {
            cursor.setNotificationUri(context.getContentResolver(), notificationUri);
        }

        return cursor;
    }

    /**
     * STATUS falls back to AVAILABLE when no user_library row joined. ENTITLED is 1 exactly when
     * an entitlement row joined for this user. The download and price columns stay NULL when their
     * LEFT JOINs find nothing.
     */
    private final String[] PRODUCT_LIBRARY_PROJECTION = new String[]{
            "products.*",
            "IFNULL(user_library.STATUS,'" + UserLibraryItem.STATUS.AVAILABLE.toString() + "') AS STATUS",
            "CASE WHEN entitlements._id IS NOT NULL THEN 1 ELSE 0 END AS ENTITLED",
            "user_library.DOWNLOAD_ID",
            "user_library.DOWNLOAD_BYTES",
            "user_library.DOWNLOAD_TOTAL_BYTES",
            "google_products.PRICE_VALUE",
            "google_products.PRICE_TEXT",
            "google_products.CURRENCY"
    };

    /**
     * Columns for the highlight, location and note join of 804 and 805; location and note columns
     * are listed one by one.
     */
    private final String[] PRODUCT_HIGHLIGHT_PROJECTION = new String[]{
            "highlight.*",
            "location.file",
            "location.position",
            "location.chapter",
            "location.text",
            "location.page",
            "location.cfi",
            "location.start",
            "location.end",
            "note.content"
    };

    /**
     * Updates the rows matching the selection if one exists, otherwise inserts the values as a new row.
     *
     * @param db          database
     * @param tableName   table name
     * @param projection  projection
     * @param selection   selection
     * @param whereValues where values
     * @param values      values
     * @return the id of the existing or inserted row
     */
    private static long insertOrUpdate(SQLiteDatabase db, String tableName, String[] projection, String selection, String[] whereValues, ContentValues values)
    {
        // Looks up existing rows by the caller's natural-key selection. Each caller passes a
        // projection of {"_id"} so the first column is the local row id.
        final Cursor cursor = new SelectionBuilder()
                .table(tableName)
                .where(
                        selection,
                        whereValues)
                .query(db,
                        projection,
                        null,
                        null,
                        null,
                        null
                );

        final long rowId;

        // No matching row: insert the values as a new row, aborting on a constraint conflict.
        if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
            rowId = db.insertWithOnConflict(
                    tableName,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_ABORT
            );
        } else {
            // Takes the local _id of the first matching row and then updates every row that
            // matches the selection. For example, values with id "x" that matches _id 7 update
            // that row and return 7.
            rowId = cursor.getLong(0);
            db.updateWithOnConflict(
                    tableName,
                    values,
                    selection,
                    whereValues,
                    SQLiteDatabase.CONFLICT_ABORT
            );
        }

        // Closed only after getLong, because the row id is read from the cursor.
        cursor.close();

        return rowId;
    }

    /**
     * Writes one row for a collection uri and returns the uri of the new or updated item. Most
     * codes do a plain insert and notify the request uri. Highlights, bookmarks, notes and
     * locations upsert on their own id column and notify the item uri instead. Item uris and
     * unmatched uris throw.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values)
    {
        Timber.d("insert(uri=%s, values=%s)", uri, values.toString());

        final int match = sUriMatcher.match(uri);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        Uri retUri;
        long _id;

        switch (match) {
            // The new product row id is needed before insertDefaultProductCollection can link it
            // into categories_product.
            case 100: {
                _id = db.insertWithOnConflict(
                        "products",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_ABORT
                );
                //provide a default collection related to product
                insertDefaultProductCollection(values, _id);

                notifyChange(uri);
                retUri = LannelorContract.Products.buildProductUri(_id);
                break;
            }
            case 110: {
                _id = db.insertWithOnConflict(
                        "categories",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_ABORT
                );
                notifyChange(uri);
                retUri = LannelorContract.Categories.buildCategoryItemUri(_id);
                break;
            }
            // CONFLICT_IGNORE makes a duplicate link a no-op; in that case insertWithOnConflict
            // returns -1, and the returned category uri is built from that value.
            case 112: {
                _id = db.insertWithOnConflict(
                        "categories_product",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE
                );
                notifyChange(uri);
                retUri = LannelorContract.Categories.buildCategoryItemUri(_id);
                break;
            }
            // The row id is not used. The checksum uri is built from the USER_ID value, matching
            // how case 203 selects checksums.
            case 200: {
                db.insertWithOnConflict(
                        "application_checksum",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_ABORT
                );
                notifyChange(uri);
                retUri = LannelorContract.ApplicationCheckSums.buildChecksumUri(values.getAsInteger("USER_ID"));
                break;
            }
            // Entitlements use CONFLICT_IGNORE, so a conflicting row is skipped instead of failing
            // the insert or a surrounding batch.
            case 300: {
                _id = db.insertWithOnConflict(
                        "entitlements",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE
                );
                notifyChange(uri);
                retUri = LannelorContract.Entitlements.buildEntitlementUri(_id);
                break;
            }
            // The returned uri points at the library row, but the observers that care are the
            // product listings, hence the product notification below.
            case 400: {
                _id = db.insertWithOnConflict(
                        "user_library",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_ABORT
                );

                //explicitly trigger notification for the product since the returned uri isn't related to it
                notifyChange(LannelorContract.Products.buildProductUri(values.getAsLong("PRODUCT_ID")));

                retUri = LannelorContract.UserLibraryItems.buildUserLibraryItemUri(_id);
                break;
            }
            case 404: {
                _id = db.insertWithOnConflict(
                        "user_product_meta_data",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_ABORT
                );
                notifyChange(uri);
                retUri = LannelorContract.Users.buildUserUri(_id);
                break;
            }
            case 500: {
                _id = db.insertWithOnConflict(
                        "users",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_ABORT
                );
                notifyChange(uri);
                retUri = LannelorContract.Users.buildUserUri(_id);
                break;
            }
            case 600: {
                _id = db.insertWithOnConflict(
                        "license_keys",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_ABORT
                );
                notifyChange(uri);
                retUri = LannelorContract.LicenceKeys.buildLicenceKeysItemUri(_id);
                break;
            }
            case 700: {
                _id = db.insertWithOnConflict(
                        "google_products",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_ABORT
                );
                notifyChange(uri);
                retUri = LannelorContract.GoogleProducts.buildGoogleProductsItemUri(_id);
                break;
            }
            // Upsert keyed on the highlight's own id column, so sending the same highlight again
            // updates it instead of adding a duplicate. The returned and notified uri use the
            // local _id.
            case 800: {
                _id = insertOrUpdate(
                        db,
                        "highlight",
                        new String[]{"_id"},
                        "id = ?",
                        new String[]{values.getAsString("id")},
                        values
                );

                retUri = LannelorContract.Highlights.buildHighlightItemUri(_id);
                notifyChange(retUri);
                break;
            }
            // Same upsert as highlights, but the BOOKMARK table's key column is spelled ID in
            // upper case.
            case 806: {
                _id = insertOrUpdate(
                        db,
                        "BOOKMARK",
                        new String[]{"_id"},
                        "ID = ?",
                        new String[]{values.getAsString("ID")},
                        values
                );

                retUri = LannelorContract.Bookmarks.buildBookmarksItemUri(_id);
                notifyChange(retUri);
                break;
            }
            // Notes upsert on their id column the same way, returning the local _id uri.
            case 808: {
                _id = insertOrUpdate(
                        db,
                        "note",
                        new String[]{"_id"},
                        "id = ?",
                        new String[]{values.getAsString("id")},
                        values
                );

                retUri = LannelorContract.Notes.buildNoteItemUri(_id);
                notifyChange(retUri);
                break;
            }
            // Locations upsert on id as well, so highlights and bookmarks can keep referring to
            // one location row.
            case 810: {
                _id = insertOrUpdate(
                        db,
                        "location",
                        new String[]{"_id"},
                        "id = ?",
                        new String[]{values.getAsString("id")},
                        values
                );

                retUri = LannelorContract.Locations.buildLocationItemUri(_id);
                notifyChange(retUri);
                break;
            }
            // Tracking rows are always inserted as new rows; there is no natural-key lookup.
            case 814: {
                _id = db.insertWithOnConflict(
                        "tracking",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_ABORT
                );
                notifyChange(uri);
                retUri = LannelorContract.Trackings.buildTrackingItemUri(_id);
                break;
            }
            case 826: {
                _id = db.insertWithOnConflict(
                        "snappbox",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_ABORT
                );
                notifyChange(uri);
                retUri = LannelorContract.Snappboxes.buildSnappboxItemUri(_id);
                break;
            }
            // Item uris such as "product/42", and every code not listed above, cannot be inserted
            // into.
            default: {
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
            }
        }

        // The notification for this insert has already been sent unless the uri carried the
        // sync-adapter flag.
        return retUri;
    }

    /**
     * Applies the values to the rows selected by the uri's own filter plus the caller's selection,
     * then sends notifications chosen by the code. Returns the affected row count from the
     * builder.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        Timber.d("update(uri=%s, values=%s)", uri, values.toString());

        final int match = sUriMatcher.match(uri);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Throws for unknown uris before any SQL runs, because buildSimpleSelection has no case
        // for them.
        final SelectionBuilder builder = buildSimpleSelection(uri);

        // The update runs before any notification, so observers that requery see the new values.
        int ret = builder.where(selection, selectionArgs).update(db, values);

        switch (match) {
            case 100:
            case 103: {
                // Updating a product re-runs the category linking, which relies on CONFLICT_IGNORE
                // to skip links that already exist. The collection uri has no product id to link.
                if (match == 103) insertDefaultProductCollection(values, Long.valueOf(LannelorContract.Products.getProductId(uri)));
                notifyChange(uri);
                break;
            }
            case 400:
            case 403: {
                // The product is notified only when the values carry PRODUCT_ID; otherwise only
                // the library uri itself is notified.
                if (values.containsKey("PRODUCT_ID")) {
                    notifyChange(LannelorContract.Products.buildProductUri(values.getAsLong("PRODUCT_ID")));
                }

                notifyChange(uri);
                break;
            }
            // Falls through into default, so a highlight update notifies both the
            // highlight-location uri and the request uri.
            case 803:
                notifyChange(LannelorContract.Highlights.buildHighlightLocationUri());
            default:
                notifyChange(uri);
        }

        return ret;
    }

    /**
     * Deletes the rows selected by the uri's filter plus the caller's selection. For a single
     * highlight or bookmark it first removes the rows that hang off it. Returns only the count
     * from the main delete.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
    {
        Timber.d("delete(uri=%s)", uri);

        final int match = sUriMatcher.match(uri);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);

        // The location and note rows are found through the highlight or bookmark row, so they are
        // deleted before it.
        switch (match) {
            // The subqueries find the location through highlight.location_id and the notes through
            // highlight.id, both starting from the highlight's local _id.
            case 803: {
                final Long highlightId = Long.valueOf(LannelorContract.Highlights.getHighlightId(uri));

                //delete location and note data linked to the highlight
                db.execSQL("DELETE FROM location WHERE location.id IN (SELECT b.location_id FROM highlight b WHERE b._id = ?)",
                        new String[]{String.valueOf(highlightId)});

                db.execSQL("DELETE FROM note WHERE note.highlight_id IN (SELECT b.id FROM highlight b WHERE b._id = ?)",
                        new String[]{String.valueOf(highlightId)});

                break;
            }
            // A bookmark owns only a location row, so no notes are removed here.
            case 807: {
                final Long bookmarkId = Long.valueOf(LannelorContract.Bookmarks.getBookmarksId(uri));

                db.execSQL("DELETE FROM location WHERE location.id IN (SELECT b.location_id FROM BOOKMARK b WHERE b._id = ?)",
                        new String[]{String.valueOf(bookmarkId)});

                break;
            }
        }

        // The count returned covers only this table's rows, not the location or note rows removed
        // above.
        int ret = builder.where(selection, selectionArgs).delete(db);

        switch (match) {
            // Library rows feed the STATUS and download columns of the product listings, so the
            // products collection uri is notified along with the request uri.
            case 400:
            case 403: {
                notifyChange(LannelorContract.Products.buildProductsUri());
                notifyChange(uri);
                break;
            }
            case 100:
            case 103: {
                if (match == 103) deleteDefaultProductCollection(Integer.valueOf(LannelorContract.Products.getProductId(uri)));
                notifyChange(uri);
                break;
            }
            // Notifies the highlight item uri built from the parsed id as well as the request uri.
            case 803: {
                notifyChange(LannelorContract.Highlights.buildHighlightItemUri(Long.valueOf(LannelorContract.Highlights.getHighlightId(uri))));
                notifyChange(uri);

                break;
            }
            // Same pattern for bookmarks: the rebuilt bookmark item uri, then the request uri.
            case 807: {
                notifyChange(LannelorContract.Bookmarks.buildBookmarksItemUri(Long.valueOf(LannelorContract.Bookmarks.getBookmarksId(uri))));
                notifyChange(uri);
                break;
            }
            default:
                notifyChange(uri);
        }

        return ret;
    }

    /**
     * Runs every operation inside one database transaction. Each operation calls back into this
     * provider's insert, update or delete, receiving the results so far so it can refer back to
     * earlier ones. If any operation throws, setTransactionSuccessful is skipped and
     * endTransaction rolls back the whole batch.
     */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int len = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[len];
            for (int i = 0; i < len; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();

            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Helper method for notifying the changes to content observers provided the
     * uri is not from a sync adapter instance.
     */
    private void notifyChange(Uri uri)
    {
        if (!LannelorContract.hasCallerIsSyncAdapterParameter(uri)) {
            final Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            } else {
                Timber.w("Error getting context. notifyChange: %s ", uri);
            }
        }
    }

    /**
     * Serves no files: every call throws, whatever the uri or mode.
     */
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    /**
     * Links a product to category -1 and then, by asset_type compared in upper case, to the
     * ebooks, resources or library category. For example, "Resource" gives links to -1 and to
     * CATEGORY_RESOURCES. A missing asset_type becomes the string "null" and gets only the -1
     * link.
     */
    private void insertDefaultProductCollection(ContentValues values, long _id)
    {
        final String assetType = values.getAsString("asset_type");
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        insertCategory(db, -1L, _id);

        //categorizing items
        switch (String.valueOf(assetType).toUpperCase()) {
            case "ASSET":
                insertCategory(db, LannelorContract.Categories.CATEGORY_EBOOKS.getId(), _id);
                break;
            case "RESOURCE":
                insertCategory(db, LannelorContract.Categories.CATEGORY_RESOURCES.getId(), _id);
                break;
            case "LIBRARYBOOK":
                insertCategory(db, LannelorContract.Categories.CATEGORY_LIBRARY.getId(), _id);
                break;
        }
    }

    /**
     * Writes one category_id and product_id pair. CONFLICT_IGNORE skips a pair that violates a
     * table constraint instead of raising, which lets update re-run the linking.
     */
    private void insertCategory(SQLiteDatabase db, long categoryId, long _id)
    {
        Timber.d("insert collection data (%s,%s)", categoryId, _id);

        final ContentValues categoryProductValues = new ContentValues();

        categoryProductValues.put("category_id", categoryId);
        categoryProductValues.put("product_id", _id);
        db.insertWithOnConflict("categories_product", null,
                categoryProductValues, SQLiteDatabase.CONFLICT_IGNORE
        );
    }

    private int deleteDefaultProductCollection(int _id)
    {
        return _id;
    }
}
