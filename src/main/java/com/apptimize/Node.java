package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// A node of the monitored view tree (the tree root or a view monitor).
public interface Node {
    RuleSet getState();

    // The component path from the root to this node; always a fresh list the caller may extend.
    List<ViewPathStep> getBindings();

    JSONObject toJson() throws JSONException;

    void collectPending(boolean force, Set<Node> index);
}
