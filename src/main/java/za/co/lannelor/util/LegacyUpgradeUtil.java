/*
 * Migrates the current user's data from two older SQLite databases, one shared and one per user,
 * into the current database, then moves downloaded books into the new downloads folder.
 * executeUpgrade opens the three databases into shared fields and checks that both legacy schemas
 * exist. It then runs the private upgrade steps in a fixed order; each reads a legacy table with a
 * raw query and writes domain objects through the ContentResolver. The private steps depend on
 * those fields, so they only work inside executeUpgrade. Afterwards the legacy database files are
 * closed and deleted.
 */
package za.co.lannelor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.google.common.base.Enums;
import com.google.common.io.Files;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract.ApplicationCheckSums;
import za.co.lannelor.provider.LannelorContract.Bookmarks;
import za.co.lannelor.provider.LannelorContract.Entitlements;
import za.co.lannelor.provider.LannelorContract.Highlights;
import za.co.lannelor.provider.LannelorContract.LicenceKeys;
import za.co.lannelor.provider.LannelorContract.Locations;
import za.co.lannelor.provider.LannelorContract.Notes;
import za.co.lannelor.provider.LannelorContract.Products;
import za.co.lannelor.provider.LannelorContract.UserLibraryItems;
import za.co.lannelor.provider.LannelorDatabase;
import za.co.lannelor.services.DownloadService;

public final class LegacyUpgradeUtil {

	/**
	 * Set by executeUpgrade before any step runs: mDb is the writable current database, and the
	 * other two are the shared and per-user legacy databases. The private upgrade methods use them
	 * without checks, so calling one before executeUpgrade has set them throws.
	 */
	private SQLiteDatabase mDb , mLegacyDb, mLegacyUserDb;
	/**
	 * Receives every migrated row; only findProductByIsbn bypasses it and reads mDb directly.
	 */
	private ContentResolver contentResolver;

	private void logError(String message, @NonNull Throwable e) {
		Timber.e(e, message);
	}

	/**
	 * Opens the shared legacy database file under the name given to super; getDbName repeats that
	 * name so executeUpgrade can delete the file after closing it.
	 */
	private class LegacyDb extends SQLiteOpenHelper {

		LegacyDb(Context context) {
			super(context , "5n@ppl1fy" , null , 11);
		}

		String getDbName() {
			return "5n@ppl1fy";
		}

		/**
		 * Both callbacks are empty, so the helper never creates or alters tables. On a device
		 * without the legacy file an empty database is created, and the probe in executeUpgrade
		 * then fails with SQLiteException.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {}

		@Override
		public void onUpgrade(SQLiteDatabase db , int oldVersion , int newVersion) {}
	}

	/**
	 * Per-user counterpart of LegacyDb: the file name is the format string with the user id in
	 * place of %s, so executeUpgrade opens and deletes only the current user's file.
	 */
	private class LegacyUserDb extends SQLiteOpenHelper {

		private final int userId;

		LegacyUserDb(Context context , int userId) {
			super(context , String.format("5n@ppl1fy_U5er_%s" , userId) , null , 11);
			this.userId = userId;
		}

		String getDbName() {
			return String.format("5n@ppl1fy_U5er_%s" , userId);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {}

		@Override
		public void onUpgrade(SQLiteDatabase db , int oldVersion , int newVersion) {}
	}

