// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** A rectangle in page space given by two opposite corners, in any order. */
public class Rect {
    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    public Rect(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /** The normalized PDFBox rectangle. */
    PDRectangle toPDRectangle() {
        return new PDRectangle((float) Math.min(x1, x2), (float) Math.min(y1, y2),
                (float) Math.abs(x2 - x1), (float) Math.abs(y2 - y1));
    }
}
