/*
 * Flushes the shared core's pending work while holding Apptimize.initLock. It returns early
 * without flushing when the stateCache log call reports true. When no core exists, it logs a
 * warning and returns instead.
 */
package com.apptimize;

final class FlushRunnable implements Runnable {

    private static final String[] STRINGS = {
            decode(""), decode("")
    };

    // Undoes the XOR encoding of the string table.
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        // Empty input comes back unchanged, which also keeps the do-while loop from touching
        // chars[0] on an empty array.
        if (chars.length == 0) return encoded;
        // Each char is XORed with a mask picked by its index modulo 5, so the masks repeat every
        // five characters; the result is interned.
        int index = 0;
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 16;
                    break;
                case 1:
                    mask = 21;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // The null check and flushPending run under one lock, so code that also locks initLock
        // cannot change core between them.
        synchronized (Apptimize.initLock) {
            if (Apptimize.stateCache != null &&
                    Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG,
                            STRINGS[0]))
            {
                return;
            }

            if (Apptimize.core == null) {
                ApptimizeLog.warn(Apptimize.TAG, STRINGS[1]);
                return;
            }
            Apptimize.core.flushPending();
        }
    }

}
