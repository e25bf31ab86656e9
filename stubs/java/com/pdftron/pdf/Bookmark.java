// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/** An outline entry; past the last sibling or child it is invalid. Top-level entries have indent 1. */
public class Bookmark {
    private final PDFDoc doc;
    private final PDOutlineItem item;
    private final int indent;

    Bookmark(PDFDoc doc, PDOutlineItem item, int indent) {
        this.doc = doc;
        this.item = item;
        this.indent = indent;
    }

    public boolean isValid() {
        return item != null;
    }

    public String getTitle() throws PDFNetException {
        return item().getTitle();
    }

    public int getIndent() throws PDFNetException {
        item();
        return indent;
    }

    public boolean hasChildren() throws PDFNetException {
        return item().hasChildren();
    }

    public Bookmark getFirstChild() throws PDFNetException {
        return new Bookmark(doc, item().getFirstChild(), indent + 1);
    }

    public Bookmark getNext() throws PDFNetException {
        return new Bookmark(doc, item().getNextSibling(), indent);
    }

    /** The entry's action; an entry with a plain destination (/Dest) gives a GoTo action to it. */
    public Action getAction() throws PDFNetException {
        return Action.of(doc, item().getCOSObject());
    }

    private PDOutlineItem item() throws PDFNetException {
        if (item == null) throw new PDFNetException("Invalid bookmark");
        return item;
    }
}