	/**
	 * Must run off the main thread because it does blocking database and file work. Every step
	 * logs and swallows its own failure, so one broken table never stops the rest (a failed
	 * download step skips only the cleanup), and the completion event is logged even after a
	 * failure.
	 */
	@WorkerThread
	public void executeUpgrade(Context ctx) {
		// Serializes runs on this instance, because the steps share the database and resolver
		// fields set below.
		synchronized(this) {
			FirebaseAnalytics tracker = LannelorApplication.getTracker();
			tracker.logEvent("app_upgrade" , new Bundle());
			try {
				// The user id selects the per-user legacy file and is stamped on the library items
				// and entitlements built by upgradeDownloads.
				int userId = LannelorApplication.getAuthCredentials().getUserId();
				LegacyDb legacyDb = new LegacyDb(ctx);
				LannelorDatabase db = new LannelorDatabase(ctx);
				LegacyUserDb legacyUserDb = new LegacyUserDb(ctx , userId);
				// If the credentials lookup or any of these opens throws, the outer catch logs it
				// and the legacy files are left in place.
				mDb = db.getWritableDatabase();
				mLegacyDb = legacyDb.getReadableDatabase();
				mLegacyUserDb = legacyUserDb.getReadableDatabase();
				contentResolver = ctx.getContentResolver();
				try {
					// Probe both legacy databases; a missing table throws SQLiteException
					Cursor cursor = mLegacyUserDb.rawQuery("SELECT * FROM APPLICATION_CHECKSUM" ,null);
					// Only the existence of the tables matters here; each step queries its rows
					// again.
					cursor.close();
					cursor = mLegacyDb.rawQuery("SELECT * FROM products", null);
					cursor.close();
					// Checksums go first and downloads come after licence keys; each step is
					// independent, so a failure here only loses that table, except that the
					// cleanup runs only after the download step succeeded.
					try {
						upgradeChecksum();
					} catch(Exception e) {
						logError("Error upgrading checksum", e);
					}
					try {
						upgradeBookmarks();
					} catch(Exception e) {
						logError("Error upgrading bookmarks", e);
					}
					try {
						upgradeHighlights();
					} catch(Exception e) {
						logError("Error upgrading highlights", e);
					}
					try {
						upgradeNotes();
					} catch(Exception e) {
						logError("Error upgrading notes", e);
					}
					try {
						upgradeLocations();
					} catch(Exception e) {
						logError("Error upgrading locations", e);
					}
					try {
						upgradeLicenseKeys();
					} catch(Exception e) {
						logError("Error upgrading license keys", e);
					}
					// Set only when upgradeDownloads returns normally, so an exception from any
					// single product ends that loop and also skips cleanup.
					boolean downloadsUpgraded = false;
					try {
						upgradeDownloads(userId);
						downloadsUpgraded = true;
					} catch(Exception e) {
						logError("Error upgrading downloads", e);
					}
					try {
						// The old folders stay when the download step failed, so the files it
						// never moved are not deleted.
						if (downloadsUpgraded) {
							upgradeCleanup(ctx);
						}
					} catch(Exception e) {
						logError("Error executing clean up", e);
					}
				} catch(SQLiteException e) {
					logError("Error upgrading. No tables found for selected database." , e);
				} finally {
					// Closing comes before deleteDatabase so the file can be removed. The legacy
					// files are deleted once the probe has run, whether it or any step failed, so
					// a repeat call finds only the empty databases the helpers recreate and stops
					// at the probe.
					try {
						mLegacyUserDb.close();
						legacyUserDb.close();
						ctx.deleteDatabase(legacyUserDb.getDbName());
						mLegacyDb.close();
						legacyDb.close();
						ctx.deleteDatabase(legacyDb.getDbName());
						mDb.close();
						db.close();
					} catch(Exception e) {
						logError("failed to close database connections." , e);
					}
				}
			} catch(Exception e) {
				logError("Error running upgrade." , e);
			}
			tracker.logEvent("app_upgrade_complete" , new Bundle());
		}
	}

