package com.apptimize;

import org.json.JSONObject;

/** Told by SocketConnection when the link opens, what the server sends, and when the link drops. */
interface SyncListener {
    void onSyncStarted();

    void onSyncResult(JSONObject message);

    void onSyncFinished();
}
