/*
 * Shows the signed-in user's library rows as a list, each with a label, state text and progress
 * bar. onCreate connects the RecyclerView to a cursor adapter, registers a content observer on the
 * products uri with descendants included, and starts loader 0, which queries library items
 * filtered by the current user's id. When any row under that uri changes, the observer tells the
 * loader its content changed. A fresh cursor then reaches onLoadFinished, which swaps it into the
 * adapter and switches between the list and the empty view. onDestroy unregisters the observer.
 */
package za.co.lannelor.ui;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.ui.widget.CursorRecyclerAdapter;

/**
 * The signed-in user's downloads (their library rows), each with its state and progress; the list
 * is loaded again whenever a download changes.
 */
public class DownloadsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    @BindView(R.id.list_view) RecyclerView mListView;
    @BindView(R.id.progress_layout) FrameLayout mProgressLayout;
    @BindView(R.id.empty_list_view) FrameLayout mEmptyListView;

    /**
     * Starts with no cursor, so no rows appear until the first load is swapped in.
     */
    private final DownloadAdapter mAdapter = new DownloadAdapter();

    /** Library rows notify their product's and their own uri, both under the products uri. */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Id 0 must match the id passed to initLoader; getLoader returns null before that
            // call, so a change arriving earlier is ignored.
            Loader<Cursor> loader = getSupportLoaderManager().getLoader(0);
            if (loader != null) loader.onContentChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
        }

        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListView.setAdapter(mAdapter);
        // The true flag makes descendant uris notify too, so a change to an individual library row
        // under the products uri reaches the observer.
        getContentResolver().registerContentObserver(LannelorContract.Products.buildProductsUri(), true, mObserver);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so the observer, which holds this activity, isn't left
        // registered with the resolver once the activity is gone.
        getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The user id from the stored credentials is bound as a string argument. The null
        // projection returns every column, and the null sort order leaves the provider's default
        // order.
        return new CursorLoader(this, LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(), null, "USER_ID = ?",
                new String[]{String.valueOf(LannelorApplication.getAuthCredentials().getUserId())}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        mProgressLayout.setVisibility(View.GONE);
        // getItemCount reflects the cursor just swapped in, so a user with no library rows sees
        // the empty view. The progress layout is hidden after the first load, whatever it returns.
        mEmptyListView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        mListView.setVisibility(mAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading one the loader is about to close.
        mAdapter.swapCursor(null);
    }

    /**
     * Uses the platform text1 and text2 ids for the label and state and the app's progress_bar id,
     * so list_item_download must contain all three.
     */
    static class DownloadHolder extends RecyclerView.ViewHolder {
        final TextView label, state;
        final ProgressBar progress;

        DownloadHolder(View v) {
            super(v);
            label = v.findViewById(android.R.id.text1);
            state = v.findViewById(android.R.id.text2);
            progress = v.findViewById(R.id.progress_bar);
        }
    }

    private class DownloadAdapter extends CursorRecyclerAdapter<DownloadHolder> {
        DownloadAdapter() {
            super(null);
        }

        @Override
        public DownloadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DownloadHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_download, parent, false));
        }

        @Override
        public void onBindViewHolder(DownloadHolder holder, Cursor cursor) {
            // Rebuilds the domain item from the row the cursor is on for this position.
            UserLibraryItem item = LannelorContract.UserLibraryItems.fromCursor(cursor);
            long total = item.getDownloadTotalBytes();
            holder.label.setText(item.getLabel());
            // Visibility and indeterminate mode are reset on every bind because holders are
            // recycled. Without the reset, a holder reused after an error or complete row would
            // keep its bar hidden.
            holder.progress.setVisibility(View.VISIBLE);
            holder.progress.setIndeterminate(true);
            switch (item.getStatus()) {
                // A pending item shows the downloading text with the bar left indeterminate.
                case PENDING:
                    holder.state.setText(R.string.download_item_downloading);
                    break;
                case DOWNLOADING:
                    holder.state.setText(R.string.download_item_downloading);
                    // Progress is a percentage computed in long before narrowing. For example,
                    // 3,000,000 of 12,000,000 bytes gives 3,000,000 * 100 / 12,000,000 = 25. With
                    // a total of zero or less the bar stays indeterminate and progress is 0, so
                    // nothing is divided by zero.
                    holder.progress.setIndeterminate(total <= 0);
                    holder.progress.setProgress(total > 0 ? (int) (item.getDownloadBytes() * 100 / total) : 0);
                    break;
                case PROCESSING:
                    holder.state.setText(R.string.download_item_processing);
                    break;
                case ERROR:
                    holder.state.setText(R.string.download_item_failed);
                    holder.progress.setVisibility(View.GONE);
                    break;
                // Any status not listed above is shown as complete, with the bar hidden.
                default:
                    holder.state.setText(R.string.download_item_complete);
                    holder.progress.setVisibility(View.GONE);
            }
        }
    }
}
