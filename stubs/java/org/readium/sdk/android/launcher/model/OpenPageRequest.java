package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Readium launcher's OpenPageRequest (not served): where the renderer opens the
 * book, a spine item and optionally an element CFI within it.
 */
public class OpenPageRequest {
    private final String idref;
    private final String elementCfi;

    private OpenPageRequest(String idref, String elementCfi) {
        this.idref = idref;
        this.elementCfi = elementCfi;
    }

    public static OpenPageRequest fromIdref(String idref) {
        return new OpenPageRequest(idref, null);
    }

    /**
     * Reads a position the renderer reported ({"idref", "contentCFI"}); throws when there is no
     * idref.
     */
    public static OpenPageRequest fromJSON(String data) throws JSONException {
        JSONObject json = new JSONObject(data);

        return new OpenPageRequest(json.getString("idref"), json.optString("contentCFI", null));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("idref", idref);
        json.putOpt("elementCfi", elementCfi);

        return json;
    }

    @Override
    public String toString() {
        return "OpenPageRequest[idref=" + idref + ", elementCfi=" + elementCfi + "]";
    }
}
