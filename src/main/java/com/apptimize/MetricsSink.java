package com.apptimize;

/** Data listener of ExperimentManager, told when results or metrics changed. */
public interface MetricsSink {
    default void onDataChanged() {
    }
}
