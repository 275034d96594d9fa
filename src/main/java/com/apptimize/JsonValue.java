package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A value that can be written as JSON. */
public abstract class JsonValue {
    public abstract JSONObject toJson() throws JSONException;
}
