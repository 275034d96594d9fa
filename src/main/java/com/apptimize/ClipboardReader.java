/*
 * Reads the primary clip on the thread that runs it and hands it to the owning request through the
 * owner's clipRef holder. A Looper is prepared first, then the clipboard service is looked up
 * through the owner's context. A missing service or a SecurityException is logged as a warning and
 * leaves clipRef untouched.
 */
package com.apptimize;

import android.content.ClipboardManager;
import android.os.Looper;

class ClipboardReader implements Runnable {
    private static final String[] STRINGS;
    final ClipboardRequest owner;
    
    ClipboardReader(final ClipboardRequest owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        // Looper.prepare throws if this thread already has a Looper, so run must execute on a
        // thread that has none.
        Looper.prepare();
        try {
            final ClipboardManager clipboardManager = (ClipboardManager)this.owner.ctx.getSystemService(ClipboardReader.STRINGS[0]);
            if (clipboardManager == null) {
                ApptimizeLog.warn(ApptimizeSupport.logTag, ClipboardReader.STRINGS[1]);
                return;
            }
            // getPrimaryClip can return null when the clipboard holds nothing, and that null is
            // stored as is.
            this.owner.clipRef.set(clipboardManager.getPrimaryClip());
        }
        catch (SecurityException ex) {
            ApptimizeLog.warn(ApptimizeSupport.logTag, ClipboardReader.STRINGS[2]);
        }
    }
    
    // Strings are stored XOR-masked and decoded once when the class loads.
    static {
        final String[] encoded = { "", "", "" };
        final String[] decoded = new String[encoded.length];
        // Each character is XORed with one of five masks, chosen by its position modulo 5, so
        // positions 0, 5 and 10 share the first mask.
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 120;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    default:
                        mask = 54;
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
