package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** The resource references of a configuration's variant actions; StyleCollector adds them. */
final class SpecGroup {
    private final List<ResourceRef> refs;

    SpecGroup(List<ResourceRef> refs) {
        this.refs = new ArrayList<>(refs);
    }

    @SuppressWarnings("unchecked")
    void apply(List list) {
        list.addAll(refs);
    }
}
