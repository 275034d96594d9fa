/*
 * Map from a key to an ExperimentSource with each value stored either from ExperimentData or from
 * a ViewPathStep list and read back in that form. Every method is synchronized on the instance.
 * get and getList return null for an absent key, and values gathers the data entries from a copy
 * of the map's values.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class KeyedCache<K> {

    private final Map<K, ExperimentSource> map;

    /**
     * 
     * @param weak If true, the keys are held weakly
     * and are not guaranteed to be persisted.
     */
    public KeyedCache(boolean weak) {
        // Weak keys let an entry vanish once its key is not referenced elsewhere; when
        // RuntimeFlags.flag is set a strong map is used even if weak was asked for.
        if (weak && !RuntimeFlags.flag) {
            map = new WeakHashMap<K, ExperimentSource>();
        } else {
            map = new HashMap<K, ExperimentSource>();
        }
    }

    public synchronized ExperimentData get(final K key) {
        final ExperimentSource source = map.get(key);
        if (source != null) {
            return source.getData();
        } else {
            return null;
        }
    }

    public synchronized void put(final K key, final ExperimentData value) {
        map.put(key, ExperimentSource.fromData(value));
    }

    public synchronized List<ViewPathStep> getList(final K key) {
        final ExperimentSource source = map.get(key);
        if (source != null) {
            return source.getActions();
        } else {
            return null;
        }
    }

    public synchronized void putList(final K key, final List<ViewPathStep> value) {
        map.put(key, ExperimentSource.fromActions(value));
    }

    /**
     * Removes the mapping for a key from this KeyedCache if it is present.
     *
     * @param key key whose mapping is to be removed from the cache.
     */
    public synchronized void remove(final K key) {
        map.remove(key);
    }

    public synchronized Collection<ExperimentData> values() {
        // Copied first, and a source is kept only when getData returns non-null.
        final List<ExperimentSource> sources = new ArrayList<ExperimentSource>(map.values());
        final List<ExperimentData> experiences = new ArrayList<ExperimentData>();
        for (final ExperimentSource source : sources) {
            if (source.getData() != null) {
                experiences.add(source.getData());
            }
            if (RuntimeFlags.flag) {
                ApptimizeLog.flag = !ApptimizeLog.flag;
                break;
            }
        }
        return experiences;
    }

    public synchronized Set<K> keys() {
        return map.keySet();
    }

}
