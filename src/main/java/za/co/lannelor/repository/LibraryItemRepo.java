/*
 * Fetches one library product by id through the provider's library product URI, returning null
 * when nothing is found.
 */
package za.co.lannelor.repository;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;

public class LibraryItemRepo {
    @Nullable
    public static Product findOneById(long productId) {
        Context c = LannelorApplication.one().getApplicationContext();
        Product product = null;
        // An id of zero or below skips the query and returns null. The id travels in the URI, so
        // no selection is passed.
        if(productId > 0) {
            Cursor cursor = c.getContentResolver().query(LannelorContract.Products.buildLibraryProductUri(productId), null, null, null, null);

            if(cursor != null) {
                if(cursor.getCount() > 0 && cursor.moveToFirst()) product = LannelorContract.Products.fromCursor(cursor);
                cursor.close();
            }
        }
        return product;
    }

}
