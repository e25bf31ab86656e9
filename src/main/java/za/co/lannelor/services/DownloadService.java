/*
 * Runs an Android service that downloads library items in the background and moves each one
 * through pending, downloading, processing and then complete or error statuses, writing every
 * change to its row through the content resolver. Intents are handled on a new thread by
 * executeAction, which queues, cancels or deletes items; queued items wait in sDownloadsQueued.
 * One queue thread checks once a second and, when the network is up and fewer than four downloads
 * run, moves the first queued item into sDownloadsActive and starts a direct Ion download or a
 * Snappbox wait-then-download. Completion and error handlers free the active slot and write the
 * final status, and every access to both maps holds the service instance's lock.
 */
package za.co.lannelor.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.LibraryItemRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.util.ApkUtil;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.StorageUtil;
import za.co.lannelor.util.StringHelper;
import za.co.lannelor.util.TrackingUtil;

/**
 * Services background downloading for {@link za.co.lannelor.domain.UserLibraryItem}s. Has an
 * inbuilt queue which will download up-to 4 items at one time.
 *
 * <p>Actions are passed to the service as intent extras and executed on a separate thread.
 */
public class DownloadService extends Service {
    /**
     * Set to the running service in onCreate; one() only creates a plain instance through the
     * constructor when onCreate has not yet run.
     */
    @Nullable
    private static DownloadService sInstance;
    /**
     * Runs the polling loop in processDownloadQueue; startQueueThread starts it and
     * stopQueueThread ends it with an interrupt.
     */
    @NonNull
    private final Thread                   mQueueThread              = new Thread(() ->
            processDownloadQueue());
    /**
     * Each Snappbox download holds one of these four threads for its whole wait, which can last up
     * to 500 checks of 3 seconds each.
     */
    @NonNull
    private final ExecutorService          mSnappboxQueueExecutor    = Executors.newFixedThreadPool(4);
    /**
     * Items waiting for a free slot, keyed by library item id, so queuing the same id twice keeps
     * a single entry.
     */
    @NonNull
    private final LongSparseArray<UserLibraryItem> sDownloadsQueued = new LongSparseArray<>();
    /**
     * Futures of running downloads keyed by library item id; the queue loop adds only while fewer
     * than four are present.
     */
    @NonNull
    private final LongSparseArray<Future<File>>    sDownloadsActive = new LongSparseArray<>();
    @NonNull
    private final DownloadNotificationManager mNotificationManager    = new DownloadNotificationManager();

    /**
     * Returns the current download service instance, creating a new one if none has been set yet.
     *
     * @return The instance of the download service.
     */
    @NonNull
    public static DownloadService one() {
        if (sInstance == null) {
            sInstance = new DownloadService();
        }

        return sInstance;
    }

    @Override
    public @Nullable
    IBinder onBind(final Intent intent) {
        // Binding is not supported, so callers drive the service only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        Timber.v("Created [Download] service ...");

        // Replaces any instance that one() created earlier, so later callers reach the running
        // service.
        sInstance = this;

        super.onCreate();
    }

