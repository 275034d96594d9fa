package com.apptimize;

// Type of the dummy parameter of synthetic-style constructors (callers pass null).
final class AccessMarker {
    private AccessMarker() {
    }
}
