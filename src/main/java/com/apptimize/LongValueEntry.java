/*
 * Exposes SettingsStore.lastVersion as a named Long ValueProvider, reading and writing the store's
 * field directly. The name returned by getName is a fixed string decoded when the class loads.
 */
package com.apptimize;

class LongValueEntry extends ValueProvider<Long> {
    private static final String[] STRINGS;
    final SettingsStore store;
    
    LongValueEntry(final SettingsStore store) {
        this.store = store;
    }
    
    @Override
    public String getName() {
        return LongValueEntry.STRINGS[0];
    }
    
    @Override
    public Long getValue() {
        // The field is read on each call, so writes from setValue or from elsewhere on the store
        // show up at once.
        return this.store.lastVersion;
    }
    
    @Override
    public void setValue(final Long value) {
        // A null value is always logged as an error. It is then dropped when EventItem.enabled is
        // false, and still stored when it is true.
        if (value == null) {
            ApptimizeLog.error(SettingsStore.TAG, LongValueEntry.STRINGS[1]);
            if (!EventItem.enabled) {
                return;
            }
        }
        this.store.lastVersion = value;
    }
    
    // Strings are stored XOR-masked and decoded once when the class loads.
    static {
        final String[] encoded = { "", "" };
        final String[] decoded = new String[encoded.length];
        // Each character is XORed with one of five masks, chosen by its position modulo 5.
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 16;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    default:
                        mask = 27;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
}
