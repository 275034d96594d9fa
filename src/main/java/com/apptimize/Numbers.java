/*
 * Tests two numbers for equal value via BigDecimal of their string forms, so Integer 1 and Double
 * 1.0 compare equal.
 */
package com.apptimize;

import java.math.BigDecimal;

// Compares numbers by value, whatever their boxed types.
final class Numbers {
    private Numbers() {
    }

    static boolean areEqual(Number a, Number b) {
        if (a == null || b == null) {
            // Two nulls are equal; one null never equals a number.
            return a == b;
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        } catch (NumberFormatException e) {
            return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
        }
    }
}
