/*
 * Mirrors a FeatureFlagStore into the LocalStore under one key, as a JSON object mapping flag
 * names to booleans. The constructor reloads that object, and each setFlags updates memory first
 * and then writes the whole map back.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** The feature flag store kept in a LocalStore across launches. */
public class PersistentFeatureFlagStore extends FeatureFlagStore {
    private static final String TAG = PersistentFeatureFlagStore.class.getSimpleName();
    private static final String KEY = "feature_flags";
    private final LocalStore store;

    public PersistentFeatureFlagStore(LocalStore store, ApptimizeRuntime runtime) {
        this.store = store;
        String json = ClientStateStore.readKey(store, KEY);
        // With nothing stored, the flags stay at the superclass's initial state.
        if (json == null) {
            return;
        }
        // Flags are applied only after every key parses, so one malformed entry discards the whole
        // stored set and is logged instead of thrown.
        try {
            JSONObject object = new JSONObject(json);
            Map<String, Boolean> flags = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                flags.put(key, object.getBoolean(key));
            }
            // Calls the superclass directly so that loading does not write the same data back to
            // the store.
            super.setFlags(flags);
        } catch (Exception e) {
            ApptimizeLog.error(TAG, "Stored feature flags unreadable", e);
        }
    }

    @Override
    synchronized void setFlags(Map<String, Boolean> flags) {
        super.setFlags(flags);
        try {
            ClientStateStore.writeKey(store, KEY, new JSONObject(flags).toString());
        } catch (Exception e) {
            ApptimizeLog.error(TAG, "Feature flags not saved", e);
        }
    }
}
