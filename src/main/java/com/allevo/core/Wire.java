/*
 * Supplies the little-endian buffer helpers used for wire data, exact-length stream reads,
 * fixed-width UTF-16LE text fields terminated or padded by zero units, and the 12-byte Hub header:
 * a magic value, version 17, an unsigned message type and the total message length.
 */
package com.allevo.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/** Little helpers for the one wire byte order and exactly counted reads. */
public final class Wire {
    private Wire() {}

    public static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static ByteBuffer wrap(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] ascii(String value) {
        return value.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    public static byte[] join(byte[]... parts) {
        int total = 0;
        // addExact makes an oversized total throw rather than wrap to a small or negative size.
        for (byte[] part : parts) total = Math.addExact(total, part.length);
        ByteBuffer result = buffer(total);
        for (byte[] part : parts) result.put(part);
        return result.array();
    }

    public static byte[] slice(byte[] bytes, int offset, int length) {
        // Comparing offset against bytes.length minus length keeps the bound check from
        // overflowing.
        if (offset < 0 || length < 0 || offset > bytes.length - length) {
            throw new IllegalArgumentException("Truncated packet");
        }
        return java.util.Arrays.copyOfRange(bytes, offset, offset + length);
    }

    public static byte[] read(InputStream input, int length) throws IOException {
        // Lengths above 512 KiB are refused before any buffer is allocated.
        if (length < 0 || length > 512 * 1024) throw new IOException("Invalid frame length");
        byte[] result = new byte[length];
        int done = 0;
        while (done < length) {
            // read may return fewer bytes than asked, so the loop repeats; -1 means the stream
            // ended early.
            int count = input.read(result, done, length - done);
            if (count < 0) throw new EOFException();
            done += count;
        }
        return result;
    }

    public static void text(ByteBuffer out, String value, int capacity) {
        // The value must leave room for at least one zero unit, so capacity 32 allows 31 chars;
        // the skipped tail is not written and holds whatever the buffer has, zeros in a fresh one.
        if (value.length() >= capacity || value.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Text too long");
        }
        out.put(value.getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
        out.position(out.position() + (capacity - value.length()) * 2);
    }

    public static String text(byte[] bytes, int offset, int capacity) {
        byte[] field = slice(bytes, offset, capacity * 2);
        int length = 0;
        // Scans two bytes at a time for the first zero UTF-16 unit; without one the whole field is
        // decoded.
        while (length < field.length && (field[length] != 0 || field[length + 1] != 0)) {
            length += 2;
        }
        return new String(field, 0, length, java.nio.charset.StandardCharsets.UTF_16LE);
    }

    /** Allocate a Hub message of the given length with its 12-byte header written. */
    public static ByteBuffer hub(int type, int length) {
        return buffer(length).putInt(0x48435250).putShort((short) 17)
                .putShort((short) type).putInt(length);
    }

    /**
     * Checks the magic value, version 17 and that the stated length equals the actual byte count,
     * then returns the type as unsigned.
     */
    public static int hubType(byte[] bytes) throws IOException {
        if (bytes.length < 12) throw new IOException("Truncated Hub message");
        ByteBuffer header = wrap(bytes);
        if (header.getInt() != 0x48435250 || header.getShort() != 17) {
            throw new IOException("Unsupported Hub version");
        }
        int type = Short.toUnsignedInt(header.getShort());
        if (header.getInt() != bytes.length) throw new IOException("Hub length mismatch");
        return type;
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff prints a negative byte as two digits, so -1 becomes ff.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
