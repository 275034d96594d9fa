package com.apptimize;

import java.lang.reflect.Method;

// Collects methods of the ApptimizeStore for a ChangeFeed run on the given thread.
final class ApptimizeStoreChangeFeedBuilder extends BoundMethods {
    ApptimizeStoreChangeFeedBuilder(ApptimizeStore target) {
        super(target);
    }

    ApptimizeStoreChangeFeedBuilder addMethod(String name, Method method) {
        put(name, method);
        return this;
    }

    ChangeFeed build(SdkThread thread) {
        return new ChangeFeed(this, thread);
    }
}
