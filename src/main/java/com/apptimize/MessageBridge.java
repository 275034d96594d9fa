/*
 * Declares what a cross-process message bridge offers: its Messenger, handling an incoming update,
 * sending a keyed update and broadcasting a message.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessageBridge {
    abstract Messenger getMessenger();
    abstract void handleUpdate(Message message);
    abstract void sendUpdate(String key, long value);
    abstract void broadcast(Message message);
}
