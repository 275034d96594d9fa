/*
 * Relays each transport callback one-to-one onto the SocketConnection given at construction and
 * keeps no state of its own.
 */
package com.apptimize;

/** Hands the events of the Transport to its SocketConnection. */
final class TransportListener {
    private final SocketConnection connection;

    TransportListener(SocketConnection connection) {
        this.connection = connection;
    }

    void onOpen() {
        connection.onConnectionOpened();
    }

    void onText(String message) {
        connection.onTextMessage(message);
    }

    void onBinary(byte[] message) {
        connection.onBinaryMessage(message);
    }

    /**
     * Every close, whatever its code, becomes a reconnect request rather than a final shutdown.
     */
    void onClose(int code, String reason) {
        connection.scheduleReconnect(code, reason);
    }

    void onError(Exception error) {
        connection.onFailure(error);
    }
}
