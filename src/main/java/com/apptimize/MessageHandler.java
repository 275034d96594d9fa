package com.apptimize;

import org.json.JSONObject;

/** PreviewClient's listener on its SocketConnection: server commands go to handleCommand on the dispatcher thread. */
class MessageHandler implements SyncListener {
    final PreviewClient previewClient;

    MessageHandler(PreviewClient previewClient) {
        this.previewClient = previewClient;
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncResult(JSONObject message) {
        previewClient.runtime.getDispatcher().post(new MessageDispatchRunnable(this, message));
    }

    @Override
    public void onSyncFinished() {
    }
}
