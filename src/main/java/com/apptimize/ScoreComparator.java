/*
 * Sorts RuleNode values so higher integer scores in the shared map come first; the owner argument
 * is not kept.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

// Orders matched nodes by score, best first.
final class ScoreComparator implements Comparator<RuleNode> {
    private final Map<RuleNode, Integer> scores;

    ScoreComparator(RuleSet owner, Map<RuleNode, Integer> scores) {
        this.scores = scores;
    }

    @Override
    public int compare(RuleNode a, RuleNode b) {
        // Comparing b's score to a's reverses the natural order, so a node scored 9 sorts before
        // one scored 3.
        return scores.get(b).compareTo(scores.get(a));
    }
}
