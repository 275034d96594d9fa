/*
 * Error kinds; STATE is the only constant declared.
 */
package com.apptimize;

public enum ErrorKind {
    STATE
}
