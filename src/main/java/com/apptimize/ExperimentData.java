package com.apptimize;

import java.util.List;

// Experiment data attached to a key: the actions it carries.
public class ExperimentData {
    private final List<ViewPathStep> actions;

    public ExperimentData(List<ViewPathStep> actions) {
        this.actions = actions;
    }

    public List<ViewPathStep> getActions() {
        return actions;
    }
}
