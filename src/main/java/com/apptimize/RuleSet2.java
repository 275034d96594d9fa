package com.apptimize;

// Product of a TypedBuilder.
public class RuleSet2 {
    RuleSet2(TypedBuilder<?> builder) {
    }
}
