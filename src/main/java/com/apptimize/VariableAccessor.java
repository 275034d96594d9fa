package com.apptimize;

// Package access to an ApptimizeVar's declaration and current value.
final class VariableAccessor {
    private VariableAccessor() {
    }

    static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    // The enum class name of an enum variable; null otherwise.
    static String getEnumClass(ApptimizeVar<?> var) {
        return var.enumClass;
    }

    static Object getValue(ApptimizeVar<?> var) {
        return var.value();
    }
}
