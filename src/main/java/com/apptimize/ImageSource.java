package com.apptimize;

// Loads the images that a request's resources reference.
public interface ImageSource extends BatchLoader {
    // How long to wait for images before going on without them (0 = no wait).
    long getTimeout();

    // The loader slot that ConfigLoader fills with its pending count.
    @Override
    default long pendingCount() {
        return getTimeout();
    }

    void load(LoadRequest request, Runnable callback);

    // Uses only what is cached already, then runs the callback.
    void loadBlocking(LoadRequest request, Runnable callback);
}
