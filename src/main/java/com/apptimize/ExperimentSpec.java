package com.apptimize;

import java.util.List;

// A rule path of view components and the resources applied where it matches.
public class ExperimentSpec {
    public final List<ActionParser> path;
    public final List<Resource> resources;

    public ExperimentSpec(List<ActionParser> path, List<Resource> resources) {
        this.path = path;
        this.resources = resources;
    }
}
