package com.apptimize;

import java.util.Locale;

// Namespace of user attributes; keys are stored as prefix + name.
public enum AttributeScope {
    USER, DEFAULT, PROPERTY, PARTICIPATION;

    public String getPrefix() {
        return name().toLowerCase(Locale.US) + ".";
    }

    // The name without this scope's prefix; null when the key is not in this scope.
    public String getUnqualifiedKey(String prefixedKey) {
        String prefix = getPrefix();
        return prefixedKey != null && prefixedKey.startsWith(prefix) ? prefixedKey.substring(prefix.length()) : null;
    }
}
