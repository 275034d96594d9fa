/*
 * Base for anything that supplies its data as a JSONObject through getJson.
 */
package com.apptimize;

import org.json.JSONObject;

abstract class JsonSource {
    public abstract JSONObject getJson();
}
