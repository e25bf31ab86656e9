/*
 * Opens EPUB library files and flattens their table of contents. getBook reads the book lazily
 * from the zip file, choosing the decrypting reader for encrypted items and the plain reader
 * otherwise. getToc turns the nested table of contents into a depth-first list tagged with nesting
 * levels.
 */
package za.co.lannelor.epub;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;
import nl.siegmann.epublib.epub.EpubReader;

import timber.log.Timber;

import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.TocItem;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.epub.util.EncryptedEpubReader;
import za.co.lannelor.util.LicenceUtil;

public class EpubUtil {
    @NonNull
    public static Book getBook(UserLibraryItem userLibraryItem, LicenceKey key) throws Exception {
        ZipFile zipFile = null;
        try {
            // The zip file is closed here only when opening or reading fails, before the exception
            // is rethrown; on success it is left open.
            zipFile = new ZipFile(userLibraryItem.getFile());
            EpubReader reader = userLibraryItem.isEncrypted() ? new EncryptedEpubReader(LicenceUtil.getLicenceKeyCipher(key)) : new EpubReader();

            return reader.readEpubLazy(zipFile, "UTF-8");
        }
        catch (Exception e) {
            Timber.e(e, "Error opening library item.");
            if (zipFile != null) zipFile.close();

            throw e;
        }
    }

    /**
     * A null book yields an empty list, never null.
     */
    public static ArrayList<TocItem<TOCReference>> getToc(@Nullable Book book) {
        ArrayList<TocItem<TOCReference>> toc = new ArrayList<>();

        if (book != null) {
            TableOfContents tableOfContents = book.getTableOfContents();

            toc = getBookmarkList(tableOfContents.getTocReferences(), 0);
        }

        return toc;
    }

    /**
     * Each entry is added before its children, so a parent with children A and B, where B has
     * child C, gives parent, A, B, C at levels 0, 1, 1, 2.
     */
    private static ArrayList<TocItem<TOCReference>> getBookmarkList(List<TOCReference> bookmarks, int level) {
        ArrayList<TocItem<TOCReference>> bookmarkList = new ArrayList<>();

        for (TOCReference bookmark : bookmarks) {
            TocItem<TOCReference> bookmarkTocItem = new TocItem<>();

            bookmarkTocItem.setItem(bookmark);
            bookmarkTocItem.setLevel(level);

            bookmarkList.add(bookmarkTocItem);

            if (bookmark.getChildren().size() > 0) {
                bookmarkList.addAll(getBookmarkList(bookmark.getChildren(), level + 1));
            }
        }

        return bookmarkList;
    }
}
