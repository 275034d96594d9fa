package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The attribute store (EM2's ResultsCollector) as EventUploader reads it: the parameters stamped on each event. */
class EventStore extends ResultsCollector {
    EventStore(LocalStore store, ApptimizeRuntime env) {
    }

    Map<String, Object> select(Filter filter) {
        Map<String, Object> selected = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : getAll().entrySet()) {
            if (filter.accept(entry)) {
                selected.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(selected);
    }
}
