package com.apptimize;

// A variable name and the runtime action for it (may be null).
public class VariablePair {
    private final String name;
    private final RuntimeAction action;

    public VariablePair(String name, RuntimeAction action) {
        this.name = name;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public RuntimeAction getAction() {
        return action;
    }
}
