/*
 * Handles one Message for an IncomingHandler, choosing by msg.what among bridge actions: a
 * checksum report, a value check, readiness, a listener activation change and stopping. Unknown
 * codes go to IncomingHandler.handleDefault.
 */
package com.apptimize;

import android.os.Message;

class MessageHandlerTask implements Runnable {
    final IncomingHandler handler;
    final Message msg;
    
    MessageHandlerTask(final IncomingHandler handler, final Message msg) {
        this.handler = handler;
        this.msg = msg;
    }
    
    @Override
    public void run() {
        // AppState.mode is read once, so the whole switch sees one value even if the field changes
        // while it runs.
        final int mode = AppState.mode;
        // With a non-zero mode each case also runs the cases below it.
        switch (msg.what) {
            case 1:
                handler.bridge.scheduleChecksumReport(msg);
                if (mode == 0) {
                    return;
                }
            case 2:
                ServiceBridge.handleValueCheck(handler.bridge, msg);
                if (mode == 0) {
                    return;
                }
            case 4:
                handler.bridge.onReady();
                if (mode == 0) {
                    return;
                }
            case 3:
                if (handler.bridge.listener == null) {
                    return;
                }
                // With mode 0, a non-zero arg1 calls onActivated and zero calls onDeactivated;
                // with a non-zero mode, both run for a non-zero arg1. A null listener ends the
                // task in either mode, skipping case 5.
                if (msg.arg1 != 0) {
                    handler.bridge.listener.onActivated();
                    if (mode == 0) {
                        return;
                    }
                }
                handler.bridge.listener.onDeactivated();
                if (mode == 0) {
                    return;
                }
            case 5:
                handler.bridge.stopped = true;
                Apptimize.disable();
                if (mode == 0) {
                    return;
                }
                IncomingHandler.handleDefault(handler, msg);
                break;
            default:
                IncomingHandler.handleDefault(handler, msg);
                break;
        }
    }
}
