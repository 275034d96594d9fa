package com.apptimize;

/** When a queued event is written to the database: at once, or with the next write. */
enum UploadMode {
    IMMEDIATE,
    DEFERRED
}
