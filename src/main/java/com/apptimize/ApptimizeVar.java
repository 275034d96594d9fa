/*
 * Defines typed dynamic variables that are made through the static factories, which tag each with
 * a type string and register it. value() asks the running ApptimizeCore for the current value and
 * falls back to the default while there is none.
 */
package com.apptimize;

// A dynamic variable of the app: its value comes from the running experiment, else its default.
public class ApptimizeVar<T> {
    final String name;
    final T defaultValue;
    final String type;
    final String enumClass;

    ApptimizeVar(String name, T defaultValue, String type, String enumClass) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
        this.enumClass = enumClass;
        // Registration happens in the constructor, so each instance is known to VariableRegistry
        // before any factory returns it.
        VariableRegistry.register(this);
    }

    @SuppressWarnings("unchecked")
    private static <V> ApptimizeVar<V> declare(String name, V defaultValue, String type, String enumClass) {
        // Returns whatever the VariableSupplier yields for the new variable, cast to the caller's
        // type without a run-time check.
        return (ApptimizeVar<V>) new VariableSupplier(new ApptimizeVar<V>(name, defaultValue, type, enumClass)).get();
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return declare(name, defaultValue, "string", null);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return declare(name, defaultValue, "int", null);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return declare(name, defaultValue, "double", null);
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return declare(name, defaultValue, "boolean", null);
    }

    public String name() {
        return name;
    }

    public T value() {
        // Reads the static field once into a local, so the null check and the call both use the
        // same core.
        ApptimizeCore core = Apptimize.core;
        return core == null ? defaultValue : core.getVariableValue(this);
    }
}
