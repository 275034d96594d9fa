/*
 * Keeps the latest session maps for targeting, up to 20. The constructor parses the stored JSON
 * array under the session_history key. update appends a copy of the new session, drops the oldest
 * entries past the limit and rewrites the whole array. Reads and updates synchronize on the
 * instance, and getEntries returns a list copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** History of the latest app sessions, used for targeting. */
public class SessionStore {
    private static final String TAG = SessionStore.class.getSimpleName();
    private static final String KEY = "session_history";
    private static final int MAX_ENTRIES = 20;
    private final LocalStore store;
    private final List<Map<String, Object>> entries = new ArrayList<>();

    public SessionStore(LocalStore store, ApptimizeRuntime runtime) {
        this.store = store;
        String json = ClientStateStore.readKey(store, KEY);
        // When no history is saved, the store starts empty.
        if (json == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                entries.add(toMap(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            ApptimizeLog.error(TAG, "Stored sessions unreadable", e);
        }
    }

    public synchronized List<Map<String, Object>> getEntries() {
        // The list is copied, but the maps inside are the same objects the store holds.
        return new ArrayList<>(entries);
    }

    /** Adds a finished session; the oldest ones beyond the limit are dropped. */
    public synchronized void update(Map<String, Object> session) throws JSONException {
        if (session == null) {
            return;
        }
        // The session is copied, so later changes to the caller's map do not reach the store.
        entries.add(new HashMap<>(session));
        // With 21 entries, index 0 (the oldest) is removed, leaving 20.
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
        try {
            JSONArray array = new JSONArray();
            for (Map<String, Object> entry : entries) {
                array.put(new JSONObject(entry));
            }
            ClientStateStore.writeKey(store, KEY, array.toString());
        } catch (Exception e) {
            ApptimizeLog.error(TAG, "Sessions not saved", e);
        }
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt keeps nested values as parsed JSON types, so a nested object stays a JSONObject
            // instead of becoming a Map.
            map.put(key, object.opt(key));
        }
        return map;
    }
}