    @Override
    public int onStartCommand(@Nullable final Intent intent, final int flags, final int startId) {
        synchronized (this) {
            // The intent runs on its own thread because its handlers query and update the content
            // provider.
            startQueueThread();

            // Handle Intent if one passed
            if (intent != null)
                new Thread(() -> executeAction(intent)).start();
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent can
        // then be null, and errorCheckDownloads requeues unfinished rows.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stop the queue thread
        stopQueueThread();

        super.onDestroy();
    }

    /**
     * @return The notification manager that is used by this service.
     */
    @NonNull
    public DownloadNotificationManager getDownloadNotificationManager() {
        return mNotificationManager;
    }

    @WorkerThread
    private void executeAction(@NonNull final Intent intent) {
        try {
            final String action = intent.getStringExtra("FLAG_ACTION");

            if (!TextUtils.isEmpty(action)) {
                // A missing FLAG_PRODUCT_ID yields -1; if no product is found for the id, the
                // action is silently dropped.
                final Product product = LibraryItemRepo.findOneById(intent.getLongExtra(
                        "FLAG_PRODUCT_ID",
                        -1));

                if (product != null) {
                    // Null when the product has never been downloaded; onQueueDownload then
                    // creates a new item, while cancel and delete ignore null.
                    final UserLibraryItem libraryItem = UserLibraryItemRepo.findOneByProductId(product.getId());

                    switch (action) {
                        // Both a first download and a restart take the queue path, which skips an
                        // item already queued or running.
                        case "download":
                        case "restart_download":
                            onQueueDownload(libraryItem, product);
                            break;

                        case "cancel_download":
                            onStopDownload(libraryItem);
                            break;

                        case "delete":
                            onDeleteDownload(libraryItem);
                            break;
                        default: // IGNORED
                    }
                }
            }
        } catch (final Exception e) {
            // Any failure is logged so the action thread ends without taking down the process.
            Timber.e(e, "Error executing action.");
        }
    }

    /**
     * Queues again the pending or downloading items that are not currently active, e.g. after the
     * service has been restarted.
     */
    @WorkerThread
    protected void errorCheckDownloads() {
        Timber.v("Error checking downloads ...");
        // Selects rows in PENDING or DOWNLOADING status, passing both status strings as selection
        // arguments, and requeues those in neither map.
        StreamSupport.stream(UserLibraryItemRepo.findAllWhere("STATUS IN (" + StringHelper.makePlaceHolders(2) + ") ",
                new String[]{UserLibraryItem.STATUS.PENDING.toString(), UserLibraryItem.STATUS.DOWNLOADING.toString()}))
                .filter(this::isNotActiveDownload)
                .forEach(this::restartDownloadAfterServiceRestart);
    }

    private synchronized boolean isActiveDownload(@Nullable final UserLibraryItem libraryItem) {
        // A null item counts as inactive, so isNotActiveDownload returns true for it.
        return libraryItem != null &&
               (sDownloadsActive.indexOfKey(libraryItem.getId()) >= 0 ||
                sDownloadsQueued.indexOfKey(libraryItem.getId()) >= 0);
    }

    final boolean isNotActiveDownload(@Nullable final UserLibraryItem libraryItem) {
        return !isActiveDownload(libraryItem);
    }

    public static String buildAssetFilename(final int userId, final int entityId) {
        // For example, user 7 and entity 42 give the filename "7_42".
        return userId + "_" + entityId;
    }

    /**
     * Called to queue a {@link UserLibraryItem} Download.
     *
     * <ol>
     * <li>Skip the download if it is already active</li>
     * <li>Set up the entry in ContentResolver with a pending status.</li>
     * <li>Set the filename and path</li>
     * <li>Add the item to the download queue</li>
     * </ol>
     *
     * @param product Product to be queued for download.
     */
    @WorkerThread
    private void onQueueDownload(@Nullable final UserLibraryItem libraryItem,
                                 @NonNull final Product product) {
        final boolean isnew;
        UserLibraryItem userLibraryItem = libraryItem;

        // An existing row is reused; a queued or running item is left untouched to avoid starting
        // it twice.
        if (userLibraryItem != null) {
            // Already downloading;
            if (isActiveDownload(userLibraryItem)) {
                return;
            }

            isnew = false;
        } else {
            userLibraryItem = new UserLibraryItem();
            isnew = true;

            // Only a first download of a product is tracked, not a requeue.
            TrackingUtil.trackEvent("download",
                    String.valueOf(product.getEntityId()));
        }

        final Context         ctx           = getApplicationContext();
        final File            downloadDir   = LannelorApplication.one().getDownloadsDir();
        final ContentResolver contentResolver = ctx.getContentResolver();
        final int             userId           = LannelorApplication.getAuthCredentials().getUserId();
        final String          newFilename      = buildAssetFilename(userId, product.getEntityId());

        userLibraryItem.setProductId(product.getId());
        userLibraryItem.setEntityId(product.getEntityId());
        userLibraryItem.setUserId(LannelorApplication.getAuthCredentials().getUserId());
        userLibraryItem.setLabel(product.getLabel());
        userLibraryItem.setDownloadUrl(product.getProductDownloadURL());
        userLibraryItem.setDownloadSize(product.getProductDownloadSize());
        userLibraryItem.setImageUrl(product.getProductImageURL());
        // The file lands at downloadDir/userId_entityId, so each user gets a separate file per
        // entity.
        userLibraryItem.setFilePath(new File(downloadDir.getAbsolutePath(), newFilename));
        userLibraryItem.setStatus(UserLibraryItem.STATUS.PENDING);
        userLibraryItem.setDownloadTotalBytes(product.getProductDownloadSize().intValue());
        userLibraryItem.setDocumentType(product.getDocumentType());

        if (isnew) {
            // The new row's id is read back from the inserted URI so the queue key matches the
            // stored row.
            final Uri uri = contentResolver.insert(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(),
                    LannelorContract.UserLibraryItems.toValues(userLibraryItem));
            userLibraryItem.setId(Long.valueOf(LannelorContract.UserLibraryItems.getUserLibraryItemId(uri)));
        } else {
            contentResolver.update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(userLibraryItem.getId()),
                    LannelorContract.UserLibraryItems.toValues(userLibraryItem),
                    null,
                    null);
        }

        // Add it to the queue
        synchronized (this) {
            // The queue thread picks the item up within about a second once the network is up and
            // a slot is free.
            sDownloadsQueued.put(userLibraryItem.getId(), userLibraryItem);
        }
    }

