package org.readium.sdk.android.launcher.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Readium launcher's PaginationInfo (not served): the pages the renderer reports
 * open ({"openPages": [{"spineItemIndex", "idref"}]}).
 */
public class PaginationInfo {
    private final List<Page> openPages = new ArrayList<>();

    public static PaginationInfo fromJson(String data) throws JSONException {
        PaginationInfo info = new PaginationInfo();
        JSONArray pages = new JSONObject(data).getJSONArray("openPages");

        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);

            info.openPages.add(new Page(page.getInt("spineItemIndex"), page.getString("idref")));
        }

        return info;
    }

    public List<Page> getOpenPages() {
        return openPages;
    }
}
