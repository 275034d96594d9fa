package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a runtime method-hooking engine, which cannot be had here. Hooks are only kept in a
 * table; they would run when a method call is reported through fire(...), which nothing calls.
 */
public final class MethodHooks {
    static final String TAG = MethodHooks.class.getSimpleName();

    // Code run before or after a hooked method.
    public abstract static class MethodHook {
        protected abstract void call(Object target, Object[] args, Object result);
    }

    private static final class Binding {
        final Method method;
        final MethodHook hook;
        final boolean after;

        Binding(Method method, MethodHook hook, boolean after) {
            this.method = method;
            this.hook = hook;
            this.after = after;
        }
    }

    private static final List<Binding> bindings = new CopyOnWriteArrayList<Binding>();

    private MethodHooks() {
    }

    public static boolean isRunnable() {
        return true;
    }

    public static void hookBefore(Method method, MethodHook hook) {
        add(new Binding(method, hook, false));
    }

    public static void hookAfter(Method method, MethodHook hook) {
        add(new Binding(method, hook, true));
    }

    // One hook of a kind per method: re-hooking the same method is a no-op.
    private static synchronized void add(Binding binding) {
        for (Binding b : bindings) {
            if (b.method.equals(binding.method) && b.after == binding.after
                    && b.hook.getClass() == binding.hook.getClass()) {
                return;
            }
        }
        bindings.add(binding);
    }

    // Runs the hooks bound to methodName (before or after it) that apply to the target's class.
    public static void fire(Object target, String methodName, boolean after, Object result, Object... args) {
        for (Binding b : bindings) {
            if (b.after == after && b.method.getName().equals(methodName)
                    && b.method.getDeclaringClass().isInstance(target)
                    && b.method.getParameterTypes().length == args.length) {
                try {
                    b.hook.call(target, args, result);
                } catch (RuntimeException e) {
                    ApptimizeLog.error(TAG, "Hook failed on " + methodName, e);
                }
            }
        }
    }
}
