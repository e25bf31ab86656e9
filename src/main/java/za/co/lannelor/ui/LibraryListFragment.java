/*
 * Lists library products from a cursor loader. In reader mode it shows entitled products, and in
 * all other modes it shows store products; either way only rows updated since the last sync, or
 * marked -2, are listed. In store mode it adds an indefinite snackbar with a spinner and a scroll
 * listener. When the list is scrolled to its end and no load is running, the listener starts a
 * LoadMoreTask that pulls the next page of 36 products and saves it. The scroll listener, the task
 * callbacks and onPause share loadingMore and lastListTotal. A page of zero stops further requests
 * until onPause resets the count to -1.
 */
package za.co.lannelor.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.List;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.util.LannelorApiUtil;
import za.co.lannelor.util.SyncUtil;

public class LibraryListFragment extends ProductListFragment {

    /**
     * Set true in onPreExecute and cleared in onPostExecute or onCancelled; while it is true, the
     * scroll listener does nothing.
     */
    private boolean loadingMore = false;
    @Nullable
    private LoadMoreTask loadMoreTask;
    /**
     * -1 means no page has been pulled since the last pause. Otherwise it holds the size of the
     * last page pulled; 0 makes later tasks skip the network call.
     */
    private int lastListTotal = -1;
    @Nullable
    private Snackbar snackBar;

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView mRecyclerView, int dx, int dy) {
            super.onScrolled(mRecyclerView, dx, dy);
            if (!loadingMore) {
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();
                // Example: with the first visible position at 30, 6 children laid out and 36
                // items, 30 + 6 >= 36, so a load starts at position 36.
                if ( (pastVisibleItems + visibleItemCount) >= totalItemCount) {
                    // Checks the task's own status as well as loadingMore, so a second task cannot
                    // start while one is still running.
                    if (loadMoreTask == null || !loadMoreTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        // The current item count becomes the server offset, so the new page starts
                        // after the rows already shown.
                        loadMoreTask = new LoadMoreTask(totalItemCount);
                        loadMoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        if (LannelorApplication.IS_STORE_MODE) {
            // LENGTH_INDEFINITE keeps the snackbar visible until the task dismisses it.
            snackBar = Snackbar.make(mRootView, R.string.toast_getting_more_content, Snackbar.LENGTH_INDEFINITE);
            // The spinner is added to the parent of the snackbar's text view, so it sits beside
            // the "getting more content" message.
            ViewGroup contentLay = (ViewGroup) snackBar.getView().findViewById(
                    com.pdftron.pdf.tools.R.id.snackbar_text).getParent();
            ProgressBar progressBar = new ProgressBar(getContext());
            int padding = getResources().getDimensionPixelSize(com.pdftron.pdf.tools.R.dimen.padding_medium);
            progressBar.setPadding(padding, padding, padding, padding);
            contentLay.addView(progressBar);

            // The listener is added only in store mode, so paging happens only there; in other
            // modes the list shows only what the loader returns.
            mListView.addOnScrollListener(onScrollListener);
        }
        showLoadingView();
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting to -1 lets the next scroll after resuming fetch again, even if the last page
        // was empty. cancel(true) also interrupts the running pull.
        lastListTotal = -1;
        if (loadMoreTask != null && loadMoreTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            loadMoreTask.cancel(true);
        }
    }

    @Override
    public int getProductListLayout() {
        return R.layout.fragment_products_library;
    }

    @Override
    public int getProductItemLayout() {
        return R.layout.list_item_product;
    }

    @Override
    public int getLoaderId() {
        return 11;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        CursorLoader cLoader;
        // READER uses entitlement rows; every other mode falls to the store products query.
        switch(LannelorApplication.READER_MODE) {
            case READER:
                // The sync time is concatenated into the selection. Example: a value of 1000
                // selects rows with _updated >= 1000 or _updated = -2.
                Long lastSyncEntitlements = SyncUtil.LAST_SYNC_ENTITLEMENTS;
                cLoader = new CursorLoader(getActivity(),
                        LannelorContract.Products.buildListingEntitledProductsUri(),
                        null,
                        "(entitlements._updated >= " + lastSyncEntitlements + " OR entitlements._updated = -2)",
                        null,
                        LannelorContract.Products.getDefaultLibrarySortOrder());
                break;
            default:
                Long lastSyncProducts = SyncUtil.LAST_SYNC_PRODUCTS;
                cLoader = new CursorLoader(getActivity(),
                        LannelorContract.Products.buildListingStoreProductsUri(),
                        null,
                        "(products._updated >= " + lastSyncProducts + " OR products._updated = -2)",
                        null,
                        LannelorContract.Products.getDefaultLibrarySortOrder());
                break;
        }

        return cLoader;

    }

    /**
     * Runs one page pull. Its callbacks run on the main thread and are the only places that update
     * loadingMore and lastListTotal.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, Void> {

        private int startPosition;
        /** Size of the page pulled, left null when the pull fails. */
        @Nullable
        private Integer pageTotal;

        LoadMoreTask(int startPosition) {
            this.startPosition = startPosition;
        }

        @Override
        protected void onPreExecute() {
            loadingMore = true;
            if (snackBar != null) {
                snackBar.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Example: if the previous page returned 0 products, no request is made; the task
                // still shows and dismisses the snackbar.
                if (lastListTotal == -1 || lastListTotal > 0) {
                    // Requests 36 products starting at startPosition and saves them before their
                    // count is recorded.
                    List<Product> products = LannelorApiUtil.pullProducts(getContext(), startPosition, 36);
                    ProductRepo.saveProducts(products);
                    // Set only after the save succeeds, so a failed pull or save leaves pageTotal
                    // null and lastListTotal unchanged.
                    pageTotal = products.size();
                }
            } catch (Exception any) {
                // The exception is logged and not rethrown, so onPostExecute still runs and clears
                // loadingMore and the snackbar.
                Timber.e(any, "Error pulling products.");
            }
            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // Undoes the onPreExecute state for a cancelled task; onPostExecute does not run in
            // this case.
            loadingMore = false;
            if (snackBar != null) {
                snackBar.dismiss();
            }
            super.onCancelled(aVoid);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingMore = false;
            // Recorded on the main thread, where onPause resets lastListTotal and cancels this
            // task: a load cancelled by a pause never gets here, so it keeps the reset.
            if (pageTotal != null) {
                lastListTotal = pageTotal;
            }
            if (snackBar != null) {
                snackBar.dismiss();
            }
            super.onPostExecute(aVoid);
        }
    }

}
