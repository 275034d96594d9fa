/*
 * Gathers the app's package name, version name and process name plus the OS release, SDK level,
 * device model and manufacturer once in resolve, then serves them through the PropertyStore
 * lookups. The constructor is private and wraps the map unmodifiable, so a snapshot from resolve
 * never changes and every get, contains and isSet call on it sees the same values.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Properties of the app, device and process that targeting rules can read.
final class ProcessInfo implements PropertyStore {
    private final Map<String, Object> values;

    private ProcessInfo(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    /**
     * Builds a fresh snapshot on each call; the Build values are read at that moment.
     */
    static PropertyStore resolve(Context context, ApptimizeRuntime env) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("packageName", context.getPackageName());
        map.put("appVersion", ApptimizeSupport.getVersionName(context));
        map.put("processName", context.getApplicationInfo().processName);
        map.put("osVersion", Build.VERSION.RELEASE);
        // Stored as a boxed Integer rather than a String, so readers must compare it as a number.
        map.put("sdkInt", Build.VERSION.SDK_INT);
        map.put("deviceModel", Build.MODEL);
        map.put("deviceManufacturer", Build.MANUFACTURER);
        return new ProcessInfo(map);
    }

    @Override
    public Map<String, Object> getAll() {
        return values;
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * Differs from contains for keys mapped to null: if the version lookup returned null,
     * "appVersion" is contained but not set.
     */
    @Override
    public boolean isSet(String key) {
        return values.get(key) != null;
    }
}
