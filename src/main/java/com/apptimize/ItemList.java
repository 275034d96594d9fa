package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The variant rules of a TargetingRule.
final class ItemList {
    private static final String KEY = "variants";
    private final List<Rule2> items;

    private ItemList(List<Rule2> items) {
        this.items = items;
    }

    static ItemList fromJson(JSONObject json, ApptimizeRuntime runtime) throws JSONException {
        return new ItemList(Rule2.listFromJson(json.optJSONArray(KEY)));
    }

    void toJson(JSONObject target) throws JSONException {
        target.put(KEY, Rule2.listToJson(items));
    }

    List<Rule2> getItems() {
        return items;
    }
}
