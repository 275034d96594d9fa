/*
 * Builds a load request from stored JSON: the revision, the upload target URLs, and ConfigItems
 * each parsed by ConfigItem.fromJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A stored request made of keyed items.
final class ListRequest extends LoadRequest {
    private final List<ConfigItem> items;

    private ListRequest(int revision, List<String> uploadTargets, List<ConfigItem> items) {
        super(revision, uploadTargets);
        // Wrapped unmodifiable, so callers of getItems cannot add or remove items.
        this.items = Collections.unmodifiableList(items);
    }

    /**
     * A missing "uploadTargets" or "items" array gives an empty list, and a missing "revision"
     * gives 0. A non-object entry in "items" makes getJSONObject throw JSONException, which aborts
     * the whole parse.
     */
    static ListRequest fromJson(JSONObject json) throws JSONException {
        List<String> targets = new ArrayList<String>();
        JSONArray targetArray = json.optJSONArray("uploadTargets");
        // The null check sits in the loop condition, so a missing array ends the loop before its
        // first step.
        for (int i = 0; targetArray != null && i < targetArray.length(); i++) {
            targets.add(targetArray.getString(i));
        }
        List<ConfigItem> items = new ArrayList<ConfigItem>();
        JSONArray itemArray = json.optJSONArray("items");
        for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
            items.add(ConfigItem.fromJson(itemArray.getJSONObject(i)));
        }
        return new ListRequest(json.optInt("revision"), targets, items);
    }

    List<ConfigItem> getItems() {
        return items;
    }
}
