/*
 * Sends one Message through the ServiceBridge when run, so the send can be handed to any executor.
 */
package com.apptimize;

import android.os.Message;

class RecordEventTask implements Runnable {
    final ServiceBridge bridge;
    final Message msg;

    RecordEventTask(ServiceBridge bridge, Message msg) {
        this.bridge = bridge;
        this.msg = msg;
    }

    @Override
    public void run() {
        bridge.sendMessage(msg);
    }
}
