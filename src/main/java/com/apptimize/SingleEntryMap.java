/*
 * Builds a HashMap that starts with one name-to-value entry, and keeps the name, the value and an
 * ExperimentManager as fields.
 */
package com.apptimize;

import java.util.HashMap;

class SingleEntryMap extends HashMap<String, Object> {
    final String name;
    final Object value;
    final ExperimentManager manager;

    SingleEntryMap(ExperimentManager manager, String name, Object value) {
        super();
        this.manager = manager;
        this.name = name;
        this.value = value;
        put(name, value);
    }
}
