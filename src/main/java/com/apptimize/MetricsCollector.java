/*
 * Tracks, for each variant, when the user first participated and the last phase seen. Both are
 * kept in the local store under "participation" as {variantId: [timeMillis, phase]}. The
 * constructor loads that record, recordParticipation updates and saves it, and recordSnapshot
 * drops variants missing from the current ExperimentsConfig. Every method after construction
 * synchronizes on the collector.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Remembers when and in which phase the user first participated in each variant. */
public class MetricsCollector {
    private static final String TAG = MetricsCollector.class.getSimpleName();
    private static final String KEY = "participation";
    private final LocalStore store;
    /**
     * times and phases are kept on the same variant ids; recordSnapshot brings phases back in line
     * after removals.
     */
    private final Map<Long, Long> times = new HashMap<>();
    private final Map<Long, Integer> phases = new HashMap<>();

    public MetricsCollector(LocalStore store, ApptimizeRuntime runtime) {
        this.store = store;
        String json = ClientStateStore.readKey(store, KEY);
        if (json == null) {
            return;
        }
        // The runtime argument is unused; on any parse error the failure is logged, and entries
        // read before it stay loaded.
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray entry = object.getJSONArray(key);
                times.put(Long.valueOf(key), entry.getLong(0));
                phases.put(Long.valueOf(key), entry.getInt(1));
            }
        } catch (Exception e) {
            ApptimizeLog.error(TAG, "Stored participation unreadable", e);
        }
    }

    /** Forgets the variants that the snapshot's configuration no longer has. */
    public synchronized void recordSnapshot(ExperimentSnapshot snapshot) {
        // Only an ExperimentsConfig request shows which variants exist, so a null snapshot or any
        // other request type changes nothing.
        if (snapshot == null || !(snapshot.getClientState().getLoadRequest() instanceof ExperimentsConfig)) {
            return;
        }
        ExperimentsConfig config = (ExperimentsConfig) snapshot.getClientState().getLoadRequest();
        // Saves only when at least one variant was removed.
        if (times.keySet().removeIf(id -> config.getVariant(id) == null)) {
            phases.keySet().retainAll(times.keySet());
            save();
        }
    }

    /** @return true when this is the first participation in the variant in this phase */
    public synchronized boolean recordParticipation(long variantId, int phase) {
        // Tracing variant 7: (7, 1) first returns true and stores the time, (7, 1) again returns
        // false with no write, and (7, 2) returns true, keeping the first time and setting phase
        // 2.
        Integer previous = phases.get(variantId);
        // previous is unboxed here, so the phases are compared as ints and not as object
        // references.
        if (previous != null && previous == phase) {
            return false;
        }
        if (!times.containsKey(variantId)) {
            times.put(variantId, System.currentTimeMillis());
        }
        phases.put(variantId, phase);
        save();
        return true;
    }

    public synchronized Map<Long, Long> getParticipationTimes() {
        // Returns a copy, so callers cannot change the collector's map.
        return new HashMap<>(times);
    }

    public synchronized boolean hasParticipated(long variantId) {
        return times.containsKey(variantId);
    }

    /**
     * Rewrites the whole record on each change; failures are logged rather than thrown, so the
     * stored record can fall behind the in-memory state.
     */
    private void save() {
        try {
            JSONObject object = new JSONObject();
            for (Map.Entry<Long, Long> entry : times.entrySet()) {
                object.put(String.valueOf(entry.getKey()), new JSONArray().put(entry.getValue()).put(phases.get(entry.getKey())));
            }
            ClientStateStore.writeKey(store, KEY, object.toString());
        } catch (Exception e) {
            ApptimizeLog.error(TAG, "Participation not saved", e);
        }
    }
}
