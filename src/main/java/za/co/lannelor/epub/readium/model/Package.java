/*
 * Serializes an epublib Book into a JSON package object holding root URLs, book-wide rendition
 * properties and the spine in reading order. setRootUrls must be called before toJSON for the URLs
 * to be included. toJSON reads the book directly, so it needs an instance made with the Book
 * constructor.
 */
package za.co.lannelor.epub.readium.model;

import android.util.Log;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Metadata;
import nl.siegmann.epublib.domain.RenditionLayout;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Package {
    public static final String TAG = Package.class.getSimpleName();

    private Book book;

    private String _rootUrl;
    private String _rootUrlMO;

    public Package() {
    }

    public Package(Book book) {
        this.book = book;
    }

    public void setRootUrls(String rootUrl, String rootUrlMO) {
        _rootUrl = rootUrl;
        _rootUrlMO = rootUrlMO;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {

            JSONArray spineJSONArray = new JSONArray();
            JSONObject tempJSONObject;

            Spine spine = book.getSpine();
            Metadata metadata = book.getMetadata();

            // Rendition values are read once from the metadata and copied to the package and to
            // every spine item, so all items share the book-wide layout.
            RenditionLayout renditionLayout = new RenditionLayout(metadata);

            jsonObject.put("rootUrl", _rootUrl);

            // The media-overlay root is optional and is written only when set.
            if (_rootUrlMO != null) {
                jsonObject.put("rootUrlMO", _rootUrlMO);
            }

            jsonObject.put("rendition_layout", renditionLayout.getLayout());
            jsonObject.put("rendition_flow", renditionLayout.getFlow());
            jsonObject.put("rendition_orientation", renditionLayout.getOrientation());
            jsonObject.put("rendition_spread", renditionLayout.getSpread());

            for (SpineReference itemRef : spine.getSpineReferences()) {
                Resource resourceRef = itemRef.getResource();
                tempJSONObject = new JSONObject();
                tempJSONObject.put("title", resourceRef.getTitle());
                tempJSONObject.put("idref", resourceRef.getId());
                tempJSONObject.put("href", resourceRef.getHref());
                tempJSONObject.put("media_type", resourceRef.getMediaType().toString());
                // With org.json, putting a null value removes the key, so page_spread is absent
                // from every item.
                tempJSONObject.put("page_spread", null);
                tempJSONObject.put("rendition_layout", renditionLayout.getLayout());
                tempJSONObject.put("rendition_flow", renditionLayout.getFlow());
                tempJSONObject.put("rendition_orientation", renditionLayout.getOrientation());
                tempJSONObject.put("rendition_spread", renditionLayout.getSpread());
                // Written as the string yes or no rather than as a boolean.
                tempJSONObject.put("linear", itemRef.isLinear() ? "yes" : "no");
                tempJSONObject.put("media_overlay_id", "");
                spineJSONArray.put(tempJSONObject);
            }

            JSONObject spineJSONObject = new JSONObject();
            spineJSONObject.put("items", spineJSONArray);
            // The direction is fixed to left-to-right regardless of the book's metadata.
            spineJSONObject.put("direction", "ltr");
            jsonObject.put("spine", spineJSONObject);

            // As with page_spread, the null value leaves media_overlay out of the output.
            jsonObject.put("media_overlay", null);

        } catch (JSONException e) {
            // The partly filled object is still returned, so a failure midway can leave out the
            // spine or later keys.
            Log.e(TAG, "" + e.getMessage(), e);
        }

        return jsonObject;
    }
}
