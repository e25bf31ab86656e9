// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

import android.content.Context;

import com.pdftron.common.PDFNetException;

import java.io.IOException;

/** SDK set-up. There is no renderer and no native cache here, so the cache and colour settings have nothing to act on. */
public class PDFNet {
    public static final int e_lcms = 1;

    public static void setViewerCache(int maxCacheBytes, boolean onDisk) {
    }

    public static void setDefaultDiskCachingEnabled(boolean enabled) {
    }

    public static void setColorManagement(int mode) {
    }

    /** Checks that the SDK's resource file is packaged; the documents themselves are read by PDFBox. */
    public static void initialize(Context context, int resourceId, String licenceKey) throws PDFNetException {
        // The licence key is ignored, while PDFTron uses it.
        try {
            context.getResources().openRawResource(resourceId).close();
        } catch (IOException | RuntimeException e) {
            throw new PDFNetException(e);
        }
    }
}
