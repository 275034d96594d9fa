/*
 * Handler on a given Looper that turns message codes into MessengerBroadcaster calls, so they run
 * one at a time on that looper's thread in the order they were queued.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Routes the clients' messages to the service-side bridge.
 */
class BroadcastHandler extends Handler {
    final MessengerBroadcaster broadcaster;

    BroadcastHandler(MessengerBroadcaster broadcaster, Looper looper) {
        super(looper);
        this.broadcaster = broadcaster;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes 1 to 6 map to update, register, broadcast, claim, release and pause; pause ignores
        // the message. Any other code goes to the base Handler, which does nothing with it.
        switch (msg.what) {
            case 1:
                broadcaster.handleUpdate(msg);
                break;
            case 2:
                broadcaster.onRegister(msg);
                break;
            case 3:
                broadcaster.broadcast(msg);
                break;
            case 4:
                broadcaster.onClaim(msg);
                break;
            case 5:
                broadcaster.onRelease(msg);
                break;
            case 6:
                broadcaster.pause();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
