package com.apptimize;

// A runtime action carrying a boolean value.
public class BooleanAction extends RuntimeAction {
    private final boolean value;

    public BooleanAction(long id, boolean value) {
        super(id);
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
