/*
 * Resolves a licence key for the signed-in user and one product on the IntentService worker
 * thread, and reports the outcome by local broadcast. onHandleIntent reads the product id from the
 * intent and the credentials from the application, then hands both to retrieveLicenceKey. That
 * method looks up the stored key and asks LicenceUtil to create one when none is stored. It then
 * checks the key's expiry and broadcasts one result intent carrying the product and user ids, with
 * an error message on failure.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.repository.LibraryItemRepo;
import za.co.lannelor.repository.LicenceKeyRepo;
import za.co.lannelor.util.LicenceKeyException;
import za.co.lannelor.util.LicenceUtil;

/**
 * Service that downloads license keys.
 */
public class LicenceKeyService extends IntentService {

    public LicenceKeyService() {
        super("LicenceKeyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Handling runs while holding this instance's monitor, so it is serialised with any other
        // code that synchronises on the service.
        synchronized (this) {
            Timber.v("Starting up licenseKeyService!");

            // get the logged in user
            AuthCredentials currentUser =
                    LannelorApplication.getAuthCredentials();

            // download the license key
            this.retrieveLicenceKey(currentUser,
                    intent.getLongExtra("product_id", -1L));
        }
    }

    /**
     * Looks up the stored license key, creating a new one if none exists,
     * and broadcasts the result.
     *
     * @param credentials authentication credentials
     * @param productId   the product id to retrieve a license key for
     */
    @WorkerThread
    public void retrieveLicenceKey(@NonNull AuthCredentials credentials,
            long productId) {
        /* This is used to communicate with the UI. */
        Intent in = new Intent();
        in.putExtra("product_id", productId);
        in.putExtra("user_id", credentials.getUserId());
        // Failure is the default action. Only the branch for a stored or newly created key that
        // has not expired switches it to success, so every other path reports failure.
        in.setAction("za.co.lannelor.getawaymagazine.key.request.failed");

        try {
            Product product = LibraryItemRepo.findOneById(productId);
            // A product id that finds no product, or credentials that are not authenticated,
            // throws here so the generic catch below sets the message.
            if (product == null || !credentials.isAuthenticated()) {
                throw new RuntimeException(
                        "Product or none authenticated request made.");
            }

            LicenceKey licenceKey = LicenceKeyRepo.findOneByUserIdAndEntityId(
                    credentials.getUserId(), product.getEntityId());

            if (licenceKey == null) {
                try {
                    licenceKey = LicenceUtil.createLicenceKey(this,
                            product.getEntityId(), credentials);
                } catch(LicenceKeyException e) {
                    // A creation error leaves licenceKey null, so the expiry check is skipped and
                    // the failure action stands with this message.
                    in.putExtra("error_message", e.getMessage());
                } catch(InterruptedException | ExecutionException e) {
                    in.putExtra("error_message", this.getString(
                            R.string.drm_server_connect_error));
                }
            }

            // ensure the key has not expired
            if (licenceKey != null) {
                // A key whose expiry is earlier than the current time is reported as expired; one
                // expiring at this exact millisecond still counts as valid.
                if (licenceKey.getExpires().before(new Date())) {
                    in.putExtra("error_message",
                            this.getString(R.string.drm_licence_expired));
                } else {
                    Timber.v("License key request success");
                    in.setAction("za.co.lannelor.getawaymagazine.key.request.success");
                }
            }
        } catch (Exception e) {
            // Any exception here, including the one thrown above, replaces earlier messages with
            // this fixed text; the finally block still sends the broadcast.
            in.putExtra("error_message", "Error retrieving license key.");
            Timber.e(e, "Exception handling license retrieval.");
        } finally {
            // broadcast the result.
            LocalBroadcastManager.getInstance(this.getApplicationContext())
                    .sendBroadcast(in);
        }
    }

}
