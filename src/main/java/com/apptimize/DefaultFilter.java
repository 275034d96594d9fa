package com.apptimize;

import java.util.Map;

// Keeps every attribute that has a value.
final class DefaultFilter implements Filter {
    @Override
    public boolean accept(Map.Entry<String, Object> entry) {
        return entry.getValue() != null;
    }
}
