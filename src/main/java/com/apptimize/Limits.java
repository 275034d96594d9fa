package com.apptimize;

final class Limits {
    // Opaque control flag read by StoredConfigReader; stays 0.
    static int flag;
}
