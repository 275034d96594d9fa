package com.apptimize;

import android.content.ClipData;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

// Reads the primary clip on a fresh Looper thread (ClipboardReader) and waits briefly for it.
final class ClipboardRequest {
    final Context ctx;
    final AtomicReference<ClipData> clipRef = new AtomicReference<ClipData>();

    ClipboardRequest(Context ctx) {
        this.ctx = ctx;
    }

    ClipData read() {
        Thread thread = new Thread(new ClipboardReader(this), "apptimize-clipboard");
        thread.start();
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return clipRef.get();
    }
}
