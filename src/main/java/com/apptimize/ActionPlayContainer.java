package com.apptimize;

// A played action with its metrics; a released container is left out of the next state.
public class ActionPlayContainer {
    public final V3Action action;
    public final MetricValues metrics;
    private volatile boolean released;

    public ActionPlayContainer(V3Action action, MetricValues metrics) {
        this.action = action;
        this.metrics = metrics == null ? new MetricValues() : metrics;
    }

    void release() {
        released = true;
        metrics.clear();
    }

    boolean isReleased() {
        return released;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ActionPlayContainer && ((ActionPlayContainer) o).action.getId() == action.getId();
    }

    @Override
    public int hashCode() {
        return (int) (action.getId() ^ (action.getId() >>> 32));
    }
}
