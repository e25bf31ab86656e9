// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf.annots;

import com.pdftron.pdf.Annot;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.Rect;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;

/** A note icon (text annotation), 20 units square from the given lower-left corner. */
public class Text extends Annot {
    private Text(PDFDoc doc, Rect rect) {
        super(doc, new PDAnnotationText(), rect);
    }

    public static Text create(PDFDoc doc, Point pos) {
        return new Text(doc, new Rect(pos.x, pos.y, pos.x + 20, pos.y + 20));
    }
}
