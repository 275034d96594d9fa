package com.apptimize;

// Keys of the runtime's internal reports (monitor, event bus).
enum EventKeys {
    MULTIPROCESS_NOT_USED, VALUE_MISMATCH
}
