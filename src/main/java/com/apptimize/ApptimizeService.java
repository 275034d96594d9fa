/*
 * Creates a MessengerBroadcaster for the process-wide AppState when the service starts and
 * publishes it there. It returns that bridge's Messenger binder to each binding client, and
 * unpublishes the bridge on destroy.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound service of multi-process mode: hands out the Messenger of the service-side bridge.
 */
public class ApptimizeService extends Service {
    private MessageBridge bridge;

    @Override
    public void onCreate() {
        super.onCreate();
        AppState state = AppState.getInstance();
        bridge = new MessengerBroadcaster(state, getApplicationContext(), new BridgeEventReporter());
        state.setBridge(bridge);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on bridge having been set in onCreate, which Android always calls before onBind.
        return bridge.getMessenger().getBinder();
    }

    @Override
    public void onDestroy() {
        AppState.getInstance().setBridge(null);
        super.onDestroy();
    }
}
