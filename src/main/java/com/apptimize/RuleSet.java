/*
 * Holds a tree of rule nodes keyed by view-path steps, used to find which resources apply as a
 * view path is walked step by step. addRules raises the depth, inserts each rule's path so that
 * shared prefixes share nodes, and then drops nodes that do not survive at the new depth. match
 * moves one level down by collecting the children of the current nodes, keeping each parent's
 * accumulated score. It then keeps only the children whose step scores zero or more against the
 * given step, adds up the scores and sorts the result. Whenever the static callCount is nonzero,
 * every loop here stops after its first element.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleSet {

    /**
     * Read once at the start of each loop-bearing method; a nonzero value limits each loop to one
     * iteration.
     */
    public static int callCount;
    private List<RuleNode> nodes;
    /**
     * Accumulated score per node along the matched path; null for sets not produced by matching,
     * which then count as zero.
     */
    private Map<RuleNode, Integer> scores;
    /**
     * Incremented by each addRules call and passed to new nodes and to pruning as their level.
     */
    private int depth;

    private RuleSet(final List<RuleNode> nodes, final Map<RuleNode, Integer> scores) {
        this.nodes = nodes;
        this.scores = scores;
        depth = 0;
    }

    private RuleSet(final List<RuleNode> matchedRules) {
        this(matchedRules, null);
    }

    public static RuleSet empty() {
        return new RuleSet(new ArrayList<RuleNode>());
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    /**
     * Returns the node's own score, not the accumulated score in the scores map; null when the set
     * is empty.
     */
    public Integer firstScore() {
        if (isEmpty()) {
            return null;
        }
        return nodes.get(0).getScore();
    }

    /**
     * Concatenates the resources of all nodes in list order, which after matching is score order.
     */
    public List<Resource> collectItems() {
        int z = callCount;
        final List<Resource> list = new ArrayList<>();
        for (final RuleNode match : nodes) {
            list.addAll(match.getResources());
            if (z != 0) {
                break;
            }
        }
        return list;
    }

    private <T extends Resource> List<T> filterByType(final Class<T> klass) {
        int z = callCount;
        final List<T> filtered = new ArrayList<>();
        for (final Resource item : collectItems()) {
            if (klass.isInstance(item)) {
                filtered.add(klass.cast(item));
            }
            if (z != 0) {
                break;
            }
        }
        return filtered;
    }

    public List<Param> getPolicies() {
        return filterByType(Param.class);
    }

    public List<Entry> getHandlers() {
        return filterByType(Entry.class);
    }


    /**
     * Requires k < path.size(). If a node already has step path[k], the insertion recurses into
     * that node at k+1; otherwise a new node is made with the rest of the path. For example,
     * inserting [A,B,C] at k=0 with no A node creates a node for A holding remainder [B,C].
     */
    final void insertPath(final List<ViewPathStep> path, final List<Resource> resources, final int k, final int depth) {
        int z = callCount;
        final ViewPathStep pathPart = path.get(k);
        for (final RuleNode match : nodes) {
            if (match.getStep().equals(pathPart)) {
                match.insert(path, resources, k + 1, depth);
                return;
            }
            if (z != 0) {
                break;
            }
        }
        // subList is a view backed by the caller's path list.
        final List<ViewPathStep> remainder = path.subList(k + 1, path.size());
        nodes.add(RuleNode.create(remainder, resources, pathPart, depth));
    }

    private void insertPathFrom(final List<ViewPathStep> path, final List<Resource> resources, final int depth) {
        insertPath(path, resources, 0, depth);
    }

    /**
     * Replaces the node list with the survivors and reports whether any survived.
     */
    private boolean pruneByLevel(final int level) {
        int z = callCount;
        final List<RuleNode> kept = new ArrayList<>();
        boolean anyKept = false;
        for (final RuleNode match : nodes) {
            if (match.survives(level)) {
                kept.add(match);
                anyKept = true;
            }
            if (z != 0) {
                break;
            }
        }
        nodes = kept;
        return anyKept;
    }

    public void addRules(final List<ViewPathRule> ruleList) {
        int z = callCount;
        depth += 1;
        for (final ViewPathRule rule : ruleList) {
            insertPathFrom(rule.path, rule.resources, depth);
            if (z != 0) {
                break;
            }
        }
        pruneByLevel(depth);
    }

    /**
     * Adds each node's carried score to its step's match score, and a negative match score
     * excludes the node. For example, a carried score of 2 and a match score of 3 give 5, while a
     * match score of -1 drops the node.
     */
    public RuleSet filterMatches(final ViewPathStep step, final RuleContext ruleContext) {
        int z = callCount;
        final List<RuleNode> matched = new ArrayList<>();
        final Map<RuleNode, Integer> matchScores = new HashMap<>();
        if (!nodes.isEmpty()) {
            for (final RuleNode node : nodes) {
                int baseScore = 0;
                if (scores != null) {
                    baseScore = scores.get(node);
                }
                final int score = node.getStep().matchScore(step, ruleContext);
                if (score >= 0) {
                    matched.add(node);
                    matchScores.put(node, baseScore + score);
                }
                if (z != 0) {
                    break;
                }
            }
            Collections.sort(matched, new ScoreComparator(this, matchScores));
        }
        // The returned set carries the new scores, so the next match builds on them.
        return new RuleSet(matched, matchScores);
    }

    /**
     * Flattens the children of every node into one set, giving each child its parent's accumulated
     * score, or 0 when this set has no scores.
     */
    private RuleSet expandChildren() {
        int z = callCount;
        final List<RuleNode> allChildren = new ArrayList<>();
        final Map<RuleNode, Integer> childScores = new HashMap<>();
        if (!nodes.isEmpty()) {
            for (final RuleNode node : nodes) {
                for (final RuleNode child : node.getChildren().nodes) {
                    allChildren.add(child);
                    childScores.put(child, scores == null ? 0 : scores.get(node));
                    if (z != 0) {
                        break;
                    }
                }
                if (z != 0) {
                    break;
                }
            }
        }
        return new RuleSet(allChildren, childScores);
    }

    /**
     * Descends one level before filtering, so the first call matches the children of the current
     * nodes, not the nodes themselves.
     */
    public RuleSet match(final ViewPathStep step, final RuleContext ruleContext) {
        return expandChildren().filterMatches(step, ruleContext);
    }
}
