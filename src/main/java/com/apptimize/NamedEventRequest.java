/*
 * Builds a named-event request by filling the fields map inherited from EventBuilder through
 * chained setters that each return the same builder.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/** A named event of a category (metric, system, ...) with properties. */
final class NamedEventRequest extends EventBuilder {
    private NamedEventRequest() {
        super(1, "namedEvent");
    }

    static NamedEventRequest create() {
        return new NamedEventRequest();
    }

    NamedEventRequest name(String name) {
        fields.put("name", name);
        return this;
    }

    NamedEventRequest category(EventType category) {
        fields.put("category", category.getKey());
        return this;
    }

    /**
     * A null map leaves the properties field unset rather than storing an empty object. A given
     * map is wrapped in a JSONObject.
     */
    NamedEventRequest properties(Map<String, Object> properties) {
        if (properties != null) {
            fields.put("properties", new JSONObject(properties));
        }
        return this;
    }
}
