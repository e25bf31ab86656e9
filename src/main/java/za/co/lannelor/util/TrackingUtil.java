/*
 * Records an analytics event locally and asks for it to be uploaded: trackEvent inserts a row
 * through the content provider holding the current time, the signed-in user's id, the name and the
 * data, then starts UserContentService with SYNC_TRACKING so the row can be sent.
 */
package za.co.lannelor.util;

import android.content.ContentValues;
import android.content.Intent;

import java.util.Date;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.UserContentService;

public class TrackingUtil {

    public static void trackEvent(String name, String data){
        Timber.i("Track event %s: %s", name, data);
        AuthCredentials credentials = LannelorApplication.getAuthCredentials();
        ContentValues trackEntry = new ContentValues();
        trackEntry.put("createdDate", new Date().getTime());
        trackEntry.put("_updated", -2L);
        // Requires getAuthCredentials to return non-null credentials.
        trackEntry.put("_user_id", credentials.getUserId());
        trackEntry.put("name", name);
        trackEntry.put("data", data);

        LannelorApplication app = LannelorApplication.one();
        app.getContentResolver().insert(LannelorContract.Trackings.buildTrackingUri(), trackEntry);

        Intent intent = new Intent(app.getApplicationContext(), UserContentService.class);
        intent.putExtra("SYNC_TRACKING", true);
        app.startService(intent);
    }
}
