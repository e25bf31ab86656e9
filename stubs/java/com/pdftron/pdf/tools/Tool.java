// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf.tools;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.ColorPt;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.QuadPoint;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.Highlight;
import com.pdftron.sdf.Obj;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A tool of the tool manager, by mode. Its actions: "highlight" turns the view's text selection
 * into a highlight annotation; "update_color" recolours and "delete" removes the selected annotation.
 * The colour is the one stored in the tools' preferences. A highlight's dictionary carries its quads
 * (comma-separated), its colour (RRGGBB) and its text (sel).
 */
public class Tool implements ToolManager.Tool {
    public static final int PAN = 1;
    public static final int TEXT_SELECT = 10;
    public static final int ANNOT_EDIT_TEXT_MARKUP = 22;
    private static final String PREFS = "com_pdftron_pdfnet_pdfviewctrl_prefs_file";
    private static final String HIGHLIGHT_COLOR = "annotation_creation_highlight_color";

    public boolean mJustSwitchedFromAnotherTool;
    private final ToolManager mManager;
    private final int mMode;
    private Annot mAnnot;
    private int mAnnotPage;

    public Tool(ToolManager manager, int mode) {
        mManager = manager;
        mMode = mode;
    }

    @Override public int getMode() {
        return mMode;
    }

    /** Selects the annotation on the 1-based page for the tool's actions. */
    @Override public void setAnnot(Annot annot, int page) {
        mAnnot = annot;
        mAnnotPage = page;
    }

    @Override public void executeToolAction(int mode, String action) {
        try {
            switch (action) {
                case "highlight":
                    highlightSelection();
                    break;
                case "update_color":
                    if (mAnnot != null) recolour();
                    break;
                case "delete":
                    if (mAnnot != null) delete();
                    break;
            }
        } catch (PDFNetException e) {
            Log.w("Tool", "Tool action failed: " + action, e);
        }
    }

    private void highlightSelection() throws PDFNetException {
        PDFViewCtrl view = mManager.mView;
        int page = view.getSelectionBeginPage();
        PDFViewCtrl.Selection selection = view.getSelection(page);
        double[] q = selection.getQuads();
        if (q.length < 8) return;
        double left = q[0], bottom = q[1], right = q[0], top = q[1];
        for (int i = 0; i < q.length; i += 2) {
            left = Math.min(left, q[i]);
            right = Math.max(right, q[i]);
            bottom = Math.min(bottom, q[i + 1]);
            top = Math.max(top, q[i + 1]);
        }
        PDFDoc doc = view.getDoc();
        Highlight highlight = Highlight.create(doc, new Rect(left, bottom, right, top));
        for (int i = 0; i + 8 <= q.length; i += 8) {
            highlight.setQuadPoint(i / 8, new QuadPoint(new Point(q[i], q[i + 1]), new Point(q[i + 2], q[i + 3]),
                    new Point(q[i + 4], q[i + 5]), new Point(q[i + 6], q[i + 7])));
        }
        int color = color();
        highlight.setColor(colorPt(color), 3);
        Obj dict = highlight.getSDFObj();
        dict.putName("quads", Arrays.stream(q).mapToObj(Double::toString).collect(Collectors.joining(",")));
        dict.putName("color", String.format("%06X", color & 0xFFFFFF));
        dict.putName("sel", selection.getAsUnicode());
        highlight.refreshAppearance();
        doc.getPage(page).annotPushBack(highlight);
        view.update(highlight, page);
        if (mManager.mAnnotationListener != null) mManager.mAnnotationListener.annotationAdded(highlight, page);
        mManager.deselectAll();
    }

    private void recolour() throws PDFNetException {
        int color = color();
        mAnnot.setColor(colorPt(color), 3);
        mAnnot.getSDFObj().putName("color", String.format("%06X", color & 0xFFFFFF));
        mAnnot.refreshAppearance();
        mManager.mView.update(mAnnot, mAnnotPage);
        if (mManager.mAnnotationListener != null) mManager.mAnnotationListener.annotationModified(mAnnot, mAnnotPage);
    }

    private void delete() throws PDFNetException {
        Annot annot = mAnnot;
        int page = mAnnotPage;
        ToolManager.AnnotationModificationListener listener = mManager.mAnnotationListener;
        if (listener != null) listener.annotationPreRemove(annot, page);
        mManager.mView.getDoc().getPage(page).annotRemove(annot);
        mManager.mView.update(annot, page);
        if (listener != null) listener.annotationRemoved(annot, page);
        mManager.deselectAll();
    }

    /** The highlight colour the app stored for the tools, yellow when none is stored. */
    private int color() {
        SharedPreferences prefs = mManager.mView.getContext().getSharedPreferences(PREFS, 0);
        return prefs.getInt(HIGHLIGHT_COLOR, Color.YELLOW);
    }

    private static ColorPt colorPt(int color) {
        return new ColorPt(Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0, 1);
    }
}
