/*
 * Collects every declared ApptimizeVar, grouped by name in first-registration order. Several
 * variables may share a name, and readers receive a snapshot.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The ApptimizeVars declared by the app, by name.
final class VariableRegistry {
    /**
     * Guarded by the class lock, since both methods that touch it are static synchronized.
     */
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<String, List<ApptimizeVar>>();

    static synchronized void register(ApptimizeVar variable) {
        String name = VariableAccessor.getName(variable);
        List<ApptimizeVar> list = variables.get(name);
        if (list == null) {
            list = new ArrayList<ApptimizeVar>();
            variables.put(name, list);
        }
        list.add(variable);
    }

    static synchronized Map<String, List<ApptimizeVar>> getVariables() {
        // Copies the map and each list, so callers can iterate while registration continues on
        // other threads.
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> e : variables.entrySet()) {
            copy.put(e.getKey(), new ArrayList<ApptimizeVar>(e.getValue()));
        }
        return copy;
    }
}
