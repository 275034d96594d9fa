package com.apptimize;

// File names of the two local SQLite stores.
final class StoreNames {
    static final String primary = "apptimize_primary.db";
    static final String secondary = "apptimize_secondary.db";

    private StoreNames() {
    }
}
