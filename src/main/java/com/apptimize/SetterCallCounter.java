/*
 * Keeps one process-wide count per property-and-setter name, updated under the class lock, and
 * returns the new count each time.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Counts the app's calls to setters of properties that experiments changed.
final class SetterCallCounter {
    static final String TAG = SetterCallCounter.class.getSimpleName();
    private static final Map<String, Integer> calls = new HashMap<String, Integer>();

    private SetterCallCounter() {
    }

    static synchronized int recordSetter(EditableProperty key, Method setter) {
        // The key joins the property name and the setter name, e.g. "alpha/setAlpha"; a null
        // setter produces the text "null". A third call with the same pair returns 3.
        String name = key.getName() + "/" + (setter != null ? setter.getName() : null);
        Integer count = calls.get(name);
        count = count == null ? 1 : count + 1;
        calls.put(name, count);
        ApptimizeLog.debug(TAG, "Setter called: " + name + " x" + count);
        return count;
    }
}
