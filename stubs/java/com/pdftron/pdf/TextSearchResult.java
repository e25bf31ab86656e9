// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

/** One step of a TextSearch: a hit (e_found) with its page, surrounding text and highlight, or the end (e_done). */
public class TextSearchResult {
    private final int code;
    private final int page;
    private final String ambient;
    private final Highlights highlights;

    TextSearchResult(int code, int page, String ambient, Highlights highlights) {
        this.code = code;
        this.page = page;
        this.ambient = ambient;
        this.highlights = highlights;
    }

    public int getCode() {
        return code;
    }

    public int getPageNum() {
        return page;
    }

    public String getAmbientStr() {
        return ambient;
    }

    public Highlights getHighlights() {
        return highlights;
    }
}
