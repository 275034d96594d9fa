package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

// Monitor for a view that is edited as one unit: its children are not tracked.
public class ViewGroupMonitor extends ViewNode {
    public ViewGroupMonitor(View view, Node source, Integer position, ViewMonitorFactory factory) {
        super(view, source, position, factory);
    }

    @Override
    protected List<TrackedNode> buildChildren() {
        return new ArrayList<>();
    }
}
