package com.apptimize;

// Where a rule sends its result: the runtime action, the build variable it sets, and the metrics to play it with.
public class RuleDestination {
    public final RuntimeAction action;
    public final String variableName;
    public final MetricValues metrics;

    public RuleDestination(RuntimeAction action, String variableName, MetricValues metrics) {
        this.action = action;
        this.variableName = variableName;
        this.metrics = metrics;
    }
}
