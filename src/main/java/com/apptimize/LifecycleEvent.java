package com.apptimize;

/** Namespace of an attribute held by ResultsCollector. */
public enum LifecycleEvent {
    USER, DEFAULT, PROPERTY, PARTICIPATION, INITIALIZED;

    public String getPrefix() {
        return name().toLowerCase(java.util.Locale.US) + ".";
    }

    /** The namespace with the same name or prefix as the given public scope (USER when none matches). */
    static LifecycleEvent of(AttributeScope scope) {
        for (LifecycleEvent event : values()) {
            if (event.name().equals(String.valueOf(scope)) || event.getPrefix().equals(scope.getPrefix())) {
                return event;
            }
        }
        return USER;
    }
}
