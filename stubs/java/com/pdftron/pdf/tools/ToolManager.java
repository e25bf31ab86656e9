// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf.tools;

import android.view.MotionEvent;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.PDFViewCtrl;

/**
 * Holds the current tool of a view (pan, text selection, or a selected highlight) and tells the
 * listeners of tool changes and of the annotations the tools add, change and remove.
 */
public class ToolManager {
    public interface Tool {
        int getMode();

        void executeToolAction(int mode, String action);

        void setAnnot(Annot annot, int page);
    }

    public interface ToolChangedListener {
        void toolChanged(Tool newTool, Tool oldTool);
    }

    public interface AnnotationModificationListener {
        void annotationAdded(Annot annot, int page);

        void annotationModified(Annot annot, int page);

        void annotationPreRemove(Annot annot, int page);

        void annotationRemoved(Annot annot, int page);
    }

    /** Sees the view's gestures before the tools; true consumes the gesture. Here only taps are passed on. */
    public interface PreToolManagerListener {
        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onLongPress(MotionEvent e);

        boolean onMove(MotionEvent e1, MotionEvent e2, float x, float y);

        boolean onUp(MotionEvent e, int priorEventMode);

        boolean onScaleBegin(float x, float y);

        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    final PDFViewCtrl mView;
    private Tool mTool;
    private ToolChangedListener mToolChangedListener;
    AnnotationModificationListener mAnnotationListener;
    private PreToolManagerListener mPreListener;

    public ToolManager(PDFViewCtrl view) {
        mView = view;
        mTool = new com.pdftron.pdf.tools.Tool(this, com.pdftron.pdf.tools.Tool.PAN);
    }

    /** There is no built-in toolbar in this stand-in. */
    public void setBuiltInPanModeToolbarEnable(boolean enabled) {
    }

    public void setToolChangedListener(ToolChangedListener listener) {
        mToolChangedListener = listener;
    }

    public void setAnnotationModificationListener(AnnotationModificationListener listener) {
        mAnnotationListener = listener;
    }

    public void setPreToolManagerListener(PreToolManagerListener listener) {
        mPreListener = listener;
    }

    public Tool getTool() {
        return mTool;
    }

    public void setTool(Tool tool) {
        Tool old = mTool;
        mTool = tool;
        if (tool instanceof com.pdftron.pdf.tools.Tool)
            ((com.pdftron.pdf.tools.Tool) tool).mJustSwitchedFromAnotherTool = old.getMode() != tool.getMode();
        if (mToolChangedListener != null) mToolChangedListener.toolChanged(tool, old);
    }

    /** Drops the text selection and any selected annotation, back to panning. */
    public void deselectAll() {
        mView.clearSelection();
        if (mTool.getMode() != com.pdftron.pdf.tools.Tool.PAN)
            setTool(new com.pdftron.pdf.tools.Tool(this, com.pdftron.pdf.tools.Tool.PAN));
    }

    /**
     * A tap on the view: the pre-listener sees it first; unless it consumes it, a tap on a highlight
     * selects that highlight (mode 22) and a tap elsewhere deselects all.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mPreListener != null && mPreListener.onSingleTapConfirmed(e)) return true;
        try {
            Annot annot = mView.getAnnotationAt((int) e.getX(), (int) e.getY());
            if (annot != null && annot.getType() == Annot.e_Highlight) {
                com.pdftron.pdf.tools.Tool edit = new com.pdftron.pdf.tools.Tool(this, com.pdftron.pdf.tools.Tool.ANNOT_EDIT_TEXT_MARKUP);
                edit.setAnnot(annot, mView.getCurrentPage());
                setTool(edit);
                return true;
            }
        } catch (PDFNetException ignored) {
            // no document shown: nothing to select
        }
        deselectAll();
        return false;
    }
}
