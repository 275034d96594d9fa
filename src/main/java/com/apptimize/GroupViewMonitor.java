package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// Monitor for a recycling container that is not an AdapterView: its children are adapter items.
public class GroupViewMonitor extends ViewNode {
    private final ViewMonitorFactory factory;

    public GroupViewMonitor(ViewGroup view, Node source, Integer position, ViewMonitorFactory factory) {
        super(view, source, position, factory);
        this.factory = factory;
    }

    @Override
    protected List<TrackedNode> buildChildren() {
        List<TrackedNode> children = new ArrayList<>();
        View view = getViewRef().get();
        if (!(view instanceof ViewGroup)) {
            return children;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0, len = group.getChildCount(); i < len; i++) {
            View child = group.getChildAt(i);
            if (factory.isTrackable(child)) {
                children.add(factory.trackEditable(child, this, positionOf(group, child, i)));
            }
        }
        return children;
    }

    // The adapter position of an item view, when the container can tell it.
    private static Integer positionOf(ViewGroup group, View child, int index) {
        try {
            Method method = group.getClass().getMethod("getChildAdapterPosition", View.class);
            return (Integer) method.invoke(group, child);
        } catch (Exception e) {
            return index;
        }
    }
}
