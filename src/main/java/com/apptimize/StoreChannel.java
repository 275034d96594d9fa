/*
 * Connects an ApptimizeStore to its LocalStore. Handlers subscribe by topic. flush and close
 * publish synchronously on the caller's thread. start loads the saved state on the runtime's
 * worker. save writes the state in a transaction on the LocalStore's queue. Once close has run, no
 * topic is published again.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Event channel between an ApptimizeStore and its LocalStore: loads the saved state on start,
// tells the handlers of state changes (flush) and of the store going inactive (close).
final class StoreChannel {
    private static final String TAG = StoreChannel.class.getSimpleName();
    static final String STATE_CHANGED = "state_changed";
    static final String APP_INACTIVE = "app_inactive";
    private static final String STATE_KEY = "apptimize_state";
    final ApptimizeStore store;
    final LocalStore localStore;
    final ApptimizeRuntime runtime;
    /**
     * Handlers run in subscription order; a handler subscribed twice runs twice.
     */
    private final Map<String, List<StoreHandler>> handlers = new HashMap<String, List<StoreHandler>>();
    private boolean closed;

    StoreChannel(ApptimizeStore store, LocalStore localStore, ApptimizeRuntime runtime) {
        this.store = store;
        this.localStore = localStore;
        this.runtime = runtime;
    }

    synchronized void subscribe(String topic, StoreHandler handler) {
        List<StoreHandler> list = handlers.get(topic);
        if (list == null) {
            list = new ArrayList<StoreHandler>();
            handlers.put(topic, list);
        }
        list.add(handler);
    }

    void start() {
        runtime.getWorker().post(new Runnable() {
            @Override
            public void run() {
                // The database read happens on the worker thread, not on the thread calling start.
                loadSavedState();
            }
        });
    }

    void flush() {
        publish(STATE_CHANGED);
    }

    void close() {
        // APP_INACTIVE handlers run before closed is set, so they run once; any later flush or
        // close publishes nothing.
        publish(APP_INACTIVE);
        synchronized (this) {
            closed = true;
        }
    }

    private void publish(String topic) {
        List<StoreHandler> list;
        synchronized (this) {
            // A topic with no subscribers publishes nothing.
            if (closed || !handlers.containsKey(topic)) {
                return;
            }
            // The handler list is copied under the lock and the handlers run outside it, so a
            // handler can subscribe without changing the list being iterated.
            list = new ArrayList<StoreHandler>(handlers.get(topic));
        }
        for (StoreHandler handler : list) {
            handler.handle(this);
        }
    }

    // Writes the serialized state in the background.
    void save(final String state) {
        localStore.getQueue().post(new Runnable() {
            @Override
            public void run() {
                WriteTransaction writer = localStore.getDatabase().openWriter();
                try {
                    writer.onAttributeSet(STATE_KEY, state);
                    // markSuccessful is reached only when setting the attribute returns normally,
                    // while finish always runs.
                    writer.markSuccessful();
                } finally {
                    writer.finish();
                }
            }
        });
    }

    private void loadSavedState() {
        TransactionHandle reader = localStore.getDatabase().openReader();
        String saved;
        try {
            saved = reader.queryString(STATE_KEY);
            // The reader is finished whether or not the query throws.
            reader.markSuccessful();
        } finally {
            reader.finish();
        }
        // When no state is saved, the store keeps what it already has.
        if (saved == null) {
            return;
        }
        try {
            ResultsV3 state = ResultsV3.parse(new JSONObject(saved), runtime);
            // The parsed container map and list replace the store's contents through update.
            store.update(state.getContainerMap(), state.getContainerList());
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, "Saved state unreadable", e);
            runtime.getErrorReporter().report(ErrorKind.STATE, e);
        }
    }
}
