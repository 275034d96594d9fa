/*
 * Immutable pair of a label to show and the identifier it stands for.
 */
package com.apptimize;

// A (display name, identifier) pair.
final class ValueEntry {
    final String displayName;
    final String identifier;

    ValueEntry(String displayName, String identifier) {
        this.displayName = displayName;
        this.identifier = identifier;
    }
}
