/*
 * Immutable client state, in which each with-method returns a new instance. toJson and fromJson
 * round-trip the state through a JSON object. The config is written only when the load request is
 * an ExperimentsConfig, so any other request is dropped on save and reads back as null.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persisted client state: the applied configuration, when it was stored, the forced variant ids and the user id. */
public final class ClientState {
    private final Long id;
    private final LoadRequest loadRequest;
    private final Set<Long> storedActiveIds;
    private final String userId;

    ClientState(Long id, LoadRequest loadRequest, Set<Long> storedActiveIds, String userId) {
        this.id = id;
        this.loadRequest = loadRequest;
        // The set is copied into an unmodifiable set, so later changes to the caller's set do not
        // reach this state; a null set throws here.
        this.storedActiveIds = Collections.unmodifiableSet(new HashSet<>(storedActiveIds));
        this.userId = userId;
    }

    /** Time the configuration was stored. */
    public Long getId() {
        return id;
    }

    public LoadRequest getLoadRequest() {
        return loadRequest;
    }

    public Set<Long> getStoredActiveIds() {
        // Returns a fresh mutable copy, so callers cannot change the stored ids.
        return new HashSet<>(storedActiveIds);
    }

    public String getUserId() {
        return userId;
    }

    public ClientState withStoredActiveIds(Set<Long> ids) {
        return new ClientState(id, loadRequest, ids, userId);
    }

    public ClientState withUserId(String newUserId) {
        return new ClientState(id, loadRequest, storedActiveIds, newUserId);
    }

    /**
     * Replacing the load request also stamps the storage time as the new id; the other
     * with-methods keep the old id.
     */
    ClientState withLoadRequest(LoadRequest request, long storedAt) {
        return new ClientState(storedAt, request, storedActiveIds, userId);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null id or userId leaves its key out, because JSONObject.put with null removes the
        // key; fromJson then reads both back as null.
        json.put("id", id);
        json.put("userId", userId);
        json.put("activeIds", new JSONArray(storedActiveIds));
        if (loadRequest instanceof ExperimentsConfig) {
            json.put("config", ((ExperimentsConfig) loadRequest).toJson());
        }
        return json;
    }

    static ClientState fromJson(JSONObject json, ApptimizeRuntime runtime) throws JSONException, ConfigException {
        Set<Long> ids = new HashSet<>();
        JSONArray array = json.optJSONArray("activeIds");
        // A missing activeIds array yields an empty set rather than an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        JSONObject config = json.optJSONObject("config");
        LoadRequest request = config == null ? null : ExperimentsConfig.fromJson(config, runtime);
        // The has-checks turn absent keys into null instead of throwing; a ConfigException from
        // parsing the config propagates to the caller.
        Long id = json.has("id") ? Long.valueOf(json.getLong("id")) : null;
        return new ClientState(id, request, ids, json.has("userId") ? json.getString("userId") : null);
    }
}
