/*
 * Parses a status line into a numeric code and a reason phrase, and toString formats them back.
 * parse accepts two prefixes, each with a fixed offset where the three-digit code starts. Every
 * malformed line is reported as a ProtocolException, thrown without a throws clause through
 * sneakyThrow.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {
    public final int statusCode;
    public final String reasonPhrase;
    private static final String[] STRINGS;
    
    public StatusLine(final int statusCode, final String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }
    
    public static StatusLine parse(final String line) {
        // When ControlFlags.enabled is true, neither prefix branch is taken, so every non-null
        // line ends in the exception at the else branch.
        final boolean flag = ControlFlags.enabled;
        if (line == null) {
            return null;
        }
        final boolean firstPrefix = line.startsWith(StatusLine.STRINGS[5]);
        // A line matching the first prefix must have a space at index 8; this check runs even when
        // the flag is set.
        if (firstPrefix && (line.length() < 9 || line.charAt(8) != ' ')) {
            throw sneakyThrow(new ProtocolException(String.valueOf(StatusLine.STRINGS[3]) + line));
        }
        final int codeStart;
        if (firstPrefix && !flag) {
            codeStart = 9;
        }
        else if (line.startsWith(StatusLine.STRINGS[1]) && !flag) {
            codeStart = 4;
        }
        else {
            throw sneakyThrow(new ProtocolException(String.valueOf(StatusLine.STRINGS[0]) + line));
        }
        // The code is exactly three characters from codeStart. For example, with codeStart 4 a
        // line needs at least 7 characters, and chars 4 to 6 are parsed.
        if (line.length() < codeStart + 3) {
            throw sneakyThrow(new ProtocolException(String.valueOf(StatusLine.STRINGS[4]) + line));
        }
        final int statusCode;
        try {
            statusCode = Integer.parseInt(line.substring(codeStart, codeStart + 3));
        }
        catch (NumberFormatException ex) {
            throw sneakyThrow(new ProtocolException(String.valueOf(StatusLine.STRINGS[6]) + line));
        }
        String reasonPhrase = "";
        // Anything after the code must begin with a space. With codeStart 9 and a 15-character
        // line, char 12 must be a space and the reason is chars 13 and 14.
        if (line.length() > codeStart + 3) {
            if (line.charAt(codeStart + 3) != ' ') {
                throw sneakyThrow(new ProtocolException(String.valueOf(StatusLine.STRINGS[2]) + line));
            }
            reasonPhrase = line.substring(codeStart + 4);
        }
        return new StatusLine(statusCode, reasonPhrase);
    }
    
    @Override
    public String toString() {
        try {
            final StringBuilder sb = new StringBuilder();
            // A code of 404 with reason "Not Found" gives "404 Not Found"; a null reason gives
            // "404".
            sb.append(this.statusCode);
            if (this.reasonPhrase != null) {
                sb.append(' ').append(this.reasonPhrase);
            }
            return sb.toString();
        }
        catch (NumberFormatException ex) {
            throw ex;
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception escapes unwrapped. The
        // RuntimeException return type lets callers write throw sneakyThrow(...), though the
        // method never returns.
        throw (T) thrown;
    }
    
    // Strings are stored XOR-masked and decoded once when the class loads.
    static {
        final String[] encoded = { "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            if (chars.length == 0) {
                decoded[index] = encoded[index];
                continue;
            }
            int position = 0;
            do {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 78;
                        break;
                    case 2:
                        mask = 23;
                        break;
                    case 3:
                        mask = 15;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
}
