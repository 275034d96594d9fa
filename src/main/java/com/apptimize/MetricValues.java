/*
 * Named numeric metrics, kept in insertion order, that can be added to or overwritten and
 * round-tripped through JSON; every instance method locks the object.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Named metric values of one state container.
public class MetricValues {
    private final Map<String, Double> values = new LinkedHashMap<String, Double>();

    public MetricValues() {
    }

    /**
     * A first call stores the value itself, so addMetric("x", 2) followed by addMetric("x", 3)
     * leaves 5.
     */
    public synchronized void addMetric(String name, double value) {
        Double current = values.get(name);
        values.put(name, current == null ? value : current + value);
    }

    /**
     * Replaces any running total.
     */
    public synchronized void setMetric(String name, double value) {
        values.put(name, value);
    }

    synchronized void clear() {
        values.clear();
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Double> e : values.entrySet()) {
            // A NaN or infinite total makes JSONObject.put throw JSONException.
            json.put(e.getKey(), e.getValue().doubleValue());
        }
        return json;
    }

    /**
     * Every key must hold a number, otherwise getDouble throws JSONException; the new object's map
     * is filled directly because nothing else can see it yet.
     */
    static MetricValues fromJson(JSONObject json) throws JSONException {
        MetricValues metrics = new MetricValues();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            metrics.values.put(key, json.getDouble(key));
        }
        return metrics;
    }
}
