package com.apptimize;

import java.util.List;

class ExperimentCollector extends AcceptAllFilter {

    final List variants;
    final ScreenEvent screenEvent;

    ExperimentCollector(ScreenEvent screenEvent, List variants) {
        this.screenEvent = screenEvent;
        this.variants = variants;
    }

    @Override
    public boolean accept(ExperimentVariant experimentVariant) {
        variants.add(experimentVariant);
        return true;
    }

}
