// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.tools.Tool;
import com.pdftron.pdf.tools.ToolManager;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * The document view, without a renderer: it keeps the document, the current page (1-based) and a
 * text selection, and draws the current page as a blank sheet fitted to the
 * view with its number. A tap (touch down and up in place) goes to the tool manager.
 */
public class PDFViewCtrl extends View {
    private PDFDoc mDoc;
    private int mPageCount;
    private int mCurrentPage;
    private int mBackground = Color.GRAY;
    private ToolManager mToolManager;
    private Selection mSelection;
    private float mDownX;
    private float mDownY;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Selected text on one page, with its quads in page space. */
    public static class Selection {
        private final int page;
        private final double[] quads;
        private final String text;

        Selection(int page, double[] quads, String text) {
            this.page = page;
            this.quads = quads;
            this.text = text;
        }

        public String getAsUnicode() {
            return text;
        }

        public double[] getQuads() {
            return quads.clone();
        }
    }

    // Rendering settings: there is nothing rendered for them to change.
    public void setRenderedContentCacheSize(long megabytes) {
    }

    public void setZoomLimits(int mode, double min, double max) {
    }

    public void setProgressiveRendering(boolean enabled) {
    }

    public void setImageSmoothing(boolean enabled) {
    }

    public void setHighlightFields(boolean enabled) {
    }

    public void setCaching(boolean enabled) {
    }

    public void setPageViewMode(int mode) {
    }

    public void setPageRefViewMode(int mode) {
    }

    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        // The transparent flag is ignored, so the background is always drawn opaque.
        mBackground = Color.rgb(r, g, b);
        invalidate();
    }

    /** 1 single page, 3 facing pages: only one page is drawn either way. */
    public void setPagePresentationMode(int mode) {
    }

    public void setToolManager(ToolManager toolManager) {
        mToolManager = toolManager;
    }

    /** Shows the document from its first page. */
    public void setDoc(PDFDoc doc) throws PDFNetException {
        mPageCount = doc.getPageCount();
        mDoc = doc;
        mCurrentPage = mPageCount > 0 ? 1 : 0;
        mSelection = null;
        invalidate();
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    /** Goes to the 1-based page; false, and the page stays, when there is no such page. */
    public boolean setCurrentPage(int page) {
        if (mDoc == null || page < 1 || page > mPageCount) return false;
        mCurrentPage = page;
        invalidate();
        return true;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public boolean gotoNextPage() {
        return setCurrentPage(mCurrentPage + 1);
    }

    public boolean gotoPreviousPage() {
        return setCurrentPage(mCurrentPage - 1);
    }

    /** Runs a GoTo action: goes to its destination's page. Other actions do nothing here. */
    public void executeAction(Action action) throws PDFNetException {
        if (action.getType() == Action.e_GoTo) setCurrentPage(action.getDest().getPage().getIndex());
    }

    /** The topmost annotation of the current page under the view point, or null. */
    public Annot getAnnotationAt(int x, int y) throws PDFNetException {
        if (mDoc == null || mCurrentPage < 1) return null;
        Page page = mDoc.getPage(mCurrentPage);
        double[] f = fit(mCurrentPage);
        double px = f[3] + (x - f[1]) / f[0], py = f[4] - (y - f[2]) / f[0];
        for (int i = page.getNumAnnots() - 1; i >= 0; i--) {
            Annot annot = page.getAnnot(i);
            if (annot.contains(px, py)) return annot;
        }
        return null;
    }

    /** Where a point of the page lies in the view, as {x, y}, while that page is shown. */
    public double[] convPagePtToScreenPt(double x, double y, int page) throws PDFNetException {
        double[] f = fit(page);
        return new double[]{f[1] + (x - f[3]) * f[0], f[2] + (f[4] - y) * f[0]};
    }

    /** The page fitted into the view: {scale, left, top, page box left, page box top}. */
    private double[] fit(int page) throws PDFNetException {
        PDRectangle box = mDoc.getPage(page).page.getCropBox();
        double w = getWidth() > 0 ? getWidth() : box.getWidth(), h = getHeight() > 0 ? getHeight() : box.getHeight();
        double scale = Math.min(w / box.getWidth(), h / box.getHeight());
        return new double[]{scale, (w - box.getWidth() * scale) / 2, (h - box.getHeight() * scale) / 2,
                box.getLowerLeftX(), box.getUpperRightY()};
    }

    /** Selects a search hit's text, as a long press on text does: the tool manager goes to text selection. */
    public boolean selectByHighlights(Highlights highlights) {
        mSelection = new Selection(highlights.page, highlights.quads, highlights.text);
        invalidate();
        if (mToolManager != null) mToolManager.setTool(new Tool(mToolManager, Tool.TEXT_SELECT));
        return true;
    }

    public boolean hasSelection() {
        return mSelection != null;
    }

    /** The selection's part on the page: all of it on its page, nothing on any other. */
    public Selection getSelection(int page) {
        return mSelection != null && mSelection.page == page ? mSelection : new Selection(page, new double[0], "");
    }

    public int getSelectionBeginPage() {
        return mSelection == null ? -1 : mSelection.page;
    }

    public void clearSelection() {
        mSelection = null;
        invalidate();
    }

    /** An annotation changed on the page: redraw. */
    public void update(Annot annot, int page) {
        invalidate();
    }

    /** Locks the document for writing; fails instead of waiting while it is locked for reading. */
    public void docLock(boolean cancelRendering) throws PDFNetException {
        if (mDoc != null) mDoc.lock();
    }

    public void docUnlock() {
        if (mDoc != null) mDoc.unlock();
    }

    // No rendering threads or caches to pause, resume, free or purge.
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    public void purgeMemory() {
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = e.getX();
            mDownY = e.getY();
            return true;
        }
        // Only a tap reaches the tool manager. Scrolling, zooming and long presses do nothing
        // here, while PDFTron's view handles them.
        if (e.getActionMasked() == MotionEvent.ACTION_UP && mToolManager != null
                && Math.hypot(e.getX() - mDownX, e.getY() - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            return mToolManager.onSingleTapConfirmed(e);
        }
        return super.onTouchEvent(e);
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(mBackground);
        if (mDoc == null || mCurrentPage < 1) return;
        try {
            PDRectangle box = mDoc.getPage(mCurrentPage).page.getCropBox();
            double[] topLeft = convPagePtToScreenPt(box.getLowerLeftX(), box.getUpperRightY(), mCurrentPage);
            double[] bottomRight = convPagePtToScreenPt(box.getUpperRightX(), box.getLowerLeftY(), mCurrentPage);
            mPaint.setColor(Color.WHITE);
            canvas.drawRect((float) topLeft[0], (float) topLeft[1], (float) bottomRight[0], (float) bottomRight[1], mPaint);
            mPaint.setColor(Color.DKGRAY);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(24 * getResources().getDisplayMetrics().scaledDensity);
            canvas.drawText(mCurrentPage + " / " + mPageCount, (float) (topLeft[0] + bottomRight[0]) / 2,
                    (float) (topLeft[1] + bottomRight[1]) / 2, mPaint);
        } catch (PDFNetException ignored) {
            // a closed document draws as the background alone
        }
    }
}
