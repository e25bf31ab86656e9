package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.epub.readium.model.Package;

/**
 * Stand-in for the Readium launcher's ReadiumJSApi (not served): turns each reader command into a
 * "javascript:" call on the renderer page (stubs/assets/readium-shared-js), handed to the loader.
 */
public class ReadiumJSApi {
    public interface JSLoader {
        void loadJS(String javascript);
    }

    private final JSLoader jsLoader;

    public ReadiumJSApi(JSLoader jsLoader) {
        this.jsLoader = jsLoader;
    }

    public void openBook(Package pckg, ViewerSettings viewerSettings, OpenPageRequest openPageRequest) {
        try {
            JSONObject data = new JSONObject();

            data.put("package", pckg.toJSON());
            data.put("settings", viewerSettings.toJSON());
            data.put("openPageRequest", openPageRequest.toJSON());
            loadJS("ReadiumSDK.reader.openBook(" + data + ");");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void openPageLeft() {
        loadJS("ReadiumSDK.reader.openPageLeft();");
    }

    public void openPageRight() {
        loadJS("ReadiumSDK.reader.openPageRight();");
    }

    /// The page answers with LauncherUI.getBookmarkData(json).
    public void bookmarkCurrentPage() {
        loadJS("window.LauncherUI.getBookmarkData(ReadiumSDK.reader.bookmarkCurrentPage());");
    }

    public void openSpineItemPage(String idref, int page) {
        loadJS("ReadiumSDK.reader.openSpineItemPage(" + JSONObject.quote(idref) + ", " + page + ");");
    }

    public void openSpineItemElementCfi(String idref, String cfi) {
        loadJS("ReadiumSDK.reader.openSpineItemElementCfi(" + JSONObject.quote(idref) + ", " + JSONObject.quote(cfi) + ");");
    }

    public void previousMediaOverlay() {
        loadJS("ReadiumSDK.reader.previousMediaOverlay();");
    }

    public void toggleMediaOverlay() {
        loadJS("ReadiumSDK.reader.toggleMediaOverlay();");
    }

    public void nextMediaOverlay() {
        loadJS("ReadiumSDK.reader.nextMediaOverlay();");
    }

    private void loadJS(String javascript) {
        jsLoader.loadJS("javascript:(function(){ " + javascript + " })()");
    }
}
