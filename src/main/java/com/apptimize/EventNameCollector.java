/*
 * Accepts every variant and, along the way, collects variant names into a set. A CollectionGate
 * and a CollectionConfig decide whether each name is recorded.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class EventNameCollector extends AcceptAllFilter {
    private CollectionGate gate;
    private CollectionConfig config;
    private final Set<String> variantNames = new HashSet<>();

    EventNameCollector(CollectionGate gate, CollectionConfig config) {
        this.gate = gate;
        this.config = config;
    }

    Set<String> getVariantNames() {
        return variantNames;
    }

    @Override
    public boolean accept(ExperimentVariant variant) {
        // An enabled but closed gate records nothing. An open gate records the name, and the
        // config exclusion check runs afterwards only when EventItem.checkConfig is set. Every
        // path returns true, and the set drops duplicate names.
        if (gate.isEnabled()) {
            if (!gate.isOpen()) {
                return true;
            }
            variantNames.add(variant.getName());
            if (!EventItem.checkConfig) {
                return true;
            }
        }
        if (!config.isExcluded())
            variantNames.add(variant.getName());
        return true;
    }
}
