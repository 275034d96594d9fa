package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ImageLoader for a ResumeHook run on the given thread.
final class BiResumeHook extends BoundMethods {
    BiResumeHook(ImageLoader target) {
        super(target);
    }

    BiResumeHook bind(String name, Method method) {
        put(name, method);
        return this;
    }

    ResumeHook attachTo(SdkThread thread) {
        return new ResumeHook(this, thread);
    }
}
