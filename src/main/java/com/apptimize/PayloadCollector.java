/*
 * Accumulates payload objects in one JSONArray, appending each add() in call order.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

/** Gathers frame payloads (see FramePayloadCallback). */
final class PayloadCollector {
    private final JSONArray payloads = new JSONArray();

    void add(JSONObject payload) {
        payloads.put(payload);
    }
}
