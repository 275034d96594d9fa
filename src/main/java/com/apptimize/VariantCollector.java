/*
 * Adds every experiment variant and every feature flag it is offered to a caller-supplied list,
 * accepting both. The list mixes the two types, so readers must check each element's type.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends AcceptAllFilter {

    final List variants;
    final ExperimentsConfig config;

    VariantCollector(ExperimentsConfig config, List variants) {
        this.config = config;
        this.variants = variants;
    }

    @Override
    public boolean accept(ExperimentVariant experimentVariant) {
        variants.add(experimentVariant);
        return true;
    }

    @Override
    public boolean accept(FeatureFlag featureFlag) {
        variants.add(featureFlag);
        return true;
    }

}
