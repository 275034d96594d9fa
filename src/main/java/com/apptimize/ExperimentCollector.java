package com.apptimize;

import java.util.List;

class ExperimentCollector extends AcceptAllFilter {

    final List variants;
    final ExperimentsConfig screenEvent;

    ExperimentCollector(ExperimentsConfig screenEvent, List variants) {
        this.screenEvent = screenEvent;
        this.variants = variants;
    }

    @Override
    public boolean accept(ExperimentVariant experimentVariant) {
        variants.add(experimentVariant);
        return true;
    }

}
