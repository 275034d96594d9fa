package com.apptimize;

import java.util.HashMap;

class SingleEntryMap extends HashMap<String, Object> {
    final String name;
    final Object value;
    final ExperimentStore outer;

    SingleEntryMap(ExperimentStore outer, String name, Object value) {
        super();
        this.outer = outer;
        this.name = name;
        this.value = value;
        put(name, value);
    }
}
