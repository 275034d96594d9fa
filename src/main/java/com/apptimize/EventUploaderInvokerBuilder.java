package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the EventUploader for a BoundMethodInvoker run on the given thread.
final class EventUploaderInvokerBuilder extends BoundMethods {
    EventUploaderInvokerBuilder(EventUploader target) {
        super(target);
    }

    EventUploaderInvokerBuilder method(String name, Method method) {
        put(name, method);
        return this;
    }

    BoundMethodInvoker create(SdkThread thread) {
        return new BoundMethodInvoker(this, thread);
    }
}
