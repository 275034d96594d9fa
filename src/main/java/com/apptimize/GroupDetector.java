/*
 * Decides whether a view is a recycling container by its class names, without a compile-time
 * dependency on the container's library.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

// Tells recycling containers (that are not AdapterViews) apart from plain view groups.
public class GroupDetector {
    private final ApptimizeRuntime sdkContext;

    public GroupDetector(ApptimizeRuntime sdkContext) {
        this.sdkContext = sdkContext;
    }

    /**
     * Walks from the runtime class up to, but not including, ViewGroup, so subclasses of a class
     * named "RecyclerView" also count; any non-ViewGroup returns false at once.
     */
    public static boolean isGroup(View v) {
        if (!(v instanceof ViewGroup)) {
            return false;
        }
        for (Class<?> c = v.getClass(); c != null && c != ViewGroup.class; c = c.getSuperclass()) {
            if (c.getSimpleName().equals("RecyclerView")) {
                return true;
            }
        }
        return false;
    }
}
