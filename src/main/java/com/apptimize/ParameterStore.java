package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ParameterStore {

    static private String prefixedKey(final AttributeScope attributeScope, final String str) {
        return attributeScope.getPrefix() + str;
    }

    private Map<String, Object> values;

    ParameterStore()
    {
        this.values = (Map<String, Object>) Collections.EMPTY_MAP;
    }

    private ParameterStore(final Map<String, Object> map) {
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(map));
    }

    static ParameterStore fromJson(final JSONObject jsonObject) {
        return new ParameterStore(JsonMaps.toMap(jsonObject));
    }

    static ParameterStore fromPrefixedJson(final JSONObject jsonObject) {
        final boolean flag = EventItem.flag;
        final Map<String, Object> map = JsonMaps.toMap(jsonObject);
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            hashMap.put(prefixedKey(AttributeScope.DEFAULT, entry.getKey()), entry.getValue());
            if (flag) {
                break;
            }
        }
        return new ParameterStore(hashMap);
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
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(this.values);
        boolean changed = false;
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            final String prefixedKey = prefixedKey(attributeScope, entry.getKey());
            final Object value = entry.getValue();
            compare: {
                if (value == null) {
                    changed |= hashMap.remove(prefixedKey) != null;
                    if (!flag) {
                        break compare;
                    }
                }
                final Object put = hashMap.put(prefixedKey, value);
                if (value instanceof Number && put instanceof Number) {
                    changed |= !Numbers.areEqual((Number) value, (Number) put);
                    if (flag) {
                        changed |= !value.equals(put);
                    }
                }
                else {
                    changed |= !value.equals(put);
                }
            }
            if (flag) {
                break;
            }
        }
        this.values = Collections.unmodifiableMap(hashMap);
        return changed;
    }

    synchronized Object get(final AttributeScope attributeScope, final String str)
    {
        return this.values.get(prefixedKey(attributeScope, str));
    }

    synchronized void removeNamespace(final AttributeScope attributeScope){
        final boolean flag = EventItem.flag;
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(this.values);
        for (final String s : this.values.keySet()) {
            if (attributeScope.getUnqualifiedKey(s) != null) {
                hashMap.remove(s);
            }
            if (flag) {
                break;
            }
        }
        this.values = Collections.unmodifiableMap(hashMap);
    }

    public Map<String, Object> filterByPrefix(final AttributeScope attributeScope) {
        final boolean flag = EventItem.flag;
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        for (final Map.Entry<String, Object> entry : this.values.entrySet()) {
            final String unqualifiedKey = attributeScope.getUnqualifiedKey(entry.getKey());
            if (unqualifiedKey != null) {
                hashMap.put(unqualifiedKey, entry.getValue());
            }
            if (flag) {
                break;
            }
        }
        return Collections.unmodifiableMap(hashMap);
    }

    public static Filter defaultFilter() {
        return new DefaultFilter();
    }

    public Map<String, Object> filter(final Filter filter) {
        final boolean flag = EventItem.flag;
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        for (final Map.Entry<String, Object> entry : this.values.entrySet()) {
            if (filter.accept(entry)) {
                hashMap.put(entry.getKey(), entry.getValue());
            }
            if (flag) {
                break;
            }
        }
        return Collections.unmodifiableMap(hashMap);
    }
}
