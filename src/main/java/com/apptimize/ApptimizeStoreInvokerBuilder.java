package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ApptimizeStore for a BoundMethodInvoker run on the given thread.
final class ApptimizeStoreInvokerBuilder extends BoundMethods {
    ApptimizeStoreInvokerBuilder(ApptimizeStore target) {
        super(target);
    }

    ApptimizeStoreInvokerBuilder addMethod(String name, Method method) {
        put(name, method);
        return this;
    }

    BoundMethodInvoker build(SdkThread thread) {
        return new BoundMethodInvoker(this, thread);
    }
}
