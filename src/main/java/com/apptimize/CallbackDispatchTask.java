/*
 * Runs, in list order, the callbacks that ImageLoader holds for one load generation.
 */
package com.apptimize;

import java.util.List;

// Runs the callbacks waiting for one load generation.
class CallbackDispatchTask implements Runnable {
    final ImageLoader loader;
    final int generation;

    CallbackDispatchTask(ImageLoader loader, int generation) {
        this.loader = loader;
        this.generation = generation;
    }

    @Override
    public void run() {
        // Removing the list before running it means a later task for the same generation finds
        // null and returns without running anything.
        List<Runnable> callbacks = loader.pendingCallbacks.remove(generation);
        if (callbacks == null) {
            return;
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }
}
