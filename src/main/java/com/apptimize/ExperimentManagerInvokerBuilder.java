package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ExperimentManager for a BoundMethodInvoker run on the given thread.
final class ExperimentManagerInvokerBuilder extends BoundMethods {
    ExperimentManagerInvokerBuilder(ExperimentManager target) {
        super(target);
    }

    ExperimentManagerInvokerBuilder bind(String name, Method method) {
        put(name, method);
        return this;
    }

    BoundMethodInvoker build(SdkThread thread) {
        return new BoundMethodInvoker(this, thread);
    }
}
