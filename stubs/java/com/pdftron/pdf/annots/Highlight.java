// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf.annots;

import com.pdftron.pdf.Annot;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.QuadPoint;
import com.pdftron.pdf.Rect;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;

import java.util.Arrays;

/** A text highlight annotation. */
public class Highlight extends Annot {
    private Highlight(PDFDoc doc, Rect rect) {
        super(doc, new PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT), rect);
    }

    public static Highlight create(PDFDoc doc, Rect rect) {
        return new Highlight(doc, rect);
    }

    /** Writes quad number index into /QuadPoints, in the order readers expect: upper left, upper right, lower left, lower right. */
    public void setQuadPoint(int index, QuadPoint qp) {
        PDAnnotationTextMarkup markup = (PDAnnotationTextMarkup) annot;
        float[] old = markup.getQuadPoints() == null ? new float[0] : markup.getQuadPoints();
        float[] quads = Arrays.copyOf(old, Math.max(old.length, 8 * index + 8));
        Point[] corners = {qp.p4, qp.p3, qp.p1, qp.p2};
        for (int i = 0; i < 4; i++) {
            quads[8 * index + 2 * i] = (float) corners[i].x;
            quads[8 * index + 2 * i + 1] = (float) corners[i].y;
        }
        markup.setQuadPoints(quads);
    }
}
