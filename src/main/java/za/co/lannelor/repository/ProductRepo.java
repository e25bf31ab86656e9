/*
 * Reads and writes Product rows through the app's content provider. saveProducts relies on
 * findOneByEntityId, itself built on findOneWhere, to choose per product between updating the
 * existing row and inserting a new one, then applies all writes in one batch. findAllReadingWhere
 * lists matches from the reading-listing URI.
 */
package za.co.lannelor.repository;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.CollectionUtil;

public class ProductRepo {

    /**
     * Maps only the first row of a caller-supplied selection on the products URI; null for a null
     * cursor or no rows.
     */
    @Nullable
    @WorkerThread
    public static Product findOneWhere(String selection, String[] selectionArgs) {
        Product product = null;
        Cursor cursor;
        cursor = LannelorApplication.one().getContentResolver().query(LannelorContract.Products.buildProductsUri(),
                null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                product = LannelorContract.Products.fromCursor(cursor);
            }
            cursor.close();
        }
        return product;
    }

    @Nullable
    @WorkerThread
    public static Product findOneByEntityId(int entityId) {
        // The int becomes a string bind argument, e.g. 42 gives {"42"}.
        return findOneWhere("entity_id=?", new String[] {String.valueOf(entityId)});
    }

    /**
     * Returns the list it was given; products that passed the distinct filter now carry a fresh
     * updated time and, if already stored, the stored image. Batch errors are only logged, so the
     * return value does not show whether anything was written.
     */
    @WorkerThread
    public static List<Product> saveProducts(@NonNull List<Product> products) {
        try {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // One insert or update per distinct entity id, keeping the stored image of an existing product
            operations.addAll(StreamSupport.stream(products)
                    .filter(CollectionUtil.distinctByKey(Product::getEntityId))
                    .map(product -> {
                        Timber.v("Synchronizing Product: %s (%s)", product.getName(), product.getEntityId());
                        product.setUpdated(new Date().getTime());
                        // One provider query per product, run before any write in the batch.
                        Product existingProduct = findOneByEntityId(product.getEntityId());
                        ContentProviderOperation operation;
                        if(existingProduct!=null) {
                            // The update is built from the incoming product's values, so copying
                            // the image keeps what is stored locally.
                            product.setStoredImage(existingProduct.getStoredImage());
                            // Targets the existing row by its local id rather than by entity id.
                            operation = ContentProviderOperation.newUpdate(LannelorContract.Products.buildProductUri(existingProduct.getId()))
                                    .withValues(LannelorContract.Products.toValues(product))
                                    .build();
                        } else {
                            operation = ContentProviderOperation.newInsert(LannelorContract.Products.buildProductsUri())
                                    .withValues(LannelorContract.Products.toValues(product))
                                    .build();
                        }
                        return operation;
                    }).collect(Collectors.toList()));
            LannelorApplication.one().getContentResolver().applyBatch("za.co.lannelor.getawaymagazine.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            // Remote and batch failures log as warnings, anything else as an error; every path
            // goes on to return the input.
            Timber.w(e, "Error updating content provider");
        } catch (Exception e) {
            Timber.e(e, "Error updating content provider");
        }
        return products;
    }

    @NonNull
    @WorkerThread
    public static List<Product> findAllReadingWhere(String selection, String[] selectionArgs) {
        List<Product> products = new ArrayList<>();
        Cursor cursor = LannelorApplication.one().getContentResolver().query(
                LannelorContract.Products.buildListingReadingProductsUri(), null, selection,
                selectionArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Position -1 lets the moveToNext loop begin at the first row; an empty or null
                // cursor yields an empty list.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    products.add(LannelorContract.Products.fromCursor(cursor));
                }
            }
            cursor.close();
        }
        return products;
    }
}
