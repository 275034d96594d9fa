package com.apptimize;

// An action delivered at run time: sets one build variable (or JSON data).
public abstract class RuntimeAction {
    private final long id;

    protected RuntimeAction(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
