/*
 * Declares what each process's bridge client must provide: binding, forwarding tracked and
 * recorded events with their arguments, status requests, disconnecting and shutdown. It has no
 * shared code or state.
 */
package com.apptimize;

/**
 * Client side of the multi-process bridge, one per app process.
 */
abstract class BaseClient {
    public abstract int getPid();

    public abstract void bind();

    public abstract void trackEvent(String event, String category, long value, Object[] args);

    public abstract void recordEvent(String event, String category, long value, Object[] args);

    public abstract void setListener(StatusListener listener);

    public abstract void requestStatus();

    public abstract void sendDisconnect();

    public abstract void shutdown();
}
