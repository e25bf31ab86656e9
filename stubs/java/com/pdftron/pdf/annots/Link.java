// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf.annots;

import com.pdftron.pdf.Action;
import com.pdftron.pdf.Annot;

/** A link annotation seen through an annotation of type e_Link. */
public class Link extends Annot {
    public Link(Annot annot) {
        super(annot);
    }

    /** The link's action (/A), or a GoTo action to its destination (/Dest). */
    public Action getAction() {
        return getLinkAction();
    }
}
