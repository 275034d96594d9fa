package com.apptimize;

final class Limits {
    // Opaque control flag read by ConfigLoader2; stays 0.
    static int flag;
}
