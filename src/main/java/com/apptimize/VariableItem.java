package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// JSON of one registered variable for the preview socket.
final class VariableItem extends JSONObject {
    VariableItem(PreviewClient owner, ApptimizeVar variable, String name, Object value) throws JSONException {
        put("name", name);
        put("value", JSONObject.wrap(value));
    }
}
