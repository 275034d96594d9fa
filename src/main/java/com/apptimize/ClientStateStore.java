/*
 * Caches one ClientState in memory. It reads the state from the LocalStore under a fixed key at
 * most once, and writes each save back as JSON unless the store is memory-only. Both public
 * methods synchronize on the store. readKey and writeKey each wrap a single transaction and finish
 * it even when the query or the write throws.
 */
package com.apptimize;

import org.json.JSONObject;

/** Loads and saves the ClientState; also the key-value access to a LocalStore that the other stores share. */
public class ClientStateStore {
    private static final String TAG = ClientStateStore.class.getSimpleName();
    private static final String KEY = "client_state";
    private final LocalStore store;
    private final ApptimizeRuntime runtime;
    private final boolean memoryOnly;
    private ClientState cached;
    private boolean loaded;

    public ClientStateStore(LocalStore store, ApptimizeRuntime runtime, boolean memoryOnly) {
        this.store = store;
        this.runtime = runtime;
        this.memoryOnly = memoryOnly;
    }

    public synchronized ClientState loadClientState() {
        if (!loaded && !memoryOnly) {
            // Marked as loaded before reading, so a missing or unreadable entry is not retried;
            // later calls return the cache, which is null in that case.
            loaded = true;
            String json = readKey(store, KEY);
            if (json != null) {
                try {
                    cached = ClientState.fromJson(new JSONObject(json), runtime);
                } catch (Exception e) {
                    ApptimizeLog.error(TAG, "Stored client state unreadable", e);
                }
            }
        }
        return cached;
    }

    public synchronized void saveClientState(ClientState state) {
        // The cache is updated before writing, so after a failed write the new state is still
        // visible in this process but not persisted.
        cached = state;
        loaded = true;
        // In memory-only mode nothing is read or written, so loadClientState returns only what was
        // saved during this run.
        if (memoryOnly) {
            return;
        }
        try {
            writeKey(store, KEY, state.toJson().toString());
        } catch (Exception e) {
            ApptimizeLog.error(TAG, "Client state not saved", e);
        }
    }

    static String readKey(LocalStore store, String key) {
        TransactionHandle reader = store.getDatabase().openReader();
        try {
            return reader.queryString(key);
        } finally {
            reader.finish();
        }
    }

    static void writeKey(LocalStore store, String key, String value) {
        WriteTransaction writer = store.getDatabase().openWriter();
        try {
            writer.onAttributeSet(key, value);
            // Marked successful only after the value is set; if setting it throws, finish runs
            // without the mark.
            writer.markSuccessful();
        } finally {
            writer.finish();
        }
    }
}
