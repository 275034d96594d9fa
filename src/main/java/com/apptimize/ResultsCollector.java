/*
 * Stores attributes per namespace as one plain map per namespace, with every method synchronized
 * on the collector. merge applies changes and reports whether any value really differed. The
 * readers return new maps or copies rather than the internal ones, so callers cannot alter stored
 * values.
 */
package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** Attributes by namespace (user, defaults, properties, participation, ...). */
public class ResultsCollector {
    /**
     * EnumMap iterates in enum declaration order, so when two non-user namespaces share a key in
     * getCurrentAttributes, the later-declared one wins.
     */
    private final Map<AttributeNamespace, Map<String, Object>> scopes = new EnumMap<>(AttributeNamespace.class);

    public ResultsCollector() {
    }

    /** @return true if a value changed; a null value removes the key */
    public synchronized boolean merge(AttributeNamespace scope, Map<String, Object> values) {
        // A null or empty merge changes nothing and does not create the namespace's map.
        if (values == null || values.isEmpty()) {
            return false;
        }
        Map<String, Object> map = scopes.get(scope);
        if (map == null) {
            map = new HashMap<>();
            scopes.put(scope, map);
        }
        boolean changed = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // old is the previous value, or null when the key was absent; removing a missing key
            // gives null, which counts as unchanged.
            Object old = entry.getValue() == null ? map.remove(entry.getKey()) : map.put(entry.getKey(), entry.getValue());
            // Numbers compare by double value, so replacing Integer 5 with Long 5 counts as
            // unchanged even though the stored object is replaced.
            boolean same = old instanceof Number && entry.getValue() instanceof Number
                    ? ((Number) old).doubleValue() == ((Number) entry.getValue()).doubleValue()
                    : old == null ? entry.getValue() == null : old.equals(entry.getValue());
            // Every entry is applied; a single differing entry makes the whole merge report true.
            changed |= !same;
        }
        return changed;
    }

    public synchronized Object get(AttributeNamespace scope, String key) {
        Map<String, Object> map = scopes.get(scope);
        return map == null ? null : map.get(key);
    }

    public synchronized void reset(AttributeNamespace scope) {
        // Drops the whole namespace; later reads return null or an empty map.
        scopes.remove(scope);
    }

    /** Every attribute, keys qualified by the namespace prefix. */
    public synchronized Map<String, Object> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<AttributeNamespace, Map<String, Object>> scope : scopes.entrySet()) {
            for (Map.Entry<String, Object> entry : scope.getValue().entrySet()) {
                // The namespace prefix keeps keys from different namespaces apart in the flat map.
                all.put(scope.getKey().getPrefix() + entry.getKey(), entry.getValue());
            }
        }
        return all;
    }

    /** The attributes that targeting sees: every namespace but the defaults, the user's ones last. */
    public synchronized Map<String, Object> getCurrentAttributes() {
        Map<String, Object> current = new HashMap<>();
        for (Map.Entry<AttributeNamespace, Map<String, Object>> scope : scopes.entrySet()) {
            if (scope.getKey() != AttributeNamespace.DEFAULT && scope.getKey() != AttributeNamespace.USER) {
                current.putAll(scope.getValue());
            }
        }
        // The user namespace is applied last, so its values override the same key from any other
        // namespace; defaults are never included.
        current.putAll(getForType(AttributeNamespace.USER));
        return current;
    }

    public synchronized Map<String, Object> getDefaults() {
        return getForType(AttributeNamespace.DEFAULT);
    }

    public synchronized Map<String, Object> getForScope(AttributeScope scope) {
        return getForType(AttributeNamespace.of(scope));
    }

    public synchronized Map<String, Object> getForType(AttributeNamespace scope) {
        Map<String, Object> map = scopes.get(scope);
        // The copy keeps caller changes out of the store; the empty map returned for a missing
        // namespace is immutable.
        return map == null ? Collections.<String, Object>emptyMap() : new HashMap<>(map);
    }
}