	/**
	 * Rebuilds checksum rows from the per-user legacy table, stamping each with the current time
	 * as its update time.
	 */
	private void upgradeChecksum() {
		LannelorApplication app = LannelorApplication.one();
		Cursor checksumCursor = mLegacyUserDb.rawQuery("SELECT * FROM APPLICATION_CHECKSUM", null);
		if (checksumCursor != null) {
			if (checksumCursor.getCount() > 0) {
				// Positions before the first row so the moveToNext loop starts at row 0; every
				// loop below uses the same pattern.
				checksumCursor.moveToPosition(-1);
				while (checksumCursor.moveToNext()) {
					try {
						ApplicationChecksum checksum = new ApplicationChecksum();
						checksum.setUpdated(new Date().getTime());
						checksum.setUserId(checksumCursor.getInt(checksumCursor.getColumnIndex("USER_ID")));
						checksum.setCheck1(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_1")));
						checksum.setCheck2(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_2")));
						checksum.setCheck3(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_3")));
						checksum.setCheck4(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_4")));
						checksum.setCheck5(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_5")));
						checksum.setCheck6(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_6")));
						checksum.setCheck7(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_7")));
						checksum.setCheck8(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_8")));
						checksum.setCheck9(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_9")));
						checksum.setCheck10(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_10")));
						checksum.setCheck11(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_11")));
						checksum.setCheck12(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_12")));
						checksum.setCheck13(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_13")));
						checksum.setCheck14(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_14")));
						checksum.setCheck15(checksumCursor.getString(checksumCursor.getColumnIndex("CHECK_15")));
						// Deleting the user's existing row first keeps one checksum per user: two
						// legacy rows for user 7 leave only the second, which also becomes the
						// application's checksum via setApplicationChecksum.
						contentResolver.delete(ApplicationCheckSums.buildChecksumsUri(), "USER_ID = ?", new String[]{String.valueOf(checksum.getUserId())});
						contentResolver.insert(ApplicationCheckSums.buildChecksumsUri(), ApplicationCheckSums.toValues(checksum));
						app.setApplicationChecksum(checksum);
					} catch(SQLiteConstraintException e) {
						Timber.e(e, "Error upgrading checksum.");
					}
				}
			}
			checksumCursor.close();
		}
	}

	/**
	 * Copies licence keys, tying each to a current product by ASSET_ID; keys whose product is not
	 * in the current products table are dropped without a log.
	 */
	private void upgradeLicenseKeys() {
		Cursor keyCursor = mLegacyUserDb.rawQuery("SELECT * FROM LICENCE_KEY", null);
		if (keyCursor != null) {
			if (keyCursor.getCount() > 0) {
				keyCursor.moveToPosition(-1);
				while (keyCursor.moveToNext()) {
					Product product = findProductByIsbn(keyCursor.getString(keyCursor.getColumnIndex("ASSET_ID")));
					if (product != null) {
						try {
							// The stored expiry is decrypted to text and parsed by LicenceUtil
							// before it is set. Any exception other than SQLiteConstraintException
							// ends the loop for the remaining keys.
							String dirtyExpires = LicenceUtil.decryptAsString(keyCursor.getString(keyCursor.getColumnIndex("EXPIRES")));
							Date expires = LicenceUtil.getLicenseExpiration(dirtyExpires);
							LicenceKey key = new LicenceKey();
							key.setUserId(keyCursor.getInt(keyCursor.getColumnIndex("USER_ID")));
							key.setEntityId(product.getEntityId());
							key.setLicenceKey(keyCursor.getString(keyCursor.getColumnIndex("LICENCE_KEY")));
							key.setExpires(expires);
							contentResolver.insert(LicenceKeys.buildLicenceKeysUri(), LicenceKeys.toValues(key));
						} catch(SQLiteConstraintException e) {
							Timber.w(e, "Error upgrading a license key record.");
						}
					}
				}
			}
			keyCursor.close();
		}
	}

	/**
	 * Matches the legacy ASSET_ID against product_name in the current database and returns a
	 * Product holding only entity_id, or null when no row matches. Because it reads rows already
	 * in mDb, licence keys only migrate for products present there before the upgrade.
	 */
	private Product findProductByIsbn(String isbn) {
		Product product = null;
		Cursor productCursor = mDb.rawQuery(" SELECT entity_id FROM products " +
				" WHERE product_name = ? " +
				"LIMIT 1", new String[]{isbn});
		if (productCursor != null) {
			if (productCursor.getCount() > 0) {
				if (productCursor.moveToFirst()) {
					product = new Product();
					product.setEntityId(productCursor.getInt(productCursor.getColumnIndex("entity_id")));
				}
			}
			productCursor.close();
		}
		return product;
	}

	/**
	 * Copies bookmarks field by field; USER_ID is read twice, as an int owner id and as a string
	 * user id. With no per-row catch, a row whose insert throws ends the loop and the rest of the
	 * table is skipped.
	 */
	private void upgradeBookmarks() {
		Cursor bookmarkCursor = mLegacyUserDb.rawQuery("SELECT * FROM BOOKMARK", null);
		if (bookmarkCursor != null) {
			if (bookmarkCursor.getCount() > 0) {
				bookmarkCursor.moveToPosition(-1);
				while (bookmarkCursor.moveToNext()) {
					Bookmark bookmark = new Bookmark();
					bookmark.setGuid(bookmarkCursor.getString(bookmarkCursor.getColumnIndex("ID")));
					bookmark.setOwnerId(bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("USER_ID")));
					bookmark.setPage(bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("PAGE")));
					bookmark.setChapter(bookmarkCursor.getString(bookmarkCursor.getColumnIndex("CHAPTER")));
					bookmark.setFile(bookmarkCursor.getString(bookmarkCursor.getColumnIndex("FILE")));
					bookmark.setAssetId(bookmarkCursor.getString(bookmarkCursor.getColumnIndex("ASSET_ID")));
					bookmark.setUserId(bookmarkCursor.getString(bookmarkCursor.getColumnIndex("USER_ID")));
					bookmark.setVersion(bookmarkCursor.getLong(bookmarkCursor.getColumnIndex("VERSION")));
					// Flags are true only for the stored value 1; 0 or any other number gives
					// false.
					bookmark.setModified(bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("modified")) == 1);
					bookmark.setDeleted(bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("deleted")) == 1);
					// Dates are stored as epoch milliseconds and wrapped in Date unchanged.
					bookmark.setCreatedDate(new Date(bookmarkCursor.getLong(bookmarkCursor.getColumnIndex("CREATED_DATE"))));
					bookmark.setUpdatedDate(new Date(bookmarkCursor.getLong(bookmarkCursor.getColumnIndex("UPDATED_DATE"))));
					contentResolver.insert(Bookmarks.buildBookmarksUri(), Bookmarks.toValues(bookmark));
				}
			}
			bookmarkCursor.close();
		}
	}

	/**
	 * Same mapping as bookmarks, from the lower-case highlight table, linking each highlight to
	 * its location by location_id; one failing row stops the rest.
	 */
	private void upgradeHighlights() {
		Cursor highlightCursor = mLegacyUserDb.rawQuery("SELECT * FROM highlight", null);
		if (highlightCursor != null) {
			if (highlightCursor.getCount() > 0) {
				highlightCursor.moveToPosition(-1);
				while (highlightCursor.moveToNext()) {
					Highlight highlight = new Highlight();
					highlight.setOwnerId(highlightCursor.getInt(highlightCursor.getColumnIndex("user_id")));
					highlight.setGuid(highlightCursor.getString(highlightCursor.getColumnIndex("id")));
					highlight.setColor(highlightCursor.getString(highlightCursor.getColumnIndex("color")));
					highlight.setUserId(highlightCursor.getString(highlightCursor.getColumnIndex("user_id")));
					highlight.setAssetId(highlightCursor.getString(highlightCursor.getColumnIndex("asset_id")));
					highlight.setLocationId(highlightCursor.getString(highlightCursor.getColumnIndex("location_id")));
					highlight.setVersion(highlightCursor.getLong(highlightCursor.getColumnIndex("version")));
					highlight.setDeleted(highlightCursor.getInt(highlightCursor.getColumnIndex("deleted")) == 1);
					highlight.setModified(highlightCursor.getInt(highlightCursor.getColumnIndex("modified")) == 1);
					highlight.setCreatedDate(new Date(highlightCursor.getLong(highlightCursor.getColumnIndex("createdDate"))));
					highlight.setUpdatedDate(new Date(highlightCursor.getLong(highlightCursor.getColumnIndex("updatedDate"))));
					contentResolver.insert(Highlights.buildHighlightUri(), Highlights.toValues(highlight));
				}
			}
			highlightCursor.close();
		}
	}

	/**
	 * Notes keep their highlight_id link; version is read as an int here, unlike the long used for
	 * bookmarks and highlights.
	 */
	private void upgradeNotes() {
		Cursor noteCursor = mLegacyUserDb.rawQuery("SELECT * FROM note", null);
		if (noteCursor != null) {
			if (noteCursor.getCount() > 0) {
				noteCursor.moveToPosition(-1);
				while (noteCursor.moveToNext()) {
					Note note = new Note();
					note.setGuid(noteCursor.getString(noteCursor.getColumnIndex("id")));
					note.setContent(noteCursor.getString(noteCursor.getColumnIndex("content")));
					note.setHighlightId(noteCursor.getString(noteCursor.getColumnIndex("highlight_id")));
					note.setUserId(noteCursor.getString(noteCursor.getColumnIndex("user_id")));
					note.setVersion(noteCursor.getInt(noteCursor.getColumnIndex("version")));
					note.setCreatedDate(new Date(noteCursor.getLong(noteCursor.getColumnIndex("createdDate"))));
					note.setUpdatedDate(new Date(noteCursor.getLong(noteCursor.getColumnIndex("updatedDate"))));
					contentResolver.insert(Notes.buildNoteUri(), Notes.toValues(note));
				}
			}
			noteCursor.close();
		}
	}

	/**
	 * Each legacy location stores its anchor data as a JSON string in the properties column, and
	 * each key is copied into a Location.
	 */
	private void upgradeLocations() {
		Cursor locationCursor = mLegacyUserDb.rawQuery("SELECT * FROM location", null);
		if (locationCursor  != null) {
			if (locationCursor.getCount() > 0) {
				locationCursor.moveToPosition(-1);
				while (locationCursor.moveToNext()) {
					try {
						JsonParser p = new JsonParser();
						JsonObject json = p.parse(locationCursor.getString(locationCursor.getColumnIndex("properties"))).getAsJsonObject();
						Location location = new Location();
						location.setGuid(locationCursor.getString(locationCursor.getColumnIndex("id")));
						location.setText(json.get("text").getAsString());
						location.setPreText(json.get("preText").getAsString());
						location.setPostText(json.get("postText").getAsString());
						location.setPosition(json.get("position").getAsString());
						location.setPage(json.get("page").getAsInt());
						location.setFile(json.get("file").getAsString());
						location.setStart(json.get("start").getAsInt());
						location.setEnd(json.get("end").getAsInt());
						contentResolver.insert(Locations.buildLocationUri(), Locations.toValues(location));
					} catch(Exception e) {
						Timber.w(e, "Error converting location ...");
					}
				}
			}
			locationCursor.close();
		}
	}

	/**
	 * For each legacy product with a matching current product, this moves its download into the
	 * new folder and records a completed library item when a file ends up there. It records an
	 * entitlement either way.
	 */
	private void upgradeDownloads(int userId) {
		ArrayList<LegacyProduct> products = loadLegacyProducts();

		LannelorApplication app = LannelorApplication.one();
		File downloadDirOld = new File(app.getFilesDir() + "/Downloads/PDFs");
		File downloadsDirNew = app.getDownloadsDir();

		for (LegacyProduct legacyProduct : products) {
			// The legacy product's id column is matched against the current entity_id; legacy
			// products without a match are skipped.
			Cursor cursor = contentResolver.query(Products.buildProductsUri(), null, "products.entity_id = ?", new String[]{String.valueOf(legacyProduct.entityId)}, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						String downloadUrl = cursor.getString(cursor.getColumnIndex("product_download_url"));
						String productLabel = cursor.getString(cursor.getColumnIndex("title"));
						int entityId = cursor.getInt(cursor.getColumnIndex("entity_id"));
						File assetDestination = new File(downloadsDirNew, DownloadService.buildAssetFilename(userId, entityId));
						// Legacy names come from the product title with each "/" replaced by
						// "fs_". Title "A/B" with a download URL ending "book.PDF" gives folder
						// "Afs_B" and file "Afs_B.pdf", the extension taken from the URL's last
						// dot and lower-cased. A URL without a dot makes substring throw, which
						// ends upgradeDownloads for all remaining products.
						File srcDir = new File(downloadDirOld, productLabel.replaceAll("/", "fs_"));
						File oldFile = new File(downloadDirOld, productLabel.replaceAll("/", "fs_") + downloadUrl.substring(downloadUrl.lastIndexOf(".")).toLowerCase());
						// An existing folder is zipped into the new asset file. File.delete only
						// removes an empty folder, so a failure just logs a warning;
						// upgradeCleanup later removes the whole PDFs folder recursively.
						if (srcDir.exists()) {
							try {
								ZipUtil.zipDir(srcDir, assetDestination);
								if (!srcDir.delete()) {
									Timber.w("Could not delete file %s", srcDir.getAbsolutePath());
								}
							} catch(Exception e) {
								logError("Error zipping epub.", e);
							}
						}
						if (oldFile.exists()) {
							// A single-file download is moved only when the zip step produced
							// nothing, so the flat file never overwrites a zipped folder.
							if (!assetDestination.exists()) {
								try {
									Files.move(oldFile, assetDestination);
								} catch(IOException e) {
									logError("Cannot move oldFile.", e);
								}
							}
						}
						// The library item is recorded only when the asset file now exists, marked
						// COMPLETE and carrying the legacy encrypted flag; an entitlement is
						// inserted for every matched product. Because both inserts share this
						// catch, a constraint failure on the library item also skips that
						// product's entitlement.
						try {
							if (assetDestination.exists()) {
								UserLibraryItem userLibraryItem = new UserLibraryItem();
								userLibraryItem.setUserId(userId);
								userLibraryItem.setProductId(cursor.getLong(cursor.getColumnIndex("_id")));
								userLibraryItem.setEntityId(entityId);
								userLibraryItem.setLabel(cursor.getString(cursor.getColumnIndex("title")));
								userLibraryItem.setDownloadUrl(cursor.getString(cursor.getColumnIndex("product_download_url")));
								userLibraryItem.setDownloadSize(cursor.getInt(cursor.getColumnIndex("download_size")));
								userLibraryItem.setImageUrl(cursor.getString(cursor.getColumnIndex("product_image_url")));
								userLibraryItem.setStatus(UserLibraryItem.STATUS.COMPLETE);
								userLibraryItem.setUpdated(new Date().getTime());
								userLibraryItem.setFilePath(assetDestination);
								userLibraryItem.setEncrypted(legacyProduct.encrypted);
								// A null or unknown document type takes Product's default, PDF,
								// so the entitlement and the remaining products are still migrated.
								userLibraryItem.setDocumentType(Enums.getIfPresent(Product.DOCUMENT_TYPE.class, StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("document_type")))).or(Product.DOCUMENT_TYPE.PDF));
								contentResolver.insert(UserLibraryItems.buildUserLibraryItemsUri(), UserLibraryItems.toValues(userLibraryItem));
							}
							Entitlement entitlement = new Entitlement();
							entitlement.setDateCreated(new Date());
							entitlement.setUpdated(new Date().getTime());
							entitlement.setProductName(cursor.getString(cursor.getColumnIndex("product_name")));
							entitlement.setEntityId(cursor.getLong(cursor.getColumnIndex("entity_id")));
							entitlement.setUserId(userId);
							contentResolver.insert(Entitlements.buildEntitlementsUri(), Entitlements.toValues(entitlement));
						} catch(SQLiteConstraintException e) {
							Timber.w(e, "Error inserting entitlement/product.");
						}
					}
				}
				cursor.close();
			}
		}
	}

	/**
	 * Removes the three legacy download folders with everything in them; only the PDFs folder's
	 * contents were migrated, while the Images and Json folders are simply dropped.
	 */
	private void upgradeCleanup(Context ctx) {
		StorageUtil.deleteRecursive(new File(ctx.getFilesDir() + "/Downloads/Images"));
		StorageUtil.deleteRecursive(new File(ctx.getFilesDir() + "/Downloads/Json"));
		StorageUtil.deleteRecursive(new File(ctx.getFilesDir() + "/Downloads/PDFs"));
	}

	/**
	 * Loads every legacy product with its encrypted flag. On any failure the error is logged and
	 * the products read so far are returned, so upgradeDownloads never receives null.
	 */
	@NonNull
	private ArrayList<LegacyProduct> loadLegacyProducts() {
		ArrayList<LegacyProduct> products = new ArrayList<>();
		try {
			// COALESCE takes the epub row's flag, else the pdf row's, else 0: a product with no
			// epub row and pdf.encrypted 1 yields 1, so encrypted is true. A product with more
			// than one matching attribute row appears once per match.
			Cursor cursor = mLegacyDb.rawQuery(" SELECT p.*,COALESCE(epub.encrypted,pdf.encrypted,0) encrypted FROM products p " +
					" LEFT JOIN epub_attributes epub ON (p.product_id = epub.product_id) " +
					" LEFT JOIN pdf_attributes pdf ON (p.product_id = pdf.product_id) ", null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {
						LegacyProduct legacyProduct = new LegacyProduct();
						legacyProduct.isbn = cursor.getString(cursor.getColumnIndex("product_id"));
						// The legacy id column becomes entityId, which upgradeDownloads matches
						// against the current products' entity_id.
						legacyProduct.entityId = cursor.getInt(cursor.getColumnIndex("id"));
						legacyProduct.encrypted = cursor.getInt(cursor.getColumnIndex("encrypted")) == 1;
						products.add(legacyProduct);
					}
				}
				cursor.close();
			}
		} catch(Exception e) {
			logError("Error loading legacy products.", e);
		}
		return products;
	}

	/**
	 * Per-product data read from the legacy database by loadLegacyProducts and consumed by
	 * upgradeDownloads.
	 */
	private class LegacyProduct {
		String isbn;
		int entityId;
		boolean encrypted;
	}
}
