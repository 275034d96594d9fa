/*
 * Immutable record of a participated variant id with its cycle and phase, serialised as a JSON
 * object or as an array of them.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One participation: the variant a user took part in, with its cycle and phase. */
class Participation {
    private final long variantId;
    private final int cycle;
    private final int phase;

    Participation(long variantId, int cycle, int phase) {
        this.variantId = variantId;
        this.cycle = cycle;
        this.phase = phase;
    }

    long getVariantId() {
        return variantId;
    }

    int getCycle() {
        return cycle;
    }

    int getPhase() {
        return phase;
    }

    JSONObject toJson() {
        try {
            // A JSONException here is rethrown unchecked, so callers never handle it.
            return new JSONObject().put("variant", variantId).put("cycle", cycle).put("phase", phase);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps list order, one object per participation. An empty list yields an empty array.
     */
    static JSONArray toJsonArray(List<Participation> items) {
        JSONArray array = new JSONArray();
        for (Participation item : items) {
            array.put(item.toJson());
        }
        return array;
    }
}
