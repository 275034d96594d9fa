package com.apptimize;

// Failure of the SDK start-up (ApptimizeInitTask logs it).
class InitException extends RuntimeException {
    InitException(String message, Throwable cause) {
        super(message, cause);
    }
}