    @WorkerThread
    private void onDeleteDownload(@Nullable final UserLibraryItem libraryItem) {
        if (libraryItem != null) {
            TrackingUtil.trackEvent("delete",
                    String.valueOf(libraryItem.getEntityId()));

            deleteLibraryItem(libraryItem);

            // Only a delete clears the notification; a cancel removes the row and file but leaves
            // any notification in place.
            clearDownloadNotification(libraryItem);
        }
    }


    @WorkerThread
    private void onStopDownload(@Nullable final UserLibraryItem libraryItem) {
        // Cancelling removes the row and file and stops the transfer, the same as a delete but
        // with no tracking event.
        if (libraryItem != null)
            deleteLibraryItem(libraryItem);
    }

    @WorkerThread
    private void onDownloadComplete(@NonNull final UserLibraryItem libraryItem) {
        // Active download complete
        synchronized (this) {
            // The slot is freed first so the queue loop can start the next item while this one is
            // processed.
            sDownloadsActive.remove(libraryItem.getId());
        }

        final ContentResolver contentResolver = getContentResolver();
        // PROCESSING is stored before extraction so observers of the row see the item is no longer
        // downloading.
        libraryItem.setStatus(UserLibraryItem.STATUS.PROCESSING);
        libraryItem.setUpdated(new Date().getTime());

        contentResolver.update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()),
                LannelorContract.UserLibraryItems.toValues(libraryItem),
                null,
                null);

        // Download info is extracted from the file and then passed to DRM handling; the returned
        // item's id is the one updated.
        final UserLibraryItem item = LicenceUtil.handleLibraryItemDrm(this,
                ApkUtil.extractLibraryDownloadInfo(this, libraryItem));

        item.setStatus(UserLibraryItem.STATUS.COMPLETE);

        contentResolver.update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(item.getId()),
                LannelorContract.UserLibraryItems.toValues(item),
                null,
                null);

        mNotificationManager.show(newNotification(item));
    }

    @WorkerThread
    final void restartDownloadAfterServiceRestart(UserLibraryItem libraryItem) {
        // Requeued rows go back to PENDING so their stored status matches their place in the
        // queue.
        libraryItem.setStatus(UserLibraryItem.STATUS.PENDING);

        // Update the related model
        getContentResolver().update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()),
                LannelorContract.UserLibraryItems.toValues(libraryItem),
                null,
                null);

        // Allow to queue again
        synchronized (this) {
            sDownloadsQueued.put(libraryItem.getId(), libraryItem);
        }
    }

    @WorkerThread
    private void onDownloadError(final UserLibraryItem libraryItem) {
        // Failed. No longer needed
        synchronized (this) {
            // Frees the slot before the ERROR status is written, so a failure never blocks the
            // queue.
            sDownloadsActive.remove(libraryItem.getId());
        }
        libraryItem.setStatus(UserLibraryItem.STATUS.ERROR);

        getContentResolver().update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()),
                LannelorContract.UserLibraryItems.toValues(libraryItem),
                null,
                null);
    }

    /**
     * Processes the download queue. In Background task thread.
     */
    @WorkerThread
    final void processDownloadQueue() {
        final long interval = TimeUnit.SECONDS.toMillis(1);

        // The queue is polled once a second until the service stops the thread with an interrupt.
        while (true) {
            try {
                synchronized (this) {
                    // A download starts only when all three hold; otherwise the loop just sleeps
                    // and checks again.
                    if (LannelorApplication.isNetworkAvailable() &&
                        sDownloadsActive.size() < 4 &&
                        sDownloadsQueued.size() > 0) {
                        // LongSparseArray keeps keys sorted, so index 0 is the queued item with
                        // the lowest id.
                        final UserLibraryItem libraryItem = sDownloadsQueued.valueAt(0);

                        if (libraryItem != null) {
                            final long id = libraryItem.getId();

                            // Don't execute it again
                            sDownloadsQueued.remove(id);

                            // Start download
                            libraryItem.setDownloadBytes(0);
                            // Progress resets to zero and the status turns DOWNLOADING before the
                            // transfer starts, and the item is already out of the queue so it
                            // cannot start twice.
                            libraryItem.setStatus(UserLibraryItem.STATUS.DOWNLOADING);
                            libraryItem.setUpdated(new Date().getTime());

                            // Update
                            getContentResolver().update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(id),
                                    LannelorContract.UserLibraryItems.toValues(libraryItem),
                                    null,
                                    null);

                            // When a Snappbox is available, the file comes from it instead of the
                            // item's download URL.
                            final SnappBox snappbox = SnappboxService.getSnappbox();

                            if (snappbox != null) {
                                // Both start methods return a future at once, so the lock is held
                                // only while the download is set up.
                                sDownloadsActive.put(id, startSnappboxDownload(libraryItem, snappbox));
                            } else {
                                sDownloadsActive.put(id, startDownload(libraryItem,
                                        Uri.parse(libraryItem.getDownloadUrl())));
                            }
                        }
                    }
                }

                // Sleeps outside the lock so actions and callbacks can use the maps meanwhile; an
                // interrupt here ends the loop.
                Thread.sleep(interval);
            } catch (final InterruptedException e) {
                Timber.w(e, "Interrupted download queue.");
                return;
            } catch (final Exception e) {
                // Other errors are logged and the loop keeps polling.
                Timber.e(e, "Error handling download queue.");
            }
        }
    }

    /**
     * @param userLibraryItemId Id of the {@link UserLibraryItem} to be cancelled.
     * @return Whether the active download was cancelled.
     */
    @WorkerThread
    private synchronized boolean cancelDownload(final long userLibraryItemId) {
        @Nullable
        final Future<File> future   = sDownloadsActive.get(userLibraryItemId, null);
        boolean            canceled = false;
        // Removing the queued entry stops a waiting item from starting later.
        sDownloadsQueued.remove(userLibraryItemId);

        if (future != null) {
            // If we have an active request then cancel
            if (!future.isDone() && !future.isCancelled()) {
                try {
                    // Passing true interrupts a running Snappbox task, whose polling catches the
                    // interrupt and stops.
                    canceled = future.cancel(true);
                } catch (final CancellationException e) {
                    Timber.w(e, "Error cancelling download.");
                }
            }

            // The entry is removed whether or not cancel succeeded, which frees the slot either
            // way.
            sDownloadsActive.remove(userLibraryItemId);
        }

        // False when nothing was running, or the future had already finished or been cancelled.
        return canceled;
    }

    /**
     * Called to delete a library file.
     *
     *
     * @param libraryItem Contains id of the {@link za.co.lannelor.provider.LannelorContract.UserLibraryItems}
     *                    to delete.
     */
    @WorkerThread
    private void deleteLibraryItem(final UserLibraryItem libraryItem) {
        Timber.d("Deleting library file [id=%s, path=%s]",
                libraryItem.getId(),
                libraryItem.getFile());

        final ContentResolver resolver = getApplicationContext().getContentResolver();

        // Delete
        resolver.delete(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()), null, null);

        // Delete the file
        StorageUtil.deleteRecursive(libraryItem.getFile());

        // Cancel
        cancelDownload(libraryItem.getId());
    }

    /**
     * Attempts to start a download at the provided uri location. Writes the download to the
     * provided file location. If file exists but was not able to be deleted a
     * {@link java.io.FileNotFoundException} is logged at warning level.
     *
     * @param libraryItem LibraryItem model we are downloading.
     * @param uri         Location to download from.
     * @return A future containing the file of the completed download.
     */
    @NonNull
    private Future<File> startDownload(@NonNull final UserLibraryItem libraryItem,
                                       @NonNull final Uri uri) {
        Timber.d("Downloading [uri=%s] [path=%s]", uri, libraryItem.getFilePath());

        final File file = libraryItem.getFile();

        // An old file is removed so the new write starts fresh; if deletion fails it is only
        // logged and the download still proceeds.
        if (file.exists() && !file.delete()) {
            Timber.w(new FileNotFoundException(uri.toString()),
                    "File exists but was not able to delete.");
        }

        // Progress goes through the debounce handler, and the result callback starts a new thread
        // because its handlers write to the provider and take the service lock.
        return Ion.with(this)
                  .load(uri.toString())
                  .progress(new DebounceProgressHandler(libraryItem))
                  .write(libraryItem.getFile())
                  .setCallback((e, result) -> new Thread(() -> {
                      // A null file without an exception is also treated as a failure.
                      if (e != null || result == null) {
                          Timber.w(e, "Error downloading file.");
                          onDownloadError(libraryItem);
                      } else {
                          onDownloadComplete(libraryItem);
                      }
                  }).start());
    }

    @NonNull
    @WorkerThread
    private Future<File> startSnappboxDownload(final UserLibraryItem userLibraryItem, final SnappBox snappbox) {
        // The pool task's future is what the queue stores, so cancelDownload interrupts this
        // polling rather than the inner Ion download.
        return mSnappboxQueueExecutor.submit(() -> {
            File downloadFile = userLibraryItem.getFile();
            try {
                final Context ctx = LannelorApplication.one().getApplicationContext();
                boolean isDownloadReady = false;

                final Uri queueUrl = SnappboxService.getAssetQueueUrl(snappbox, userLibraryItem);
                final Uri downloadUrl = SnappboxService.getAssetUrl(snappbox, userLibraryItem);

                // At most 500 checks 3 seconds apart, so the wait for the Snappbox is capped at
                // 1500 seconds, or 25 minutes.
                long checkIntervalMs = TimeUnit.SECONDS.toMillis(3);
                int numChecks = 500;
                for (int toCheck = 0; toCheck < numChecks; toCheck++) {
                    // Check and wait if not ready
                    try {
                        isDownloadReady = SnappboxService.isDownloadReady(ctx, queueUrl);

                        if (isDownloadReady) {
                            // Start the download
                            downloadFile = startDownload(userLibraryItem, downloadUrl).get();
                            break;
                        }

                        //noinspection BusyWait
                        Thread.sleep(checkIntervalMs);

                    } catch (final Exception e) {
                        // Any error, including the interrupt from a cancel during the sleep, stops
                        // polling and counts as not ready.
                        isDownloadReady = false;
                        Timber.w(e, "Error getting download status from snappbox.");
                        break;
                    }
                }

                // Failed to download
                if (!isDownloadReady) {
                    Timber.w("Error downloading file.");
                    onDownloadError(userLibraryItem);
                    SnappboxService.checkAndUpdateActiveSnappbox(ctx);
                }
            } catch (final Exception e) {
                // Catches failures outside the polling loop, such as building the Snappbox URLs.
                Timber.w(e, "Interrupted.");
                onDownloadError(userLibraryItem);
            }

            // Returns the downloaded file on success, otherwise the item's planned file path.
            return downloadFile;
        });
    }

    @NonNull
    DownloadNotificationManager.DownloadNotification newNotification(final UserLibraryItem libraryItem) {
        // The notification is keyed by entity id, which the clear methods use to remove it later.
        return new DownloadNotificationManager.DownloadNotification(
                libraryItem.getEntityId(),
                LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()),
                libraryItem.getLabel(),
                libraryItem.getProductId());
    }

    public void clearDownloadNotification(final Product product) {
        clearDownloadNotification(product.getEntityId());
    }

    public void clearDownloadNotification(final UserLibraryItem libraryItem) {
        clearDownloadNotification(libraryItem.getEntityId());
    }

    private void clearDownloadNotification(final int entityId) {
        // Clearing runs on the application executor, so callers on any thread return at once.
        LannelorApplication.mExecutor.execute(() -> mNotificationManager.clearNotification(entityId));
    }

    private void startQueueThread() {
        // Before the first start the thread is not alive, so the check passes once for a new
        // service.
        if (!mQueueThread.isAlive() || mQueueThread.isInterrupted()) {
            // Restart download queue if not taken care of already
            Timber.d("Starting DownloadService queue thread ...");
            // Unfinished rows are requeued on a separate thread while the queue loop starts.
            new Thread(this::errorCheckDownloads).start();
            mQueueThread.start();
        }
    }

    private void stopQueueThread() {
        // The queue loop ends on the interrupt.
        if (mQueueThread.isAlive() && !mQueueThread.isInterrupted()) {
            mQueueThread.interrupt();
        }
    }

    /**
     * Writes download progress to the item's row at most about once per second.
     */
    private class DebounceProgressHandler implements ProgressCallback {
        private final long interval = TimeUnit.SECONDS.toMillis(1);
        /**
         * Starts at creation time, so the first update comes only after more than a second has
         * passed.
         */
        private long lastProgress = new Date().getTime();
        @Nullable
        private final UserLibraryItem libraryItem;

        DebounceProgressHandler(@Nullable final UserLibraryItem libraryItem) {
            this.libraryItem = libraryItem;
        }

        @Override
        public void onProgress(final long downloaded, final long total) {
            final long now = new Date().getTime();

            // With lastProgress at 10000 ms, a callback at 10900 is skipped and one at 11001
            // writes and moves lastProgress to 11001.
            if (libraryItem != null && (now - lastProgress > interval)) {
                //noinspection SpellCheckingInspection
                final ContentValues values = new ContentValues();
                // Only the progress columns and product id are written, so the other stored fields
                // stay as they are.
                values.put("PRODUCT_ID", libraryItem.getProductId());
                values.put("DOWNLOAD_BYTES", downloaded);
                values.put("DOWNLOAD_TOTAL_BYTES", total);
                // The size reported by the server also replaces the stored download size.
                values.put("DOWNLOAD_SIZE", total);

                getContentResolver().update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()),
                        values,
                        null,
                        null);
                lastProgress = now;
            }
        }
    }
}
