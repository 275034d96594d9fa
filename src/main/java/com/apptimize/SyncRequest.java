package com.apptimize;

/** Asks the server for a full resync; sendList holds action lists back right after it (code 14). */
final class SyncRequest extends EventBuilder {
    private SyncRequest() {
        super(14, "sync");
    }

    static SyncRequest create() {
        return new SyncRequest();
    }
}
