/*
 * The code and type are fixed at construction. Subclasses add to fields, and the setters stamp
 * times, sequence and parameters. Each build() copies the current values into a new EventItem, so
 * changes made afterwards do not reach items already built.
 */
package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects one event for EventUploader: the stamps it sets (times, sequence, parameters)
 * and the fields its subclass adds. build() may be called more than once.
 */
abstract class EventBuilder {
    final int code;
    final String type;
    /**
     * Insertion order is kept, and EventItem copies these fields into a LinkedHashMap of its own.
     */
    final Map<String, Object> fields = new LinkedHashMap<String, Object>();
    long wallClock, adjustedTime, elapsed, bootTime, sequence;
    Map<String, Object> parameters = Collections.emptyMap();

    EventBuilder(int code, String type) {
        this.code = code;
        this.type = type;
    }

    void setWallClock(long wallClock) {
        this.wallClock = wallClock;
    }

    void setAdjustedTime(long adjustedTime) {
        this.adjustedTime = adjustedTime;
    }

    void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    void setBootTime(long bootTime) {
        this.bootTime = bootTime;
    }

    void setSequence(long sequence) {
        this.sequence = sequence;
    }

    void setParameters(Map<String, Object> parameters) {
        // Null becomes an empty map, so EventItem can always copy the parameters.
        this.parameters = parameters == null ? Collections.<String, Object>emptyMap() : parameters;
    }

    long getWallClock() {
        return wallClock;
    }

    long getElapsed() {
        return elapsed;
    }

    EventItem build() {
        return new EventItem(this);
    }
}
