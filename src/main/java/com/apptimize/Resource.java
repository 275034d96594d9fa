package com.apptimize;

// A resource attached to a rule (policy, event handler, image data).
public interface Resource {
    // What to run when the rule applies; null when there is nothing to run.
    default Runnable getAction() {
        return null;
    }
}
