package com.apptimize;

import java.util.Map;

// Chooses the attribute entries to keep.
interface Filter {
    boolean accept(Map.Entry<String, Object> entry);
}
