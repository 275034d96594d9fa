package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ConfigLoader for a BoundMethodInvoker run on the given thread.
final class ConfigLoaderInvokerBuilder extends BoundMethods {
    ConfigLoaderInvokerBuilder(ConfigLoader target) {
        super(target);
    }

    ConfigLoaderInvokerBuilder add(String name, Method method) {
        put(name, method);
        return this;
    }

    BoundMethodInvoker build(SdkThread thread) {
        return new BoundMethodInvoker(this, thread);
    }
}
