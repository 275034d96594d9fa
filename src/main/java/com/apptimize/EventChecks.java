/*
 * Walks every field value of an EventBuilder, descending into JSONObject and JSONArray values at
 * any depth. It throws IllegalArgumentException at the first Double or Float that is NaN or
 * infinite.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rejects events whose own values could not be written as JSON (NaN or infinite numbers). */
final class EventChecks {
    private EventChecks() {
    }

    static void validate(EventBuilder event) {
        // Only fields are walked; the builder's parameters are not checked.
        for (Object value : event.fields.values()) {
            check(value);
        }
    }

    private static void check(Object value) {
        // Only Double and Float are tested, because other Number types cannot hold NaN or
        // infinity; a Float NaN stays NaN when widened to double.
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException("Event value must be a finite number: " + value);
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                check(object.opt(keys.next()));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                check(array.opt(i));
            }
        }
    }
}
