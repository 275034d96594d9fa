/*
 * Keeps the headers copied at construction and sends them on every handshake. client is volatile,
 * so sendBytes can read it without the lock that open and close hold. Each callback checks that
 * its client is still the current one before forwarding to the TransportListener.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket link to the dashboard for SocketConnection. open() opens the link
 * (a fresh client each time) and close() closes it. Events of replaced clients are dropped.
 */
final class Transport {
    private final URI uri;
    private final TransportListener listener;
    private final Map<String, String> headers = new HashMap<String, String>();
    private volatile Client client;

    /**
     * Each element must be a Map.Entry. Key and value become strings through String.valueOf, so
     * null becomes "null", and a repeated key keeps its last value.
     */
    Transport(URI uri, TransportListener listener, List<?> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        for (Object header : extraHeaders) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) header;
            headers.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
    }

    synchronized void open() {
        // The new client is installed before the old one is closed, so the old client's onClose
        // finds itself replaced and is not forwarded.
        Client old = client;
        client = new Client();
        if (old != null) {
            old.close();
        }
        client.connect();
    }

    synchronized void close() {
        // The field keeps pointing at the closed client, so that client's own onClose is still
        // forwarded.
        if (client != null) {
            client.close();
        }
    }

    void sendBytes(byte[] bytes) throws IOException {
        // The field is read once so that a concurrent open cannot swap the client mid-call. Before
        // the first open this throws, and a not-connected error from the client is rethrown as an
        // IOException.
        Client current = client;
        if (current == null) {
            throw new IOException("not connected");
        }
        try {
            current.send(bytes);
        } catch (WebsocketNotConnectedException e) {
            throw new IOException(e);
        }
    }

    private final class Client extends WebSocketClient {
        Client() {
            super(Transport.this.uri, Transport.this.headers);
            setDaemon(true);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (Transport.this.client == this) {
                Transport.this.listener.onOpen();
            }
        }

        @Override
        public void onMessage(String message) {
            if (Transport.this.client == this) {
                Transport.this.listener.onText(message);
            }
        }

        @Override
        public void onMessage(ByteBuffer message) {
            if (Transport.this.client == this) {
                byte[] bytes = new byte[message.remaining()];
                message.get(bytes);
                Transport.this.listener.onBinary(bytes);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (Transport.this.client == this) {
                Transport.this.listener.onClose(code, reason);
            }
        }

        @Override
        public void onError(Exception error) {
            if (Transport.this.client == this) {
                Transport.this.listener.onError(error);
            }
        }
    }
}
