/*
 * Makes ResultsCollector's attributes persistent. The constructor restores every namespace from
 * one JSON string in the LocalStore, and each change through merge or reset writes all namespaces
 * back under the same key. merge and reset are synchronized and save runs inside them, so each
 * write reflects a whole state. select returns a filtered, read-only snapshot.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attribute store (ExperimentManager's ResultsCollector) as EventUploader reads it: the parameters stamped on each event.
 * Every namespace is kept in the LocalStore's key-value table, so the attributes outlive a restart.
 */
class AttributeStore extends ResultsCollector {
    private static final String TAG = AttributeStore.class.getSimpleName();
    private static final String KEY = "attributes";
    private final LocalStore store;

    AttributeStore(LocalStore store, ApptimizeRuntime env) {
        this.store = store;
        // No saved value means nothing was stored before, so the collector starts empty.
        String saved = ClientStateStore.readKey(store, KEY);
        if (saved == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(saved);
            for (AttributeNamespace scope : AttributeNamespace.values()) {
                JSONObject values = json.optJSONObject(scope.name());
                if (values != null) {
                    // Calls super.merge directly, so restoring does not trigger save and rewrite
                    // what was just read.
                    super.merge(scope, JsonMaps.<String, Object>toMap(values));
                }
            }
        } catch (JSONException e) {
            // Unreadable JSON is logged and loading stops; any namespaces already merged stay.
            ApptimizeLog.error(TAG, "Stored attributes unreadable", e);
        }
    }

    @Override
    public synchronized boolean merge(AttributeNamespace scope, Map<String, Object> values) {
        boolean changed = super.merge(scope, values);
        // Saves only when the collector reports a change, so merging identical values causes no
        // write.
        if (changed) {
            save();
        }
        return changed;
    }

    @Override
    public synchronized void reset(AttributeNamespace scope) {
        super.reset(scope);
        // Saves unconditionally, even when the namespace was already empty.
        save();
    }

    private void save() {
        try {
            JSONObject json = new JSONObject();
            for (AttributeNamespace scope : AttributeNamespace.values()) {
                json.put(scope.name(), JsonMaps.toJson(getForType(scope)));
            }
            ClientStateStore.writeKey(store, KEY, json.toString());
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, "Attributes not stored", e);
        }
    }

    Map<String, Object> select(Filter filter) {
        Map<String, Object> selected = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : getAll().entrySet()) {
            if (filter.accept(entry)) {
                selected.put(entry.getKey(), entry.getValue());
            }
        }
        // Builds a new map on each call and wraps it read-only, so later merges do not show
        // through.
        return Collections.unmodifiableMap(selected);
    }
}
