/*
 * Accepts every group and targeting rule while gathering specs into the caller's list: a SpecGroup
 * applies itself to the list, and a TargetingRule appends its toSpec() result.
 */
package com.apptimize;

import java.util.List;

class StyleCollector extends AcceptAllFilter {
    final List styles;
    final ExperimentsConfig config;

    StyleCollector(ExperimentsConfig config, List styles) {
        this.config = config;
        this.styles = styles;
    }

    @Override
    public boolean accept(SpecGroup group) {
        group.apply(this.styles);
        return true;
    }

    @Override
    public boolean accept(TargetingRule targetingRule) {
        this.styles.add(targetingRule.toSpec());
        return true;
    }
}
