package org.readium.sdk.android.launcher.model;

/**
 * Stand-in for the Readium launcher's Page (not served): one open page of the renderer.
 */
public class Page {
    private final int spineItemIndex;
    private final String idref;

    public Page(int spineItemIndex, String idref) {
        this.spineItemIndex = spineItemIndex;
        this.idref = idref;
    }

    public int getSpineItemIndex() {
        return spineItemIndex;
    }

    public String getIdref() {
        return idref;
    }
}
