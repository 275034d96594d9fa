package com.apptimize;

/** Namespace of an attribute held by ResultsCollector. */
public enum AttributeNamespace {
    USER, DEFAULT, PROPERTY, PARTICIPATION, INITIALIZED;

    public String getPrefix() {
        return name().toLowerCase(java.util.Locale.US) + ".";
    }

    /** The namespace with the same name or prefix as the given public scope (USER when none matches). */
    static AttributeNamespace of(AttributeScope scope) {
        for (AttributeNamespace event : values()) {
            if (event.name().equals(String.valueOf(scope)) || event.getPrefix().equals(scope.getPrefix())) {
                return event;
            }
        }
        return USER;
    }
}
