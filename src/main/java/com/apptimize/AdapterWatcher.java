/*
 * Registers one DataSetObserver per adapter. When the adapter's data changes, the observer posts
 * to the view, then through the task runner, and finally rebuilds the AdapterViewNode. Adapters
 * are weak keys, so an adapter that is no longer referenced elsewhere can drop out of the map
 * together with its observer.
 */
package com.apptimize;

import android.database.DataSetObserver;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

// Rebuilds an AdapterView's monitor whenever its adapter's data changes.
public class AdapterWatcher {
    private final ViewMonitorFactory factory;
    private final ApptimizeRuntime sdkContext;
    private final Map<Adapter, DataSetObserver> observers = new WeakHashMap<>();

    public AdapterWatcher(ViewMonitorFactory factory, ApptimizeRuntime sdkContext) {
        this.factory = factory;
        this.sdkContext = sdkContext;
    }

    public synchronized void watch(final AdapterView view, final AdapterViewNode node) {
        Adapter adapter = view.getAdapter();
        // With a null adapter there is nothing to watch. An adapter already in the map keeps its
        // first observer, along with the view and node that observer captured, so a later watch of
        // the same adapter with another node is ignored.
        if (adapter == null || observers.containsKey(adapter)) {
            return;
        }
        // The rebuild is created once and shared by every change notification from this adapter.
        final Runnable rebuild = new Runnable() {
            @Override
            public void run() {
                node.rebuild();
            }
        };
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Items are laid out after the change; rebuild once they are.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        factory.getTaskRunner().postToView(view, rebuild);
                    }
                });
            }
        };
        adapter.registerDataSetObserver(observer);
        // The map entry is what later watch calls check to avoid registering a second observer.
        observers.put(adapter, observer);
    }
}
