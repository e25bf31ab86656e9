/*
 * Reads and writes categories through the app's content provider, with every method marked for
 * worker threads. Lookups build Category objects from cursor rows and return null or an empty list
 * when nothing matches. findAllWithCounts adds a correlated subquery counting each category's
 * products changed since the last sync, choosing the tables by reader mode. saveCategories upserts
 * by name: it looks up each category, then applies all inserts and updates in one batch.
 */
package za.co.lannelor.repository;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Category;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.SyncUtil;

public class CategoryRepo {

    @WorkerThread
    public static List<Category> findAll() {
        // Null selection, arguments and sort order return every category in the provider's default
        // order.
        return findWhere(null, null, null);
    }

    @WorkerThread
    public static Category findOneWhere(String where, String[] params) {
        ContentResolver cr = LannelorApplication.one().getContentResolver();
        Category category = null;

        Cursor cursor = cr.query(LannelorContract.Categories.buildCategoryUri(), null, where, params, null);
        if(cursor != null) {
            // Only the first row is read when several categories match the selection.
            if(cursor.getCount() > 0 && cursor.moveToFirst()) category = LannelorContract.Categories.fromCursor(cursor);
            cursor.close();
        }
        return category;
    }

    @WorkerThread
    public static List<Category> findWhere(String where, String[] params, String sort) {
        ContentResolver cr = LannelorApplication.one().getContentResolver();
        ArrayList<Category> categories = new ArrayList<>();

        Cursor cursor = cr.query(LannelorContract.Categories.buildCategoryUri(), null, where, params, sort);
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Category category = LannelorContract.Categories.fromCursor(cursor);
                    categories.add(category);
                }
            }
            cursor.close();
        }
        return categories;
    }

    @WorkerThread
    public static List<Category> findAllWithCounts() {
        String countClause;

        // In reader mode a product counts only through a joined entitlement row, and freshness is
        // judged on the entitlement's _updated. Otherwise it is judged on the product's own
        // _updated.
        if (LannelorApplication.READER_MODE.equals(LannelorApplication.READER_MODES.READER)) {
            Long last = SyncUtil.LAST_SYNC_ENTITLEMENTS;
            // Rows stamped at or after the last sync time count, as do rows whose _updated equals
            // -2. For example, with a last sync of 1000, rows at 1000 or 1500 count and a row at
            // 999 does not.
            countClause =
                    "( SELECT COUNT(*) FROM categories_product c1 " +
                            " INNER JOIN products p1 ON p1._id = c1.product_id " +
                            "INNER JOIN entitlements e1 ON e1.ENTITY_ID = p1.entity_id " +
                            "WHERE c1.category_id = categories._id AND " +
                            "(e1._updated >= " + last + " OR e1._updated = -2) ) AS _count";
        } else {
            Long last = SyncUtil.LAST_SYNC_PRODUCTS;
            countClause =
                    "( SELECT COUNT(*) FROM categories_product c1 " +
                            " INNER JOIN products p1 ON p1._id = c1.product_id " +
                            "WHERE c1.category_id = categories._id AND " +
                            "(p1._updated >= " + last + " OR p1._updated = -2) ) AS _count";
        }

        ContentResolver cr = LannelorApplication.one().getContentResolver();
        ArrayList<Category> categories = new ArrayList<>();

        // The subquery is passed as a projection column aliased _count, which lets the selection
        // drop categories with no matching products.
        Cursor cursor = cr.query(LannelorContract.Categories.buildCategoryUri(), new String[]{"categories.*", countClause}, " _count > 0 ", null, null);
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Category category = LannelorContract.Categories.fromCursor(cursor);
                    // The alias is read by column name after fromCursor has filled the category's
                    // other fields.
                    int count = cursor.getInt(cursor.getColumnIndex("_count"));
                    category.setCount(count);

                    categories.add(category);
                }
            }
            cursor.close();
        }

        return categories;
    }

    @WorkerThread
    public static void saveCategories(@NonNull List<Category> categories) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            operations.addAll(StreamSupport.stream(categories).map(category -> {
                ContentProviderOperation operation;
                String where = "name = ?";
                String[] whereArgs = new String[]{category.getName()};
                // Each category runs its own lookup while the batch is being built, before any
                // operation is applied. Two incoming categories sharing a name that is not yet
                // stored therefore both become inserts.
                Category existing = findOneWhere(where, whereArgs);

                if (existing != null) {
                    operation = ContentProviderOperation.newUpdate(LannelorContract.Categories.buildCategoryItemUri(existing.getId()))
                            .withValues(LannelorContract.Categories.toValues(category))
                            .build();
                } else {
                    operation = ContentProviderOperation.newInsert(LannelorContract.Categories.buildCategoryUri())
                            .withValues(LannelorContract.Categories.toValues(category))
                            .build();
                }
                return operation;
            }).collect(Collectors.toList()));
            // All operations go to the provider in a single applyBatch call. Remote or operation
            // failures are logged as warnings and are not rethrown.
            LannelorApplication.one().getContentResolver().applyBatch("za.co.lannelor.getawaymagazine.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            Timber.w(e, "Error updating Categories");
        } catch(Exception e) {
            // Any other exception, including one thrown while the operations are being built, is
            // logged as an error and swallowed, so nothing from the list is applied.
            Timber.e(e, "Error updating Categories");
        }
    }

}
