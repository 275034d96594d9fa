/*
 * Static helpers for strict UTF-8 decoding and encoding, reading a stream fully, a SHA-256
 * fingerprint of four lists, and a Serializable check on call arguments.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

final class ArrayUtils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private ArrayUtils() {
    }

    /** Decodes strict UTF-8; malformed input is a CharacterCodingException. */
    static String toUtf8String(byte[] bytes) throws IOException {
        // Uses a fresh decoder per call because CharsetDecoder keeps state. REPORT makes bad bytes
        // throw instead of becoming replacement characters.
        return UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
    }

    static byte[] toUtf8Bytes(String text) {
        return text.getBytes(UTF_8);
    }

    /** A SHA-256 hex digest over the elements of the lists, in order (list ends marked). */
    // Reads the stream to its end, then closes it.
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1; the finally block closes the stream
            // whether reading succeeds or throws.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static String combine(List<?> a, List<?> b, List<?> c, List<?> d) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // Each item is hashed as its String.valueOf text followed by a 0 byte, and each list ends
        // with a 1 byte, so boundaries count. Lists [a],[],[],[] hash 'a',0,1,1,1,1, while
        // [],[a],[],[] hash 1,'a',0,1,1,1. All four lists must be non-null.
        for (List<?> list : new List<?>[] {a, b, c, d}) {
            for (Object item : list) {
                digest.update(toUtf8Bytes(String.valueOf(item)));
                digest.update((byte) 0);
            }
            digest.update((byte) 1);
        }
        StringBuilder hex = new StringBuilder();
        for (byte x : digest.digest()) {
            // Writes two lowercase hex digits per byte, high nibble first, giving 64 characters;
            // the byte 0x3c becomes "3c".
            hex.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return hex.toString();
    }

    /** Arguments go into a Bundle as one Serializable array: every element must be Serializable. */
    static void validate(Object[] args) {
        // A null array and null elements pass; only a non-null element that is not Serializable
        // throws.
        if (args == null) {
            return;
        }
        for (Object arg : args) {
            if (arg != null && !(arg instanceof Serializable)) {
                throw new IllegalArgumentException("Argument is not Serializable: " + arg.getClass().getName());
            }
        }
    }
}
