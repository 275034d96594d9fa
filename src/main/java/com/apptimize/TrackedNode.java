package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

// A monitor attached to one on-screen view.
public interface TrackedNode extends Node {
    void refresh();

    void setSource(Node source, Integer position);

    void lock();

    void update();

    void rebuild();

    void collectChildren(Set<Node> index);

    void onValueChanged(EditableProperty key, Method setter);

    void onAppear();

    void onDisappear();

    // First evaluation after the monitor is registered.
    default void activate() {
        refresh();
    }

    // Re-parents an existing monitor.
    default void update(Node source, Integer position) {
        setSource(source, position);
    }
}
