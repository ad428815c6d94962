/*
 * Parses and checks a fixed 932-byte signed profile and exposes its text fields, port and key
 * fingerprint. Fields are only set once the header, identity, text encoding, scope rules and
 * signature all pass, and the constructor throws GeneralSecurityException otherwise.
 */
package com.allevo.core;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/** Signed bundle profile; bytes() returns exactly the imported bytes. */
public final class Profile {
    private final byte[] data;

    public final String site;
    public final String title;
    public final String host;
    public final int port;
    public final String fingerprint;

    public Profile(byte[] bytes) throws GeneralSecurityException {
        if (bytes.length != 932) throw new GeneralSecurityException("Expected a 932-byte PC Remote .profile file");
        ByteBuffer b = Wire.wrap(bytes);
        int magic = b.getInt();
        int version = Short.toUnsignedInt(b.getShort());
        int flags = Short.toUnsignedInt(b.getShort());
        if (magic != 0x50445250 || version != 1 || flags < 1 || flags > 3 || b.getShort(794) != 0)
            throw new GeneralSecurityException("Invalid profile");
        int identityPresent = 0;
        // OR-ing bytes 8–23 rejects an identity that is all zero.
        for (byte value : Wire.slice(bytes, 8, 16)) identityPresent |= value;
        if (identityPresent == 0) throw new GeneralSecurityException("Empty bundle identity");
        // Each text field takes two bytes per character: site 24–151, title 152–279, host 280–791,
        // then the port at 792.
        site = canonical(bytes, 24, 64);
        title = canonical(bytes, 152, 64);
        host = canonical(bytes, 280, 256);
        port = Short.toUnsignedInt(b.getShort(792));
        // Flags pick the scope: 2 requires site "__personal__", 1 forbids it, and 3 forbids it and
        // any "p_" prefix.
        if (port == 0 || !host.matches("[a-zA-Z0-9.-]+") || flags == 2 && !site.equals("__personal__")
                || flags == 1 && site.equals("__personal__")
                || flags == 3 && (site.equals("__personal__") || site.startsWith("p_")))
            throw new GeneralSecurityException("Invalid profile scope/host");
        byte[] publicKey = Wire.slice(bytes, 796, 72);
        // The signature covers a fixed ASCII label, a zero byte, and bytes 0–867, which include
        // the 72-byte public key at 796.
        byte[] signed = Wire.join(Wire.ascii("AlleVo signed distribution profile v1"), new byte[]{0}, Wire.slice(bytes, 0, 868));
        if (!Crypto.verify(publicKey, signed, Wire.slice(bytes, 868, 64)))
            throw new GeneralSecurityException("Profile signature invalid");
        fingerprint = Wire.hex(Crypto.hash(publicKey));
        // The copy makes later changes to the caller's array unable to alter what bytes returns.
        data = bytes.clone();
    }

    private static String canonical(byte[] data, int offset, int capacity)
            throws GeneralSecurityException {
        String value = Wire.text(data, offset, capacity);
        // Text that fills the whole capacity, is empty, or has leading or trailing whitespace is
        // rejected.
        if (value.isEmpty() || value.length() >= capacity || !value.equals(value.trim()))
            throw new GeneralSecurityException("Invalid profile text");
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character < 0x20 || character == 0x7f)
                throw new GeneralSecurityException("Invalid profile text");
        }
        // Every byte after the text up to capacity×2 must be zero, so each value has only one
        // valid encoding.
        for (int i = offset + value.length() * 2; i < offset + capacity * 2; i++)
            if (data[i] != 0) throw new GeneralSecurityException("Noncanonical profile text");
        return value;
    }

    public byte[] bytes() {
        // A copy is returned so callers can't modify the stored bytes.
        return data.clone();
    }
}
