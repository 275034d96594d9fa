package com.apptimize;

import java.util.List;

class StyleCollector extends AcceptAllFilter {
    final List styles;
    final ExperimentsConfig screenEvent;

    StyleCollector(ExperimentsConfig screenEvent, List styles) {
        this.screenEvent = screenEvent;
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
