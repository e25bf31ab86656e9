package za.co.lannelor.pdf;

import android.support.annotation.Nullable;
import android.text.Spannable;
import android.widget.ArrayAdapter;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Highlights;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.TextSearch;
import com.pdftron.pdf.TextSearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.search.ProductFileSearchResult;
import za.co.lannelor.search.ProductFileSearchTask;
import za.co.lannelor.util.StringHelper;

/**
 * Searches the text of a PDF off the main thread and publishes the matches page by page.
 */
public class PdfSearchTask extends ProductFileSearchTask {
    /**
     * Set only when this task opened the book itself, so a book shared through the application is
     * unlocked but never closed here.
     */
    private boolean closeOnExit = false;
    @Nullable private PDFDoc mBook;

    public PdfSearchTask(ResultHandler resultHandler, ArrayAdapter<ProductFileSearchResult> resultsAdapter, Product product, UserLibraryItem userLibraryItem, @Nullable LicenceKey licenceKey) {
        super(resultHandler, resultsAdapter, product, userLibraryItem, licenceKey);
    }

    /**
     * Opens the book (or reuses the one already open) and locks it for reading.
     */
    @Override protected void onPreExecute() {
        super.onPreExecute();
        try {
            // Reuses the book already held by the application, if any, so the same document is not
            // opened twice.
            mBook = (PDFDoc) LannelorApplication.one().getBook();
            if (mBook == null) {
                mBook = PdfUtil.getBook(userLibraryItem, licenceKey);
                closeOnExit = true;
            }
            // The read lock is held from here until closeDocumentQuietly, so other users of a
            // shared book cannot write while the search runs.
            mBook.tryLockRead();
        } catch (Exception e) {
            Timber.e(e, "Error searching pdf. Could not open book.");
            // Cancelling here means doInBackground still runs but sees a null book and returns
            // false.
            cancel(true);
        }
    }

    /**
     * Unlocks the book, closes it only if this task opened it, and drops the reference so a second
     * call does nothing.
     */
    private void closeDocumentQuietly() {
        if (mBook != null) {
            try {
                mBook.unlockRead();
                if (closeOnExit)
                    mBook.close();
                mBook = null;
            } catch (PDFNetException e) {
                Timber.e(e, "Error closing pdf.");
            }
        }
    }

    /**
     * Releases the book and reports the result.
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     */
    @Override protected void onPostExecute(Boolean result) {
        closeDocumentQuietly();
        super.onPostExecute(result);
    }

    /**
     * Releases the book when the task is cancelled.
     */
    @Override protected void onCancelled() {
        closeDocumentQuietly();
        super.onCancelled();
    }

    /**
     * Searches the book for the first parameter and publishes the matches grouped per page.
     *
     * @param params The parameters of the task.
     * @return false if no book is open, otherwise true.
     */
    @Override protected Boolean doInBackground(String... params) {
        if (mBook == null) return false;

        try {
            TextSearch textSearch = new TextSearch();
            // The query is quoted so characters such as "." or "*" are matched literally when the
            // summary text is highlighted.
            Pattern pattern = Pattern.compile(Pattern.quote(params[0]), Pattern.CASE_INSENSITIVE);
            textSearch.begin(mBook, params[0], 96, -1, -1);
            // The hits of a page are published under that page once a hit on another page
            // arrives or the search ends.
            int lastPage = 0;
            double[] quads = null;
            List<Spannable> summaries = new ArrayList<>();
            // Stop searching once the task is cancelled; the result is still true.
            while (!isCancelled()) {
                TextSearchResult result = textSearch.run();
                boolean found = result.getCode() == TextSearch.e_found;
                int page = found ? result.getPageNum() : -1;

                if(lastPage != page && !summaries.isEmpty()) {
                    ProductFileSearchResult searchResult = new ProductFileSearchResult();
                    searchResult.setLocation(ArrayUtils.toString(quads));
                    searchResult.setPage(lastPage);
                    searchResult.setLabel("Page: "+lastPage);
                    searchResult.setSummary(summaries);
                    publishProgress(searchResult);

                    summaries = new ArrayList<>();
                }
                if (!found) break;

                Spannable span = StringHelper.highlightText(pattern, "... " +result.getAmbientStr() + " ...");
                summaries.add(span);
                Highlights hlts = result.getHighlights();

                quads = hlts.getCurrentQuads();
                lastPage = page;
            }
        } catch (Exception e) {
            Timber.e(e, "Error searching pdf.");
        }
        return true;
    }
}
