package com.apptimize;

import java.util.HashMap;

class SingleEntryMap extends HashMap<String, Object> {
    final String name;
    final Object value;
    final ExperimentManager2 outer;

    SingleEntryMap(ExperimentManager2 outer, String name, Object value) {
        super();
        this.outer = outer;
        this.name = name;
        this.value = value;
        put(name, value);
    }
}
