/*
 * Base for background product-file searches that stream their results into a list adapter and
 * report progress to a handler. Subclasses supply the search itself in doInBackground and pass
 * each result to publishProgress. AsyncTask then delivers those results to onProgressUpdate on the
 * UI thread, which appends them to the adapter and adds to the hit count. onPreExecute resets the
 * count and the adapter before the search starts, and the handler is told about progress,
 * completion or cancellation.
 */
package za.co.lannelor.search;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;

import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;

public abstract class ProductFileSearchTask extends AsyncTask<String, ProductFileSearchResult, Boolean> {

  protected final Product product;
  protected final UserLibraryItem userLibraryItem;
  @Nullable
  protected final LicenceKey licenceKey;
  protected final ResultHandler resultHandler;

  private final ArrayAdapter<ProductFileSearchResult> resultsAdapter;

  /**
   * Total number of summary entries across all results published so far; it is only changed in the
   * UI-thread callbacks.
   */
  private int hits;

  public ProductFileSearchTask(final ResultHandler resultHandler, final ArrayAdapter<ProductFileSearchResult> resultsAdapter, final Product product, final UserLibraryItem userLibraryItem, @Nullable final LicenceKey
          licenceKey) {
    this.product = product;
    this.userLibraryItem = userLibraryItem;
    this.licenceKey = licenceKey;
    this.resultHandler = resultHandler;
    this.resultsAdapter = resultsAdapter;
  }

  public int getHits() {
    return hits;
  }

  @Override
  protected void onProgressUpdate(ProductFileSearchResult... values) {
    super.onProgressUpdate(values);

    for (ProductFileSearchResult value : values) {
      // For example, two results with summaries of 3 and 1 entries add 4 to the hit count.
      hits += value.getSummary().size();
    }

    resultsAdapter.addAll(values);
    resultsAdapter.notifyDataSetChanged();

    resultHandler.onTaskProgress();
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    hits = 0;
    // The adapter is passed in and can still hold rows from an earlier search, so it is emptied
    // before this one publishes anything.
    resultsAdapter.clear();
    resultsAdapter.notifyDataSetInvalidated();

    resultHandler.onTaskProgress();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    super.onPostExecute(success);

    resultHandler.onTaskCompleted(success);
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    resultHandler.onTaskCancelled();
  }

  public interface ResultHandler {
    void onTaskProgress();
    void onTaskCompleted(Boolean success);
    void onTaskCancelled();
  }
}
