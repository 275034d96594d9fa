package com.apptimize;

import java.util.List;

// A rule path of view components and the resources applied where it matches.
public class ViewPathRule {
    public final List<ViewPathStep> path;
    public final List<Resource> resources;

    public ViewPathRule(List<ViewPathStep> path, List<Resource> resources) {
        this.path = path;
        this.resources = resources;
    }
}
