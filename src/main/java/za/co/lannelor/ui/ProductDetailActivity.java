/*
 * Hosts the product detail fragment, feeds it the product row from loader 0, and turns its buttons
 * into service calls. Download actions go to DownloadService as an action string plus the product
 * id, and opening goes through OpenReaderActivity. In store mode a BillingProcessor runs
 * purchases: the store's result comes back through onActivityResult, and a completed purchase is
 * handed to PurchaseSyncService. A local purchase-complete broadcast then restarts the loader so
 * the fragment shows the new state.
 */
package za.co.lannelor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.services.PurchaseSyncService;
import za.co.lannelor.util.BillingUtil;
import za.co.lannelor.util.SerializedTransactionDetail;

/**
 * One product's details (extra "library_item_id": products._id) in a ProductDetailFragment, bound
 * again each time the product's library row changes; carries out the fragment's action button.
 */
public class ProductDetailActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, BillingProcessor.IBillingHandler {

    /**
     * Read from the intent, or -1 when the extra is absent, and used unchanged in the loader uri
     * and the purchase sync.
     */
    private long mProductId;
    /**
     * The fragment the loader binds into; on recreation the existing one is found again instead of
     * being added twice.
     */
    private ProductDetailFragment mFragment;
    /**
     * Null outside store mode; every billing call checks for this.
     */
    @Nullable
    private BillingProcessor mBillingProcessor;

    /** A recorded purchase makes the product entitled: it is loaded again. */
    private final BroadcastReceiver mPurchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // restartLoader discards the current loader and queries again, whereas initLoader
            // would keep the existing one and its data.
            getSupportLoaderManager().restartLoader(0, null, ProductDetailActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
        }

        mProductId = getIntent().getLongExtra("library_item_id", -1);
        // Looked up first because after recreation the fragment manager restores the fragment
        // itself, and adding another would give two copies.
        mFragment = (ProductDetailFragment) getFragmentManager().findFragmentById(R.id.main_content);
        if (mFragment == null) {
            mFragment = new ProductDetailFragment();
            getFragmentManager().beginTransaction().add(R.id.main_content, mFragment).commit();
        }

        if (LannelorApplication.IS_STORE_MODE) {
            mBillingProcessor = new BillingProcessor(this, getString(R.string.IN_APP_BILLING_PUBLIC_KEY), this);
        }
        // Registered before the loader starts and removed in onDestroy, so a purchase that
        // completes any time while this screen exists triggers a reload.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPurchaseReceiver,
                new IntentFilter("za.co.lannelor.getawaymagazine.purchase.process.complete"));
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPurchaseReceiver);
        if (mBillingProcessor != null) {
            // release lets the processor drop its connection to the billing service before the
            // activity goes.
            mBillingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The uri alone selects the single product row; no projection, selection or sort order is
        // passed.
        return new CursorLoader(this, LannelorContract.Products.buildLibraryProductUri(mProductId), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Binding is skipped when the cursor is empty or the fragment has no view yet; in that
        // case nothing is shown until the next load.
        if (data != null && data.moveToFirst() && mFragment.getView() != null) {
            mFragment.bindProductToView(LannelorContract.Products.fromCursor(data), data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void startDownload(Product product) {
        download("download", product);
    }

    public void restartDownload(Product product) {
        download("restart_download", product);
    }

    public void cancelDownload(Product product) {
        download("cancel_download", product);
    }

    /**
     * The three public download methods differ only in the FLAG_ACTION string DownloadService
     * receives.
     */
    private void download(String action, Product product) {
        startService(new Intent(this, DownloadService.class)
                .putExtra("FLAG_ACTION", action)
                .putExtra("FLAG_PRODUCT_ID", product.getId()));
    }

    /** The store's purchase screen (store mode only). */
    public void purchaseProduct(Product product) {
        if (mBillingProcessor != null) {
            // The store SKU is derived from the product by BillingUtil; the outcome arrives
            // through onActivityResult and onProductPurchased.
            mBillingProcessor.purchase(this, BillingUtil.getAssetIAP(this, product));
        }
    }

    public void openProduct(Product product) {
        startActivity(new Intent(this, OpenReaderActivity.class).putExtra("id", product.getId()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor consumes results of its own purchase flow. Anything it doesn't
        // handle, or every result when there is no processor, goes to the default handling.
        if (mBillingProcessor == null || !mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The store took the payment: PurchaseSyncService records the entitlement. */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // The product id sent is this screen's id narrowed to int, not the store's productId
        // argument. The transaction details are wrapped in a serializable form so they can travel
        // as an extra.
        startService(new Intent(this, PurchaseSyncService.class)
                .putExtra("PROCESS_PURCHASE", true)
                .putExtra("PRODUCT_ID", (int) mProductId)
                .putExtra("TRANSACTION", new SerializedTransactionDetail(details)));
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
    }
}
