// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

/** A colour of up to four components, each from 0 to 1. */
public class ColorPt {
    final double[] c;

    public ColorPt(double x, double y, double z, double w) {
        c = new double[]{x, y, z, w};
    }
}
