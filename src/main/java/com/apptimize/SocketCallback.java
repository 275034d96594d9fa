package com.apptimize;

/** Opens the socket once this process holds the link, and drops it when another process takes it. */
final class SocketCallback implements Listener {
    private final SocketConnection connection;

    SocketCallback(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onActivated() {
        connection.openTask.triggerNow();
    }

    @Override
    public void onDeactivated() {
        connection.terminate();
    }
}
