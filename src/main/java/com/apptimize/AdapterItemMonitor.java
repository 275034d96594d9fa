package com.apptimize;

import android.view.View;

// Monitor for an adapter item view; its position follows the item the view currently shows.
public class AdapterItemMonitor extends ViewNode {
    private Node parent;
    private Integer itemPosition;

    public AdapterItemMonitor(View view, Node source, Integer position, ViewMonitorFactory factory) {
        super(view, source, position, factory);
        this.parent = source;
        this.itemPosition = position;
    }

    @Override
    public void setSource(Node source, Integer position) {
        this.parent = source;
        super.setSource(source, position != null ? position : itemPosition);
    }

    public void setItemPosition(Integer itemPosition) {
        this.itemPosition = itemPosition;
        super.setSource(parent, itemPosition);
    }
}
