package com.apptimize;

/** Looks at frame events one by one; false stops the walk. */
abstract class FrameEventCallback {
    public abstract boolean accept(FrameEvent frameEvent);
}
