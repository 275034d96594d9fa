package com.apptimize;

/**
 * States of SocketConnection. DISCONNECTING is "the socket is being opened" (see SocketConnection.openSocket());
 * DISCONNECTED means terminated, with no reconnect.
 */
enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    DISCONNECTING,
    CONNECTED,
    RECONNECTING,
    CLOSED
}
