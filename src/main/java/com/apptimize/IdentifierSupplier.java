/*
 * Returns the device id from the SDK core while holding Apptimize.initLock, so its reads of
 * stateCache and core do not interleave with other code locking the same object. A two-entry
 * string table is built at class load by XOR-transforming two literals, and get uses the entries
 * as log messages. If the state cache's verbose log call returns true, get returns an empty string
 * instead of an id.
 */
package com.apptimize;

/**
 * Supplies the identifier while holding the SDK lock, returning null when no
 * identifier source is available.
 */
final class IdentifierSupplier implements ValueSupplier<String> {
    /**
     * Entry 0 is the warning logged when core is null; entry 1 is the message passed to the
     * verbose log call.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        // Runs twice. The first pass (nextCase -1, default branch) stores its result at index 0
        // and loads the second literal. The second pass (nextCase 0) stores at index 1 and
        // publishes the array to strings.
        outer:
        while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            // Each character is XORed with one of five keys chosen by its position mod 5, and
            // every character is visited once before the pass ends.
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 28;
                                break;
                            case 1:
                                key = 96;
                                break;
                            case 2:
                                key = 113;
                                break;
                            case 3:
                                key = 33;
                                break;
                            default:
                                key = 89;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (currentCase) {
                        case 0:
                            target[index] = value;
                            strings = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }

    @Override
    public String get() {
        synchronized (Apptimize.initLock) {
            // When the state cache exists and its log call returns true, the id lookup is skipped
            // and control falls to the empty-string return after the lock is released.
            if (Apptimize.stateCache == null || !Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, IdentifierSupplier.strings[1])) {
                if (Apptimize.core == null) {
                    ApptimizeLog.warn(Apptimize.TAG, IdentifierSupplier.strings[0]);
                    return null;
                }
                return Apptimize.core.getDeviceId();
            }
        }
        return "";
    }
}
