/*
 * Holds resolver settings. lastVersion is set by Session during resolve. The group map is loaded
 * from a JSON object of group name to member array under the group_membership key. setGroups
 * replaces the map, persists it and notifies every registered ResolverListener after releasing the
 * lock. Readers get copies of the map, not the live field.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resolver settings: the revision of the last applied configuration and the (persisted) group membership it carried. */
public class SettingsStore {
    static final String TAG = SettingsStore.class.getSimpleName();
    private static final String KEY = "group_membership";
    /**
     * Null until a resolve runs with results; it is not persisted here.
     */
    public Long lastVersion;
    private final LocalStore store;
    private Map<String, Set<String>> groups = new HashMap<>();
    /**
     * A copy-on-write list lets setGroups iterate the listeners outside the lock while other
     * threads add to it.
     */
    final List<ResolverListener> listeners = new CopyOnWriteArrayList<>();

    SettingsStore(LocalStore store) {
        this.store = store;
        String json = ClientStateStore.readKey(store, KEY);
        if (json == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String group = keys.next();
                JSONArray members = object.getJSONArray(group);
                Set<String> set = new HashSet<>();
                for (int i = 0; i < members.length(); i++) {
                    set.add(members.getString(i));
                }
                groups.put(group, set);
            }
        } catch (Exception e) {
            ApptimizeLog.error(TAG, "Stored groups unreadable", e);
        }
    }

    synchronized Map<String, Set<String>> getGroups() {
        // The map is copied, but the member sets inside it are shared.
        return new HashMap<>(groups);
    }

    /** Stores new membership; the listeners re-evaluate the experiments when it changed. */
    void setGroups(Map<String, Set<String>> newGroups) {
        synchronized (this) {
            // Equal membership means no write and no listener calls, so listeners hear only real
            // changes.
            if (groups.equals(newGroups)) {
                return;
            }
            groups = new HashMap<>(newGroups);
            try {
                JSONObject object = new JSONObject();
                for (Map.Entry<String, Set<String>> entry : groups.entrySet()) {
                    object.put(entry.getKey(), new JSONArray(entry.getValue()));
                }
                ClientStateStore.writeKey(store, KEY, object.toString());
            } catch (Exception e) {
                ApptimizeLog.error(TAG, "Groups not saved", e);
            }
        }
        // Listeners run after the lock is released, so a slow listener does not block other
        // callers of this store.
        for (ResolverListener listener : listeners) {
            listener.onGroupsChanged();
        }
    }
}
