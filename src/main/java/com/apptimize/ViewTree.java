/*
 * Builds a JSON object holding a view group's child count, child-clipping flag and layout mode,
 * for API 18 and later; the private constructor keeps the class from being instantiated.
 */
package com.apptimize;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

// Layout details of a view group (API 18+).
final class ViewTree {
    private ViewTree() {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    static JSONObject describe(ViewGroup group) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("childCount", group.getChildCount());
        result.put("clipChildren", group.getClipChildren());
        result.put("layoutMode", group.getLayoutMode());
        return result;
    }
}
