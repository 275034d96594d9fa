/*
 * Provides the Base64 pieces that Base64OutputStream uses: a table mapping ASCII bytes to symbol
 * values, and block routines that turn up to 3 bytes into 4 symbols and back. decode writes a
 * string's ASCII bytes through a Base64OutputStream into an in-memory buffer and returns the
 * buffer after close.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Base64 (standard alphabet) blocks for Base64OutputStream, and whole-string decoding. */
final class Base64Decoder {
    private static final byte WHITESPACE = -5, INVALID = -9, PAD = '=';
    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] DECODE_TABLE = new byte[128];

    static {
        // Every entry starts invalid; then the 64 symbols get 0..63, '=' gets -1 and the four
        // whitespace characters get -5.
        Arrays.fill(DECODE_TABLE, INVALID);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
        DECODE_TABLE[PAD] = -1;
        DECODE_TABLE[' '] = DECODE_TABLE['\t'] = DECODE_TABLE['\n'] = DECODE_TABLE['\r'] = WHITESPACE;
    }

    private Base64Decoder() {
    }

    /** Value of each ASCII char: 0..63 a symbol, -1 '=', -5 whitespace, below that invalid. */
    static byte[] getDecodeTable(int options) {
        return DECODE_TABLE;
    }

    /** Encodes numSigBytes (1..3) bytes of src into the 4 bytes of dest, padding with '='. */
    static byte[] encodeBlock(byte[] dest, byte[] src, int numSigBytes, int options) {
        // Packs the significant bytes into 24 bits, high byte first. "Ma" (77, 97) gives 0x4D6100,
        // which splits into 19, 22 and 4, giving "TWE" and one '=' pad.
        int n = (numSigBytes > 0 ? (src[0] & 0xff) << 16 : 0)
                | (numSigBytes > 1 ? (src[1] & 0xff) << 8 : 0)
                | (numSigBytes > 2 ? (src[2] & 0xff) : 0);
        dest[0] = ALPHABET[(n >>> 18) & 0x3f];
        dest[1] = ALPHABET[(n >>> 12) & 0x3f];
        dest[2] = numSigBytes > 1 ? ALPHABET[(n >>> 6) & 0x3f] : PAD;
        dest[3] = numSigBytes > 2 ? ALPHABET[n & 0x3f] : PAD;
        return dest;
    }

    /** Decodes 4 symbols at src[srcOffset] into dest[destOffset]; returns the byte count (1..3). */
    static int decodeBlock(byte[] src, int srcOffset, byte[] dest, int destOffset, int options) throws IOException {
        int[] v = new int[4];
        for (int i = 0; i < 4; i++) {
            // '=' is mapped to -1 directly; other bytes are masked to 7 bits before the table
            // lookup.
            v[i] = src[srcOffset + i] == PAD ? -1 : DECODE_TABLE[src[srcOffset + i] & 0x7f];
        }
        // The first two symbols must be real, and a pad in third place cannot be followed by a
        // symbol.
        if (v[0] < 0 || v[1] < 0 || (v[2] < 0 && v[3] >= 0)) {
            throw new IOException("Bad Base64 block");
        }
        // Pads count as 0 and only decide the length. "TWE=" gives 19, 22 and 4, so n is 0x4D6100,
        // bytes 77 and 97 are written and the method returns 2.
        int n = v[0] << 18 | v[1] << 12 | Math.max(v[2], 0) << 6 | Math.max(v[3], 0);
        dest[destOffset] = (byte) (n >>> 16);
        if (v[2] < 0) {
            return 1;
        }
        dest[destOffset + 1] = (byte) (n >>> 8);
        if (v[3] < 0) {
            return 2;
        }
        dest[destOffset + 2] = (byte) n;
        return 3;
    }

    static byte[] decode(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Base64OutputStream decoder = new Base64OutputStream(bytes, 0);
        decoder.write(text.getBytes("US-ASCII"));
        decoder.close();
        return bytes.toByteArray();
    }
}
