package com.apptimize;

import java.util.List;

class VariantCollector extends AcceptAllFilter {

    final List variants;
    final ExperimentsConfig screenEvent;

    VariantCollector(ExperimentsConfig screenEvent, List variants) {
        this.screenEvent = screenEvent;
        this.variants = variants;
    }

    @Override
    public boolean accept(ExperimentVariant experimentVariant) {
        variants.add(experimentVariant);
        return true;
    }

    @Override
    public boolean accept(FeatureFlag featureVariant) {
        variants.add(featureVariant);
        return true;
    }

}
