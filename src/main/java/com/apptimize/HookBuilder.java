package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the EventUploader for a PauseHook run on the given thread.
final class HookBuilder extends BoundMethods {
    HookBuilder(EventUploader target) {
        super(target);
    }

    HookBuilder method(String name, Method method) {
        put(name, method);
        return this;
    }

    PauseHook create(SdkThread thread) {
        return new PauseHook(this, thread);
    }
}
