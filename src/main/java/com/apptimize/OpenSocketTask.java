package com.apptimize;

/** Opens the socket after connect() was granted the link (state CONNECTING). */
final class OpenSocketTask implements Runnable {
    private final SocketConnection connection;

    OpenSocketTask(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        synchronized (connection) {
            if (connection.state != ConnectionState.CONNECTING) {
                return;
            }
            connection.state = ConnectionState.RECONNECTING;
            connection.openSocket();
        }
    }
}
