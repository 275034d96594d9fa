/*
 * Connects the Android service binding to a ServiceBridge. On connect it wraps the binder in a
 * Messenger, stores it as the bridge's remote and then registers. On disconnect it resets the
 * bridge.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class ServiceConnectionImpl implements ServiceConnection {
    final ServiceBridge bridge;

    ServiceConnectionImpl(ServiceBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        bridge.remote = new Messenger(service);
        // The remote is stored first, so it is already in place when register runs.
        bridge.register();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bridge.reset();
    }
}
