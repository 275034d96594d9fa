package com.apptimize;

// A runtime action carrying a Integer value.
public class IntegerAction extends RuntimeAction {
    private final Integer value;

    public IntegerAction(long id, Integer value) {
        super(id);
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
