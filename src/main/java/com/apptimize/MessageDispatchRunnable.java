/*
 * Runnable that passes one JSON command to the handler's preview client, together with that
 * client's own runtime.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageDispatchRunnable implements Runnable {
    final JSONObject message;
    final MessageHandler handler;

    MessageDispatchRunnable(MessageHandler handler, JSONObject message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        handler.previewClient.handleCommand(message, handler.previewClient.runtime);
    }
}
