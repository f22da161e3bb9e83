/*
 * Parses one DLC's JSON into its id, base url and the relative names of its files, kept in their
 * listed order.
 */
package com.lantatra.dlc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One DLC: its files, named relative to the base address url.
 */
public class DLCData {

    public final String id;
    public final String url;
    public final List<String> files = new ArrayList<>();

    private DLCData(String id, String url) {
        this.id = id;
        this.url = url;
    }

    /** From one DLC's JSON: {"id": "...", "url": "...", "files": ["relative/name", ...]}. */
    public static DLCData deserialize(String serialized) throws JSONException {
        JSONObject source = new JSONObject(serialized);
        // getString and getJSONArray throw JSONException when id, url or files is missing.
        DLCData dlc = new DLCData(source.getString("id"), source.getString("url"));
        JSONArray files = source.getJSONArray("files");
        for (int i = 0; i < files.length(); i++)
            dlc.files.add(files.getString(i));
        return dlc;
    }
}
