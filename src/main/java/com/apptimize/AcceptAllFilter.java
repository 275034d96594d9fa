package com.apptimize;

/** Visitor over the nodes of a configuration; every node is accepted unless a subclass says otherwise. */
abstract class AcceptAllFilter implements ConfigVisitor {
    public boolean accept(ExperimentVariant variant) {
        return true;
    }

    public boolean accept(FeatureFlag variant) {
        return true;
    }

    public boolean accept(SpecGroup group) {
        return true;
    }

    public boolean accept(TargetingRule rule) {
        return true;
    }

    @Override
    public boolean visit(TargetingRule rule) {
        return accept(rule);
    }
}
