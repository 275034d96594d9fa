package com.apptimize;

// Error of the SDK's public API (bad properties, field access).
public class ApptimizeException extends RuntimeException {
    public ApptimizeException(String message) {
        super(message);
    }
}
