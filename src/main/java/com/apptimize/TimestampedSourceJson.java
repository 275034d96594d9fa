package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// JSON of one timestamped source for the preview socket: its time, events and pending events.
final class TimestampedSourceJson extends JSONObject {
    TimestampedSourceJson(PreviewClient owner, Long timestamp, TimestampedJsonSource source, EvalContext context)
            throws JSONException {
        put("timestamp", timestamp);
        put("events", source.getEventsJson(context));
        put("pending", source.getPendingJson(context));
    }
}
