/*
 * An IOException subtype carrying only a message.
 */
package com.apptimize;

import java.io.IOException;

public class LogStorageException extends IOException {
    public LogStorageException(String message) {
        super(message);
    }
}
