/*
 * A stored named value with its type and the id of the variant that set it, built only through
 * fromJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A stored named value and the variant that set it.
final class ConfigEntry {
    final String name;
    final VariantRef variant;
    final String type;
    final Object value;

    private ConfigEntry(String name, VariantRef variant, String type, Object value) {
        this.name = name;
        this.variant = variant;
        this.type = type;
        this.value = value;
    }

    static ConfigEntry fromJson(JSONObject json) throws JSONException {
        // isNull is true both for an absent key and for JSON null, so either case gives a plain
        // null instead of the JSONObject.NULL sentinel.
        Object value = json.isNull("value") ? null : json.get("value");
        // name and variantId are required and throw JSONException when absent; a missing type
        // becomes an empty string.
        return new ConfigEntry(json.getString("name"), new VariantRef(json.getLong("variantId")),
                json.optString("type"), value);
    }

    static final class VariantRef {
        private final long id;

        VariantRef(long id) {
            this.id = id;
        }

        Long getId() {
            return id;
        }
    }
}
