// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A PDF document read by PDFBox. A file that needs a password opens locked: it reports itself
 * encrypted, and its content can be read once initStdSecurityHandler is given the right password.
 */
public class PDFDoc {
    private final File file;
    private PDDocument pd;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public PDFDoc(String path) throws PDFNetException {
        file = new File(path);
        try {
            pd = PDDocument.load(file);
        } catch (InvalidPasswordException e) {
            pd = null;
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** Opens the document with the password as user or owner password; false if it is refused. */
    public boolean initStdSecurityHandler(String password) throws PDFNetException {
        try {
            PDDocument opened = PDDocument.load(file, password);
            if (pd != null) pd.close();
            pd = opened;
            return true;
        } catch (InvalidPasswordException e) {
            return false;
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public boolean isEncrypted() {
        return pd == null || pd.isEncrypted();
    }

    /** The first top-level outline entry; an invalid bookmark when the document has no outline. */
    public Bookmark getFirstBookmark() throws PDFNetException {
        PDDocumentOutline outline = pd().getDocumentCatalog().getDocumentOutline();
        return new Bookmark(this, outline == null ? null : outline.getFirstChild(), 1);
    }

    public int getPageCount() throws PDFNetException {
        return pd().getNumberOfPages();
    }

    /** The page with the given 1-based number. */
    public Page getPage(int pageNumber) throws PDFNetException {
        if (pageNumber < 1 || pageNumber > getPageCount())
            throw new PDFNetException("No page " + pageNumber);
        return new Page(this, pd().getPage(pageNumber - 1));
    }

    public void close() throws PDFNetException {
        try {
            if (pd != null) pd.close();
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public boolean tryLockRead() {
        return lock.readLock().tryLock();
    }

    /** Releases a read lock this thread holds; without one (tryLockRead failed) it does nothing. */
    public void unlockRead() {
        if (lock.getReadHoldCount() > 0) lock.readLock().unlock();
    }

    /** Write lock for the view. It does not wait: a reader holding the document makes it fail. */
    void lock() throws PDFNetException {
        // PDFTron's lock waits until readers let go; this one throws at once.
        if (!lock.writeLock().tryLock()) throw new PDFNetException("Document is locked");
    }

    void unlock() {
        if (lock.isWriteLockedByCurrentThread()) lock.writeLock().unlock();
    }

    /** The open PDFBox document; a document still waiting for its password has none. */
    PDDocument pd() throws PDFNetException {
        if (pd == null) throw new PDFNetException("Document needs a password");
        return pd;
    }
}
