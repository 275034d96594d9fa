/*
 * Converts a loosely typed JSON value to the class given to create. Values already of that class
 * pass through unchanged, numbers are narrowed or widened, and strings become Booleans.
 */
package com.apptimize;

// Value type of a view property: converts JSON values to it.
public class TypeFactory<T> {
    private final Class<T> type;

    private TypeFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> TypeFactory<T> create(Class<T> type) {
        return new TypeFactory<T>(type);
    }

    public T convert(Object value) {
        // Null passes through, because Class.cast accepts null.
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        Object converted = null;
        // Number conversion truncates: for Integer, a Double 3.9 gives intValue 3.
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Integer.class) {
                converted = n.intValue();
            } else if (type == Long.class) {
                converted = n.longValue();
            } else if (type == Float.class) {
                converted = n.floatValue();
            } else if (type == Double.class) {
                converted = n.doubleValue();
            }
        } else if (value instanceof String && type == Boolean.class) {
            // Boolean.valueOf gives true only for "true" in any case, so "yes" yields false rather
            // than an error.
            converted = Boolean.valueOf((String) value);
        }
        // Any other pairing, such as a String for Integer, leaves converted null and is rejected
        // here.
        if (converted == null) {
            throw new IllegalArgumentException("Not a " + type.getSimpleName() + ": " + value);
        }
        return type.cast(converted);
    }
}
