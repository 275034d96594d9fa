package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ConfigLoader for a ChangeFeed run on the given thread.
final class ConfigLoaderChangeFeedBuilder extends BoundMethods {
    ConfigLoaderChangeFeedBuilder(ConfigLoader target) {
        super(target);
    }

    ConfigLoaderChangeFeedBuilder add(String name, Method method) {
        put(name, method);
        return this;
    }

    ChangeFeed build(SdkThread thread) {
        return new ChangeFeed(this, thread);
    }
}
