package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ImageLoader for a PauseHook run on the given thread.
final class PiPauseHook extends BoundMethods {
    PiPauseHook(ImageLoader target) {
        super(target);
    }

    PiPauseHook bind(String name, Method method) {
        put(name, method);
        return this;
    }

    PauseHook attachTo(SdkThread thread) {
        return new PauseHook(this, thread);
    }
}
