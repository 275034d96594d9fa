package com.apptimize;

// An event handler: the action to run when the view shows the named event.
public class Entry implements Resource {
    private final String event;
    private final Runnable action;

    public Entry(String event, Runnable action) {
        this.event = event;
        this.action = action;
    }

    public String getEvent() {
        return event;
    }

    @Override
    public Runnable getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "Entry(" + event + ")";
    }
}
