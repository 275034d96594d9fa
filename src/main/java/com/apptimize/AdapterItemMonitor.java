package com.apptimize;

import android.view.View;

// Monitor for an adapter item view; its position follows the item the view currently shows.
public class AdapterItemMonitor extends ViewNode {
    private Node parent;
    private Integer impressIndex;

    public AdapterItemMonitor(View view, Node source, Integer position, ViewMonitorFactory factory) {
        super(view, source, position, factory);
        this.parent = source;
        this.impressIndex = position;
    }

    @Override
    public void setSource(Node source, Integer position) {
        this.parent = source;
        super.setSource(source, position != null ? position : impressIndex);
    }

    public void setImpressIndex(Integer impressIndex) {
        this.impressIndex = impressIndex;
        super.setSource(parent, impressIndex);
    }
}
