/*
 * Decides whether two parameter maps hold the same entries, checking sizes first and then each key
 * of a against b.
 */
package com.apptimize;

import java.util.Map;

/** Compares two parameter states; numbers compare by value whatever their boxed type. */
final class StateComparator {
    private StateComparator() {
    }

    static boolean matches(Map<String, Object> a, Map<String, Object> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : a.entrySet()) {
            Object x = entry.getValue();
            Object y = b.get(entry.getKey());
            if (x instanceof Number && y instanceof Number) {
                if (!Numbers.areEqual((Number) x, (Number) y)) {
                    return false;
                }
            } else if (x == null ? y != null || !b.containsKey(entry.getKey()) : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }
}
