package com.apptimize;

import java.util.List;

// Experiment data attached to a key: the actions it carries.
public class ExperimentData {
    private final List<ActionParser> actions;

    public ExperimentData(List<ActionParser> actions) {
        this.actions = actions;
    }

    public List<ActionParser> getActions() {
        return actions;
    }
}
