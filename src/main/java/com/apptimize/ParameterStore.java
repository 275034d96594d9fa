/*
 * Stores parameter values in an unmodifiable map keyed by scope prefix plus key. Each change
 * replaces the whole map instead of mutating it. Writers copy the current values into a new
 * HashMap, apply their changes and swap it in under the instance lock, so a map returned by
 * getValues never changes afterwards. Lookups, namespace removal and filtering go through the
 * scope's prefix or its getUnqualifiedKey. Several loops stop after their first entry when
 * EventItem.flag is true.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ParameterStore {

    /**
     * Joins prefix and key; for example, a prefix "p." and key "x" give "p.x".
     */
    static private String prefixedKey(final AttributeScope attributeScope, final String key) {
        return attributeScope.getPrefix() + key;
    }

    private Map<String, Object> values;

    ParameterStore()
    {
        // Starts from the shared empty immutable map, which update and removeNamespace replace
        // rather than write into.
        this.values = (Map<String, Object>) Collections.EMPTY_MAP;
    }

    private ParameterStore(final Map<String, Object> map) {
        // Copies the source map before wrapping it, so later changes to the caller's map do not
        // show through.
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(map));
    }

    static ParameterStore fromJson(final JSONObject jsonObject) {
        return new ParameterStore(JsonMaps.toMap(jsonObject));
    }

    static ParameterStore fromPrefixedJson(final JSONObject jsonObject) {
        final boolean flag = EventItem.flag;
        final Map<String, Object> map = JsonMaps.toMap(jsonObject);
        final HashMap<String, Object> prefixed = new HashMap<String, Object>();
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            // Every key goes under the DEFAULT scope, so a JSON key k is later found with
            // get(AttributeScope.DEFAULT, k).
            prefixed.put(prefixedKey(AttributeScope.DEFAULT, entry.getKey()), entry.getValue());
            if (flag) {
                break;
            }
        }
        return new ParameterStore(prefixed);
    }

    /**
     *  @return the unmodifiable internal store */
    synchronized Map<String, Object> getValues() {
        return this.values;
    }

    synchronized JSONObject toJson() {
        return new JSONObject(this.values);
    }

    /**
     * @return true if a difference was found
     */
    synchronized boolean update(final AttributeScope attributeScope, final Map<String, Object> map) {
        final boolean flag = EventItem.flag;
        // Works on a copy so readers holding the old map never see a partial update; the copy is
        // published only at the end.
        final HashMap<String, Object> updated = new HashMap<String, Object>(this.values);
        boolean changed = false;
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            final String prefixedKey = prefixedKey(attributeScope, entry.getKey());
            final Object value = entry.getValue();
            compare: {
                // A null value means removal, and it counts as a change only if the key was
                // present.
                if (value == null) {
                    changed |= updated.remove(prefixedKey) != null;
                    if (!flag) {
                        break compare;
                    }
                }
                final Object previous = updated.put(prefixedKey, value);
                // Both values being numbers switches the test to Numbers.areEqual, since equals is
                // false across boxed types such as Integer 1 and Long 1.
                if (value instanceof Number && previous instanceof Number) {
                    changed |= !Numbers.areEqual((Number) value, (Number) previous);
                    if (flag) {
                        changed |= !value.equals(previous);
                    }
                }
                else {
                    // A new key yields a null previous value, and equals on a non-null value
                    // returns false for null, so adding a key counts as a change.
                    changed |= !value.equals(previous);
                }
            }
            if (flag) {
                break;
            }
        }
        this.values = Collections.unmodifiableMap(updated);
        return changed;
    }

    synchronized Object get(final AttributeScope attributeScope, final String key)
    {
        return this.values.get(prefixedKey(attributeScope, key));
    }

    synchronized void removeNamespace(final AttributeScope attributeScope){
        final boolean flag = EventItem.flag;
        final HashMap<String, Object> updated = new HashMap<String, Object>(this.values);
        // Iterates the current map but removes from the copy, avoiding concurrent modification. A
        // key belongs to the scope when getUnqualifiedKey returns non-null for it.
        for (final String key : this.values.keySet()) {
            if (attributeScope.getUnqualifiedKey(key) != null) {
                updated.remove(key);
            }
            if (flag) {
                break;
            }
        }
        this.values = Collections.unmodifiableMap(updated);
    }

    public Map<String, Object> filterByPrefix(final AttributeScope attributeScope) {
        final boolean flag = EventItem.flag;
        final HashMap<String, Object> filtered = new HashMap<String, Object>();
        for (final Map.Entry<String, Object> entry : this.values.entrySet()) {
            // Returns this scope's entries keyed without the prefix, in a new unmodifiable map.
            final String unqualifiedKey = attributeScope.getUnqualifiedKey(entry.getKey());
            if (unqualifiedKey != null) {
                filtered.put(unqualifiedKey, entry.getValue());
            }
            if (flag) {
                break;
            }
        }
        return Collections.unmodifiableMap(filtered);
    }

    public static Filter defaultFilter() {
        return new DefaultFilter();
    }

    public Map<String, Object> filter(final Filter filter) {
        final boolean flag = EventItem.flag;
        final HashMap<String, Object> filtered = new HashMap<String, Object>();
        for (final Map.Entry<String, Object> entry : this.values.entrySet()) {
            // Kept entries retain their full prefixed keys.
            if (filter.accept(entry)) {
                filtered.put(entry.getKey(), entry.getValue());
            }
            if (flag) {
                break;
            }
        }
        return Collections.unmodifiableMap(filtered);
    }
}
