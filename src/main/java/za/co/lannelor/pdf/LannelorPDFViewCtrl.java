/*
 * Configures a PDFTron viewer control. init sets the cache, background, zoom, rendering and
 * caching options. updateLayout resets the page view modes and picks the page presentation from
 * the device orientation at the moment it runs, so the layout only reflects the orientation as of
 * its last call.
 */
package za.co.lannelor.pdf;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFViewCtrl;

public class LannelorPDFViewCtrl extends PDFViewCtrl {
    public LannelorPDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() throws PDFNetException {
        //Setup
        long maxMemory = Runtime.getRuntime().maxMemory() / 1048576L;
        // maxMemory is the heap limit in MiB, so a 512 MiB limit gives a 128 MiB budget here.
        setRenderedContentCacheSize((long) (maxMemory * 0.25 ));
        setClientBackgroundColor(0, 0, 0, true);
        setZoomLimits(2, 1.0, 5.0);
        setProgressiveRendering(true);
        setImageSmoothing(false);
        setHighlightFields(false);
        setCaching(false);
    }

    public void updateLayout() throws PDFNetException {
        Configuration config = getResources().getConfiguration();
        int rotation = config.orientation;

        setPageViewMode(0);
        setPageRefViewMode(0);

        // single page in portrait, facing pages otherwise
        int viewMode = rotation == Configuration.ORIENTATION_PORTRAIT ? 1 : 3;
        setPagePresentationMode(viewMode);
    }
}
