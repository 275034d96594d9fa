package com.apptimize;

import org.json.JSONObject;

/** PreviewClient's listener on its SocketConnection: server commands go to handleCommand on the dispatcher thread. */
class MessageHandler implements SyncListener {
    final PreviewClient this$0;

    MessageHandler(PreviewClient outer) {
        this.this$0 = outer;
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncResult(JSONObject message) {
        this$0.runtime.getDispatcher().post(new MessageDispatchRunnable(this, message));
    }

    @Override
    public void onSyncFinished() {
    }
}
