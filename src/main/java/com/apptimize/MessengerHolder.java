/*
 * Implements MessageBridge with no-op update, broadcast and sendUpdate methods. Only getMessenger
 * does work: it creates one Messenger on the first call and reuses it afterwards.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class MessengerHolder extends MessageBridge {
    private Messenger messenger = null;

    @Override
    public void handleUpdate(Message msg) {
    }

    @Override
    public void broadcast(Message msg) {
    }

    @Override
    public Messenger getMessenger() {
        if(messenger == null) {
            // The no-argument Handler binds to the Looper of the thread making the first call.
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void sendUpdate(final String type, final long id) {
    }

}
