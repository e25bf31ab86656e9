// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.common;

/** The SDK's checked exception: wraps PDFBox's I/O errors and reports misuse of the document model. */
public class PDFNetException extends Exception {
    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(Throwable cause) {
        super(cause);
    }
}
