/*
 * Manages the app's local SQLite database through Android's SQLiteOpenHelper. onCreate builds
 * every table and index and seeds three category rows. onUpgrade walks a chain of version-gated
 * migration steps, then re-runs the same table builders so any table still missing is created. All
 * SQL goes through executeInTry, which logs and absorbs each statement's failure, so one failed
 * statement never stops the ones after it. The create methods all use IF NOT EXISTS, and the
 * migrations rebuild tables by renaming, recreating and copying rows, so step order matters
 * wherever a later copy joins on the rebuilt products table.
 */
package za.co.lannelor.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import timber.log.Timber;

import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.util.SignInUtil;

/**
 * SQLiteOpenHelper reads the stored schema version when the database is first opened, and calls
 * onCreate for a new file or onUpgrade when the stored version is lower than DB_VERSION.
 */
public class LannelorDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "lannelor.db";
    /**
     * The helper writes this number into the file after onCreate or onUpgrade returns; onUpgrade
     * also compares newVersion to the literal 84, so raising this constant without changing that
     * check stops the missing-BOOKMARK rollback from running.
     */
    private static final int DB_VERSION = 84;

    public LannelorDatabase(Context context) {
        // Passing null as the cursor factory gives the platform's default cursors; the file is
        // only opened, created or upgraded when a readable or writable database is first
        // requested.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Returns true only when execSQL completes without throwing. Any exception, such as an
     * existing table, a duplicate column or a missing index, is logged at warn level with the
     * query text and turned into false, so callers go on to their next statement.
     */
    private boolean executeInTry(SQLiteDatabase db, String query) {
        boolean status = false;
        try {
            db.execSQL(query);
            status = true;
        } catch (Exception ex) {
            // The full query text goes into the log message, so the failed step can be identified
            // from the logs alone.
            Timber.w(ex, "Error running query. [" + query + "]");
        }
        return status;
    }

    /**
     * Each step tests oldVersion against its own threshold in ascending order, so a database
     * several versions behind runs every later step in turn; for example oldVersion 74 runs the
     * steps gated below 75, 76, 80, 81, 83 and 84 but skips the init, 64 and 67 steps. Exceptions
     * are never rethrown, so the helper still records newVersion even when steps failed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Logging both versions before any rollback keeps the real stored version in the log even
        // when it is later rewound to 63.
        Timber.d("Running DB upgrade. %s > %s", oldVersion, newVersion);

        // The BOOKMARK check only runs when upgrading to exactly 84; a file whose stored version
        // is above 63 but which has no BOOKMARK table is treated as never having received the init
        // release.
        if (newVersion == 84) {
            //Without a bookmark table the database never got the init release, so upgrade from there

            try {

                // Queries sqlite_master for a table named BOOKMARK; a row count of zero means that
                // table does not exist.
                Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='BOOKMARK'", null);

                if (c.getCount() == 0) {

                    // Rewinding oldVersion makes every gated step below run, starting with the
                    // init table creation; for example a stored version of 78 with no BOOKMARK
                    // table also runs the 64, 67, 75 and 76 steps.
                    oldVersion = 63;
                    Timber.i("Rolling back to init version for upgrade. No bookmark table found.");
                }

                c.close();

            } catch (Exception _ex) {
                //Best effort check only, carry on with the upgrade
            }
        }

        // Any exception that escapes the steps, for example from calls not wrapped in executeInTry
        // such as SignInUtil, skips all remaining steps and is only logged at error level.
        try {

            //INIT VERSION
            if (oldVersion <= 63) {

                Timber.i("Running DB upgrade. INIT RELEASE");

                // Creates the init-release tables directly with their current schemas; IF NOT
                // EXISTS leaves any table that already exists exactly as it is.
                createUserBookmarkTable(db);
                createCategoriesTable(db);
                createCategoriesProductsTable(db);
                createUserHighlightTable(db);
                createUserLocationTable(db);
                createUserNoteTable(db);
                createSnappboxTable(db);
                createTrackingTable(db);
                createUserProductMetaDataTable(db);
            }

            if (oldVersion < 64) {

                Timber.i("Running DB upgrade. %s", 64);

                // When the init step has just run, BOOKMARK already has location_id, so this ALTER
                // fails as a duplicate column and executeInTry absorbs it; only older BOOKMARK
                // tables gain the column here.
                String alterSql = "ALTER TABLE BOOKMARK ADD COLUMN location_id INTEGER";
                executeInTry(db, alterSql);
            }

            if (oldVersion < 67) {

                Timber.i("Running DB upgrade. %s", 67);

                // asset_type has to exist before the version 75 product copy, which selects that
                // column from the renamed old table.
                executeInTry(db, "ALTER TABLE products ADD COLUMN asset_type TEXT");
            }

            //Lets update the product table properly
            if (oldVersion < 75) {

                // Rebuilds products so the old product_id values move into the new entity_id
                // column while each row keeps its _id. This must run before the user_library,
                // metadata and categories rebuilds, because their copies join on
                // products.entity_id.
                Timber.i("Running DB upgrade. %s", 75);

                //Step 1 - Drop the indexes of the old table
                executeInTry(db, "DROP INDEX `products_iap`");
                // SQLite carries index names along with a renamed table, so these indexes are
                // dropped first; otherwise createProductsTable's CREATE INDEX IF NOT EXISTS would
                // find the names taken and silently skip them.
                executeInTry(db, "DROP INDEX `products_name`");
                // The copy that follows lists 28 columns in the same order on both sides and
                // differs only in the third, where old product_id fills entity_id; stored_image is
                // not copied and stays null. Because entity_id is NOT NULL and UNIQUE, every old
                // product_id must be non-null and distinct for the insert to succeed.
                executeInTry(db, "DROP INDEX `products_id`");

                //Step 2- Rename the existing table
                executeInTry(db, "ALTER TABLE `products` RENAME TO `products_temp`;");

                //Step 3 - Create the new products table
                createProductsTable(db);

                //Step 4 - Copy over from old table to new table using new IDs
                executeInTry(db, " INSERT INTO `products`( " +
                        TextUtils.join(",", new String[]{
                                "_id",
                                "_updated",
                                "entity_id",
                                "product_name",
                                "title",
                                "reference_code",
                                "description",
                                "download_status",
                                "download_hash",
                                "product_image_url",
                                "product_download_url",
                                "download_size",
                                "copyright",
                                "document_type",
                                "magazine_type",
                                "asset_type",
                                "paid_product",
                                "price",
                                "publication_date",
                                "last_modified",
                                "authors",
                                "publisher",
                                "double_page_mode_on_first_page",
                                "print_length",
                                "edition",
                                "category",
                                "language",
                                "iap_id"
                        }) + " )  SELECT " +

                        //The old product_id column becomes entity_id
                        TextUtils.join(",", new String[]{
                                "_id",
                                "_updated",
                                "product_id",
                                "product_name",
                                "title",
                                "reference_code",
                                "description",
                                "download_status",
                                "download_hash",
                                "product_image_url",
                                "product_download_url",
                                "download_size",
                                "copyright",
                                "document_type",
                                "magazine_type",
                                "asset_type",
                                "paid_product",
                                "price",
                                "publication_date",
                                "last_modified",
                                "authors",
                                "publisher",
                                "double_page_mode_on_first_page",
                                "print_length",
                                "edition",
                                "category",
                                "language",
                                "iap_id"
                        }) + " FROM `products_temp` ");

                //Step 5 - Do some cleanup
                executeInTry(db, "DROP TABLE `products_temp`");
            }

            //License keys
            if (oldVersion < 75) {

                executeInTry(db, "DROP INDEX `license_keys_user_product`"); //Our temp table gets created with this name so cannot have two same names
                // Moving the old table aside lets createLicenseKeyTable build license_keys with
                // ENTITY_ID in place of PRODUCT_ID. The copy below passes the old PRODUCT_ID
                // values into ENTITY_ID unchanged and keeps each _id, with no join on products.
                executeInTry(db, "ALTER TABLE `license_keys` RENAME TO `license_keys_temp`;");

                createLicenseKeyTable(db);

                executeInTry(db, " INSERT INTO `license_keys`(" +
                        TextUtils.join(",", new String[]{

                                "_id",
                                "_updated",
                                "USER_ID",
                                "ENTITY_ID",
                                "LICENCE_KEY",
                                "EXPIRES"}) + " )  SELECT " +

                        TextUtils.join(",", new String[]{

                                "_id",
                                "_updated",
                                "USER_ID",
                                "PRODUCT_ID",
                                "LICENCE_KEY",
                                "EXPIRES"
                        }) + " FROM `license_keys_temp` ");

                //Step 5 - Do some cleanup
                executeInTry(db, "DROP TABLE `license_keys_temp`");
            }

            //User library
            if (oldVersion < 75) {

                executeInTry(db, "DROP INDEX `user_library_entitlement`"); //Our temp table gets created with this name so cannot have two same names
                executeInTry(db, "DROP INDEX `user_library_product`"); //same above
                executeInTry(db, "DROP INDEX `user_library_status`");
                executeInTry(db, "DROP INDEX `user_library_user`");

                // The old indexes are already dropped above, so the rebuilt table's indexes can
                // reuse those names once the old table is renamed aside.
                executeInTry(db, "ALTER TABLE `user_library` RENAME TO `user_library_temp`;");

                createUserLibraryTable(db);

                // Each old row is matched to its product by old PRODUCT_ID equal to
                // products.entity_id. For example, an old row with PRODUCT_ID 5012 and a product
                // with entity_id 5012 and _id 7 becomes PRODUCT_ID 7 and ENTITY_ID 5012, and it
                // takes DOCUMENT_TYPE from that product. The INNER JOIN leaves out library rows
                // with no matching product, and PACKAGE_VERSION_CODE and STORED_IMAGE stay null.
                executeInTry(db, " INSERT INTO `user_library`(" +
                        TextUtils.join(",", new String[]{

                                        "_id",
                                        "_updated",
                                        "PRODUCT_ID",
                                        "ENTITY_ID",
                                        "ENTITLEMENT_ID",
                                        "USER_ID",
                                        "LABEL",
                                        "FILE_PATH",
                                        "PRODUCT_IMAGE_URL",
                                        "PRODUCT_DOWNLOAD_URL",
                                        "DOWNLOAD_SIZE",
                                        "DOWNLOAD_ID",
                                        "DATE_CREATED",
                                        "STATUS",
                                        "ENCRYPTED",
                                        "DOWNLOAD_BYTES",
                                        "DOWNLOAD_TOTAL_BYTES",
                                        "PACKAGE_NAME",
                                        "PACKAGE_VERSION_NAME",
                                        "DOCUMENT_TYPE"}) + " )  SELECT " +

                                TextUtils.join(",", new String[]{

                                        "a._id",
                                        "a._updated",
                                        "b._id",
                                        "a.PRODUCT_ID",
                                        "a.ENTITLEMENT_ID",
                                        "a.USER_ID",
                                        "a.LABEL",
                                        "a.FILE_PATH",
                                        "a.PRODUCT_IMAGE_URL",
                                        "a.PRODUCT_DOWNLOAD_URL",
                                        "a.DOWNLOAD_SIZE",
                                        "a.DOWNLOAD_ID",
                                        "a.DATE_CREATED",
                                        "a.STATUS",
                                        "a.ENCRYPTED",
                                        "a.DOWNLOAD_BYTES",
                                        "a.DOWNLOAD_TOTAL_BYTES",
                                        "a.PACKAGE_NAME",
                                        "a.PACKAGE_VERSION_NAME",
                                        "b.document_type"

                                }) + " FROM `user_library_temp` a " +
                                " INNER JOIN `products` b ON b.entity_id = a.PRODUCT_ID");

                //Step 5 - Do some cleanup
                executeInTry(db, "DROP TABLE `user_library_temp`");
            }

            //User metadata
            if (oldVersion > 63 && oldVersion < 75) {

                executeInTry(db, "DROP INDEX `user_product_meta_user_id`"); //same as description above
                executeInTry(db, "DROP INDEX `user_product_meta_product_id`"); //same as description above

                // The lower bound of 63 keeps databases that took the init path out of this step,
                // where the init step created this table with the current schema.
                executeInTry(db, "ALTER TABLE `user_product_meta_data` RENAME TO `user_product_meta_data_temp`;");

                createUserProductMetaDataTable(db);

                // product_id is rewritten from the old entity number to the matching products _id
                // through the same join as user_library, and metadata rows whose product is not
                // found are left out of the new table.
                executeInTry(db, " INSERT INTO `user_product_meta_data`(" +
                        TextUtils.join(",", new String[]{

                                "_id",
                                "_user_id",
                                "_updated",
                                "product_id",
                                "product_name",
                                "last_position"})

                        + ")  SELECT "

                        + TextUtils.join(",", new String[]{

                        "a._id",
                        "a._user_id",
                        "a._updated",
                        "b._id",
                        "a.product_name",
                        "a.last_position"})

                        + " FROM `user_product_meta_data_temp` a " +
                        " INNER JOIN `products` b ON b.entity_id = a.PRODUCT_ID");

                //Step 5 - Do some cleanup
                executeInTry(db, "DROP TABLE `user_product_meta_data_temp`");
            }

            //Categories
            if (oldVersion > 63 && oldVersion < 75) {

                // No index is dropped first here, because categories_product has no named index to
                // collide with the rebuilt one.
                executeInTry(db, "ALTER TABLE `categories_product` RENAME TO `categories_product_temp`;");

                createCategoriesProductsTable(db);

                // category_id passes through unchanged while product_id becomes products._id; for
                // example a link (3, 5012) becomes (3, 7) when entity 5012 has _id 7, and links to
                // unknown products are left out.
                executeInTry(db, " INSERT INTO `categories_product`(" +
                        TextUtils.join(",", new String[]{
                                "category_id",
                                "product_id"})

                        + ")  SELECT "
                        + TextUtils.join(",", new String[]{
                        "a.category_id",
                        "b._id"})

                        + " FROM `categories_product_temp` a " +
                        " INNER JOIN `products` b ON b.entity_id = a.product_id");

                //Step 5 - Do some cleanup
                executeInTry(db, "DROP TABLE `categories_product_temp`");
            }

            //Update status keys
            if (oldVersion < 76) {

                // Maps legacy status strings to the string form of UserLibraryItem.STATUS
                // constants. DOWNLOAD_FAILED, CANCELLED and REMOVED all collapse to ERROR, so
                // those three can no longer be told apart after this step.
                Timber.i("Running DB upgrade. %s", 76);

                // The constant's string form is concatenated between single quotes into the SQL,
                // so it must not itself contain a quote.
                executeInTry(db, "UPDATE `user_library` SET `STATUS` = '"
                                + UserLibraryItem.STATUS.DOWNLOADING
                                + "' WHERE `STATUS` = 'DOWNLOAD_RUNNING';"
                );

                executeInTry(db, "UPDATE `user_library` SET `STATUS` = '"
                                + UserLibraryItem.STATUS.COMPLETE
                                + "' WHERE `STATUS` = 'DOWNLOAD_SUCCESSFUL';"
                );

                executeInTry(db, "UPDATE `user_library` SET `STATUS` = '"
                                + UserLibraryItem.STATUS.PENDING
                                + "' WHERE `STATUS` = 'DOWNLOAD_PENDING';"
                );

                executeInTry(db, "UPDATE `user_library` SET `STATUS` = '"
                                + UserLibraryItem.STATUS.ERROR
                                + "' WHERE `STATUS` = 'DOWNLOAD_FAILED';"
                );

                executeInTry(db, "UPDATE `user_library` SET `STATUS` = '"
                                + UserLibraryItem.STATUS.ERROR
                                + "' WHERE `STATUS` = 'CANCELLED';"
                );

                executeInTry(db, "UPDATE `user_library` SET `STATUS` = '"
                                + UserLibraryItem.STATUS.ERROR
                                + "' WHERE `STATUS` = 'REMOVED';"
                );
            }

            if (oldVersion < 80) {

                //Same all above upgrades
                executeInTry(db, "ALTER TABLE `entitlements` RENAME TO `entitlements_temp`;");
                // Here the rename happens before the index drops; since SQLite moves index names
                // with the renamed table, dropping them afterwards still frees the names for
                // createEntitlementsTable.
                executeInTry(db, "DROP INDEX `entitlements_products`");
                executeInTry(db, "DROP INDEX `entitlements_user_id`");

                createEntitlementsTable(db);

                // ENTITY_ID is found by matching PRODUCT_NAME against products.product_name, and
                // entitlements whose name matches no product are left out. The copied rows keep
                // their _id, so each PRODUCT_NAME must match at most one product for the insert to
                // succeed. entitlements_temp is kept here; the version 84 step reads it again and
                // drops it.
                executeInTry(db, " INSERT INTO `entitlements`(" +
                        TextUtils.join(",", new String[]{

                                "_id",
                                "_updated",
                                "USER_ID",
                                "ENTITY_ID",
                                "PRODUCT_NAME",
                                "DATE_CREATED"
                        })

                        + ")  SELECT "

                        + TextUtils.join(",", new String[]{

                        "a._id",
                        "a._updated",
                        "a.USER_ID",
                        "b.entity_id",
                        "a.PRODUCT_NAME",
                        "a.DATE_CREATED"})

                        + " FROM `entitlements_temp` a " +
                        " INNER JOIN `products` b ON b.product_name = a.PRODUCT_NAME");
            }

            if (oldVersion < 81) {
                //Add stored image column

                executeInTry(db, "ALTER TABLE products ADD COLUMN stored_image TEXT");
                // On tables created with the current schema these columns already exist, so both
                // ALTERs fail and are absorbed by executeInTry.
                executeInTry(db, "ALTER TABLE user_library ADD COLUMN STORED_IMAGE TEXT");

                // Only when SignInUtil.isDeployedUser() returns true is stored_image seeded from
                // each row's image URL; otherwise the new columns stay null.
                if (SignInUtil.isDeployedUser()) {

                    executeInTry(db, "UPDATE products SET stored_image = product_image_url");
                    executeInTry(db, "UPDATE user_library SET STORED_IMAGE = PRODUCT_IMAGE_URL");
                }
            }

            if (oldVersion < 83) {
                //Add stored image column

                executeInTry(db, "ALTER TABLE products ADD COLUMN stored_image TEXT");
                // Repeats the column additions for databases at 81 or 82; for any table that
                // already has the column, SQLite rejects the ALTER and executeInTry logs it and
                // moves on.
                executeInTry(db, "ALTER TABLE user_library ADD COLUMN STORED_IMAGE TEXT");
            }

            // Re-runs the entitlements copy from entitlements_temp. Where that table does not
            // exist, both the copy and the drop fail and are absorbed. Where rows with the same
            // _id are already in entitlements from the version 80 step, the insert conflicts on
            // the primary key, fails as a single statement and leaves the existing rows untouched.
            if (oldVersion < 84) {

                //Copy the entitlements over again from the temp table, then drop it

                executeInTry(db, " INSERT INTO `entitlements`(" +
                        TextUtils.join(",", new String[]{

                                "_id",
                                "_updated",
                                "USER_ID",
                                "ENTITY_ID",
                                "PRODUCT_NAME",
                                "DATE_CREATED"
                        })

                        + ")  SELECT "

                        + TextUtils.join(",", new String[]{

                        "a._id",
                        "a._updated",
                        "a.USER_ID",
                        "b.entity_id",
                        "a.PRODUCT_NAME",
                        "a.DATE_CREATED"})

                        + " FROM `entitlements_temp` a " +
                        " INNER JOIN `products` b ON b.product_name = a.PRODUCT_NAME");

                // After this drop no later step reads entitlements_temp.
                executeInTry(db, "DROP TABLE `entitlements_temp`");

                //Add stored image column

                executeInTry(db, "ALTER TABLE products ADD COLUMN stored_image TEXT");
                // Same column additions as the version 81 step, reached here by databases at
                // version 83; any duplicate column is absorbed.
                executeInTry(db, "ALTER TABLE user_library ADD COLUMN STORED_IMAGE TEXT");

                // Same seeding rule as above: image URLs are copied into stored_image only when
                // isDeployedUser() returns true.
                if (SignInUtil.isDeployedUser()) {

                    executeInTry(db, "UPDATE products SET stored_image = product_image_url");
                    executeInTry(db, "UPDATE user_library SET STORED_IMAGE = PRODUCT_IMAGE_URL");
                }

            }

            try {
                // Calls every create method, so tables that no step above builds, such as users,
                // google_products and application_checksum, exist before the helper records the
                // new version; tables that already exist keep their columns.
                executeTableStructures(db);
            } catch (Exception _ex) {
                Timber.e(_ex, "Error running table structures during upgrade.");
            }

        } catch (Exception _ex) {

            // Swallowing the exception lets onUpgrade return normally, so the helper still stores
            // newVersion.
            Timber.e(_ex, "Error upgrading.");
        }
    }

    /**
     * The helper calls this only for a file with no stored version, before any upgrade could run.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Timber.i("onCreate called for database.");

        // The tables must exist before the category inserts below; otherwise each insert would
        // fail on its own inside executeInTry.
        executeTableStructures(db);

        //Default data for categories
        executeInTry(db, "INSERT INTO categories (_id,name,label) VALUES ("
                + LannelorContract.Categories.CATEGORY_EBOOKS.getId() + ",'"
                + LannelorContract.Categories.CATEGORY_EBOOKS.getName() + "','"
                + LannelorContract.Categories.CATEGORY_EBOOKS.getLabel() + "')");

        // Each seed row puts the id in unquoted and the name and label inside single quotes, taken
        // from the LannelorContract.Categories constants; because name is UNIQUE, a repeated name
        // makes only that one insert fail.
        executeInTry(db, "INSERT INTO categories (_id,name,label) VALUES ("
                + LannelorContract.Categories.CATEGORY_LIBRARY.getId() + ",'"
                + LannelorContract.Categories.CATEGORY_LIBRARY.getName() + "','"
                + LannelorContract.Categories.CATEGORY_LIBRARY.getLabel() + "')");

        // These explicit ids override AUTOINCREMENT, and any later row inserted without an id gets
        // a number above the largest id used so far.
        executeInTry(db, "INSERT INTO categories (_id,name,label) VALUES ("
                + LannelorContract.Categories.CATEGORY_RESOURCES.getId() + ",'"
                + LannelorContract.Categories.CATEGORY_RESOURCES.getName() + "','"
                + LannelorContract.Categories.CATEGORY_RESOURCES.getLabel() + "')");
    }

    /**
     * Creates all sixteen tables and their indexes with IF NOT EXISTS. Calling it on a populated
     * database therefore adds only what is missing and never changes an existing table's columns;
     * onCreate and the end of onUpgrade both rely on this.
     */
    private void executeTableStructures(SQLiteDatabase db) {

        //Create our tables
        createProductsTable(db);
        createCategoriesTable(db);
        createCategoriesProductsTable(db);
        createChecksumTable(db);
        createEntitlementsTable(db);
        createUserLibraryTable(db);
        createUsersTable(db);
        createLicenseKeyTable(db);
        createGoogleProductsTable(db);
        createUserProductMetaDataTable(db);
        createUserHighlightTable(db);
        createUserNoteTable(db);
        createUserLocationTable(db);
        createUserBookmarkTable(db);
        createTrackingTable(db);
        createSnappboxTable(db);
    }

    /**
     * entity_id is NOT NULL and UNIQUE, so inserting an entity number that is already stored fails
     * unless the caller uses a conflict clause. After the version 75 migration, user_library,
     * user_product_meta_data and categories_product store this table's _id as their product
     * reference.
     */
    private void createProductsTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS products" +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "_updated INTEGER," +
                "entity_id INTEGER NOT NULL," +
                "product_name TEXT, " +
                "title TEXT, " +
                "reference_code TEXT, " +
                "description TEXT, " +
                "download_status INTEGER, " +
                "download_hash TEXT, " +
                "product_image_url TEXT, " +
                "stored_image TEXT, " +
                "product_download_url TEXT, " +
                "download_size INTEGER, " +
                "copyright TEXT, " +
                "document_type INTEGER, " +
                "magazine_type INTEGER, " +
                "asset_type TEXT, " +
                "paid_product INTEGER, " +
                "price REAL, " +
                "publication_date TEXT, " +
                "last_modified TEXT, " +
                "authors TEXT, " +
                "publisher TEXT, " +
                "double_page_mode_on_first_page INTEGER, " +
                "print_length TEXT, " +
                "edition TEXT, " +
                "category TEXT, " +
                "language TEXT, " +
                "iap_id TEXT, " +
                "UNIQUE (entity_id))";

        executeInTry(db, sql);

        //Products Indices -----------------------------------------------------------------------------------------------
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `products_iap` ON `products` (`iap_id`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `products_name` ON `products` (`product_name`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `entity_id` ON `products` (`entity_id`)");
    }

    /**
     * The UNIQUE rule on name makes a repeated seed insert in onCreate fail instead of adding a
     * second row with the same name.
     */
    private void createCategoriesTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS categories (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL,"
                + "label TEXT NOT NULL,"
                + " UNIQUE (name))";

        executeInTry(db, sql);
    }

    /**
     * A link table with no key of its own; UNIQUE (category_id,product_id) stops the same product
     * from being linked twice to one category.
     */
    private void createCategoriesProductsTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS categories_product (category_id INTEGER,"
                + "product_id INTEGER,"
                + "UNIQUE (category_id,product_id))";

        executeInTry(db, sql);
    }

    /**
     * Holds fifteen TEXT columns named CHECK_1 to CHECK_15, with at most one row per USER_ID
     * because of the UNIQUE rule.
     */
    private void createChecksumTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS application_checksum (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "USER_ID INTEGER, "
                + "CHECK_1 TEXT, "
                + "CHECK_2 TEXT, "
                + "CHECK_3 TEXT, "
                + "CHECK_4 TEXT, "
                + "CHECK_5 TEXT, "
                + "CHECK_6 TEXT, "
                + "CHECK_7 TEXT, "
                + "CHECK_8 TEXT, "
                + "CHECK_9 TEXT, "
                + "CHECK_10 TEXT, "
                + "CHECK_11 TEXT, "
                + "CHECK_12 TEXT, "
                + "CHECK_13 TEXT, "
                + "CHECK_14 TEXT, "
                + "CHECK_15 TEXT, "
                + "UNIQUE (USER_ID))";

        executeInTry(db, sql);
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `application_checksum_user` ON `application_checksum` (`USER_ID`)");
    }

    /**
     * UNIQUE (USER_ID,ENTITY_ID) allows one row per user and entity, and ENTITY_ID holds the
     * products.entity_id value, as the version 80 copy shows.
     */
    private void createEntitlementsTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS entitlements (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "USER_ID INTEGER, "
                + "ENTITY_ID INTEGER, "
                + "PRODUCT_NAME TEXT, "
                + "DATE_CREATED INTEGER, "
                + "UNIQUE (USER_ID,ENTITY_ID))";

        executeInTry(db, sql);

        //Entitlements Indices -----------------------------------------------------------------------------------------------
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `entitlements_products` ON `entitlements` (`USER_ID` ,`ENTITY_ID`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `entitlements_user_id` ON `entitlements` (`USER_ID`)");
    }

    /**
     * PRODUCT_ID holds products._id and ENTITY_ID holds products.entity_id, matching the version
     * 75 copy. UNIQUE (USER_ID,PRODUCT_ID) keeps one library row per user and product, and STATUS
     * holds the string values the version 76 step writes.
     */
    private void createUserLibraryTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS user_library (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "USER_ID INTEGER, "
                + "PRODUCT_ID INTEGER, "
                + "ENTITY_ID INTEGER, "
                + "ENTITLEMENT_ID INTEGER, "
                + "LABEL TEXT, "
                + "FILE_PATH TEXT, "
                + "PRODUCT_IMAGE_URL TEXT, "
                + "STORED_IMAGE TEXT, "
                + "PRODUCT_DOWNLOAD_URL TEXT, "
                + "DOWNLOAD_SIZE INTEGER, "
                + "DOWNLOAD_ID INTEGER, "
                + "STATUS VARCHAR(50), "
                + "ENCRYPTED INTEGER, "
                + "DATE_CREATED INTEGER, "
                + "DOWNLOAD_BYTES REAL, "
                + "DOWNLOAD_TOTAL_BYTES REAL, "
                + "PACKAGE_NAME TEXT, "
                + "PACKAGE_VERSION_NAME TEXT, "
                + "PACKAGE_VERSION_CODE INTEGER, "
                + "DOCUMENT_TYPE VARCHAR(50), "
                + "UNIQUE (USER_ID,PRODUCT_ID))";

        executeInTry(db, sql);
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `user_library_entitlement` ON `user_library` (`USER_ID` ,`ENTITLEMENT_ID`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `user_library_product` ON `user_library` (`USER_ID` ,`PRODUCT_ID`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `user_library_status` ON `user_library` (`STATUS`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `user_library_user` ON `user_library` (`USER_ID`)");
    }

    /**
     * One row per USER_ID; the AUTOINCREMENT _id is a local key separate from that USER_ID value.
     */
    private void createUsersTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS users (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "USER_ID INTEGER, "
                + "FIRST_NAME TEXT, "
                + "LAST_NAME TEXT, "
                + "USERNAME TEXT, "
                + "EMAIL TEXT, "
                + "DATE_CREATED INTEGER, "
                + "UNIQUE (USER_ID))";

        executeInTry(db, sql);
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `user_id` ON `users` (`USER_ID`)");
    }

    /**
     * Allows at most one key per user and entity; license_keys_user_product is the same index name
     * the version 75 step drops before renaming the old table.
     */
    private void createLicenseKeyTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS license_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "USER_ID INTEGER, "
                + "ENTITY_ID INTEGER, "
                + "LICENCE_KEY TEXT, "
                + "EXPIRES INTEGER, "
                + "UNIQUE (USER_ID,ENTITY_ID))";

        executeInTry(db, sql);
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `license_keys_user_product` ON `license_keys` (`USER_ID` ,`ENTITY_ID`)");
    }

    /**
     * Rows are unique per IAP_ID, and the price is held twice: as REAL in PRICE_VALUE and as TEXT
     * in PRICE_TEXT.
     */
    private void createGoogleProductsTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS google_products (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "PRODUCT_NAME TEXT, "
                + "IAP_ID TEXT, "
                + "CURRENCY TEXT, "
                + "PRICE_VALUE REAL, "
                + "PRICE_TEXT TEXT, "
                + "UNIQUE (IAP_ID))";

        executeInTry(db, sql);
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `google_products_iap` ON `google_products` (`IAP_ID`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `google_products_product_name` ON `google_products` (`PRODUCT_NAME`)");
    }

    /**
     * UNIQUE (_user_id,product_id) keeps one row per user and product, and last_position is stored
     * as TEXT; product_id holds products._id after the version 75 copy.
     */
    private void createUserProductMetaDataTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS user_product_meta_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_user_id INTEGER, "
                + "_updated INTEGER,"
                + "product_id INTEGER, "
                + "product_name TEXT, "
                + "last_position TEXT, "
                + "UNIQUE (_user_id,product_id))";

        executeInTry(db, sql);

        executeInTry(db, "CREATE INDEX IF NOT EXISTS `user_product_meta_user_id` ON `user_product_meta_data` (`_user_id`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `user_product_meta_product_id` ON `user_product_meta_data` (`product_id`)");
    }

    /**
     * Rows are unique on the TEXT id, which is separate from the integer _id, and deleted takes 0
     * whenever an insert leaves it out.
     */
    private void createUserHighlightTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS highlight (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_user_id INTEGER,"
                + "_updated INTEGER,"
                + "id TEXT, "
                + "content TEXT, "
                + "color TEXT, "
                + "createdDate INTEGER, "
                + "updatedDate INTEGER, "
                + "user_id INTEGER, "
                + "location_id INTEGER, "
                + "version INTEGER, "
                + "modified INTEGER, "
                + "deleted INTEGER DEFAULT 0, "
                + "asset_id INTEGER, "
                + "UNIQUE (id))";

        executeInTry(db, sql);

        executeInTry(db, "CREATE INDEX IF NOT EXISTS `highlight_id` ON `highlight` (`id`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `highlight_user_id` ON `highlight` (`user_id`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `highlight_asset_id` ON `highlight` (`asset_id`)");
    }

    /**
     * Rows are unique on the TEXT id, and highlight_id is indexed so notes can be looked up by
     * highlight.
     */
    private void createUserNoteTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS note (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "id TEXT, "
                + "content TEXT, "
                + "createdDate INTEGER, "
                + "updatedDate INTEGER, "
                + "highlight_id INTEGER, "
                + "version INTEGER, "
                + "user_id INTEGER, "
                + "UNIQUE (id))";

        executeInTry(db, sql);

        executeInTry(db, "CREATE INDEX IF NOT EXISTS `note_id` ON `note` (`id`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `note_user_id` ON `note` (`user_id`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `note_highlight_id` ON `note` (`highlight_id`)");
    }

    /**
     * This table is created with location_id already present, so the version 64 ALTER is absorbed
     * on databases built here. The version 84 rollback check looks the table up in sqlite_master
     * by the exact name BOOKMARK.
     */
    private void createUserBookmarkTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS BOOKMARK (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_user_id INTEGER,"
                + "_updated INTEGER,"
                + "ID TEXT, "
                + "ASSET_ID INTEGER, "
                + "USER_ID INTEGER, "
                + "CREATED_DATE INTEGER, "
                + "UPDATED_DATE INTEGER, "
                + "location_id INTEGER, "
                + "VERSION INTEGER, "
                + "modified INTEGER, "
                + "deleted INTEGER DEFAULT 0, "
                + "FILE TEXT, "
                + "CHAPTER INTEGER, "
                + "PAGE INTEGER, "
                + "position TEXT, "
                + "label TEXT, "
                + "UNIQUE (ID))";

        executeInTry(db, sql);

        executeInTry(db, "CREATE INDEX IF NOT EXISTS `bookmark_id` ON `BOOKMARK` (`ID`)");
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `bookmark_asset_id` ON `BOOKMARK` (`ASSET_ID`)");
    }

    /**
     * Under SQLite's type rules the declared type TEXT KEY gives id TEXT affinity, and UNIQUE (id)
     * makes it the lookup key alongside the integer _id.
     */
    private void createUserLocationTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS location (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "id TEXT KEY, "
                + "text TEXT, "
                + "preText TEXT, "
                + "postText TEXT, "
                + "position TEXT, "
                + "start INTEGER, "
                + "end INTEGER, "
                + "page INTEGER, "
                + "chapter TEXT, "
                + "cfi TEXT, "
                + "file TEXT, "
                + "UNIQUE (id))";

        executeInTry(db, sql);
        executeInTry(db, "CREATE INDEX IF NOT EXISTS `location_id` ON `location` (`id`)");
    }

    /**
     * The table has no UNIQUE rule, so every insert adds a new row, even when name and data repeat
     * an earlier row.
     */
    private void createTrackingTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS tracking (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_user_id INTEGER,"
                + "_updated INTEGER,"
                + "name TEXT, "
                + "data TEXT, "
                + "createdDate INTEGER)";

        executeInTry(db, sql);
    }

    /**
     * Each identifier and address pair can be stored only once; the same identifier with a
     * different address is a separate row.
     */
    private void createSnappboxTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS snappbox (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "identifier TEXT, "
                + "address TEXT, "
                + "status INTEGER,"
                + "createdDate INTEGER,"
                + "UNIQUE (identifier,address))";

        executeInTry(db, sql);
    }
}
