/*
 * A checked exception that carries only a message string.
 */
package com.apptimize;

public class SdkException extends Exception {
    public SdkException(final String s) {
        super(s);
    }
}
