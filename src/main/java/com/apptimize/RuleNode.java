package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Node of the rule trie: one path step, the resources of paths ending here, and the child steps.
// `level` is the RuleSet generation that last inserted through this node; older content is dropped.
final class RuleNode {
    private final ViewPathStep step;
    private RuleSet children = RuleSet.empty();
    private List<Resource> resources = new ArrayList<Resource>();
    private int level;

    private RuleNode(ViewPathStep step, int level) {
        this.step = step;
        this.level = level;
    }

    static RuleNode create(List<ViewPathStep> remainingPath, List<Resource> resources, ViewPathStep head, int depth) {
        RuleNode node = new RuleNode(head, depth);
        node.insert(remainingPath, resources, 0, depth);
        return node;
    }

    void insert(List<ViewPathStep> path, List<Resource> newResources, int index, int depth) {
        if (level != depth) {
            level = depth;
            children = RuleSet.empty();
            resources = new ArrayList<Resource>();
        }
        if (index >= path.size()) {
            resources.addAll(newResources);
        } else {
            children.insertPath(path, newResources, index, depth);
        }
    }

    boolean survives(int generation) {
        return level == generation;
    }

    ViewPathStep getStep() {
        return step;
    }

    Integer getScore() {
        return step.matchScore(step, null);
    }

    List<Resource> getResources() {
        return resources;
    }

    RuleSet getChildren() {
        return children;
    }
}
