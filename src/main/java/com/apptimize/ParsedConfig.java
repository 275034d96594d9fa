/*
 * Wraps the load request read from stored configuration JSON. fromJson delegates to
 * ListRequest.fromJson, lets its JSONException propagate and does not use the runtime argument.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// The request part of a stored configuration.
final class ParsedConfig {
    private final LoadRequest request;

    private ParsedConfig(LoadRequest request) {
        this.request = request;
    }

    static ParsedConfig fromJson(JSONObject json, ApptimizeRuntime runtime) throws JSONException {
        return new ParsedConfig(ListRequest.fromJson(json));
    }

    LoadRequest getRequest() {
        return request;
    }
}
