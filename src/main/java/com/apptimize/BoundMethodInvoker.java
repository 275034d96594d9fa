/*
 * Calls a method registered in BoundMethods, matched by name and argument count, on the bound
 * target and on the SDK thread. It runs inline when the caller is already on that thread and is
 * posted otherwise. Failures are logged rather than thrown to the caller.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Runs a bound method of the target on its thread: directly when already on it, else posted.
final class BoundMethodInvoker {
    private static final String TAG = BoundMethodInvoker.class.getSimpleName();
    private final BoundMethods bound;
    private final SdkThread thread;

    BoundMethodInvoker(BoundMethods bound, SdkThread thread) {
        this.bound = bound;
        this.thread = thread;
    }

    /**
     * Calls the zero-argument method registered under the name.
     */
    void mark(String name) {
        invoke(name);
    }

    void invoke(final String name, final Object... args) {
        // Lookup also matches the argument count, so a name bound only with other arities counts
        // as missing and only logs.
        final Method method = bound.find(name, args.length);
        if (method == null) {
            ApptimizeLog.error(TAG, "No method bound as " + name);
            return;
        }
        Runnable call = new Runnable() {
            @Override
            public void run() {
                try {
                    method.invoke(bound.target, args);
                } catch (IllegalAccessException e) {
                    ApptimizeLog.error(TAG, "Cannot call " + method.getName(), e);
                } catch (InvocationTargetException e) {
                    // Logs the exception the target method itself threw, unwrapped from the
                    // reflective wrapper.
                    ApptimizeLog.error(TAG, method.getName() + " failed", e.getCause());
                }
            }
        };
        // On the SDK thread the call finishes before invoke returns; from any other thread invoke
        // returns before the method runs.
        if (thread.isCurrentThread()) {
            call.run();
        } else {
            thread.post(call);
        }
    }
}
