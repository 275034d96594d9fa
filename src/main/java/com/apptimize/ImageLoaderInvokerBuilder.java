package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ImageLoader for a BoundMethodInvoker run on the given thread.
final class ImageLoaderInvokerBuilder extends BoundMethods {
    ImageLoaderInvokerBuilder(ImageLoader target) {
        super(target);
    }

    ImageLoaderInvokerBuilder bind(String name, Method method) {
        put(name, method);
        return this;
    }

    BoundMethodInvoker attachTo(SdkThread thread) {
        return new BoundMethodInvoker(this, thread);
    }
}
