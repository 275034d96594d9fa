package com.apptimize;

// A configuration that cannot be used as parsed.
public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
