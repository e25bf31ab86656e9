/*
 * Searches the text of one product's EPUB or PDF file and lets the user pick a hit to send back to
 * the calling screen. onCreate restores the term, product, library item and licence key from the
 * launching intent or from saved state. onCreateOptionsMenu sets up the search view and replays
 * any saved term. Each submit starts a ProductFileSearchTask chosen by document type, and the task
 * reports back through the ResultHandler callbacks, which drive updateHitCount and the progress
 * bar. The adapter draws each result with one clickable row per summary span, and tapping a row
 * cancels the search and finishes with that result and span index.
 */
package za.co.lannelor.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.epub.EpubSearchTask;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.pdf.PdfSearchTask;
import za.co.lannelor.search.ProductFileSearchResult;
import za.co.lannelor.search.ProductFileSearchTask;

public class ReaderSearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, ProductFileSearchTask.ResultHandler {
  /**
   * May stay null; it is passed as is to whichever search task is built.
   */
  @Nullable
  protected LicenceKey licenceKey;
  protected Product product;
  /**
   * Final, so the adapter built in onCreate keeps reading this same list for the life of the
   * activity.
   */
  protected final List<ProductFileSearchResult> results = new ArrayList<>();
  protected ResultsAdapter mResultsAdapter;
  protected SearchView mSearchView;
  /**
   * The term to search, taken from the intent or saved state; onCreateOptionsMenu submits it again
   * once the search view is laid out.
   */
  protected String term;
  protected UserLibraryItem userLibraryItem;

  /**
   * Current or last search task; null until the first submit, and its hit count feeds
   * updateHitCount.
   */
  @Nullable
  private ProductFileSearchTask mProductFileSearchTask;

  @BindView(R.id.app_bar) protected Toolbar mAppBar;
  @BindView(R.id.results) protected ListView mListView;
  @BindView(R.id.result_summary_layout) protected LinearLayout mResultSummaryLayout;
  @BindView(R.id.result_summary_text) protected TextView mResultSummaryText;
  @BindView(android.R.id.progress) protected ProgressBar mProgressBar;

  /**
   * Kept so onDestroy can clear the view fields; after that the views are null, which is why the
   * helpers below null-check them.
   */
  private Unbinder butterKnifeBind;

