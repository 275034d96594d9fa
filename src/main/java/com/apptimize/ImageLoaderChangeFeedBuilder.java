package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ImageLoader for a ChangeFeed run on the given thread.
final class ImageLoaderChangeFeedBuilder extends BoundMethods {
    ImageLoaderChangeFeedBuilder(ImageLoader target) {
        super(target);
    }

    ImageLoaderChangeFeedBuilder bind(String name, Method method) {
        put(name, method);
        return this;
    }

    ChangeFeed attachTo(SdkThread thread) {
        return new ChangeFeed(this, thread);
    }
}
