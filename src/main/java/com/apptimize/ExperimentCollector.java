/*
 * Adds every experiment variant it is offered to a caller-supplied list and accepts it. The list
 * is shared with the caller, who reads it after filtering.
 */
package com.apptimize;

import java.util.List;

class ExperimentCollector extends AcceptAllFilter {

    final List variants;
    final ExperimentsConfig config;

    ExperimentCollector(ExperimentsConfig config, List variants) {
        this.config = config;
        this.variants = variants;
    }

    @Override
    public boolean accept(ExperimentVariant experimentVariant) {
        variants.add(experimentVariant);
        return true;
    }

}
