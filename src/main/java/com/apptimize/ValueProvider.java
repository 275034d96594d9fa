package com.apptimize;

/** A named value that can be read and written. */
abstract class ValueProvider<T> {
    public abstract String getName();

    public abstract T getValue();

    public abstract void setValue(T value);
}
