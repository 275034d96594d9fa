package com.apptimize;

import android.os.Message;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state of the multi-process bridge: the per-name experiment states, and the
 * service-side bridge when the service runs in this process.
 */
final class AppState {
    // Control flags: non-zero changes the loops of the bridge (see MessengerBroadcaster, MessageHandlerTask).
    static int breakFlag;
    static int mode;

    private static final String TAG = AppState.class.getSimpleName();
    private static AppState instance;

    private final Map<String, ExperimentChecksums> checksumsByName = new HashMap<String, ExperimentChecksums>();
    private MessageBridge bridge;

    static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    synchronized void setBridge(MessageBridge bridge) {
        this.bridge = bridge;
    }

    /** Whether the service-side bridge lives in this process, so messages need no binding. */
    synchronized boolean handlesLocally() {
        return bridge != null;
    }

    void handleTrackEvent(Message msg) {
        deliver(msg);
    }

    void handleRecordEvent(Message msg) {
        deliver(msg);
    }

    // Hands the message to the bridge's own Handler, as a bound client's message would arrive.
    private void deliver(Message msg) {
        MessageBridge target;
        synchronized (this) {
            target = bridge;
        }
        try {
            target.getMessenger().send(msg);
        } catch (RemoteException e) {
            ApptimizeLog.warn(TAG, String.valueOf(msg.what), e);
        }
    }

    synchronized ExperimentChecksums getChecksums(String name) {
        ExperimentChecksums checksums = checksumsByName.get(name);
        if (checksums == null) {
            checksums = new ExperimentChecksums(name);
            checksumsByName.put(name, checksums);
        }
        return checksums;
    }
}
