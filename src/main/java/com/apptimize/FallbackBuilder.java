package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ApptimizeStore for a PauseHook run on the given thread.
final class FallbackBuilder extends BoundMethods {
    FallbackBuilder(ApptimizeStore target) {
        super(target);
    }

    FallbackBuilder addMethod(String name, Method method) {
        put(name, method);
        return this;
    }

    PauseHook build(SdkThread thread) {
        return new PauseHook(this, thread);
    }
}
