/*
 * Frozen copy of an EventBuilder: the constructor copies code, type, sequence, the four time
 * stamps and both maps into unmodifiable maps. toJson gives the form that is stored and uploaded,
 * and getSession gives a smaller entry for session history. The static read helpers take sequence,
 * time and state back out of a stored JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A built event: what is queued, stored and uploaded. */
class EventItem {
    // Switches read by several classes; they stay false.
    static boolean single, flag, branchFlag, checkConfig, enabled;

    private static final String TYPE = "type", CODE = "code", SEQUENCE = "sequence", TIME = "time",
            WALL_CLOCK = "wallClock", ELAPSED = "elapsed", BOOT_TIME = "bootTime", STATE = "state";

    final long sequence;
    private final int code;
    private final String type;
    private final long time, wallClock, elapsed, bootTime;
    private final Map<String, Object> state;
    private final Map<String, Object> fields;

    EventItem(EventBuilder builder) {
        this.code = builder.code;
        this.type = builder.type;
        this.sequence = builder.sequence;
        // time is the builder's adjusted time, but getSession writes wallClock under the same
        // "time" key, so the two forms can show different values.
        this.time = builder.adjustedTime;
        this.wallClock = builder.wallClock;
        this.elapsed = builder.elapsed;
        this.bootTime = builder.bootTime;
        // State is copied into a HashMap, so unlike fields it keeps no order.
        this.state = Collections.unmodifiableMap(new HashMap<String, Object>(builder.parameters));
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(builder.fields));
    }

    int getCode() {
        return code;
    }

    String getType() {
        return type;
    }

    Map<String, Object> getState() {
        return state;
    }

    /** The entry of this event in the session history. */
    Map<String, Object> getSession() {
        Map<String, Object> entry = new LinkedHashMap<String, Object>(fields);
        // Fixed keys are put after the copied fields, so a field named "type", "sequence" or
        // "time" is replaced.
        entry.put(TYPE, type);
        entry.put(SEQUENCE, sequence);
        entry.put(TIME, wallClock);
        return Collections.unmodifiableMap(entry);
    }

    /** The stored and uploaded form. */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                json.put(field.getKey(), field.getValue());
            }
            // The fixed keys are written after the fields, so they overwrite any field with the
            // same name.
            json.put(TYPE, type).put(CODE, code).put(SEQUENCE, sequence).put(TIME, time)
                    .put(WALL_CLOCK, wallClock).put(ELAPSED, elapsed).put(BOOT_TIME, bootTime)
                    .put(STATE, new JSONObject(state));
        } catch (JSONException e) {
            // A JSONException, for example from a NaN double, surfaces as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    static long readSequence(JSONObject json) throws JSONException {
        return json.getLong(SEQUENCE);
    }

    static long readTime(JSONObject json) throws JSONException {
        return json.getLong(TIME);
    }

    static Map<String, Object> readState(JSONObject json) throws JSONException {
        // Throws JSONException when the stored object has no state object.
        return JsonMaps.toMap(json.getJSONObject(STATE));
    }
}
