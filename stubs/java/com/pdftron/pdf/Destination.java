// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.io.IOException;

/** A destination: an explicit page destination, or a named one looked up in the document. */
public class Destination {
    private final PDFDoc doc;
    private final COSBase dest;

    Destination(PDFDoc doc, COSBase dest) {
        this.doc = doc;
        this.dest = dest;
    }

    public boolean isValid() {
        return dest != null;
    }

    public Page getPage() throws PDFNetException {
        try {
            PDDestination d = PDDestination.create(dest);
            if (d instanceof PDNamedDestination)
                d = doc.pd().getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) d);
            int index = d instanceof PDPageDestination ? ((PDPageDestination) d).retrievePageNumber() : -1;
            return doc.getPage(index + 1);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
}
