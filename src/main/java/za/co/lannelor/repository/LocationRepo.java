/*
 * Reads one Location from the content provider by matching a guid against its id column, mapping
 * only the first row through the contract's cursor converter.
 */
package za.co.lannelor.repository;

import android.content.Context;
import android.database.Cursor;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Location;
import za.co.lannelor.provider.LannelorContract;

public class LocationRepo {

    /**
     * Returns null when the resolver gives no cursor or no row matches; a cursor that was obtained
     * is closed before returning.
     */
    public static Location findOneLocationByGuid(String guid) {
        Location location = null;
        Context ctx = LannelorApplication.one().getApplicationContext();
        Cursor cursor = ctx.getContentResolver().query(LannelorContract.Locations.buildLocationUri(), null, "id = ?", new String[]{guid}, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                location = LannelorContract.Locations.fromCursor(cursor);
            }
            cursor.close();
        }
        return location;
    }
}
