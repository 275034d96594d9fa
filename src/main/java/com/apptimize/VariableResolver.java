package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Registry of declared dynamic variables: one ApptimizeVar per name. */
final class VariableResolver {
    private static final Map<String, ApptimizeVar> registry = new HashMap<>();

    private VariableResolver() {
    }

    /** Returns the variable already declared under the same name, else registers this one. */
    static synchronized ApptimizeVar resolve(ApptimizeVar var) {
        String name = VariableAccessor.getName(var);
        ApptimizeVar known = registry.get(name);
        if (known != null) {
            return known;
        }
        registry.put(name, var);
        return var;
    }
}
