/*
 * Decides whether a downloaded book file is encrypted. An EPUB counts as encrypted when its zip
 * holds META-INF/encryption.xml, and a PDF when PDFTron reports it. A missing file, any other
 * document type or any exception gives false.
 */
package za.co.lannelor.util;

import android.support.annotation.WorkerThread;

import com.pdftron.pdf.PDFDoc;

import java.io.File;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipFile;

import timber.log.Timber;

import za.co.lannelor.domain.Product;
import za.co.lannelor.pdf.PdfUtil;

public abstract class EncryptionUtils {

    /**
     * Opens and reads the file, hence the worker-thread marker. Both readers are closed in finally
     * blocks even when the check throws.
     */
    @WorkerThread
    public static boolean determineEncryption(File file, Product.DOCUMENT_TYPE documentType) {
        boolean isEncrypted = false;

        try {
            if (!file.exists()) {
                return isEncrypted;
            }

            switch (documentType) {
                case EPUB:
                    ZipFile zf = new ZipFile(file);
                    try {
                        ZipEntry ze = zf.getEntry(getEncryptionListFilename());
                        isEncrypted = (ze != null);
                    } finally {
                        zf.close();
                    }
                    break;
                case PDF:
                    PDFDoc pdfDoc = PdfUtil.getBook(file);
                    try {
                        isEncrypted = pdfDoc.isEncrypted();
                    } finally {
                        pdfDoc.close();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Timber.w(e, "Could not determine encryption.");
            isEncrypted = false;
        }

        return isEncrypted;
    }

    private static String getEncryptionListFilename() {
        // File.separator is "/" on Android, which matches the separator used in zip entry names.
        return "META-INF" + File.separator + "encryption.xml";
    }
}
