package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewNode extends ViewNode {
    private final WeakReference<AdapterView> viewRef2;
    private final ViewMonitorFactory factory2;
    private static final String clickableEvent;

    static {
        clickableEvent = decode("");
    }

    public AdapterViewNode(final AdapterView view, Node creator, Integer myPosition,
            ViewMonitorFactory factory) {
        super(view, creator, myPosition, factory);
        this.viewRef2 = new WeakReference<>(view);
        this.factory2 = factory;
    }

    // Unmasks a string constant with the rotating five-value XOR key.
    private static String decode(String masked) {
        if (masked.isEmpty()) return masked;
        char[] chars = masked.toCharArray();
        int i = 0;
        do {
            int key;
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

        AdapterView view = this.viewRef2.get();
        if (view == null) {
            return children;
        }

        for (int i = 0, len = view.getChildCount(); i < len; i++) {
            if (factory2.isTrackable(view.getChildAt(i))) {
                View child = view.getChildAt(i);
                children.add(factory2.trackEditable(child, this, Integer.valueOf(view.getPositionForView(child))));
            }
        }

        return children;
    }

    @Override
    protected JSONArray getEvents(View view) {
        JSONArray events = new JSONArray();
        if (view.isClickable()) {
            events.put(clickableEvent);
        }
        return events;
    }
}
