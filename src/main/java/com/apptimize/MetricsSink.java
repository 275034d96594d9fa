package com.apptimize;

/** Data listener of ExperimentManager2, told when results or metrics changed. */
public interface MetricsSink {
    default void onDataChanged() {
    }
}
