/*
 * Records, for one named experiment, a CRC32 of each computed value, keyed by the call key plus
 * its arguments. All recorded entries can then be folded into one checksum.
 */
package com.apptimize;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * The values this process computes for one named experiment; processes compare them by checksum.
 */
final class ExperimentChecksums {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String name;
    /**
     * A TreeMap keeps entries sorted, so stateChecksum does not depend on the order in which
     * values were computed.
     */
    private final Map<String, Long> entries = new TreeMap<String, Long>();
    private final ExperimentState state = new ExperimentState(this);

    ExperimentChecksums(String name) {
        this.name = name;
    }

    ExperimentState getState() {
        return state;
    }

    synchronized long computeChecksum(String key, Object[] args) {
        // deepToString also spells out nested arrays; key "v" with arguments 1 and an int array
        // holding 2 gives entry "v[1, [2]]".
        String entry = key + Arrays.deepToString(args);
        long sum = crc(name + '\n' + entry);
        // Recomputing the same entry overwrites its sum instead of adding a duplicate.
        entries.put(entry, sum);
        return sum;
    }

    // Checksum over every value computed so far.
    synchronized long stateChecksum() {
        return crc(name + '\n' + entries);
    }

    private static long crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(UTF_8));
        return crc.getValue();
    }
}
