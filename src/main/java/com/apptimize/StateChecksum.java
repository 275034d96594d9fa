/*
 * Produces a CRC32 of a state map that is the same for equal contents in any key order. Maps are
 * written with their keys as strings in sorted order, lists in their own order and other values as
 * text, recursing through nesting. The checksum is taken over the UTF-8 bytes of that text.
 */
package com.apptimize;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

// Checksum of a state map that does not depend on key order.
final class StateChecksum {
    static long compute(Map<Object, Object> state) {
        StringBuilder text = new StringBuilder();
        append(text, state);
        CRC32 crc = new CRC32();
        crc.update(text.toString().getBytes(Charset.forName("UTF-8")));
        // CRC32 yields an unsigned 32-bit value, held in a long.
        return crc.getValue();
    }

    private static void append(StringBuilder text, Object value) {
        if (value instanceof Map) {
            // Keys are sorted by their string form, so two keys with the same text, such as 1 and
            // "1", collapse to one entry.
            Map<String, Object> sorted = new TreeMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sorted.put(String.valueOf(e.getKey()), e.getValue());
            }
            text.append('{');
            for (Map.Entry<String, Object> e : sorted.entrySet()) {
                text.append(e.getKey()).append(':');
                append(text, e.getValue());
                text.append(',');
            }
            text.append('}');
        } else if (value instanceof List) {
            text.append('[');
            for (Object item : (List<?>) value) {
                append(text, item);
                text.append(',');
            }
            text.append(']');
        } else {
            // Scalars use their string form, and null becomes "null". For example, {b=1, a=[x]}
            // becomes "{a:[x,],b:1,}".
            text.append(value);
        }
    }
}
