package com.apptimize;

// Product of a BaseBuilder.
public class Rule {
    Rule(BaseBuilder<?> builder) {
    }
}