  @SuppressWarnings("ConstantConditions")
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_reader_search);
    butterKnifeBind = ButterKnife.bind(this);
    // Passing zero for both animations turns off the opening transition; finish does the same on
    // exit.
    overridePendingTransition(0, 0);
    setSupportActionBar(mAppBar);
    final ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Doubles the bar's drawn height without changing its layout size.
    mProgressBar.setScaleY(2F);

    // Hides the bar until a search is submitted.
    setIsLoading(false);

    // A bad or wrongly typed extra is only logged, which leaves the fields null so the check below
    // ends the activity.
    try {
      // A null bundle means a fresh launch, so values come from the intent; on recreation they
      // come from what onSaveInstanceState stored under the same keys.
      if (savedInstanceState == null) {
        final Intent intent = getIntent();

        term = (String)intent.getSerializableExtra("term");
        product = (Product)intent.getSerializableExtra("product");
        userLibraryItem = (UserLibraryItem)intent.getSerializableExtra("libraryItem");
        licenceKey = (LicenceKey)intent.getSerializableExtra("licenceKey");

      } else {
        term = (String)savedInstanceState.getSerializable("term");
        product = (Product)savedInstanceState.getSerializable("product");
        userLibraryItem = (UserLibraryItem)savedInstanceState.getSerializable("libraryItem");
        licenceKey = (LicenceKey)savedInstanceState.getSerializable("licenceKey");
      }
    } catch (final Exception exception) {
      Timber.e(exception, "Error starting search activity.");
    }

    // Both values are dereferenced when a search runs, so without them the screen closes at once
    // and no adapter is set.
    if (product == null || userLibraryItem == null) {
      finish();
    } else {
      mResultsAdapter = new ResultsAdapter(this, results);
      mListView.setAdapter(mResultsAdapter);
      // Status 0 shows the not-yet-started text.
      updateHitCount(0);
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull final Bundle bundle) {
    super.onSaveInstanceState(bundle);

    // These keys must match the ones read back in onCreate.
    bundle.putSerializable("term", term);
    bundle.putSerializable("product", product);
    bundle.putSerializable("libraryItem", userLibraryItem);
    bundle.putSerializable("licenceKey", licenceKey);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancelling before unbinding keeps a running task from reporting into views that are about to
    // be cleared.
    cancelSearchTask();

    butterKnifeBind.unbind();
  }

  @Override
  public void finish() {
    super.finish();

    cancelSearchTask();
    overridePendingTransition(0, 0);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.product_search, menu);

    final MenuItem searchItem = menu.findItem(R.id.search_action);

    mSearchView = (SearchView)searchItem.getActionView();

    final SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

    // Makes the search field fill the whole action bar instead of taking its collapsed width.
    mSearchView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    mSearchView.setIconifiedByDefault(false);
    mSearchView.setIconified(false);
    mSearchView.setFocusable(true);
    mSearchView.requestFocusFromTouch();
    mSearchView.setOnQueryTextListener(this);
    mSearchView.onActionViewExpanded();

    searchItem.expandActionView();

    // The search field's text box is found by a view id from the PDF tools library so its hint can
    // be restyled.
    final EditText searchEditText = (EditText)mSearchView.findViewById(com.pdftron.pdf.tools.R.id.search_src_text);

    searchEditText.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.light_text_2));
    searchEditText.setHint(getString(com.pdftron.pdf.tools.R.string.search_hint));

    // Deferred until after layout so the item is expanded first; submitting with true routes the
    // saved term through onQueryTextSubmit, which re-runs the search after a restart.
    mSearchView.post(() -> {
      MenuItemCompat.expandActionView(searchItem);

      if (!TextUtils.isEmpty(term)) {
        mSearchView.setQuery(term, true);
      }
    });

    return true;
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();

    return true;
  }

  @Override
  public void onBackPressed() {
      finish();

    super.onBackPressed();
  }

  @Override
  public boolean onQueryTextSubmit(final String query) {
    Timber.v("Query: %s", query);

    setIsLoading(true);
    // Status 2 shows the busy text; until the new task exists, the hit count comes from the
    // previous task, or 0 if there is none.
    updateHitCount(2);

    cancelSearchTask();

    mSearchView.clearFocus();
    // Cleared so that a document type with no search task leaves no stale task behind for hit
    // counts or cancellation.
    mProductFileSearchTask = null;

    // The task is given the adapter as well as the activity, which it uses as its result handler.
    switch (product.getDocumentType()) {
      case EPUB: {
          mProductFileSearchTask = new EpubSearchTask(this, mResultsAdapter, product, userLibraryItem, licenceKey);

          mProductFileSearchTask.execute(query);
        }

        break;

      case PDF: {
        mProductFileSearchTask = new PdfSearchTask(this, mResultsAdapter, product, userLibraryItem, licenceKey);

        mProductFileSearchTask.execute(query);
      }

        break;

      default:
        break;
    }

    return true;
  }

  @Override
  public boolean onQueryTextChange(final String newText) {
    // Any edit stops the running search, so results never belong to text that is no longer in the
    // box.
    cancelSearchTask();

    return true;
  }

  @Override
  public void onTaskProgress() {
    updateHitCount(2);
  }

  @Override
  public void onTaskCompleted(final Boolean result) {
    updateHitCount(1);
    setIsLoading(false);
  }

  @Override
  public void onTaskCancelled() {
    // A replaced task's late cancel leaves the running search's status alone.
    if (mProductFileSearchTask != null && !mProductFileSearchTask.isCancelled()) return;
    updateHitCount(3);
    setIsLoading(false);
  }

  /**
   * Status codes: 0 not started, 1 completed, 2 busy, 3 cancelled; other values keep the old text
   * but still show the layout. For example, status 1 with 7 hits formats the completed string with
   * 7.
   */
  private void updateHitCount(final int status) {
    // Both views are null after unbind, so a late task callback does nothing here.
    if (mResultSummaryLayout != null) {
      final int hits;

      if (mProductFileSearchTask != null) {
        hits = mProductFileSearchTask.getHits();
      } else {
        hits = 0;
      }

      if (mResultSummaryText != null) {
        if (status == 0) {
          mResultSummaryText.setText(getString(R.string.search_status_unstarted));
        } else if (status == 1) {
          mResultSummaryText.setText(String.format(getString(R.string.search_status_completed), hits));
        } else if (status == 2) {
          mResultSummaryText.setText(String.format(getString(R.string.search_status_busy), hits));
        } else if (status == 3) {
          mResultSummaryText.setText(String.format(getString(R.string.search_status_cancelled), hits));
        }

        mResultSummaryLayout.setVisibility(View.VISIBLE);

      } else {
        mResultSummaryLayout.setVisibility(View.GONE);
      }
    }
  }

  private void cancelSearchTask() {
    // Only a RUNNING task is cancelled; a pending or finished one is left as it is.
    if (mProductFileSearchTask != null && mProductFileSearchTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
      mProductFileSearchTask.cancel(true);
    }
  }

  protected void setIsLoading(final boolean isLoading) {
    if (mProgressBar != null) {
      mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * spanIndex is the position of the tapped summary inside result.getSummary().
   */
  protected void onResultSelected(final ProductFileSearchResult result, final int spanIndex) {
    Timber.d("onResultSelected: %s Span: %s", result.getLabel(), spanIndex);

    cancelSearchTask();

    final Bundle bundle = new Bundle();
    // The caller gets a bundle under the result extra holding the type, the result and the span
    // index.
    bundle.putSerializable("type", "search");
    bundle.putSerializable("result", result);
    bundle.putInt("index", spanIndex);

    final Intent returnIntent = new Intent();
    returnIntent.putExtra("result", bundle);

    setResult(RESULT_OK, returnIntent);
    finish();
  }

  static private class SearchResultViewHolder {
    TextView label;
    LinearLayout summaries;
  }

  /**
   * Passes 0 as the layout resource because getView inflates its own layouts and never uses the
   * default one.
   */
  class ResultsAdapter extends ArrayAdapter<ProductFileSearchResult> {
    ResultsAdapter(final Context context, final List<ProductFileSearchResult> results) {
      super(context, 0, results);
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
      final ProductFileSearchResult result = getItem(position);

      if (result != null) {
        final SearchResultViewHolder viewHolder;

        // A new row gets a holder that caches its two child views in the tag; a recycled row
        // reuses that tag.
        if (convertView == null) {
          viewHolder = new SearchResultViewHolder();

          final LayoutInflater inflater = LayoutInflater.from(getContext());
          convertView = inflater.inflate(R.layout.reader_search_result_item, parent, false);

          viewHolder.label = (TextView)convertView.findViewById(R.id.label);
          viewHolder.summaries = (LinearLayout)convertView.findViewById(R.id.list_view);

          convertView.setTag(viewHolder);

        } else {
          viewHolder = (SearchResultViewHolder)convertView.getTag();
        }

        viewHolder.label.setText(result.getLabel());
        // Recycled rows still hold the summaries of their old result, so they are removed before
        // the new ones are added.
        viewHolder.summaries.removeAllViews();

        int index = 0;

        for (final Spannable span : result.getSummary()) {
          // Captured as a final copy so each click handler keeps its own index; for three
          // summaries the rows report 0, 1 and 2.
          final int spanIndex = index;
          final View summary = LayoutInflater.from(ReaderSearchActivity.this).inflate(R.layout.reader_search_result_summary, parent, false);

          summary.setOnClickListener(view -> onResultSelected(result, spanIndex));

          final TextView summaryText = (TextView)summary.findViewById(R.id.summary);

          summaryText.setText(span);

          viewHolder.summaries.addView(summary);

          index++;
        }
      }

      return convertView;
    }
  }
}
