package com.apptimize;

import java.net.URI;
import java.util.List;

/**
 * Creates the dashboard socket's Transport (made by ApptimizeInitTask for SocketConnection). The socket lives
 * beside the sdk host: same host, ws for http and wss for https, and the port after the host's when one is given.
 */
final class SocketFactory {
    SocketFactory(ApptimizeInitTask initTask) {
    }

    Transport createTransport(URI uri, TransportListener listener, List<?> extraHeaders) {
        return new Transport(socketUri(uri), listener, extraHeaders);
    }

    static URI socketUri(URI host) {
        String scheme = "https".equals(host.getScheme()) ? "wss" : "ws";
        int port = host.getPort() < 0 ? -1 : host.getPort() + 1;
        return URI.create(scheme + "://" + host.getHost() + (port < 0 ? "" : ":" + port) + "/");
    }
}
