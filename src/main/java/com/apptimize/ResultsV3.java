/*
 * Immutable versioned state holding containers keyed by action id plus a separate ordered list,
 * with released containers dropped from both at construction. serialize writes both as arrays of
 * id, name and metrics objects. parse rebuilds the containers from those arrays, and an order
 * entry whose id is in the map reuses that map instance, so the map and the list share objects.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Versioned application state: containers by action id, the ordered container list, and the version.
public class ResultsV3 {
    private static final String VERSION = "version";
    private static final String CONTAINERS = "containers";
    private static final String ORDER = "order";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String METRICS = "metrics";
    /**
     * The LinkedHashMap keeps insertion order, so serialize writes containers in the order they
     * were given.
     */
    private final Map<Long, ActionPlayContainer> containers;
    private final List<ActionPlayContainer> list;
    private final long version;

    /**
     * The empty state: no containers, version 0.
     */
    public ResultsV3() {
        this(Collections.<Long, ActionPlayContainer>emptyMap(), Collections.<ActionPlayContainer>emptyList(), 0);
    }

    /**
     * Both inputs are copied into new collections, so later changes by the caller do not show
     * here; a container released after construction stays.
     */
    public ResultsV3(Map<Long, ActionPlayContainer> containers, List<ActionPlayContainer> list, long version) {
        Map<Long, ActionPlayContainer> kept = new LinkedHashMap<Long, ActionPlayContainer>();
        for (Map.Entry<Long, ActionPlayContainer> e : containers.entrySet()) {
            if (!e.getValue().isReleased()) {
                kept.put(e.getKey(), e.getValue());
            }
        }
        List<ActionPlayContainer> keptList = new ArrayList<ActionPlayContainer>();
        for (ActionPlayContainer c : list) {
            if (!c.isReleased()) {
                keptList.add(c);
            }
        }
        this.containers = Collections.unmodifiableMap(kept);
        this.list = Collections.unmodifiableList(keptList);
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    public Map<Long, ActionPlayContainer> getContainerMap() {
        return containers;
    }

    public List<ActionPlayContainer> getContainerList() {
        return list;
    }

    public JSONObject serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(VERSION, version);
        JSONArray all = new JSONArray();
        for (ActionPlayContainer c : containers.values()) {
            all.put(toJson(c));
        }
        json.put(CONTAINERS, all);
        JSONArray order = new JSONArray();
        // The order list is written in full with its own copies, so a container in both appears
        // twice in the JSON.
        for (ActionPlayContainer c : list) {
            order.put(toJson(c));
        }
        json.put(ORDER, order);
        return json;
    }

    public static ResultsV3 parse(JSONObject json, ApptimizeRuntime runtime) throws JSONException {
        Map<Long, ActionPlayContainer> containers = new LinkedHashMap<Long, ActionPlayContainer>();
        JSONArray all = json.getJSONArray(CONTAINERS);
        for (int i = 0; i < all.length(); i++) {
            ActionPlayContainer c = fromJson(all.getJSONObject(i));
            // With duplicate ids, the later entry replaces the earlier one in the map.
            containers.put(c.action.getId(), c);
        }
        List<ActionPlayContainer> list = new ArrayList<ActionPlayContainer>();
        JSONArray order = json.getJSONArray(ORDER);
        for (int i = 0; i < order.length(); i++) {
            ActionPlayContainer c = fromJson(order.getJSONObject(i));
            // Example: containers [7], order [7, 9]; order entry 7 resolves to the map's instance,
            // while 9 is not in the map and keeps its freshly parsed container, which lives only
            // in the list.
            ActionPlayContainer known = containers.get(c.action.getId());
            list.add(known != null ? known : c);
        }
        // getLong and the getJSONArray calls above throw JSONException when version, containers or
        // order is missing.
        return new ResultsV3(containers, list, json.getLong(VERSION));
    }

    private static JSONObject toJson(ActionPlayContainer c) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, c.action.getId());
        json.put(NAME, c.action.getName());
        json.put(METRICS, c.metrics.toJson());
        return json;
    }

    // Variables are not part of the stored state; a restored action carries none.
    private static ActionPlayContainer fromJson(JSONObject json) throws JSONException {
        // Only the id, name and metrics survive a round trip; the action's other fields come back
        // as these fixed values, and a missing name becomes null.
        V3Action action = new V3Action(ActionSource.DEFAULT, ActionTargeting.DEFAULT, json.getLong(ID), null,
                json.optString(NAME, null), null, new ArrayList<BuildVariable>(), null, 1, 1);
        return new ActionPlayContainer(action, MetricValues.fromJson(json.getJSONObject(METRICS)));
    }
}
