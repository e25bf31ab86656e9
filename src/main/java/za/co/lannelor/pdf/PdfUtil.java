/*
 * Opens PDF books with the PDFTron SDK and flattens their bookmark trees into table-of-contents
 * lists. Every open goes through getBook(File), which first runs the one-time SDK setup guarded by
 * a static flag. The item overload then unlocks encrypted books with a decrypted licence key.
 * getToc opens a book, walks its bookmarks depth-first through getFlattenedTocList, and closes it.
 * getFuzzyBookMarkPage resolves each entry's page, borrowing a descendant's page when the entry
 * has no usable destination.
 */
package za.co.lannelor.pdf;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Action;
import com.pdftron.pdf.Bookmark;
import com.pdftron.pdf.Destination;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFNet;
import com.pdftron.pdf.tools.R;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.TocItem;
import za.co.lannelor.domain.TocItemDetail;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.util.InvalidPermissionsException;
import za.co.lannelor.util.LicenceUtil;

public class PdfUtil {

    private static boolean initialized = false;

    public synchronized static void setupPDFTron() {
        // The flag is set before setup is attempted, so a setup that throws is logged once and
        // never retried. The synchronized modifier keeps two concurrent first calls from both
        // initializing.
        if (!initialized) {
            initialized = true;
            try {
                //PDFTron setup
                Context ctx = LannelorApplication.one().getApplicationContext();

                PDFNet.setViewerCache(100 * 1024 * 1024, false);
                PDFNet.setDefaultDiskCachingEnabled(true);
                PDFNet.setColorManagement(PDFNet.e_lcms);

                // Initialize the PDFNet SDK with the app's licence key.
                PDFNet.initialize(ctx, R.raw.pdfnet, ctx.getString(za.co.lannelor.getawaymagazine.R.string.PDFTRON_LICENCE_KEY));
            } catch (Exception e) {
                Timber.e(e, "Error setting up PDFTron.");
            }
        }
    }

    @NonNull public static PDFDoc getBook(File file) throws PDFNetException {
        setupPDFTron();
        return new PDFDoc(file.getAbsolutePath());
    }

    @NonNull public static PDFDoc getBook(@NonNull UserLibraryItem item, @Nullable LicenceKey licenceKey) throws Exception {
        PDFDoc doc = getBook(item.getFile());
        // Only encrypted items that come with a licence key get the security handler; an
        // unencrypted item or a null key returns the document exactly as opened.
        if ((licenceKey != null) && item.isEncrypted()) {
            //open document using licence key
            String key = LicenceUtil.decryptAsString(licenceKey.getLicenceKey());
            boolean passwordAccepted = doc.initStdSecurityHandler(key);
            if (!passwordAccepted) {
                // The document is closed before throwing, so a rejected key does not leave an open
                // document behind for the caller.
                doc.close();
                throw new InvalidPermissionsException("Invalid permissions.");
            }
        }
        return doc;
    }

    public static ArrayList<TocItem<TocItemDetail>> getToc(UserLibraryItem item, LicenceKey licenceKey) {
        ArrayList<TocItem<TocItemDetail>> items = new ArrayList<>();
        try {
            //get toc
            PDFDoc doc = PdfUtil.getBook(item, licenceKey);
            Bookmark first = doc.getFirstBookmark();
            items = getFlattenedTocList(first);
            doc.close();
        } catch (Exception e) {
            // If opening or flattening throws, items is still the empty list created above, so
            // callers get an empty table of contents rather than null.
            Timber.w(e, "Error getting toc.");
        }
        return items;
    }

    private static ArrayList<TocItem<TocItemDetail>> getFlattenedTocList(Bookmark firstNode) throws PDFNetException {
        ArrayList<TocItem<TocItemDetail>> list = new ArrayList<>();
        Bookmark item = firstNode;
        // Siblings are visited in order, each followed at once by its flattened children, giving
        // pre-order. A PDFNetException inside one entry is swallowed and the walk moves on to the
        // next sibling.
        while(item.isValid()) {
            try {
                int page = getFuzzyBookMarkPage(item, -1);
                TocItemDetail itemDetail = new TocItemDetail(page, item.getTitle());
                TocItem<TocItemDetail> tocItem = new TocItem<>();
                tocItem.setItem(itemDetail);
                // An indent of 1 becomes level 0, an indent of 2 becomes level 1, and so on.
                tocItem.setLevel(item.getIndent() - 1);
                list.add(tocItem);
                if (item.hasChildren()) {
                    Bookmark firstChild = item.getFirstChild();
                    list.addAll(getFlattenedTocList(firstChild));
                }
            } catch (PDFNetException ignored) {}
            item = item.getNext();
        }
        return list;
    }

    private static int getFuzzyBookMarkPage(Bookmark bookmark, int defPage) {
        int page = defPage;
        try {
            Timber.d("Page: %s %s", bookmark.getTitle(), bookmark.getIndent());
            Action action = bookmark.getAction();
            if (action.isValid()) {
                Destination dest = action.getDest();
                if (dest.isValid()) page = dest.getPage().getIndex();
            }
            // fall back to the first child's page
            if (page <= -1) {
                if (bookmark.hasChildren())
                    page = getFuzzyBookMarkPage(bookmark.getFirstChild(), defPage);
            }
        } catch (Exception ignored) {}
        return page;
    }
}
