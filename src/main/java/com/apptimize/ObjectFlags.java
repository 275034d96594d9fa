package com.apptimize;

import android.graphics.Point;
import android.view.View;

import org.json.JSONArray;

// Window position and state flags of a view.
final class ObjectFlags {
    private ObjectFlags() {
    }

    // Offset that turns the view's left/top (parent coordinates) into window coordinates.
    static Point offsetOf(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    static JSONArray describe(View view) {
        JSONArray flags = new JSONArray();
        if (view.isShown()) {
            flags.put("shown");
        }
        if (view.isEnabled()) {
            flags.put("enabled");
        }
        if (view.isFocused()) {
            flags.put("focused");
        }
        if (view.isSelected()) {
            flags.put("selected");
        }
        return flags;
    }
}
