package com.apptimize;

// A resource value that cannot be parsed.
public class ParseException2 extends RuntimeException {
    public ParseException2(String message) {
        super(message);
    }
}
