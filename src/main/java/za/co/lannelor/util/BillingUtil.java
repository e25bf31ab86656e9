/*
 * Turns catalogue products into in-app billing product ids by filling BILLING_IAP_FORMAT with the
 * app id and the product's IAP id, or its name when that id is empty, and it can also strip that
 * wrapping off again. getProductGoogleIAPList applies the same rule to every row of the products
 * content provider.
 */
package za.co.lannelor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;

public abstract class BillingUtil {

    public static String getAssetIAP(Context context, Product product) {
        return getAssetIAP(context, product.getIapId(), product.getName());
    }

    private static String getAssetIAP(Context context, String id, String productName) {
        String assetid = id;
        // TextUtils.isEmpty treats null as empty too, so a product without an IAP id falls back to
        // its name.
        if (TextUtils.isEmpty(id)) {
            assetid = productName;
        }
        return context.getString(R.string.BILLING_IAP_FORMAT, LannelorApplication.APP_ID, assetid);
    }

    public static String getIdFragmentFromAssetIAP(Context context, String assetIAP) {
        // Formats the pattern with an empty id and deletes every occurrence of that text, which
        // leaves just the id only when the format adds nothing after it.
        return assetIAP.replace(
                context.getString(R.string.BILLING_IAP_FORMAT, LannelorApplication.APP_ID, ""), "");
    }

    public static ArrayList<String> getProductGoogleIAPList() {
        ArrayList<String> productNameList = new ArrayList<>();
        String productName;
        String iapId;

        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        String where = null;
        String[] whereArgs = null;
        String[] projection = {
                "products.product_name",
                "products.iap_id"
        };
        // A null selection and a null sort order ask for every product row in provider order, and
        // a null cursor yields an empty list.
        Cursor cursor = resolver
                .query(LannelorContract.Products.buildProductsUri(), projection, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    productName =
                            cursor.getString(cursor.getColumnIndex("product_name"));
                    iapId = cursor.getString(cursor.getColumnIndex("iap_id"));
                    productNameList.add(getAssetIAP(context, iapId, productName));
                }
            }
            cursor.close();
        }

        return productNameList;
    }
}
