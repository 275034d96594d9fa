package com.apptimize;

import android.view.View;
import android.webkit.WebView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

// Knows the view classes that are monitored as one unit (their children are not tracked).
public class ViewMonitorRegistry {
    private static final Set<Class<?>> opaqueClasses = new CopyOnWriteArraySet<Class<?>>(
            Collections.<Class<?>>singleton(WebView.class));

    private final ViewMonitorFactory factory;
    private final ClassLoader loader;
    private final ApptimizeRuntime sdkContext;
    private final Set<Class<?>> seenClasses = Collections.synchronizedSet(new HashSet<Class<?>>());

    public ViewMonitorRegistry(ViewMonitorFactory factory, ClassLoader loader, ApptimizeRuntime sdkContext) {
        this.factory = factory;
        this.loader = loader;
        this.sdkContext = sdkContext;
    }

    // Notes the class of every view that gets tracked.
    public void inspect(View v) {
        if (v != null) {
            seenClasses.add(v.getClass());
        }
    }

    public static boolean matches(View v) {
        for (Class<?> c : opaqueClasses) {
            if (c.isInstance(v)) {
                return true;
            }
        }
        return false;
    }
}
