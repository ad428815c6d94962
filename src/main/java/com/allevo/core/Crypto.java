/*
 * Provides the cryptography for two transports, built on shared SHA-256, HMAC, AES-GCM and P-256
 * helpers. Tcp runs a blocking handshake in its constructor. It sends an ephemeral ECDH key,
 * checks that the Hub's signing key hashes to a pinned fingerprint, and verifies the Hub's
 * signature over both hellos. It then exchanges HMAC confirmations and derives separate send and
 * receive keys and nonce prefixes. Datagram derives a key and nonce prefix per role and channel
 * from a 32-byte session key, seals each datagram behind a 32-byte authenticated header, and
 * rejects replays through a 4096-entry sliding window. Both build 12-byte nonces from a four-byte
 * prefix plus a counter that only increments.
 */
package com.allevo.core;

import static com.allevo.core.Wire.ascii;
import static com.allevo.core.Wire.buffer;
import static com.allevo.core.Wire.hex;
import static com.allevo.core.Wire.join;
import static com.allevo.core.Wire.read;
import static com.allevo.core.Wire.slice;
import static com.allevo.core.Wire.wrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.BitSet;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    private Crypto() {
    }

    public static byte[] hash(byte[] value) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    public static byte[] hmac(byte[] key, byte[] value) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value);
    }

    /**
     * One HMAC-SHA256 extract step uses salt as the key, then a single expand block runs over info
     * followed by the counter byte 1, so the result is always 32 bytes. The intermediate key is
     * zeroed even if the second HMAC throws.
     */
    static byte[] hkdf(byte[] secret, byte[] salt, String info) throws GeneralSecurityException {
        byte[] pseudoKey = hmac(salt, secret);
        try {
            return hmac(pseudoKey, join(ascii(info), new byte[] {1}));
        } finally {
            Arrays.fill(pseudoKey, (byte) 0);
        }
    }

    /**
     * Takes the first four bytes of prefix and appends sequence as eight big-endian bytes. For
     * sequence 1 the nonce ends in seven zero bytes and 0x01. The prefix must hold at least four
     * bytes.
     */
    static byte[] nonce(byte[] prefix, long sequence) {
        return ByteBuffer.allocate(12).put(prefix, 0, 4).putLong(sequence).array();
    }

    /**
     * AES-GCM uses a 128-bit tag, and aad is authenticated but not encrypted. On decrypt, input
     * must end with the 16-byte tag, and a mismatch throws instead of returning data.
     */
    static byte[] aes(boolean encrypt, byte[] key, byte[] nonce, byte[] aad, byte[] input)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return cipher.doFinal(input);
    }

    static ECParameterSpec curve() throws GeneralSecurityException {
        AlgorithmParameters parameterFactory = AlgorithmParameters.getInstance("EC");
        parameterFactory.init(new ECGenParameterSpec("secp256r1"));
        return parameterFactory.getParameterSpec(ECParameterSpec.class);
    }

    /**
     * Parses a 72-byte blob: a four-byte magic that must equal expectedMagic, a coordinate length
     * that must be 32, then X at bytes 8 to 39 and Y at 40 to 71. Both coordinates are read as
     * unsigned big-endian integers on P-256. Callers pass different magics for signing and
     * agreement keys, so one kind of blob is refused where the other is expected.
     */
    static PublicKey publicKey(byte[] blob, int expectedMagic)
            throws GeneralSecurityException {
        if (blob.length != 72 || wrap(blob).getInt() != expectedMagic
                || wrap(blob).getInt(4) != 32) {
            throw new GeneralSecurityException("Invalid CNG public key");
        }
        ECPoint point = new ECPoint(new BigInteger(1, slice(blob, 8, 32)),
                new BigInteger(1, slice(blob, 40, 32)));
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(point, curve()));
    }

    /**
     * Fits a non-negative coordinate into exactly 32 bytes. A 33-byte toByteArray result loses its
     * leading sign byte, while a 31-byte result is copied to offsets 1 to 31 with a zero in front.
     */
    static byte[] coordinate(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] fixed = new byte[32];
        int bytes = Math.min(32, raw.length);
        System.arraycopy(raw, raw.length - bytes, fixed, 32 - bytes, bytes);
        return fixed;
    }

    /**
     * Writes the agreement-key layout that publicKey reads back with the same magic: the header,
     * then fixed-width X and Y.
     */
    static byte[] blob(ECPublicKey key) {
        return buffer(72).putInt(0x314B4345).putInt(32).put(coordinate(key.getW().getAffineX()))
                .put(coordinate(key.getW().getAffineY())).array();
    }

    /**
     * Converts the raw 64-byte r followed by s into the DER SEQUENCE of two INTEGERs that
     * SHA256withECDSA expects. toByteArray gives the minimal two's-complement form and adds a zero
     * byte when the top bit is set, as DER requires. With a 33-byte r and a 32-byte s, the
     * sequence length byte is 4 + 33 + 32 = 69. The key blob must carry the signing magic.
     */
    public static boolean verify(byte[] serverKeyBlob, byte[] message, byte[] signature)
            throws GeneralSecurityException {
        // A wrong signature length is reported as a failed check rather than an exception.
        if (signature.length != 64) return false;
        byte[] r = new BigInteger(1, slice(signature, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, slice(signature, 32, 32)).toByteArray();
        byte[] der = join(new byte[] {0x30, (byte) (4 + r.length + s.length), 0x02, (byte) r.length},
                r, new byte[] {0x02, (byte) s.length}, s);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey(serverKeyBlob, 0x31534345));
        verifier.update(message);
        return verifier.verify(der);
    }

    /**
     * Holds the per-direction keys, the nonce prefixes (32-byte HMAC outputs of which nonce uses
     * four bytes), and two counters that double as the frame sequence numbers on the wire. All of
     * these are set only by a completed handshake.
     */
    public static final class Tcp {
        private final InputStream in;
        private final OutputStream out;
        private byte[] sendKey;
        private byte[] receiveKey;
        private byte[] sendPrefix;
        private byte[] receivePrefix;
        private long sent;
        private long received;

        /**
         * Blocks on the streams until the handshake completes or throws, so an instance exists
         * only after a full handshake. The fingerprint must be 64 hex digits in either case and is
         * compared with the SHA-256 of the Hub's 72-byte signing-key blob.
         */
        public Tcp(InputStream in, OutputStream out, String expectedFingerprint) throws Exception {
            this.in = in;
            this.out = out;
            if (expectedFingerprint == null || !expectedFingerprint.matches("(?i)[0-9a-f]{64}")) {
                throw new GeneralSecurityException("Verified Hub SHA-256 fingerprint required");
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair agreement = generator.generateKeyPair();
            byte[] clientNonce = new byte[32];
            new SecureRandom().nextBytes(clientNonce);
            // The client hello is 112 bytes: magic, version 2, message type 2, the random 32-byte
            // nonce at offset 8, and the ephemeral agreement blob at offset 40.
            byte[] clientHello = buffer(112).putInt(0x53435250).putShort((short) 2)
                    .putShort((short) 2).put(clientNonce)
                    .put(blob((ECPublicKey) agreement.getPublic())).array();
            out.write(clientHello);
            out.flush();

            // The server hello is 248 bytes: magic, version 2, type 1, server nonce at 8,
            // signing-key blob at 40, agreement blob at 112, and a raw 64-byte signature at 184.
            // The signature covers the label, the whole client hello and the first 184 server
            // bytes.
            byte[] serverHello = read(in, 248);
            ByteBuffer server = wrap(serverHello);
            if (server.getInt() != 0x53435250 || server.getShort() != 2 || server.getShort() != 1) {
                throw new GeneralSecurityException("Hub rejected handshake");
            }
            byte[] serverSigningKey = slice(serverHello, 40, 72);
            // The pin is checked before the signature, so a signature counts only when made by the
            // key whose hash the caller supplied.
            String fingerprint = hex(hash(serverSigningKey));
            if (!fingerprint.equalsIgnoreCase(expectedFingerprint)) {
                throw new GeneralSecurityException("Hub identity mismatch");
            }
            if (!verify(serverSigningKey,
                    join(ascii("AlleVo signed ECDH handshake v2"), clientHello,
                            slice(serverHello, 0, 184)), slice(serverHello, 184, 64))) {
                throw new GeneralSecurityException("Invalid Hub signature");
            }
            KeyAgreement exchange = KeyAgreement.getInstance("ECDH");
            exchange.init(agreement.getPrivate());
            exchange.doPhase(publicKey(slice(serverHello, 112, 72), 0x314B4345), true);
            byte[] shared = exchange.generateSecret();
            // Reverses the raw ECDH secret in place. Every confirmation and key below derives from
            // this reversed order, so the Hub has to use the same order or confirmation fails.
            for (int i = 0; i < shared.length / 2; i++) {
                byte tmp = shared[i];
                shared[i] = shared[shared.length - 1 - i];
                shared[shared.length - 1 - i] = tmp;
            }
            // The finally block zeroes the shared secret whether confirmation succeeds or throws.
            try {
                byte[] clientConfirmLabel = ascii("AlleVo handshake confirmation v2");
                // Both confirmation MACs cover the same label and both full hellos and differ only
                // in the direction bytes 1 and 2, so the client's value can't pass as the
                // server's.
                byte[] clientConfirm = hmac(shared, join(clientConfirmLabel, new byte[] {1, 0},
                        clientHello, serverHello));
                out.write(buffer(40).putInt(0x53435250).putShort((short) 2).putShort((short) 1)
                        .put(clientConfirm).array());
                out.flush();
                byte[] serverConfirm = read(in, 40);
                ByteBuffer confirmed = wrap(serverConfirm);
                byte[] serverConfirmLabel = ascii("AlleVo handshake confirmation v2");
                byte[] expectedServer = hmac(shared, join(serverConfirmLabel, new byte[] {2, 0},
                        clientHello, serverHello));
                // The server's reply must carry type 2, and its MAC is compared in constant time
                // with MessageDigest.isEqual.
                if (confirmed.getInt() != 0x53435250 || confirmed.getShort() != 2
                        || confirmed.getShort() != 2
                        || !MessageDigest.isEqual(slice(serverConfirm, 8, 32), expectedServer)) {
                    throw new GeneralSecurityException("Hub confirmation failed");
                }
                // The 64-byte salt joins both nonces, so the keys depend on both sides' randomness
                // as well as on the ECDH secret. The distinct info strings keep the two
                // directions' keys apart.
                byte[] salt = join(clientNonce, slice(serverHello, 8, 32));
                sendKey = hkdf(shared, salt, "AlleVo TCP client-to-server v2");
                receiveKey = hkdf(shared, salt, "AlleVo TCP server-to-client v2");
                sendPrefix = hmac(shared, ascii("AlleVo TCP client nonce"));
                receivePrefix = hmac(shared, ascii("AlleVo TCP server nonce"));
            } finally {
                Arrays.fill(shared, (byte) 0);
            }
        }

        /**
         * Frames carry at most 262144 plaintext bytes. The sequence is incremented before use, so
         * the first frame is 1, and synchronized keeps counter, nonce and write order paired
         * across threads. The 20-byte header is authenticated data, so altering its length or
         * sequence makes decryption fail at the receiver.
         */
        public synchronized void send(byte[] plaintext) throws Exception {
            if (plaintext.length > 262144 || sent == Long.MAX_VALUE) {
                throw new IOException("Frame limit");
            }
            byte[] header = buffer(20).putInt(0x45435250).putShort((short) 2).putShort((short) 0)
                    .putInt(plaintext.length).putLong(++sent).array();
            out.write(header);
            out.write(aes(true, sendKey, nonce(sendPrefix, sent), header, plaintext));
            out.flush();
        }

        /**
         * Accepts only the next sequence number, so dropped, reordered or repeated frames throw.
         * It reads the declared length plus the 16-byte GCM tag, and received advances only after
         * authentication succeeds.
         */
        public byte[] receive() throws Exception {
            byte[] header = read(in, 20);
            ByteBuffer parsed = wrap(header);
            if (parsed.getInt() != 0x45435250 || parsed.getShort() != 2 || parsed.getShort() != 0) {
                throw new IOException("Invalid secure envelope");
            }
            int payload = parsed.getInt();
            long sequence = parsed.getLong();
            if (payload < 0 || payload > 262144 || sequence != received + 1) {
                throw new IOException("Secure frame sequence/length mismatch");
            }
            byte[] plaintext = aes(false, receiveKey, nonce(receivePrefix, sequence),
                    header, read(in, payload + 16));
            received = sequence;
            return plaintext;
        }
    }

    /**
     * One role-and-channel context for UDP payloads. The key and prefix are fixed at construction,
     * sent counts outgoing datagrams, and highest together with seen records which recent incoming
     * sequence numbers were already accepted.
     */
    public static final class Datagram {
        private static final int TAG_BYTES = 16;
        private static final int REPLAY_WINDOW = 4096;
        private final long session;
        private final int role;
        private final int channel;
        private final byte[] key;
        private final byte[] prefix;
        private final SecretKeySpec aesKey;
        private final Cipher encryptCipher;
        private final Cipher decryptCipher;
        /**
         * Bit sequence % 4096 marks an accepted sequence among the 4096 ending at highest, and
         * slots are reused as highest advances.
         */
        private final BitSet seen = new BitSet(REPLAY_WINDOW);
        private long highest;
        private long sent;

        /**
         * Requires a 32-byte session key, a non-zero session, and role and channel in 1 to 3. The
         * 28-byte info holds a zero-padded label in its first 24 bytes, then role at 24 and
         * channel at 26, so each role and channel pair gets its own key and nonce prefix.
         */
        public Datagram(byte[] sessionKey, long session, int role, int channel)
                throws GeneralSecurityException {
            if (sessionKey.length != 32 || session == 0 || role < 1 || role > 3
                    || channel < 1 || channel > 3) {
                throw new IllegalArgumentException();
            }
            encryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
            decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
            this.session = session;
            this.role = role;
            this.channel = channel;
            byte[] info = new byte[28];
            byte[] rootLabel = ascii("AlleVo UDP AEAD v1");
            System.arraycopy(rootLabel, 0, info, 0, rootLabel.length);
            wrap(info).putShort(24, (short) role).putShort(26, (short) channel);
            key = hmac(sessionKey, info);
            // Clearing the label area before writing the second label leaves only zeros after it,
            // whatever the two label lengths; the role and channel bytes stay in place.
            Arrays.fill(info, 0, 24, (byte) 0);
            byte[] nonceLabel = ascii("AlleVo UDP nonce v1");
            System.arraycopy(nonceLabel, 0, info, 0, nonceLabel.length);
            prefix = hmac(sessionKey, info);
            aesKey = new SecretKeySpec(key, "AES");
        }

        /**
         * 65459 plaintext bytes plus the 32-byte header and 16-byte tag give 65507, the largest
         * UDP payload over IPv4 and the same limit unprotect enforces. The header holds magic,
         * version 1, role, channel, a zero field, session, sequence and plaintext length, and it
         * is authenticated along with the ciphertext.
         */
        public synchronized byte[] protect(byte[] plaintext) throws GeneralSecurityException {
            if (plaintext.length > 65459
                    || sent == Long.MAX_VALUE) {
                throw new GeneralSecurityException("Datagram limit");
            }
            byte[] header = buffer(32).putInt(0x44435250).putShort((short) 1)
                    .putShort((short) role).putShort((short) channel).putShort((short) 0)
                    .putLong(session).putLong(++sent).putInt(plaintext.length).array();
            encryptCipher.init(Cipher.ENCRYPT_MODE, aesKey,
                    new GCMParameterSpec(128, nonce(prefix, sent)));
            encryptCipher.updateAAD(header);
            byte[] ciphertext = encryptCipher.doFinal(plaintext);
            return join(header, ciphertext);
        }

        public synchronized byte[] unprotect(byte[] datagram) throws GeneralSecurityException {
            return unprotect(datagram, datagram.length);
        }

        /**
         * Only the first length bytes are used, so a reused receive buffer can be passed along
         * with the received count. The receiving instance must share session, role and channel
         * with the sender, and the length field must equal length minus 48.
         */
        public synchronized byte[] unprotect(byte[] datagram, int length)
                throws GeneralSecurityException {
            if (length < 48 || length > 65507
                    || length > datagram.length) {
                throw new GeneralSecurityException("Invalid datagram length");
            }
            ByteBuffer parsed = wrap(datagram);
            if (parsed.getInt() != 0x44435250 || parsed.getShort() != 1
                    || parsed.getShort() != role || parsed.getShort() != channel
                    || parsed.getShort() != 0 || parsed.getLong() != session) {
                throw new GeneralSecurityException("Datagram identity mismatch");
            }
            long sequence = parsed.getLong();
            int payloadBytes = parsed.getInt();
            // A sequence at or below highest is rejected when it lies 4096 or more behind, or when
            // its slot is already set. With highest 5000, sequence 904 is exactly 4096 behind and
            // refused, while 1000 is checked against slot 1000.
            if (sequence <= 0 || payloadBytes != length - 32 - TAG_BYTES
                    || (highest >= sequence && (highest - sequence >= REPLAY_WINDOW
                    || seen.get((int) (sequence % REPLAY_WINDOW))))) {
                throw new GeneralSecurityException("Datagram replay/length mismatch");
            }
            // The window changes only after doFinal authenticates, so a datagram that fails
            // authentication neither marks nor shifts any sequence number.
            decryptCipher.init(Cipher.DECRYPT_MODE, aesKey,
                    new GCMParameterSpec(128, nonce(prefix, sequence)));
            decryptCipher.updateAAD(datagram, 0, 32);
            byte[] plaintext = decryptCipher.doFinal(datagram, 32, length - 32);
            // Moving forward clears the slots being reused. From highest 5000 to 5003 it clears
            // slots 905, 906 and 907 before 907 is set, and a jump of 4096 or more clears the
            // whole set.
            if (sequence > highest) {
                if (sequence - highest >= REPLAY_WINDOW) seen.clear();
                else for (long skipped = highest + 1; skipped <= sequence; skipped++) {
                    seen.clear((int) (skipped % REPLAY_WINDOW));
                }
                highest = sequence;
            }
            seen.set((int) (sequence % REPLAY_WINDOW));
            return plaintext;
        }
    }
}
