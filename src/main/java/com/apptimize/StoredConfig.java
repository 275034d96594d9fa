/*
 * Holds an unmodifiable copy of the config-server keys and a hash derived from them. It also has
 * fixed refresh intervals of 10 minutes (600000 ms) for active use and 1 hour (3600000 ms) for
 * idle use. Every key getter returns that same list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

// The keys (config servers) the client may check, their hash, and the refresh intervals.
final class StoredConfig {
    static final long ACTIVE_INTERVAL = TimeUnit.MINUTES.toMillis(10);
    static final long IDLE_INTERVAL = TimeUnit.HOURS.toMillis(1);
    private final List<String> keys;
    private final String keyHash;

    @SuppressWarnings({"rawtypes", "unchecked"})
    StoredConfig(List<String> keys) {
        this.keys = Collections.unmodifiableList(new ArrayList<String>(keys));
        // An empty key list gives a null hash. Otherwise the keys are combined with three empty
        // lists.
        this.keyHash = keys.isEmpty() ? null : ArrayUtils.combine(keys, new ArrayList(), new ArrayList(), new ArrayList());
    }

    List<String> getCachedKeys() {
        return keys;
    }

    List<String> getPrimaryKeys() {
        return keys;
    }

    List<String> getPendingKeys() {
        return keys;
    }

    List<String> getKeys() {
        return keys;
    }

    String getKeyHash() {
        return keyHash;
    }

    boolean isEmpty() {
        return keys.isEmpty();
    }

    long getActiveInterval() {
        return ACTIVE_INTERVAL;
    }

    long getIdleInterval() {
        return IDLE_INTERVAL;
    }

    @Override
    public String toString() {
        // The list's own text follows the prefix, so keys [a, b] print as StoredConfig[a, b].
        return "StoredConfig" + keys;
    }
}
