/*
 * Wraps a JSONObject as a JsonSource and returns that same instance from getJson; the marker
 * constructor ignores its marker.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonResult extends JsonSource {
    private JSONObject json;

    private JsonResult(final JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject getJson() {
        return this.json;
    }

    JsonResult(final JSONObject jsonObject, final AccessMarker marker) {
        this(jsonObject);
    }
}
