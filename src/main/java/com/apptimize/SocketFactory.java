package com.apptimize;

import java.net.URI;
import java.util.List;

/** Creates the dashboard socket's Transport (made by ApptimizeInitTask for SocketConnection). */
final class SocketFactory {
    SocketFactory(ApptimizeInitTask initTask) {
    }

    Transport createTransport(URI uri, TransportListener listener, List<?> extraHeaders) {
        return new Transport(uri, listener, extraHeaders);
    }
}
