package com.apptimize;

// A runtime action carrying a Double value.
public class DoubleAction extends RuntimeAction {
    private final Double value;

    public DoubleAction(long id, Double value) {
        super(id);
        this.value = value;
    }

    public Double getValue() {
        return value;
    }
}
