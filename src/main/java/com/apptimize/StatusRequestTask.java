/*
 * Runnable that sends one prepared Message through a ServiceBridge when it runs.
 */
package com.apptimize;

import android.os.Message;

class StatusRequestTask implements Runnable {
    final ServiceBridge bridge;
    final Message msg;

    StatusRequestTask(ServiceBridge bridge, Message msg) {
        this.bridge = bridge;
        this.msg = msg;
    }

    @Override
    public void run() {
        bridge.sendMessage(msg);
    }
}
