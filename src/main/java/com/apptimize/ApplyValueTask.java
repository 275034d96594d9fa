package com.apptimize;

import android.view.View;

// Writes a node's stored value back to its view after the app changed it.
class ApplyValueTask implements Runnable {
    final ViewNode node;
    final EditableProperty key;
    final View view;

    ApplyValueTask(ViewNode node, EditableProperty key, View view) {
        this.node = node;
        this.key = key;
        this.view = view;
    }

    @Override
    public void run() {
        if (!node.valueMap.containsKey(key)) {
            return;
        }
        boolean old = node.updating;
        node.updating = true;
        try {
            key.setValue(view, node.valueMap.get(key));
        } finally {
            node.updating = old;
        }
    }
}
