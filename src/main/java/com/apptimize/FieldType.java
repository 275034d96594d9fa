package com.apptimize;

// Kind of value a registered view property holds.
public enum FieldType {
    BOOLEAN,
    INTEGER
}
