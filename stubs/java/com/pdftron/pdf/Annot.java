// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.util.Arrays;
import java.util.List;

/** An annotation; its type numbers follow the order of the PDF specification's annotation types. */
public class Annot {
    public static final int e_Text = 0;
    public static final int e_Link = 1;
    public static final int e_Highlight = 8;
    private static final List<String> TYPES = Arrays.asList("Text", "Link", "FreeText", "Line", "Square",
            "Circle", "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut");

    final PDFDoc doc;
    protected final PDAnnotation annot;
    /** The page it is on, once it is on one. */
    Page page;

    Annot(Page page, PDAnnotation annot) {
        this.doc = page.doc;
        this.annot = annot;
        this.page = page;
    }

    /** A new annotation of the document, on no page yet. */
    protected Annot(PDFDoc doc, PDAnnotation annot, Rect rect) {
        this.doc = doc;
        this.annot = annot;
        annot.setRectangle(rect.toPDRectangle());
    }

    protected Annot(Annot other) {
        this.doc = other.doc;
        this.annot = other.annot;
        this.page = other.page;
    }

    public boolean isValid() {
        return annot != null;
    }

    /** The type number, or -1 for a type not listed. */
    public int getType() {
        return TYPES.indexOf(annot.getSubtype());
    }

    public Obj getSDFObj() {
        return new Obj(annot.getCOSObject());
    }

    public Page getPage() {
        return page;
    }

    /** Sets the colour; only RGB (three components) is called. */
    public void setColor(ColorPt color, int numComponents) {
        // numComponents is ignored and three components are always read; PDFTron also takes gray
        // and CMYK colours.
        float[] rgb = {(float) color.c[0], (float) color.c[1], (float) color.c[2]};
        annot.setColor(new PDColor(rgb, PDDeviceRGB.INSTANCE));
    }

    /** Rebuilds the appearance stream from the annotation's colour, rectangle and quads. */
    public void refreshAppearance() throws PDFNetException {
        annot.constructAppearances(doc.pd());
    }

    /** Hit test in page space. */
    boolean contains(double x, double y) {
        return annot.getRectangle() != null && annot.getRectangle().contains((float) x, (float) y);
    }

    protected Action getLinkAction() {
        return Action.of(doc, annot.getCOSObject());
    }
}
