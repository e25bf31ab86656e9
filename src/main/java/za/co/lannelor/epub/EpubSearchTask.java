/*
 * Searches an EPUB in the background for a literal, case-insensitive query and publishes one
 * result per matching table-of-contents entry. doInBackground reuses the book held by the
 * application object or opens it from the library item with the licence key. It then walks the
 * flattened table of contents, turns each resource's HTML into plain text and collects highlighted
 * excerpts around every match. Each result is passed to publishProgress as soon as it is found.
 * Load errors and per-resource errors are logged, and the task still returns true.
 */
package za.co.lannelor.epub;

import android.support.annotation.Nullable;
import android.text.Spannable;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.TocItem;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.search.ProductFileSearchResult;
import za.co.lannelor.search.ProductFileSearchTask;
import za.co.lannelor.util.StringHelper;

public class EpubSearchTask extends ProductFileSearchTask {
    /**
     * Set only while doInBackground runs, either from the application-wide book or by opening the
     * file.
     */
    @Nullable
    private Book book;

    public EpubSearchTask(ResultHandler resultHandler, ArrayAdapter<ProductFileSearchResult> resultAdapter, Product product, UserLibraryItem userLibraryItem, @Nullable LicenceKey key) {
        super(resultHandler, resultAdapter, product, userLibraryItem, key);
    }

    /**
     * The book reference is dropped once the search ends.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        this.book = null;
        super.onPostExecute(success);
    }

    @Override
    protected void onCancelled() {
        this.book = null;

        super.onCancelled();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        try {
            book = (Book) LannelorApplication.one()
                    .getBook();

            if (book == null) {
                book = EpubUtil.getBook(userLibraryItem, licenceKey);
            }
        }
        catch (Exception e) {
            Timber.e(e, "Error searching epub. Could not load book.");

            return true;
        }

        HtmlSpanner htmlSpanner = new HtmlSpanner();

        // Pattern.quote makes the query literal, so characters such as '.' or '(' match
        // themselves; only args[0] is read.
        Pattern pattern = Pattern.compile(Pattern.quote(args[0]), Pattern.CASE_INSENSITIVE);
        // Entries nested under others are searched too, each resource once.
        Set<Resource> searched = new HashSet<>();

        for (TocItem<TOCReference> tocItem : EpubUtil.getToc(book)) {
            TOCReference tocReference = tocItem.getItem();
            Resource resource = tocReference.getResource();

            // When two entries share a resource, the first entry's title labels its result.
            if (!searched.add(resource))
                continue;

            try {
                String content = htmlSpanner.fromHtml(resource.getReader())
                        .toString();

                // Object-replacement characters, tabs and line breaks become spaces, and runs of
                // spaces collapse to one, so the excerpts are single-line text.
                content = content.replaceAll("[\ufffc\r\n\t]", " ")
                        .replaceAll("[ ]+", " ")
                        .trim();

                Matcher matcher = pattern.matcher(content);
                List<Spannable> summary = new ArrayList<>();

                while (matcher.find()) {
                    // Checked only between matches, so a resource with no matches is processed
                    // fully before cancellation is noticed.
                    if (isCancelled())
                        return true;

                    int start = matcher.start();
                    int end = matcher.end();
                    int chars = 70;
                    // Takes up to 70 characters on each side, clamped to the content; a match at
                    // 10..15 in 500 characters takes content[0..85).
                    String context = content.subSequence(Math.max(0, start - chars), Math.min(content.length(), end + chars))
                            .toString()
                            .trim();

                    // Trim partial words at the ends where the excerpt cuts the content; an
                    // excerpt too short to trim is kept whole.
                    int from = start > chars ? StringUtils.indexOf(context, " ") + 1 : 0;
                    // In that example start is not over 70, so from is 0 and the head is kept; 85
                    // is below 500, so to is the last space, which drops the cut word.
                    int to = end + chars < content.length() ? StringUtils.lastIndexOf(context, " ") : context.length();
                    context = "... " + (from <= to ? context.substring(from, to) : context) + " ...";

                    Spannable span = StringHelper.highlightText(pattern, context);

                    summary.add(span);
                }

                if (summary.size() > 0) {
                    ProductFileSearchResult searchResult = new ProductFileSearchResult();

                    searchResult.setLocation(resource.getId());
                    searchResult.setLabel(tocReference.getTitle());
                    searchResult.setSummary(summary);

                    publishProgress(searchResult);
                }
            }
            catch (Exception e) {
                // A failure in one resource is logged and the loop moves on to the next entry.
                Timber.e(e, "Error searching document.");
            }
        }

        return true;
    }
}
