/*
 * Shows a grid of products from a Cursor supplied by a loader, leaving the loader id, list layout
 * and item layout to subclasses. onCreateView binds the views, sets up the grid and starts the
 * loader. onLoadFinished installs or feeds the adapter and chooses between the list view and the
 * empty view. A long press stores the product in the longClicked* fields, and the context menu
 * methods read them later. A tap opens the reader, the details screen or a removal prompt. The
 * loader restarts on sync broadcasts and on a resume that follows a pause.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.GooglePrice;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.ui.widget.CursorRecyclerAdapter;
import za.co.lannelor.ui.widget.RecyclerImageOnScrollListener;
import za.co.lannelor.util.JacketImageUtil;
import za.co.lannelor.util.LocaleUtil;
import za.co.lannelor.util.SignInUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.UIUtil;

public abstract class ProductListFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onPause and cleared in onResume, so the loader restarts only after a real pause and
     * not on the first resume, since onCreateView has already started it.
     */
    private boolean mWasPaused = false;
    protected ViewGroup mRootView;
    @BindView(R.id.empty_list_view)
    protected LinearLayout emptyListText;
    @BindView(R.id.loading_view)
    protected ProgressBar mLoadingView;
    @BindView(R.id.list_view)
    protected RecyclerView mListView;
    @Nullable
    @BindView(R.id.refresh_button)
    protected Button mButtonRefresh;

    protected GridLayoutManager mLayoutManager;
    /**
     * The last cursor handed to onLoadFinished; it is closed when a different cursor replaces it.
     */
    @Nullable
    protected Cursor mCursor;
    @Nullable
    protected CursorRecyclerAdapter mCursorAdapter;

    /**
     * -1 means no product has been long-pressed; onProductLongSelect sets these three fields and
     * the context menu methods read them.
     */
    public long longClickedProductId = -1;
    public UserLibraryItem.STATUS longClickedProductStatus;
    public boolean longClickedProductRemoved = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass decides the layout; attachToRoot is false because the fragment manager adds
        // the returned view itself.
        mRootView = (ViewGroup) inflater.inflate(getProductListLayout(), container, false);

        // Must run before any @BindView field is used below.
        ButterKnife.bind(this, mRootView);


        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        mLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.lannelor_grid_count));
        mListView.setLayoutManager(mLayoutManager);
        mListView.addOnScrollListener(new RecyclerImageOnScrollListener(getContext()));
        // When state is restored, initLoader reuses an existing loader and its data; on a fresh
        // creation, restartLoader discards any old loader with this id and runs a new query.
        if (savedInstanceState != null)
            getLoaderManager().initLoader(getLoaderId(), null, this);
        else
            getLoaderManager().restartLoader(getLoaderId(), null, this);

        //show context menu when there's a long click
        registerForContextMenu(mRootView);

        return mRootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu is built until a product with a known status has been long-pressed. For example,
        // a COMPLETE item whose entitlement was removed gets Details and Remove; any other status
        // gets Details only.
        if (longClickedProductId > -1 && longClickedProductStatus != null) {
            // Each menu item id is its own string resource id, and onContextItemSelected switches
            // on those same ids.
            menu.add(0, R.string.details, 0, R.string.details);

            if (longClickedProductStatus.equals(UserLibraryItem.STATUS.COMPLETE)) {
                //Only show cab for products that can still be opened
                if (!longClickedProductRemoved) {
                    menu.add(0, R.string.open_this_item, 0, R.string.open_this_item);
                }
                //Show remove cab for all items
                menu.add(0, R.string.remove_this_item, 0, R.string.remove_this_item);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections can reach more than one fragment, so only the fragment visible
        // to the user acts; the others return false.
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case R.string.details: {
                    Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                    intent.putExtra("library_item_id", longClickedProductId);
                    startActivity(intent);
                    return true;
                }
                case R.string.open_this_item: {
                    onProductSelected(longClickedProductId, longClickedProductStatus, longClickedProductRemoved);
                    return true;
                }
                case R.string.remove_this_item: {
                    // A deployed user whose entitlement still exists only sees an explanatory
                    // alert. Items with a removed entitlement are deleted for every user.
                    if (SignInUtil.isDeployedUser() && !longClickedProductRemoved) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.alert_dialog_desc_require_account_to_delete)
                                .setPositiveButton(R.string.alert_dialog_ok, null)
                                .create();
                        UIUtil.showActivityDialog(alertDialog, getActivity());
                        return true;
                    } else {
                        removeLibraryItem(longClickedProductId);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void removeLibraryItem(long productId) {
        // Deletion is handed to DownloadService through the "delete" action and product id extras;
        // nothing is removed here directly.
        Intent deleteItemIntent = new Intent(getActivity(), DownloadService.class);
        deleteItemIntent.putExtra("FLAG_ACTION", "delete");
        deleteItemIntent.putExtra("FLAG_PRODUCT_ID", productId);
        getActivity().startService(deleteItemIntent);
    }

    /**
     * Only records the selection for the context menu; no UI changes here.
     */
    public void onProductLongSelect(long productId, @Nullable UserLibraryItem.STATUS status,
                                    boolean isEntitlementRemoved) {
        longClickedProductId = productId;
        longClickedProductStatus = status;
        longClickedProductRemoved = isEntitlementRemoved;
    }

    /**
     * Checks a removed entitlement first, so even a COMPLETE item with a removed entitlement never
     * opens. It asks instead whether to remove it, and Yes calls removeLibraryItem. A COMPLETE
     * item opens the reader; any other status, including null, opens details.
     */
    public void onProductSelected(final long productId, @Nullable UserLibraryItem.STATUS status,
                                  boolean isEntitlementRemoved) {
        try {
            if (isEntitlementRemoved) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.alert_dialog_entitlement_removed)
                        .setPositiveButton(R.string.alert_dialog_yes, (dialog, which) -> removeLibraryItem(productId))
                        .setNegativeButton(R.string.alert_dialog_no, null)
                        .create();
                UIUtil.showActivityDialog(alertDialog, getActivity());
            } else if (status != null && status.equals(UserLibraryItem.STATUS.COMPLETE)) {
                Intent intent = new Intent(getActivity(), OpenReaderActivity.class);
                // NO_HISTORY keeps the reader out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("id", productId);
                startActivity(intent);
            } else {
                //show product details screen
                Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                intent.putExtra("library_item_id", productId);
                startActivity(intent);
            }
        } catch (Exception e) {
            Timber.e(e,"Error selecting product");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cast requires the host activity to be a BrowseActivity.
        BrowseActivity activity = (BrowseActivity) getActivity();
        // Pairs with the registration in onResume, so sync broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(dataSyncReceiver);
        mWasPaused = true;
        if (activity.mAppBarLayout != null) {
            activity.mAppBarLayout.removeOnOffsetChangedListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BrowseActivity activity = (BrowseActivity) getActivity();
        LocalBroadcastManager.getInstance(activity).registerReceiver(dataSyncReceiver,
                new IntentFilter("za.co.lannelor.getawaymagazine.intent.action.API_SYNC"));
        // Restarting here picks up changes made while the fragment was paused, when sync
        // broadcasts were not being received.
        if (mWasPaused) {
            // Restart data loader
            mWasPaused = false;
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        }
        if (activity.mAppBarLayout != null) {
            activity.mAppBarLayout.addOnOffsetChangedListener(this);
        }
    }

    /**
     * Each local API_SYNC broadcast restarts the loader, so the list requeries after a sync.
     */
    private final BroadcastReceiver dataSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restart data loader
            getLoaderManager().restartLoader(getLoaderId(), null, ProductListFragment.this);
        }
    };

    /**
     * Registered and removed with the app bar in onResume and onPause; this class does nothing
     * with the offset.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        //ensure adapter is initialized, also on a list view made again
        if (mListView.getAdapter() == null) {
            mCursorAdapter = new ProductRecyclerAdapter(data);
            mListView.setAdapter(mCursorAdapter);
        }
        // A different cursor closes the old one and is swapped into the adapter; the same cursor
        // delivered again skips both steps.
        if (mCursor != null && mCursor != data) {
            //close previous cursor
            mCursor.close();

            mCursorAdapter.swapCursor(data);
        }
        mCursor = data;
        // A null cursor leaves the current views as they are.
        if (mCursor != null) {
            if (mCursor.getCount() == 0) {
                showEmptyView();
            } else {
                // Moves back before the first row so later reads start from a known position.
                mCursor.moveToPosition(-1);
                showListView();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        if (mCursorAdapter != null) {
            mCursorAdapter.swapCursor(null);
        }
    }

    public abstract int getLoaderId();

    public abstract int getProductListLayout();

    public abstract int getProductItemLayout();

    @OnClick(R.id.refresh_button)
    protected void onRefreshBtnClick() {
        // With no category selected, the button syncs everything; with a category, it clears the
        // selection. This matches the Refresh and Reset labels set in showEmptyView.
        BrowseActivity activity = (BrowseActivity) getActivity();

        Category category = LannelorApplication.one().getCategory();
        if(category == null) {
            SyncUtil.syncAll(activity);
        } else {
            activity.deselectMenuCategory();
        }
    }

    /**
     * Each show* method makes exactly one of the loading, list and empty views visible and hides
     * the other two.
     */
    protected void showLoadingView() {
        mLoadingView.setVisibility(View.VISIBLE);
        emptyListText.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
    }

    protected void showListView() {
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        emptyListText.setVisibility(View.GONE);
    }

    protected void showEmptyView() {
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        emptyListText.setVisibility(View.VISIBLE);

        // The refresh button is optional in the layout, and its label follows the same category
        // test as onRefreshBtnClick.
        if (mButtonRefresh != null) {
            if(LannelorApplication.one().getCategory() == null) {
                mButtonRefresh.setText(getString(R.string.refresh));
            } else {
                mButtonRefresh.setText(getString(R.string.reset));
            }
        }
    }


    /**
     * Binds one product per row. The product comes from the cursor passed in, while STATUS and the
     * download and entitlement columns are read from mCursor, which must be on the same row.
     */
    private class ProductRecyclerAdapter extends CursorRecyclerAdapter<ViewHolder> {

        private final LayoutInflater layoutInflater;

        ProductRecyclerAdapter(Cursor c) {
            super(c);
            layoutInflater = LayoutInflater.from(getContext());
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // Clearing the listeners stops a recycled holder from keeping lambdas that capture the
            // previous row's product.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnClickListener(null);

            // Called last, after the holder's own cleanup.
            super.onViewRecycled(holder);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = layoutInflater.inflate(getProductItemLayout(), parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final Cursor cursor) {
            final Product product = LannelorContract.Products.fromCursor(cursor);
            // valueOf throws if STATUS is null or not an enum constant name.
            final UserLibraryItem.STATUS status = UserLibraryItem.STATUS.valueOf(mCursor.getString(mCursor.getColumnIndexOrThrow("STATUS")));
            final long bytesDownloaded = mCursor.getLong(mCursor.getColumnIndexOrThrow("DOWNLOAD_BYTES"));
            final long bytesTotal = mCursor.getLong(mCursor.getColumnIndexOrThrow("DOWNLOAD_TOTAL_BYTES"));
            // Flags are stored as integers; only 1 counts as true.
            final boolean entitled = mCursor.getInt(mCursor.getColumnIndexOrThrow("ENTITLED")) == 1;
            final boolean removed = mCursor.getInt(mCursor.getColumnIndexOrThrow("REMOVED")) == 1;

            holder.labelView.setText(product.getLabel());
            if (holder.subLineView != null) {
                holder.subLineView.setText(showProductSubLine(product));
            }

            JacketImageUtil.with(getActivity(), product, 2,
                    holder.imageView);

            if (holder.priceText != null) {
                holder.priceText.setVisibility(View.VISIBLE);
                // Starts at zero, and only store mode replaces it. In library mode it stays 0.00,
                // so the check below hides the price.
                double price = 0.00;
                if(LannelorApplication.IS_STORE_MODE) {
                    //Show the google product price
                    GooglePrice googlePrice = LannelorContract.GoogleProducts.fromCursor(cursor);
                    // A valid Google price is used as is; otherwise the product's own price is
                    // shown in the default price format.
                    if (googlePrice.isValid()) {
                        price = googlePrice.getPriceValue();
                        holder.priceText.setText(googlePrice.getPriceText());
                    } else {
                        // Fall back to the product's own price
                        price = product.getPrice();
                        holder.priceText.setText(LocaleUtil.DEFAULT_PRICE_FORMAT.format(price));
                    }
                }

                // Handle how to show a price that is not present
                if (price <= 0.00) {
                    if(LannelorApplication.IS_STORE_MODE) {
                        // Default to free
                        holder.priceText.setText(getString(R.string.price_free));
                    } else {
                        // Don't show price as running on the library
                        holder.priceText.setVisibility(View.GONE);
                    }
                }

                // If an item is entitled then never show the price
                if (entitled) {
                    holder.priceText.setVisibility(View.GONE);
                }
            }

            // The lambdas capture the id, status and removed flag as they were at bind time.
            holder.itemView.setOnClickListener(v ->
                    onProductSelected(product.getId(), status, removed));
            holder.itemView.setOnLongClickListener(v -> {
                onProductLongSelect(product.getId(), status, removed);
                // Returning false leaves the long click unconsumed, so other long-click handling
                // can still run.
                return false;
            });

            //set item foot
            if (holder.itemFoot != null) {
                holder.itemFoot.setVisibility(View.VISIBLE);
            }

            // The status display runs only when the item layout has all three progress views.
            if (holder.progressLayout != null && holder.progressLabel != null && holder.progressBar != null) {
                //set item state
                holder.progressBar.setVisibility(View.VISIBLE);
                switch (status) {
                    case PENDING:
                        holder.progressBar.setProgress(0);
                        holder.progressBar.setIndeterminate(true);
                        holder.progressLabel.setText(R.string.download_item_downloading);
                        holder.progressLayout.setVisibility(View.VISIBLE);
                        break;
                    case DOWNLOADING:
                        //calculate progress
                        int progress = 0;
                        // Percent is 100 * downloaded / total in long arithmetic; for example, 512
                        // of 2048 bytes gives 25. A total of 0 keeps progress at 0, which shows an
                        // indeterminate bar.
                        if (bytesTotal > 0) {
                            progress = (int) ((100 * bytesDownloaded) / bytesTotal);
                        }
                        if (progress <= 0) {
                            holder.progressBar.setProgress(0);
                            holder.progressBar.setIndeterminate(true);
                            holder.progressLabel.setText(R.string.download_item_downloading);
                        } else if (progress < 100) {
                            holder.progressBar.setProgress(progress);
                            holder.progressBar.setIndeterminate(false);
                            holder.progressLabel.setText(R.string.download_item_downloading);
                        } else if (progress >= 100) {
                            holder.progressBar.setProgress(100);
                            holder.progressBar.setIndeterminate(true);
                            holder.progressLabel.setText(R.string.download_item_completing);
                        }
                        holder.progressLayout.setVisibility(View.VISIBLE);
                        break;
                    case PROCESSING:
                        holder.progressBar.setProgress(0);
                        holder.progressBar.setIndeterminate(true);
                        holder.progressLabel.setText(R.string.download_item_processing);
                        holder.progressLayout.setVisibility(View.VISIBLE);
                        break;
                    // A failure shows a full, determinate bar with the failed label.
                    case ERROR:
                        holder.progressBar.setProgress(100);
                        holder.progressBar.setIndeterminate(false);
                        holder.progressLabel.setText(R.string.download_item_failed);
                        holder.progressLayout.setVisibility(View.VISIBLE);
                        break;
                    // COMPLETE and any other status hide the progress area.
                    default:
                        holder.progressLayout.setVisibility(View.GONE);
                        break;
                }

                // A removed entitlement overrides the status display. The progress bar hidden here
                // is shown again before the status display of the next bind.
                if (removed) {
                    if (holder.itemFoot != null) {
                        holder.itemFoot.setVisibility(View.GONE);
                    }
                    holder.progressLayout.setVisibility(View.VISIBLE);
                    holder.progressLabel.setText(R.string.download_item_not_entitled);
                    holder.progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.product_list_item_image)
        ImageView imageView;
        @Nullable
        @BindView(R.id.product_list_item_foot)
        LinearLayout itemFoot;
        @Nullable
        @BindView(R.id.product_list_item_price)
        TextView priceText;
        @Nullable
        @BindView(R.id.progress_layout)
        LinearLayout progressLayout;
        @Nullable
        @BindView(R.id.progress_label)
        TextView progressLabel;
        @Nullable
        @BindView(R.id.progress_bar)
        ProgressBar progressBar;

        @Nullable
        @BindView(android.R.id.text2)
        TextView subLineView;
        @BindView(android.R.id.text1)
        TextView labelView;

        public ViewHolder(View v) {
            super(v);

            ButterKnife.bind(this, v);
        }

    }


    /**
     * Returns the first non-empty value in this order: document type, reference code, publisher,
     * authors, category. Publisher is tried before authors. For example, an empty type and
     * reference code with publisher "X" gives "X". If all are empty, the category is returned as
     * is; TextUtils.isEmpty treats null as empty.
     */
    private static String showProductSubLine(final Product product) {
        String type = product.getDocumentType().toString();
        String isbn = product.getReferenceCode();
        String authors = product.getAuthors();
        String publisher = product.getPublisher();
        String category = product.getCategory();

        String sub_line = type;
        if (TextUtils.isEmpty(sub_line)) {
            sub_line = isbn;
            if (TextUtils.isEmpty(sub_line)) {
                sub_line = publisher;
                if (TextUtils.isEmpty(sub_line)) {
                    sub_line = authors;
                    if (TextUtils.isEmpty(sub_line)) {
                        sub_line = category;
                    }
                }
            }
        }
        return sub_line;
    }
}
