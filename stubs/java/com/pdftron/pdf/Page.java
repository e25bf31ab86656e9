// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A page of a document, with the annotations kept in its /Annots array. */
public class Page {
    final PDFDoc doc;
    final PDPage page;

    Page(PDFDoc doc, PDPage page) {
        this.doc = doc;
        this.page = page;
    }

    /** The 1-based page number. */
    public int getIndex() throws PDFNetException {
        return doc.pd().getPages().indexOf(page) + 1;
    }

    public int getNumAnnots() throws PDFNetException {
        return annots().size();
    }

    public Annot getAnnot(int index) throws PDFNetException {
        return new Annot(this, annots().get(index));
    }

    /** Adds the annotation at the end of the page's annotations and makes this its page (/P). */
    public void annotPushBack(Annot annot) throws PDFNetException {
        List<PDAnnotation> annots = annots();
        annot.annot.setPage(page);
        annots.add(annot.annot);
        page.setAnnotations(annots);
        annot.page = this;
    }

    /** Removes the annotation (the same dictionary) from the page; nothing happens if it isn't there. */
    public void annotRemove(Annot annot) throws PDFNetException {
        List<PDAnnotation> annots = annots();
        if (annots.removeIf(a -> a.getCOSObject() == annot.annot.getCOSObject()))
            page.setAnnotations(annots);
    }

    private List<PDAnnotation> annots() throws PDFNetException {
        try {
            return new ArrayList<>(page.getAnnotations());
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
}
