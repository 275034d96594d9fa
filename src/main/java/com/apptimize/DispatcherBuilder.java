package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ApptimizeStore for a ResumeHook run on the given thread.
final class DispatcherBuilder extends BoundMethods {
    DispatcherBuilder(ApptimizeStore target) {
        super(target);
    }

    DispatcherBuilder addMethod(String name, Method method) {
        put(name, method);
        return this;
    }

    ResumeHook build(SdkThread thread) {
        return new ResumeHook(this, thread);
    }
}
