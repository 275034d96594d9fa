package com.apptimize;

import java.util.TimerTask;

/** Fires the delayed reconnect of a dropped socket. */
final class ReconnectFireTask extends TimerTask {
    private final SocketConnection connection;

    ReconnectFireTask(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.onReconnectFired();
    }
}
