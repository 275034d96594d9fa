/*
 * Wraps one JSON item, keyed by its required key string; toJson returns the very object it was
 * parsed from.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One item of a ListRequest, named by its key.
final class ConfigItem {
    private static final String KEY = "key";
    private final String key;
    private final JSONObject json;

    private ConfigItem(String key, JSONObject json) {
        this.key = key;
        this.json = json;
    }

    static ConfigItem fromJson(JSONObject json) throws JSONException {
        // An item without a key string throws JSONException.
        return new ConfigItem(json.getString(KEY), json);
    }

    String getKey() {
        return key;
    }

    JSONObject toJson() {
        return json;
    }
}
