package com.apptimize;

// A resource value that cannot be parsed.
public class ResourceParseException extends RuntimeException {
    public ResourceParseException(String message) {
        super(message);
    }
}
