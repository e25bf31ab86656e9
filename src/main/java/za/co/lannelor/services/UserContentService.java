/*
 * Syncs the signed-in user's tracking events, highlights (with their notes) and bookmarks between
 * the local content provider and the remote API, as an IntentService driven by boolean extras.
 * onHandleIntent chooses the categories and runs each one on its own, so one failing does not stop
 * the others. Highlights and bookmarks first push local deletions, then local edits, and then pull
 * the server's list and insert it through one provider batch. Tracking is only pushed. Each
 * category that finishes records the shared start time in SyncUtil, and saveSyncTimes persists all
 * of them at the end.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.common.primitives.Ints;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.Tracking;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.LocationRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.TrackingRepo;
import za.co.lannelor.util.Const;
import za.co.lannelor.util.JsonMappingUtil;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LocaleUtil;
import za.co.lannelor.util.LannelorApiUtil;
import za.co.lannelor.util.StringHelper;
import za.co.lannelor.util.SyncUtil;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so every network
 * and provider call below may block.
 */
public class UserContentService extends IntentService {

    public UserContentService() {
        super("UserContentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Holds the service's monitor for the whole sync, so anything else that locks this
        // instance waits until the run ends.
        synchronized (this) {
            // Taken before any work, so each recorded LAST_SYNC_* value is the moment handling
            // began, not when that category finished.
            final Long startTime = System.currentTimeMillis();
            final boolean syncTracking = intent.getBooleanExtra("SYNC_TRACKING", false);

            // Highlight and bookmark sync need both the extra and allowAnnotations(); an intent
            // that sets only SYNC_HIGHLIGHTS is ignored when annotations are off.
            final boolean syncHighlights = LannelorApplication.allowAnnotations() && intent.getBooleanExtra("SYNC_HIGHLIGHTS", false);
            final boolean syncBookmarks  = LannelorApplication.allowAnnotations() && intent.getBooleanExtra("SYNC_BOOKMARKS",  false);

            // If the user is signed out or offline, nothing runs and saveSyncTimes is not called,
            // so stored times stay as they were.
            if (LannelorApplication.isAuthenticated() && LannelorApplication.isNetworkAvailable()) {
                final AuthCredentials auth = LannelorApplication.getAuthCredentials();

                //tracking
                if (syncTracking) {
                    try {
                        Timber.d("Pushing tracking data ...");
                        // pushTrackingData catches its own HTTP errors, so a failed POST still
                        // reaches the next line and records the tracking time.
                        pushTrackingData(auth);
                        SyncUtil.LAST_SYNC_TRACKING = startTime;
                    }
                    catch (Exception e) {
                        Timber.e(e, "Error syncing tracking.");
                    }
                }

                //highlights
                if (syncHighlights) {
                    try {
                        Timber.d("Syncing highlights ...");
                        // Push comes before pull so that local edits and deletions reach the
                        // server before its copy is fetched. An exception from either step skips
                        // the timestamp update.
                        pushHighlights(auth);
                        pullHighlights(auth);
                        SyncUtil.LAST_SYNC_HIGHLIGHTS = startTime;
                    }
                    catch (Exception e) {
                        Timber.e(e, "Error syncing highlights.");
                    }
                }

                //bookmarks
                if (syncBookmarks) {
                    try {
                        Timber.d("Syncing bookmarks ...");
                        pushBookmarks(auth);
                        pullBookmarks(auth);
                        SyncUtil.LAST_SYNC_BOOKMARKS = startTime;
                    }
                    catch (Exception e) {
                        Timber.e(e, "Error syncing bookmarks.");
                    }
                }
                // Runs even if some categories threw; only categories that finished got a new
                // time, and the rest keep their earlier values.
                SyncUtil.one().saveSyncTimes();
            }
        }
    }

    @WorkerThread
    private void pushTrackingData(final AuthCredentials auth) {
        int expectedResponse = 200;
        final JsonArray items = new JsonArray();
        // This list is passed to updateTrackingSynced later, so only the rows in this snapshot are
        // marked, not rows added during the POST.
        final List<Tracking> trackings = TrackingRepo.findByUserIdAndUpdated(auth.getUserId());

        StreamSupport.stream(trackings)
                .forEach((Tracking t) -> {
                    final JsonObject item = new JsonObject();

                    item.addProperty("_id",         t.getId());
                    item.addProperty("_user_id",    t.getUserId());
                    // A null created date would throw here, outside the try block below, and reach
                    // onHandleIntent's catch.
                    item.addProperty("createdDate", LocaleUtil.DATETIME_FORMAT_ISO.format(t.getCreatedDate()));
                    item.addProperty("name",        t.getName());
                    item.addProperty("data",        t.getData());

                    items.add(item);
                });

        // With no rows, no request is sent and the method returns quietly.
        if (items.size() > 0) {
            try {
                final Uri.Builder builtUri = Uri.parse(LannelorApiUtil.getTrackingEndpoint())
                        .buildUpon()
                        .appendQueryParameter("appId",    LannelorApplication.APP_ID)
                        .appendQueryParameter("deviceId", LannelorApplication.APP_UUID);

                final Builders.Any.B   http     = Ion.with(getApplicationContext()).load("POST", builtUri.toString());
                final Response<String> response;

                // Guava's checkedCast throws IllegalArgumentException if the timeout constant does
                // not fit in an int. That throw is inside the try, so it is only logged.
                http.setTimeout(Ints.checkedCast(Const.API_TIMEOUT_NORMAL));
                http.addHeader("AuthToken",    auth.getAuthToken());
                http.addHeader("User-Agent",   LannelorApiUtil.getUserAgent());
                http.addHeader("Content-Type", "application/json");
                http.addHeader("Accept",       "application/json");
                http.setJsonArrayBody(items);

                // get() blocks until the response arrives or the timeout ends. A timeout or
                // connection error throws and is logged below.
                response = http.asString().withResponse().get();

                // Any other status, for example 401 or 500, leaves the rows unmarked, so the next
                // run sends them again.
                if (response.getHeaders().code() == expectedResponse) {
                    TrackingRepo.updateTrackingSynced(auth.getUserId(), trackings);
                }
            }
            catch (Exception e) {
                Timber.e(e, "Error sending tracking data.");
            }
        }
    }

    @WorkerThread
    protected void pushDeletedHighlights(int userId) {
        final ContentResolver contentResolver = getContentResolver();
        final List<Highlight> deletedHighlights = getDeletedHighlights(userId);

        for (Highlight highlight : deletedHighlights) {
            boolean delete = true;

            // Rows whose _updated is -2 are removed locally with no server call.
            // getSyncableHighlights also picks out this -2 marker for upload.
            if (highlight.getUpdated() != -2) {
                String url = LannelorApiUtil.getHighlightsEndpoint(highlight.getGuid());
                delete = LannelorApiUtil.httpCall(this, url, "DELETE");
            }

            // When the DELETE fails, the row keeps deleted = 1 and is retried on the next run.
            if (delete) {
                contentResolver.delete(LannelorContract.Highlights.buildHighlightItemUri(highlight.getId()), null, null);
            }
        }
    }

    @WorkerThread
    protected void pushDeletedBookmarks(int userId) {
        final ContentResolver contentResolver = getContentResolver();
        final List<Bookmark>  deletedBookmarks = getDeletedBookmarks(userId);

        for (Bookmark bookmark : deletedBookmarks) {
            boolean delete = true;

            if (bookmark.getUpdated() != -2) {
                String url = LannelorApiUtil.getBookmarksEndpoint(bookmark.getGuid());
                delete = LannelorApiUtil.httpCall(this, url, "DELETE");
            }

            if (delete) {
                contentResolver.delete(LannelorContract.Bookmarks.buildBookmarksItemUri(bookmark.getId()), null, null);
            }
        }
    }

    @WorkerThread
    protected void pushHighlights(AuthCredentials auth) throws Exception {
        final int userId = auth.getUserId();

        // Deletions go first, and the deleted != 1 filter in getSyncableHighlights keeps those
        // rows out of the upload.
        pushDeletedHighlights(userId);

        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        try {
            final List<Highlight> highlights = getSyncableHighlights(userId);

            for (Highlight highlight : highlights) {
                highlight.setLocation(LocationRepo.findOneLocationByGuid(highlight.getLocationId()));

                final Note    note    = NoteRepo.findOneByHighlightGuid(highlight.getGuid());
                // Integer.valueOf throws NumberFormatException for a non-numeric asset id. That
                // exception is not caught here, so the whole method stops and none of the updates
                // already queued are applied.
                final Product product = ProductRepo.findOneByEntityId(Integer.valueOf(highlight.getAssetId()));

                final String url = LannelorApiUtil.getHighlightsEndpoint(highlight.getGuid());
                final JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(this, url, JsonMappingUtil.toJsonObject(highlight, note, product));

                // A failed upload leaves modified and version as they were, so the highlight stays
                // selectable and is retried next run.
                if (jsonResponse.getSuccess()) {
                    highlight.setModified(false);
                    highlight.setUpdated(new Date().getTime());
                    // bumpVersion turns a null version into 1 and adds one to any other, so 4
                    // becomes 5.
                    highlight.setVersion(bumpVersion(highlight.getVersion()));

                    // Updates are queued, not applied now, so a crash partway through the loop
                    // leaves every row unchanged locally.
                    ops.add(ContentProviderOperation.newUpdate(LannelorContract.Highlights.buildHighlightItemUri(highlight.getId()))
                            .withValues(LannelorContract.Highlights.toValues(highlight))
                            .build());
                }
            }

            //highlights
            getContentResolver().applyBatch("za.co.lannelor.getawaymagazine.provider", ops);
        } catch (OperationApplicationException | RemoteException e) {
            // Only provider batch errors are caught and logged; pullHighlights still runs after
            // them. Other exceptions reach onHandleIntent.
            Timber.e(e, "Error saving highlights.");
        }
    }

    @WorkerThread
    protected void pushBookmarks(AuthCredentials auth) throws Exception {
        final int userId = auth.getUserId();

        pushDeletedBookmarks(userId);

        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        try {
            final List<Bookmark> bookmarks = getSyncableBookmarks(userId);

            for (Bookmark bookmark : bookmarks) {
                final String  locationId = bookmark.getLocationId();

                // An empty or null location id skips the lookup, so the bookmark keeps whatever
                // location it already had.
                if (!TextUtils.isEmpty(locationId)) {
                    bookmark.setLocation(LocationRepo.findOneLocationByGuid(locationId));
                }

                // A non-numeric asset id throws here and reaches the generic catch below.
                final Product product    = ProductRepo.findOneByEntityId(Integer.valueOf(bookmark.getAssetId()));

                final String url = LannelorApiUtil.getBookmarksEndpoint(bookmark.getGuid());
                final JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(this, url, JsonMappingUtil.toJsonObject(bookmark, product));

                if (jsonResponse.getSuccess()) {
                    bookmark.setModified(false);
                    bookmark.setUpdated(new Date().getTime());
                    bookmark.setVersion(bumpVersion(bookmark.getVersion()));

                    ops.add(ContentProviderOperation.newUpdate(LannelorContract.Bookmarks.buildBookmarksItemUri(bookmark.getId())).withValues(LannelorContract.Bookmarks.toValues(bookmark)).build());
                }
            }
            getContentResolver().applyBatch("za.co.lannelor.getawaymagazine.provider", ops);
        }
        catch (OperationApplicationException | RemoteException e) {
            Timber.w(e, "Error saving notes.");
        }
        catch (Exception e) {
            Timber.e(e, "Error saving notes.");
            // Thrown on, as pushHighlights does, so that onHandleIntent skips the pull and leaves
            // LAST_SYNC_BOOKMARKS unrecorded.
            throw e;
        }
    }

    @WorkerThread
    protected void pullHighlights(AuthCredentials auth) throws Exception {
        final int userId = auth.getUserId();

        // Asks only for page 0 with size 500, so later pages are not fetched.
        final String url = LannelorApiUtil.getHighlightsEndpoint() + "?page.page=0&page.size=500";
        final JsonResponse response = LannelorApiUtil.getWithJsonResponseWithSecurity(this, url);

        // Throwing here keeps LAST_SYNC_HIGHLIGHTS unchanged in onHandleIntent.
        if (!response.getSuccess()) {
            throw new Exception("Error pulling highlights.");
        }

        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        final JsonObject data       = response.getJsonObject();

        // A success with no JSON body applies nothing and does not throw, so the sync still counts
        // as done.
        if (data != null) {
            final JsonArray items = data.getAsJsonArray("items");

            // There is no per-item try, so one bad item (a missing field or a date that will not
            // parse) throws out of the loop and none of the queued inserts are applied.
            for (int i = 0; i < items.size(); i++) {
                final JsonObject entity     = items.get(i).getAsJsonObject();
                final JsonObject assetData  = entity.get("asset").getAsJsonObject();
                final JsonObject userData   = entity.get("createdBy").getAsJsonObject();
                final JsonArray  notesData  = entity.get("notes").getAsJsonArray();

                // Each server note becomes its own Note row, linked to the highlight by the
                // highlight's server id as highlightId.
                for (int x = 0; x < notesData.size(); x++) {
                    final JsonObject noteData = notesData.get(x).getAsJsonObject();
                    final Note note = new Note();

                    note.setUpdated(new Date().getTime());
                    note.setGuid(StringHelper.getNullAsEmptyString(noteData.get("id")));
                    note.setContent(StringHelper.getNullAsEmptyString(noteData.get("content")));
                    note.setUserId(StringHelper.getNullAsEmptyString(userData.get("id")));
                    note.setHighlightId(StringHelper.getNullAsEmptyString(entity.get("id")));
                    note.setCreatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(entity.get("createdDate").getAsString()));
                    // The note's updated date also comes from the highlight's createdDate, so both
                    // note dates are the same value.
                    note.setUpdatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(entity.get("createdDate").getAsString()));

                    ops.add(ContentProviderOperation.newInsert(LannelorContract.Notes.buildNoteUri()).withValues(LannelorContract.Notes.toValues(note)).build());
                }

                final Highlight highlight = new Highlight();

                highlight.setUpdated(new Date().getTime());
                highlight.setGuid(StringHelper.getNullAsEmptyString(entity.get("id")));
                highlight.setCreatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(entity.get("createdDate").getAsString()));
                highlight.setUpdatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(entity.get("updatedDate").getAsString()));
                highlight.setColor(StringHelper.getNullAsEmptyString(entity.get("color")));
                highlight.setVersion(entity.get("version").getAsLong());
                highlight.setUserId(StringHelper.getNullAsEmptyString(userData.get("id")));
                highlight.setAssetId(StringHelper.getNullAsEmptyString(assetData.get("id")));
                // The owner is the signed-in user, while userId holds the server's createdBy id.
                // The sync queries match both columns against the same user.
                highlight.setOwnerId(userId);
                // Pulled rows are stored as neither modified nor deleted, so the next push does
                // not send them back.
                highlight.setDeleted(false);
                highlight.setModified(false);

