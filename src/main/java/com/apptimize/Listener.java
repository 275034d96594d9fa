package com.apptimize;

/** SocketConnection's side of the claim on the one preview link per app (see ServiceBridge.setListener). */
interface Listener extends StatusListener {
}
