package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ConfigLoader for a PauseHook run on the given thread.
final class PauseHookBuilder extends BoundMethods {
    PauseHookBuilder(ConfigLoader target) {
        super(target);
    }

    PauseHookBuilder add(String name, Method method) {
        put(name, method);
        return this;
    }

    PauseHook build(SdkThread thread) {
        return new PauseHook(this, thread);
    }
}
