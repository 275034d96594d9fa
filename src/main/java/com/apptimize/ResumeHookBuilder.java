package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ConfigLoader for a ResumeHook run on the given thread.
final class ResumeHookBuilder extends BoundMethods {
    ResumeHookBuilder(ConfigLoader target) {
        super(target);
    }

    ResumeHookBuilder add(String name, Method method) {
        put(name, method);
        return this;
    }

    ResumeHook build(SdkThread thread) {
        return new ResumeHook(this, thread);
    }
}
