// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a literal pattern, ignoring case, page after page in the text PDFBox extracts; a line
 * break counts as a space. Every hit carries its surrounding text and its quads, whatever the mode.
 */
public class TextSearch {
    public static final int e_done = 0;
    public static final int e_found = 2;
    private static final int AMBIENT_CHARS = 40;

    private PDFDoc doc;
    private String pattern;
    private int page;
    private int endPage;
    private PageText text;
    private int from;

    /** Pages are 1-based; -1 as start or end page means the first or the last page. */
    public boolean begin(PDFDoc doc, String pattern, int mode, int startPage, int endPage) throws PDFNetException {
        this.doc = doc;
        this.pattern = pattern;
        this.page = Math.max(1, startPage);
        this.endPage = endPage < 1 ? doc.getPageCount() : Math.min(endPage, doc.getPageCount());
        this.text = null;
        return !pattern.isEmpty();
    }

    /** The next hit, or e_done once the last page is searched. */
    public TextSearchResult run() throws PDFNetException {
        while (!pattern.isEmpty() && page <= endPage) {
            if (text == null) {
                try {
                    text = new PageText(doc.pd(), page);
                } catch (IOException e) {
                    throw new PDFNetException(e);
                }
                from = 0;
            }
            int at = text.indexOf(pattern, from);
            if (at >= 0) {
                from = at + pattern.length();
                return new TextSearchResult(e_found, page, text.ambient(at, from),
                        new Highlights(page, text.quads(at, from), text.s.substring(at, from)));
            }
            // Moving on to the next page returns nothing here, while PDFTron's run returns e_page.
            text = null;
            page++;
        }
        return new TextSearchResult(e_done, 0, "", null);
    }

    /** A page's text with the glyph behind each character (null for the spaces put between words and lines). */
    private static class PageText extends PDFTextStripper {
        private final StringBuilder sb = new StringBuilder();
        private final List<TextPosition> glyphs = new ArrayList<>();
        private final String s;
        /** Glyph positions are taken from the crop box's lower left corner. */
        private final float left;
        private final float bottom;

        PageText(PDDocument pd, int page) throws IOException {
            setStartPage(page);
            setEndPage(page);
            writeText(pd, new StringWriter());
            s = sb.toString();
            left = pd.getPage(page - 1).getCropBox().getLowerLeftX();
            bottom = pd.getPage(page - 1).getCropBox().getLowerLeftY();
        }

        @Override protected void writeString(String string, List<TextPosition> positions) {
            for (TextPosition p : positions)
                for (char c : p.getUnicode().toCharArray()) add(c, p);
        }

        @Override protected void writeWordSeparator() {
            add(' ', null);
        }

        @Override protected void writeLineSeparator() {
            add(' ', null);
        }

        private void add(char c, TextPosition p) {
            sb.append(c);
            glyphs.add(p);
        }

        int indexOf(String pattern, int from) {
            for (int i = from; i + pattern.length() <= s.length(); i++)
                if (s.regionMatches(true, i, pattern, 0, pattern.length())) return i;
            return -1;
        }

        /** The hit with up to AMBIENT_CHARS characters either side, cut to whole words. */
        String ambient(int start, int end) {
            int a = Math.max(0, start - AMBIENT_CHARS), b = Math.min(s.length(), end + AMBIENT_CHARS);
            int space = s.indexOf(' ', a);
            if (a > 0 && space >= 0 && space < start) a = space + 1;
            space = s.lastIndexOf(' ', b);
            if (b < s.length() && space >= end) b = space;
            return s.substring(a, b).trim();
        }

        /** One quad a line of the hit, from its glyphs' boxes in page space. */
        double[] quads(int start, int end) {
            List<double[]> boxes = new ArrayList<>();
            double[] box = null;
            for (int i = start; i < end; i++) {
                TextPosition g = glyphs.get(i);
                if (g == null) continue;
                double x = left + g.getTextMatrix().getTranslateX(), y = bottom + g.getTextMatrix().getTranslateY();
                double w = g.getWidthDirAdj(), h = g.getHeightDir();
                if (box == null || Math.abs(y - box[1]) > h / 2) {
                    box = new double[]{x, y, x + w, y + h};
                    boxes.add(box);
                } else {
                    box[0] = Math.min(box[0], x);
                    box[2] = Math.max(box[2], x + w);
                    box[3] = Math.max(box[3], y + h);
                }
            }
            double[] quads = new double[boxes.size() * 8];
            for (int i = 0; i < boxes.size(); i++) {
                double[] b = boxes.get(i);
                double[] q = {b[0], b[1], b[2], b[1], b[2], b[3], b[0], b[3]};
                System.arraycopy(q, 0, quads, i * 8, 8);
            }
            return quads;
        }
    }
}
