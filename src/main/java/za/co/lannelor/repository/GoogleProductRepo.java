/*
 * Fetches at most one GooglePrice matching a caller-supplied selection from the content provider.
 * It returns null when the cursor is null or empty and uses only the first row when several match.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.database.Cursor;
import android.support.annotation.Nullable;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.GooglePrice;
import za.co.lannelor.provider.LannelorContract;

public class GoogleProductRepo {
    @Nullable
    public static GooglePrice findOneWhere(String where, String[] params) {
        GooglePrice product = null;
        ContentResolver cr = LannelorApplication.one().getContentResolver();
        Cursor cursor = cr.query(LannelorContract.GoogleProducts.buildGoogleProductsUri(), null, where, params, null);
        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()) product = LannelorContract.GoogleProducts.fromCursor(cursor);
            cursor.close();
        }
        return product;
    }
}
