// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

/** Four corners of a quadrilateral, counter-clockwise from the lower left: p1 lower left, p3 upper right. */
public class QuadPoint {
    public Point p1;
    public Point p2;
    public Point p3;
    public Point p4;

    public QuadPoint(Point p1, Point p2, Point p3, Point p4) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }
}
