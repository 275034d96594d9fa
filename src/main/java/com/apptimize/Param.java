package com.apptimize;

// A policy resource: a named value a matched rule applies.
public class Param implements Resource {
    final String name;
    final Object value;

    public Param(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
