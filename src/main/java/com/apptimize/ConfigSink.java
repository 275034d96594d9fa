package com.apptimize;

/** Receives every configuration the Session applies. */
public interface ConfigSink {
    default void onConfigApplied(ExperimentsConfig config) {
    }
}
