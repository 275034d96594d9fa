package com.apptimize;

import org.json.JSONObject;

/** One frame reported to a FrameEventCallback. */
final class FrameEvent {
    private final JSONObject payload;

    FrameEvent(JSONObject payload) {
        this.payload = payload;
    }

    JSONObject getPayload() {
        return payload;
    }
}
