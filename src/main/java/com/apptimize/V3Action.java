/*
 * Immutable value holding one action's identity, origin, targeting, experiment placement and the
 * variables it sets, all assigned once in the constructor.
 */
package com.apptimize;

import java.util.List;

// An action in the form the store plays: id, name, version and the variables it sets.
public class V3Action {
    private final ActionSource source;
    private final ActionTargeting targeting;
    private final long id;
    private final String experimentName;
    private final String name;
    private final String version;
    private final List<BuildVariable> variables;
    private final String variantName;
    /**
     * Cycle and phase are stored as given; no range is checked here.
     */
    private final int cycle;
    private final int phase;

    public V3Action(ActionSource source, ActionTargeting targeting, long id, String experimentName, String name,
                    String version, List<BuildVariable> variables, String variantName, int cycle, int phase) {
        this.source = source;
        this.targeting = targeting;
        this.id = id;
        this.experimentName = experimentName;
        this.name = name;
        this.version = version;
        this.variables = variables;
        this.variantName = variantName;
        this.cycle = cycle;
        this.phase = phase;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same list that was passed to the constructor, not a copy, so a change made
     * through either reference is visible through the other.
     */
    public List<BuildVariable> getVariables() {
        return variables;
    }
}
