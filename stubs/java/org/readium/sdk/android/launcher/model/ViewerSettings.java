package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Readium launcher's ViewerSettings (not served): the reader's display settings
 * as the renderer page reads them.
 */
public class ViewerSettings {
    public enum SyntheticSpreadMode { AUTO, DOUBLE, SINGLE }

    public enum ScrollMode { AUTO, DOCUMENT, CONTINUOUS }

    private final SyntheticSpreadMode syntheticSpreadMode;
    private final ScrollMode scrollMode;
    private final int fontSize;
    private final int columnGap;

    public ViewerSettings(SyntheticSpreadMode syntheticSpreadMode, ScrollMode scrollMode, int fontSize, int columnGap) {
        this.syntheticSpreadMode = syntheticSpreadMode;
        this.scrollMode = scrollMode;
        this.fontSize = fontSize;
        this.columnGap = columnGap;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("syntheticSpread", syntheticSpreadMode.name().toLowerCase());
        json.put("scroll", scrollMode.name().toLowerCase());
        json.put("fontSize", fontSize);
        json.put("columnGap", columnGap);

        return json;
    }
}
