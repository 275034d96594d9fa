/*
 * Event builder with code 2 and type "event" that stores a name and, only when they are non-null,
 * properties as a JSONObject; both setters return this for chaining.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/** A named event with properties. */
final class EventRequest extends EventBuilder {
    private EventRequest() {
        super(2, "event");
    }

    static EventRequest create() {
        return new EventRequest();
    }

    EventRequest name(String name) {
        fields.put("name", name);
        return this;
    }

    EventRequest properties(Map<String, Object> properties) {
        if (properties != null) {
            fields.put("properties", new JSONObject(properties));
        }
        return this;
    }
}
