/*
 * Wraps where an experiment's view-path actions come from. fromData and forData build it from
 * experiment data, and fromActions and forActions build it from a plain list. getActions reads the
 * data's actions when data is set, otherwise the stored list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds either experiment data or a plain list of actions.
 */
class ExperimentSource {

    private final ExperimentData data;
    private final List<ViewPathStep> actions;

    public ExperimentSource(final ExperimentData data, final List<ViewPathStep> actions) {
        this.data = data;
        if (actions == null) {
            this.actions = null;
        } else {
            // Copies the caller's list, so later changes to that list do not show up here; a null
            // list stays null.
            this.actions = new ArrayList<ViewPathStep>(actions);
        }
    }

    public static ExperimentSource fromData(final ExperimentData data) {
        return new ExperimentSource(data, null);
    }

    public static ExperimentSource fromActions(final List<ViewPathStep> actions) {
        return new ExperimentSource(null, actions);
    }

    public static ExperimentSource forData(final ExperimentData data) {
        return fromData(data);
    }

    public static ExperimentSource forActions(final List<ViewPathStep> actions) {
        return fromActions(actions);
    }

    public ExperimentData getData() {
        return data;
    }

    public List<ViewPathStep> getActions() {
        // Data wins: if both are given, the stored list is ignored.
        if (data != null) {
            return data.getActions();
        } else {
            return actions;
        }
    }
}