                // When location is JSON null, it is skipped and no location row is queued.
                if (!entity.get("location").isJsonNull()) {
                    final JsonObject locationData = entity.get("location").getAsJsonObject();
                    highlight.setLocationId(StringHelper.getNullAsEmptyString(locationData.get("id")));

                    final Location location = JsonMappingUtil.toLocation(locationData);

                    ops.add(ContentProviderOperation.newInsert(LannelorContract.Locations.buildLocationUri()).withValues(LannelorContract.Locations.toValues(location)).build());
                }

                // Notes and the location are queued before their highlight, and all of them are
                // applied together by the one batch below.
                ops.add(ContentProviderOperation.newInsert(LannelorContract.Highlights.buildHighlightUri()).withValues(LannelorContract.Highlights.toValues(highlight)).build());
            }

            final ContentResolver contentResolver = LannelorApplication.one().getContentResolver();
            contentResolver.applyBatch("za.co.lannelor.getawaymagazine.provider", ops);
        }
    }

    @WorkerThread
    protected boolean pullBookmarks(AuthCredentials auth) throws Exception {
        final int userId = auth.getUserId();
        // Like highlights, only the first page of up to 500 bookmarks is requested.
        final String url = LannelorApiUtil.getBookmarksEndpoint() + "?page.page=0&page.size=500";
        final JsonResponse response = LannelorApiUtil.getWithJsonResponseWithSecurity(this, url);

        if (!response.getSuccess()) {
            throw new Exception("Error pulling bookmarks.");
        }

        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        final JsonObject data = response.getJsonObject();

        if (data != null) {
            final JsonArray items = data.getAsJsonArray("items");

            for (int i = 0; i < items.size(); i++) {
                try {
                    final JsonObject item      = items.get(i).getAsJsonObject();
                    final JsonObject assetData = item.get("asset").getAsJsonObject();
                    final JsonObject userData  = item.get("createdBy").getAsJsonObject();

                    final Bookmark bookmark = new Bookmark();

                    bookmark.setUpdated(new Date().getTime());
                    bookmark.setCreatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(item.get("createdDate").getAsString()));
                    bookmark.setUpdatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(item.get("updatedDate").getAsString()));
                    bookmark.setGuid(StringHelper.getNullAsEmptyString(item.get("id")));
                    bookmark.setLabel(StringHelper.getNullAsEmptyString(item.get("label")));
                    bookmark.setChapter(StringHelper.getNullAsEmptyString(item.get("chapter")));
                    // Page is read as an int through getNullAsInt, while the other fields are read
                    // as strings.
                    bookmark.setPage(StringHelper.getNullAsInt(item.get("page")));
                    bookmark.setPosition(StringHelper.getNullAsEmptyString(item.get("position")));
                    bookmark.setUserId(StringHelper.getNullAsEmptyString(userData.get("id")));
                    bookmark.setAssetId(StringHelper.getNullAsEmptyString(assetData.get("id")));
                    bookmark.setOwnerId(userId);
                    bookmark.setModified(false);
                    bookmark.setDeleted(false);

                    // The has() check also accepts items that have no location key at all.
                    if (item.has("location") && !item.get("location").isJsonNull()) {
                        final JsonObject locationData = item.get("location").getAsJsonObject();
                        bookmark.setLocationId(StringHelper.getNullAsEmptyString(locationData.get("id")));
                        final Location location = JsonMappingUtil.toLocation(locationData);
                        ops.add(ContentProviderOperation.newInsert(LannelorContract.Locations.buildLocationUri()).withValues(LannelorContract.Locations.toValues(location)).build());
                    }

                    ops.add(ContentProviderOperation.newInsert(LannelorContract.Bookmarks.buildBookmarksUri()).withValues(LannelorContract.Bookmarks.toValues(bookmark)).build());
                }
                catch (Exception e) {
                    Timber.e(e, "Error parsing bookmark.");
                }
            }
            final ContentResolver contentResolver = LannelorApplication.one().getContentResolver();
            // Batch errors here are not caught in this method and reach onHandleIntent, which
            // leaves LAST_SYNC_BOOKMARKS unrecorded.
            contentResolver.applyBatch("za.co.lannelor.getawaymagazine.provider", ops);
        }

        // The method returns true whenever it does not throw; onHandleIntent does not use the
        // value.
        return true;
    }

    /**
     * Treats a missing version as 0 before adding one.
     */
    private Long bumpVersion(Long version) {
        return (version == null) ? 1 : version+1;
    }

    private List<Highlight> getSyncableHighlights(int userId) {
        // Selects the user's rows that are modified or marked _updated = -2 and not flagged
        // deleted. The same id is bound to both _user_id and user_id.
        return HighlightRepo.findBy("_user_id = ? AND user_id = ? AND (modified = 1 OR _updated = -2) AND deleted != 1 ",
                new String[]{String.valueOf(userId), String.valueOf(userId)});
    }

    private List<Highlight> getDeletedHighlights(int userId) {
        // Rows flagged deleted, which pushDeletedHighlights handles before any upload.
        return HighlightRepo.findBy("_user_id = ? AND user_id = ? AND deleted = 1 ",
                new String[]{String.valueOf(userId), String.valueOf(userId)});
    }

    private List<Bookmark> getSyncableBookmarks(int userId) {
        // Same selection as getSyncableHighlights, run against the bookmark repo.
        return BookmarkRepo.findBy("_user_id = ? AND USER_ID = ? AND (modified = 1 OR _updated = -2) AND deleted != 1 ",
                new String[]{String.valueOf(userId), String.valueOf(userId)});
    }

    private List<Bookmark> getDeletedBookmarks(int userId) {
        // Bookmarks flagged deleted, which pushDeletedBookmarks handles.
        return BookmarkRepo.findBy("_user_id = ? AND USER_ID = ? AND deleted = 1 ",
                new String[]{String.valueOf(userId), String.valueOf(userId)});
    }
}
