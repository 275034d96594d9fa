/*
 * Base of variables that come from an action: it keeps the action's source and targeting, fixed at
 * construction, for subclasses and readers.
 */
package com.apptimize;

// A variable built from an action.
public abstract class BuildVariable {
    private final ActionSource source;
    private final ActionTargeting targeting;

    protected BuildVariable(ActionSource source, ActionTargeting targeting) {
        this.source = source;
        this.targeting = targeting;
    }

    public ActionSource getSource() {
        return source;
    }

    public ActionTargeting getTargeting() {
        return targeting;
    }
}
