package com.apptimize;

final class RuntimeFlags {
    // Opaque control flag read by KeyedCache; stays false.
    static boolean flag;
}
