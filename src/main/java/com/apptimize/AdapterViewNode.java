/*
 * Tracks an AdapterView with the same node behaviour as its parent class, except for how children
 * and events are produced. Child nodes come from the item views the adapter currently has
 * attached. Each child is tagged with its adapter position rather than its slot among those views.
 * A clickable view reports one event name from this class's own constant. The AdapterView and the
 * factory are kept so that the children can be built again on each refresh or rebuild.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewNode extends ViewNode {
    /**
     * Held weakly so the node does not keep a detached list alive; a cleared reference yields no
     * children.
     */
    private final WeakReference<AdapterView> adapterViewRef;
    private final ViewMonitorFactory monitorFactory;
    /**
     * Event name reported for clickable views, assigned once when the class loads.
     */
    private static final String clickableEvent;

    static {
        clickableEvent = decode("");
    }

    public AdapterViewNode(final AdapterView view, Node source, Integer position,
            ViewMonitorFactory factory) {
        super(view, source, position, factory);
        // Kept apart from the parent's reference so buildChildren can use the AdapterView type
        // without a cast.
        this.adapterViewRef = new WeakReference<>(view);
        this.monitorFactory = factory;
    }

    // Unmasks a string constant with the rotating five-value XOR key.
    private static String decode(String masked) {
        // The do-while below would read chars[0] before checking the length, so an empty input
        // must return here.
        if (masked.isEmpty()) return masked;
        char[] chars = masked.toCharArray();
        int i = 0;
        do {
            int key;
            // The key cycles with the index, so characters 0, 5, 10 and so on share one key.
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    @Override
    protected List<TrackedNode> buildChildren() {
        List<TrackedNode> children = new ArrayList<>();

        AdapterView view = this.adapterViewRef.get();
        if (view == null) {
            return children;
        }

        // Only child views attached right now are walked, so items scrolled off screen get no
        // node.
        for (int i = 0, len = view.getChildCount(); i < len; i++) {
            if (monitorFactory.isTrackable(view.getChildAt(i))) {
                View child = view.getChildAt(i);
                // The position comes from getPositionForView, not from i: after scrolling, the
                // third attached child (i = 2) might be adapter item 40, and 40 becomes its
                // position.
                children.add(monitorFactory.trackEditable(child, this, Integer.valueOf(view.getPositionForView(child))));
            }
        }

        return children;
    }

    @Override
    protected JSONArray getEvents(View view) {
        JSONArray events = new JSONArray();
        // A view that is not clickable gets an empty array.
        if (view.isClickable()) {
            events.put(clickableEvent);
        }
        return events;
    }
}
