package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Parses a string into the value it spells: boolean, number, JSON object/array, else the string itself.
final class ValueParser {
    static Object parse(String text) {
        String s = text.trim();
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        try {
            if (s.startsWith("{")) {
                return new JSONObject(s);
            }
            if (s.startsWith("[")) {
                return new JSONArray(s);
            }
        } catch (JSONException e) {
            return text;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            // not an integer
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
