/*
 * Mutable HashSet filled in its constructor with two scheme names; ImageLoader wraps it read-only
 * as its set of supported schemes.
 */
package com.apptimize;

import java.util.HashSet;

final class SchemeSet extends HashSet<String> {
    SchemeSet() {
        super();
        this.add(SchemeSet.names[1]);
        this.add(SchemeSet.names[0]);
    }

    private static final String[] names;

    // The strings are stored XOR-encoded with a five-character repeating key.
    static {
        final String[] encoded = {"", ""};
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                // Each character is XORed with a key value chosen by its position modulo 5, and
                // interning lets equal names share one instance.
                chars[position] = (char) (chars[position] ^ (position % 5 == 0 ? 112 : position % 5 == 1 ? 124 : position % 5 == 2 ? 97 : position % 5 == 3 ? 51 : 71));
            }
            decoded[index] = new String(chars).intern();
        }

        names = decoded;
    }
}
