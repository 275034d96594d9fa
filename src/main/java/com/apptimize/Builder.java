package com.apptimize;

// Fluent builder: setters return self(), build() makes the product.
public abstract class Builder<T extends Builder<T, R>, R> {
    public abstract R build();

    protected abstract T self();
}
