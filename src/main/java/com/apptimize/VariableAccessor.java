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

    // The current value shown to the dashboard: the enrolled value of the declared type, else the default; records no access.
    static Object getValue(ApptimizeVar<?> var) {
        ApptimizeCore core = Apptimize.core;
        ExperimentSnapshot snapshot = core == null ? null : core.getExperimentManager().getCurrentSnapshot();
        ExperimentValue value = snapshot == null ? null : snapshot.getEnrolledValues().get(var.name);
        return value != null && value.getType().equals(var.type) ? value.getValue() : var.defaultValue;
    }
}
