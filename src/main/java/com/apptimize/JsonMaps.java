/*
 * Converts org.json trees to plain Java maps and lists and back, recursing through nested objects
 * and arrays; JSONObject.NULL and Java null stand in for each other. valuesEqual compares two JSON
 * values structurally through that same conversion.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Conversions between JSON and plain maps/lists.
final class JsonMaps {
    /**
     * Builds a LinkedHashMap keyed by String; the cast to Map<K, V> is unchecked, so the caller's
     * K and V must fit what is stored.
     */
    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> toMap(JSONObject json) {
        Map<Object, Object> map = new LinkedHashMap<Object, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toPlain(json.opt(key)));
        }
        return (Map<K, V>) map;
    }

    static JSONObject toJson(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Keys go through String.valueOf, so a null key becomes "null", and 1 and "1" land on
            // the same key.
            json.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
        }
        return json;
    }

    static boolean valuesEqual(Object a, Object b) throws JSONException {
        Object x = toPlain(a);
        Object y = toPlain(b);
        // Only top-level numbers are compared as doubles, so 1 equals 1.0, but inside lists or
        // maps equals is used and [1] differs from [1.0].
        if (x instanceof Number && y instanceof Number) {
            return ((Number) x).doubleValue() == ((Number) y).doubleValue();
        }
        return x == null ? y == null : x.equals(y);
    }

    private static Object toPlain(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toPlain(array.opt(i)));
            }
            return list;
        }
        // Strings, numbers and booleans are returned as they are.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJson((Map<?, ?>) value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // Null becomes JSONObject.NULL because JSONObject.put with a null value removes the key
        // instead of storing it.
        return value == null ? JSONObject.NULL : value;
    }
}
