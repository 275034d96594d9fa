/*
 * Reads and writes the targeting conditions kept under a rule's "variants" key.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The variant rules of a TargetingRule.
final class ItemList {
    private static final String KEY = "variants";
    private final List<TargetingCondition> items;

    private ItemList(List<TargetingCondition> items) {
        this.items = items;
    }

    /**
     * The runtime argument is not used here; a missing or non-array "variants" entry passes null
     * to listFromJson.
     */
    static ItemList fromJson(JSONObject json, ApptimizeRuntime runtime) throws JSONException {
        return new ItemList(TargetingCondition.listFromJson(json.optJSONArray(KEY)));
    }

    /**
     * Writes into the caller's object and replaces any "variants" entry already there.
     */
    void toJson(JSONObject target) throws JSONException {
        target.put(KEY, TargetingCondition.listToJson(items));
    }

    List<TargetingCondition> getItems() {
        return items;
    }
}
