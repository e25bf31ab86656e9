/*
 * Gets or creates the per-user metadata record for a library item's product and writes changes
 * back. getProductMetaData looks the row up for the signed-in user and inserts a fresh one if none
 * exists, so the object it returns has a row id; updateProductMetaData then addresses that row by
 * the id.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.provider.LannelorContract;

public class ProductsUserMetaDataRepo {
    @NonNull
    @WorkerThread
    public static UserProductMeta getProductMetaData(UserLibraryItem userLibraryItem) {
        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver cr = context.getContentResolver();

        // The user id comes from the current auth credentials, not from the library item, so the
        // lookup is scoped to whoever is signed in.
        int userID = LannelorApplication.getAuthCredentials().getUserId();
        UserProductMeta userProductMeta = null;
        Cursor cursor = cr.query(LannelorContract.ProductsUserMetaData
                        .buildUserProductsMetaUri(),
                null,
                "user_product_meta_data.product_id = ? AND user_product_meta_data._user_id = ?",
                new String[]{String.valueOf(userLibraryItem.getProductId()), String.valueOf(userID)},
                null);

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                userProductMeta = LannelorContract.ProductsUserMetaData.fromCursor(cursor);
            }
            cursor.close();
        }

        // No meta data stored yet: create and insert a new record
        if (userProductMeta == null) {
            // The new record holds only the product and user ids; any other fields are whatever a
            // fresh UserProductMeta starts with.
            userProductMeta = new UserProductMeta();
            userProductMeta.setProductId(userLibraryItem.getProductId());
            userProductMeta.setUserId(userID);

            Uri uri = cr.insert(LannelorContract.ProductsUserMetaData.buildUserProductsMetaUri(),
                    LannelorContract.ProductsUserMetaData.toValues(userProductMeta));
            // The new row id is taken from the URI that insert returns, via the contract's id
            // extractor, and parsed as a long.
            userProductMeta.setId(Long.parseLong(LannelorContract.ProductsUserMetaData.getUserProductsMetaId(uri)));
        }

        return userProductMeta;
    }

    /**
     * Writes every column from toValues to the single item URI for this id, so no selection is
     * needed; the id must come from getProductMetaData or an earlier load.
     */
    public static void updateProductMetaData(UserProductMeta userProductMeta) {
        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        cr.update(LannelorContract.ProductsUserMetaData.buildUserProductsMetaItemUri(userProductMeta.getId()),
                LannelorContract.ProductsUserMetaData.toValues(userProductMeta),
                null,
                null);
    }
}
