package com.apptimize;

/** Receives every configuration the Session applies. */
public interface EventSink {
    default void onConfigApplied(ScreenEvent config) {
    }
}
