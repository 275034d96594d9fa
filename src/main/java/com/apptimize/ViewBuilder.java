package com.apptimize;

// Turns a hand-written view property into the accessor an EditableProperty takes.
public final class ViewBuilder {
    private ViewBuilder() {
    }

    public static <V, T> ReflectiveAccessor<T, V> create(ViewProperty<V, T> property) {
        return property;
    }
}
