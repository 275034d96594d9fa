/*
 * Handles the messages arriving on the given Looper. Each one is passed to a MessageHandlerTask,
 * which can fall back to the platform's default handling through the static handleDefault.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the service's messages for a ServiceBridge.
 */
class IncomingHandler extends Handler {
    final ServiceBridge bridge;

    IncomingHandler(ServiceBridge bridge, Looper looper) {
        super(looper);
        this.bridge = bridge;
    }

    @Override
    public void handleMessage(Message msg) {
        new MessageHandlerTask(this, msg).run();
    }

    static void handleDefault(IncomingHandler handler, Message msg) {
        handler.handleDefault(msg);
    }

    /**
     * super.handleMessage can only be called from inside this class, so the static method is the
     * way to reach it.
     */
    private void handleDefault(Message msg) {
        super.handleMessage(msg);
    }
}
