package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ExperimentManager2 for a PauseHook run on the given thread.
final class MethodBinder extends BoundMethods {
    MethodBinder(ExperimentManager2 target) {
        super(target);
    }

    MethodBinder bind(String name, Method method) {
        put(name, method);
        return this;
    }

    PauseHook build(SdkThread thread) {
        return new PauseHook(this, thread);
    }
}
