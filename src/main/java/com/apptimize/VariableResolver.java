package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Registry of declared dynamic variables: one ApptimizeVar per name and type. */
final class VariableResolver {
    private static final Map<List<String>, ApptimizeVar> registry = new HashMap<>();

    private VariableResolver() {
    }

    /** Returns the variable already declared under the same name and type, else registers this one. */
    static synchronized ApptimizeVar resolve(ApptimizeVar var) {
        List<String> key = Arrays.asList(VariableAccessor.getName(var), VariableAccessor.getType(var));
        ApptimizeVar known = registry.get(key);
        if (known != null) {
            return known;
        }
        registry.put(key, var);
        return var;
    }
}
