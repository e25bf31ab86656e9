/*
 * Carries out in-app billing work requested by intent flags: recording a completed purchase as a
 * local entitlement, restoring owned purchases from Google Play as entitlements, and refreshing
 * cached Google Play prices. executeSync runs the requested tasks in that order on the
 * IntentService worker thread. Purchase processing writes straight to the content provider.
 * Restore and price sync only construct a BillingProcessor; the real work runs later in the
 * handler's onBillingInitialized. That callback reads the processor from the matching public
 * field, writes the results, broadcasts a completion action and releases the processor.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.GooglePrice;
import za.co.lannelor.domain.Product;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.EntitlementRepo;
import za.co.lannelor.repository.GoogleProductRepo;
import za.co.lannelor.repository.LibraryItemRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.util.BillingUtil;
import za.co.lannelor.util.CollectionUtil;
import za.co.lannelor.util.SerializedTransactionDetail;
import za.co.lannelor.util.SyncUtil;

public class PurchaseSyncService extends IntentService {

    /**
     * Read by the matching handler's onBillingInitialized, so it must hold the processor that
     * handler was built with; a newer request of the same kind overwrites it.
     */
    public BillingProcessor restorePurchaseBillingProcessor;
    public BillingProcessor syncPricesBillingProcessor;

    public PurchaseSyncService() {
        super("PurchaseSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (this) {
            executeSync(intent);
        }
    }

    @WorkerThread
    protected void executeSync(Intent intent) {
        Timber.d("Starting price sync ...");

        // Captured before any work, so the saved price sync time marks when this request began,
        // not when it finished.
        Long startTime = System.currentTimeMillis();

        // Missing flags default to false, so an intent carrying none of them does nothing.
        boolean processPurchase = intent.getBooleanExtra(
                "PROCESS_PURCHASE", false);
        boolean restorePurchases = intent.getBooleanExtra(
                "RESTORE_PURCHASES", false);
        boolean syncPrices = intent.getBooleanExtra(
                "SYNC_PRICES", false);

        /* Check if we actually have to run this service. */
        boolean runServices = LannelorApplication.IS_STORE_MODE;

        /* Check if we have google play services. */
        boolean hasPlayServices =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                        == ConnectionResult.SUCCESS;

        /* This is used to communicate with the UI. */
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(this.getApplicationContext());

        // The three flags are independent, so one intent can request any combination and each runs
        // in turn. Without store mode or Play services, the matching completion action is
        // broadcast at once so listeners are not left waiting.
        if (processPurchase) {
            if (runServices && hasPlayServices) {
                executeProcessPurchase(intent);
            } else {
                Intent in = new Intent();
                in.setAction("za.co.lannelor.getawaymagazine.purchase.process.complete");
                localBroadcastManager.sendBroadcast(in);
            }
        }

        if (restorePurchases) {
            if (runServices && hasPlayServices) {
                executeRestorePurchases();
            } else {
                Intent in = new Intent();
                in.setAction("za.co.lannelor.getawaymagazine.purchase.sync.complete");
                localBroadcastManager.sendBroadcast(in);
            }
        }

        if (syncPrices) {
            if (runServices && hasPlayServices) {
                executeSyncPrices();
            } else {
                Intent in = new Intent();
                in.setAction("za.co.lannelor.getawaymagazine.prices.sync.complete");
                localBroadcastManager.sendBroadcast(in);
            }

            // Recorded whenever prices were requested, even when the sync was skipped.
            // executeSyncPrices returns before the billing callback runs, so the sync may not have
            // finished yet.
            SyncUtil.LAST_SYNC_GOOGLE_PRICE = startTime;
            SyncUtil.one().saveSyncTimes();
        }
    }

    /**
     * Starts the billingProcessor that syncs prices.
     */
    @WorkerThread
    private void executeSyncPrices() {

        // Only builds the processor; prices are fetched and stored in
        // SyncPricesBillingHandler.onBillingInitialized once billing is ready.
        Context context = this.getApplicationContext();

        // create the billing handler
        SyncPricesBillingHandler syncPricesBillingHandler =
                new SyncPricesBillingHandler();

        // create a billing processor
        this.syncPricesBillingProcessor =
                new BillingProcessor(context,
                        context.getString(R.string.IN_APP_BILLING_PUBLIC_KEY),
                        syncPricesBillingHandler);
    }

    /**
     * Starts the billingProcessor that queries purchases.
     */
    @WorkerThread
    private void executeRestorePurchases() {

        // As with price sync, construction only starts billing; owned purchases are read in
        // RestorePurchaseBillingHandler.onBillingInitialized.
        Context context = this.getApplicationContext();

        // create the billing handler
        RestorePurchaseBillingHandler restorePurchaseBillingHandler =
                new RestorePurchaseBillingHandler();

        // create a billing processor
        this.restorePurchaseBillingProcessor =
                new BillingProcessor(context,
                        context.getString(R.string.IN_APP_BILLING_PUBLIC_KEY),
                        restorePurchaseBillingHandler);
    }

    @WorkerThread
    private void executeProcessPurchase(Intent intent) {
        // The product id is read as an int extra named PRODUCT_ID with default 0. When no product
        // matches, or the TRANSACTION extra is absent, only a warning is logged and no completion
        // broadcast is sent.
        Context context = LannelorApplication.one().getApplicationContext();

        // get the product id from the request.
        int productId = intent.getIntExtra("PRODUCT_ID", 0);

        // get the product
        Product product = LibraryItemRepo.findOneById(productId);

        if (product == null) {
            Timber.w("Product not found.");
        } else {
            // get the transaction details
            SerializedTransactionDetail transactionDetails =
                    (SerializedTransactionDetail) intent.getExtras().getSerializable("TRANSACTION");

            if (transactionDetails != null) {
                Timber.v("PurchaseSyncService::executeProcessPurchase %s %s %s",
                        product.getLabel(),
                        transactionDetails.productId,
                        transactionDetails.purchaseToken);

                // The transaction's fields are only logged; the entitlement is keyed on the
                // signed-in user and the product's entity id.
                int userId =
                        LannelorApplication.getAuthCredentials().getUserId();

                // ensure an entitlement exists locally: insert it if
                // missing, otherwise update the existing one.
                Entitlement entitlement =
                        EntitlementRepo.findOneByUserIdAndEntityId(userId,
                                product.getEntityId());

                // Inserted when absent, otherwise rewritten through its own id URI. notUpdatable
                // is applied on both paths before the values are built, so the stored row reflects
                // it either way.
                if (entitlement == null) {
                    entitlement = new Entitlement(product, userId);
                    entitlement.notUpdatable();

                    context.getContentResolver()
                            .insert(LannelorContract.Entitlements
                                            .buildEntitlementsUri(),
                                    LannelorContract.Entitlements
                                            .toValues(entitlement)
                            );
                } else {
                    entitlement.notUpdatable();

                    context.getContentResolver()
                            .update(LannelorContract.Entitlements
                                            .buildEntitlementUri(
                                                    entitlement.getId()),
                                    LannelorContract.Entitlements
                                            .toValues(entitlement),
                                    null,
                                    null
                            );
                }

                // send a broadcast saying complete.
                Intent in = new Intent();
                in.setAction("za.co.lannelor.getawaymagazine.purchase.process.complete");

                // broadcast the message.
                LocalBroadcastManager.getInstance(context).sendBroadcast(in);
            } else {
                Timber.w("Transaction details could not be retrieved!");
            }
        }
    }

    /**
     * Fetches listing details for every configured product id and turns each into an insert or
     * update of the cached Google price table. It applies these in one batch and always ends with
     * the completion broadcast and the release of the processor.
     */
    class SyncPricesBillingHandler extends BillingSyncHandler {

        @Override
        public void onBillingInitialized() {
            Timber.v("SyncPricesBillingHandler::onBillingInitialized");

            Context ctx = LannelorApplication.one().getApplicationContext();

            ArrayList<String> productGoogleIAPList =
                    BillingUtil.getProductGoogleIAPList();

            // purchase listing details
            final ArrayList<SkuDetails> purchaseListingDetails =
                    new ArrayList<>();

            // get the listing details of all the products in the in app
            // billing system, requesting 20 product ids at a time.
            try {
                // Queries go out in batches of at most 20 ids; for example, 45 ids become batches
                // of 20, 20 and 5. A null listing adds nothing, and an exception stops the
                // remaining batches while keeping the details already gathered.
                List<List<String>> partition = Lists
                        .partition(productGoogleIAPList, 20);

                // go get the products information
                for (List<String> part : partition) {
                    List<SkuDetails> listing = syncPricesBillingProcessor
                            .getPurchaseListingDetails(new ArrayList<>(part));

                    if (listing != null) {
                        purchaseListingDetails.addAll(listing);
                    }
                }

            } catch (Exception e) {
                Timber.e(e, "Error retrieving products from billing process.");
            }

            // save the results to the database.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            // Details with equal hashCode values are kept once. Each detail becomes one operation:
            // an update of the existing GooglePrice row with the same IAP_ID, or else an insert.
            // The row stores the matching product's database name, or the id fragment itself when
            // no product matches.
            ops.addAll(StreamSupport
                    .stream(purchaseListingDetails)
                    .filter(CollectionUtil.distinctByKey(
                            SkuDetails::hashCode))
                    .map(details -> {
                        String skuProductName =
                                BillingUtil.getIdFragmentFromAssetIAP(ctx,
                                        details.productId);

                        String productLabel = skuProductName;

                        // The fragment is matched against either the product name or the IAP id
                        // column.
                        final Product product = ProductRepo.findOneWhere(
                                "products.product_name = ? OR products.iap_id = ?",
                                new String[] {
                                        skuProductName,
                                        skuProductName
                                });

                        // use the name from the database if it exists.
                        if (product != null) {
                            productLabel = product.getName();
                        }

                        ContentValues values = new ContentValues();
                        values.put("PRODUCT_NAME",
                                productLabel);
                        // _updated gets the time each detail was converted, in epoch milliseconds.
                        values.put("_updated",
                                new Date().getTime());
                        values.put("IAP_ID",
                                details.productId);
                        values.put("CURRENCY",
                                details.currency);
                        values.put("PRICE_TEXT",
                                details.priceText);
                        values.put("PRICE_VALUE",
                                details.priceValue);

                        // find an existing google price by iap id
                        GooglePrice googlePrice =
                                GoogleProductRepo.findOneWhere(
                                        "IAP_ID = ?",
                                        new String[] { details.productId });

                        if (googlePrice != null) {
                            // The update targets that row's own item URI, so only that cached
                            // price changes.
                            return ContentProviderOperation.newUpdate(
                                    LannelorContract.GoogleProducts
                                            .buildGoogleProductsItemUri(googlePrice.getId()))
                                    .withValues(values)
                                    .build();
                        } else {
                            return ContentProviderOperation.newInsert(
                                    LannelorContract.GoogleProducts
                                            .buildGoogleProductsUri())
                                    .withValues(values)
                                    .build();
                        }
                    })
                    .collect(Collectors.toList()));

            try {
                // The batch is applied, and the two product URIs notified, only when at least one
                // listing was returned. A failed batch is printed and the broadcast still follows.
                if (ops.size() > 0) {
                    // apply the operations to the content provider.
                    ContentResolver contentResolver =
                            LannelorApplication.one().getContentResolver();

                    // All operations go to the provider authority named here in a single
                    // applyBatch call.
                    contentResolver.applyBatch(
                            "za.co.lannelor.getawaymagazine.provider", ops);

                    // notify the library products
                    contentResolver.notifyChange(
                            LannelorContract.Products
                                    .buildLibraryProductsUri(), null);

                    // notify the change in product in the store
                    contentResolver.notifyChange(
                            LannelorContract.Products
                                    .buildProductsUri(), null);
                }
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }

            // send a broadcast saying complete.
            Intent in = new Intent();
            in.setAction("za.co.lannelor.getawaymagazine.prices.sync.complete");

            // broadcast the message.
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(in);

            // Released after the broadcast, so each processor serves a single price sync.
            syncPricesBillingProcessor.release();
        }
    }

    /**
     * Reloads owned purchases from Google and maps each owned SKU to a local product and
     * entitlement. It saves these with a ten-year expiry, then broadcasts completion before
     * releasing the processor.
     */
    private class RestorePurchaseBillingHandler extends BillingSyncHandler {

        @Override
        public void onPurchaseHistoryRestored() {
            Timber.v("onPurchaseHistoryRestored");
        }

        @Override
        public void onBillingInitialized() {
            Timber.v(
                    "RestorePurchaseBillingHandler:onBillingInitialized");

            // Refreshes the processor's owned-purchase list from Google before listOwnedProducts
            // reads it.
            restorePurchaseBillingProcessor.loadOwnedPurchasesFromGoogle();

            Context context = LannelorApplication
                    .one().getApplicationContext();

            // get the owned products
            List<String> products = restorePurchaseBillingProcessor
                    .listOwnedProducts();

            List<Entitlement> entitlements = new ArrayList<>();

            for (String productIAP : products) {
                Timber.v("Found billing product: " + productIAP);

                // Empty SKUs, and SKUs whose fragment matches no product, are skipped. Existing
                // entitlements are passed to the save together with the newly created ones.
                if (!TextUtils.isEmpty(productIAP)) {
                    // get the id fragment
                    String skuProductName =
                            BillingUtil
                                    .getIdFragmentFromAssetIAP(context,
                                            productIAP);

                    // find the product
                    Product product = ProductRepo.findOneWhere(
                            "products.product_name = ? OR products.iap_id = ?",
                            new String[] {
                                    skuProductName,
                                    skuProductName
                            });

                    if (product != null) {
                        int userId = LannelorApplication.getAuthCredentials()
                                .getUserId();

                        Entitlement entitlement =
                                EntitlementRepo.findOneByUserIdAndEntityId(
                                        userId, product.getEntityId());

                        // create an entitlement if none exists yet
                        if (entitlement == null) {
                            Timber.v("Adding entitlement product: %s",
                                    product.getEntityId());
                            entitlement = new Entitlement(product, userId);
                        }

                        entitlements.add(entitlement);
                    }
                }
            }

            // save the entitlements
            if (entitlements.size() > 0) {
                // The expiry is now plus ten years of 365 days each. One such year is
                // 31,536,000,000 ms, so 315,360,000,000 ms are added.
                EntitlementRepo.saveEntitlements(entitlements,
                        new Date().getTime() +
                                TimeUnit.DAYS.toMillis(365L) * 10L);

                // Both product URIs are notified only when some entitlement was saved; the
                // broadcast and release below run even when nothing was owned.
                ContentResolver contentResolver =
                        LannelorApplication.one().getContentResolver();

                // notify all entitlement/products that changed.
                contentResolver.notifyChange(
                        LannelorContract.Products
                                .buildLibraryProductsUri(), null);

                // notify all entitlement/products that changed.
                contentResolver.notifyChange(
                        LannelorContract.Products
                                .buildProductsUri(), null);
            }

            // send a broadcast saying complete.
            Intent in = new Intent();
            in.setAction("za.co.lannelor.getawaymagazine.purchase.sync.complete");

            // broadcast the message.
            LocalBroadcastManager
                    .getInstance(context).sendBroadcast(in);

            restorePurchaseBillingProcessor.release();
        }
    }

    /**
     * Shared callbacks that only log, leaving each subclass to implement onBillingInitialized.
     */
    private abstract class BillingSyncHandler
            implements BillingProcessor.IBillingHandler {

        @Override
        public void onPurchaseHistoryRestored() {
            Timber.v("onPurchaseHistoryRestored");
        }

        @Override
        public void onBillingError(int errorCode, Throwable throwable) {
            // Errors are only logged; no completion broadcast is sent from here.
            Timber.e(throwable, "Billing Error : %s", errorCode);
        }

        @Override
        public void onProductPurchased(String productId,
                TransactionDetails transactionDetails) {
            Timber.v("onProductPurchased : %s", productId);
        }
    }
}
