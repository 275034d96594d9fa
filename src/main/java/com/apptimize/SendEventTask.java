/*
 * Runnable that hands one prepared Message to a ServiceBridge, so the send runs on whichever
 * thread executes it.
 */
package com.apptimize;

import android.os.Message;

class SendEventTask implements Runnable {
    final ServiceBridge bridge;
    final Message msg;

    SendEventTask(ServiceBridge bridge, Message msg) {
        this.bridge = bridge;
        this.msg = msg;
    }

    @Override
    public void run() {
        bridge.sendMessage(msg);
    }
}
