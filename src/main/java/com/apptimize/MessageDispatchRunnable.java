package com.apptimize;

import org.json.JSONObject;

class MessageDispatchRunnable implements Runnable {
    final JSONObject message;
    final MessageHandler handler;

    MessageDispatchRunnable(MessageHandler bridgeMessageHandler, JSONObject message) {
        this.handler = bridgeMessageHandler;
        this.message = message;
    }

    @Override
    public void run() {
        MessageBridge.access$3900(handler.this$0, message);
    }
}
