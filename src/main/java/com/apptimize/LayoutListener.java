/*
 * On each layout pass, checks whether the view is shown and tells the node only when that differs
 * from the last state seen.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Tells a node when its view appears on or disappears from the screen.
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewNode node;
    /**
     * Held weakly so the listener does not keep a discarded view alive; a collected view counts as
     * hidden.
     */
    private final WeakReference<View> viewRef;
    private boolean shown = false;

    LayoutListener(ViewNode node, View view) {
        this.node = node;
        this.viewRef = new WeakReference<View>(view);
    }

    @Override
    public void onGlobalLayout() {
        View view = viewRef.get();
        boolean nowShown = view != null && view.isShown();
        // Repeated passes with no change do nothing, so the calls alternate, starting with
        // onAppear because shown starts false.
        if (nowShown == shown) {
            return;
        }
        shown = nowShown;
        if (nowShown) {
            node.onAppear();
        } else {
            node.onDisappear();
        }
    }
}
