// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

/** Where a search hit lies: its page, its quads (8 numbers a line, counter-clockwise from the lower left) and its text. */
public class Highlights {
    final int page;
    final double[] quads;
    final String text;

    Highlights(int page, double[] quads, String text) {
        this.page = page;
        this.quads = quads;
        this.text = text;
    }

    public double[] getCurrentQuads() {
        return quads.clone();
    }
}
