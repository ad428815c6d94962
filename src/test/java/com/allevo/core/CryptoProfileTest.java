package com.allevo.core;

import com.allevo.stubs.Stubs;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The secure link and datagrams, the signed profile and the branch directory's rules. */
public class CryptoProfileTest {
    /** The Hub's bytes as read, with one byte flipped, a frame skipped or a frame replayed on request. */
    private static final class Wiretap extends FilterInputStream {
        /**
         * Every byte handed to the reader, after any flip, kept for later replay.
         */
        final ByteArrayOutputStream seen = new ByteArrayOutputStream();
        /**
         * position counts the bytes handed to the reader, and flip is the position to alter. Since
         * position starts at 0, -1 never matches.
         */
        long position, flip = -1;
        /**
         * When this is set, reads come from it and are neither counted nor recorded.
         */
        InputStream replay;

        Wiretap(InputStream in) { super(in); }

        /**
         * Single-byte reads are refused so that every byte passes through the counting loop below
         * and position stays exact.
         */
        @Override public int read() throws IOException { throw new UnsupportedOperationException(); }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (replay != null) return replay.read(b, off, len);
            int count = super.read(b, off, len);
            for (int i = 0; i < count; i++, position++) {
                // XOR with 1 flips the lowest bit of exactly one byte.
                if (position == flip) b[off + i] ^= 1;
                seen.write(b[off + i]);
            }
            return count;
        }
    }

    /**
     * Byte lengths used to slice the tapped stream: 288 for the handshake and 244 for one error
     * frame.
     */
    private static final int HANDSHAKE = 248 + 40, ERROR_FRAME = 20 + 208 + 16;

    /** A secure link to the Hub stand-in, which answers two requests before login with two errors. */
    private static Crypto.Tcp link(Wiretap tap, Socket socket) throws Exception {
        // The pin is the hex of Crypto.hash over the 72 bytes at offset 796 of the profile file.
        byte[] blob = Wire.slice(Files.readAllBytes(Stubs.shared().directory.profileFile), 796, 72);
        Crypto.Tcp tcp = new Crypto.Tcp(tap, socket.getOutputStream(), Wire.hex(Crypto.hash(blob)));
        // Both requests are sent before anything is received, so the Hub queues two error replies.
        tcp.send(Wire.hub(3, 12).array());
        tcp.send(Wire.hub(3, 12).array());
        return tcp;
    }

    private static Socket socket() throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), Stubs.HUB_PORT);
        // A 5 s read timeout stops a stalled link from hanging the test.
        socket.setSoTimeout(5000);
        return socket;
    }

    @Test public void secureLinkRefusesTamperedReplayedAndSkippedFramesAndAnUnpinnedHub() throws Exception {
        try (Socket socket = socket()) {
            Wiretap tap = new Wiretap(socket.getInputStream());
            Crypto.Tcp tcp = link(tap, socket);
            // The first error frame decrypts normally and carries type 12.
            assertEquals(12, Wire.hubType(tcp.receive()));
            // Feeds the bytes of the first error frame in again, and the link must refuse the
            // repeat with an IOException.
            tap.replay = new ByteArrayInputStream(Arrays.copyOfRange(tap.seen.toByteArray(), HANDSHAKE, HANDSHAKE + ERROR_FRAME));
            assertThrows(IOException.class, tcp::receive);
        }
        try (Socket socket = socket()) {
            Wiretap tap = new Wiretap(socket.getInputStream());
            // Flips one bit 30 bytes into the first frame, so the first receive fails
            // authentication.
            tap.flip = HANDSHAKE + 30;
            assertThrows(GeneralSecurityException.class, link(tap, socket)::receive);
        }
        try (Socket socket = socket()) {
            Wiretap tap = new Wiretap(socket.getInputStream());
            Crypto.Tcp tcp = link(tap, socket);
            // Worked example: if the constructor read exactly the 288 handshake bytes, this drops
            // 244 more, the whole first error frame. receive then sees the second frame out of
            // order.
            Wire.read(tap, HANDSHAKE + ERROR_FRAME - (int) tap.position);
            assertThrows(IOException.class, tcp::receive);
        }
        try (Socket socket = socket()) {
            Exception refused = assertThrows(GeneralSecurityException.class,
                    () -> new Crypto.Tcp(socket.getInputStream(), socket.getOutputStream(), Wire.hex(new byte[32])));
            assertEquals("Hub identity mismatch", refused.getMessage());
        }
        // A malformed pin given with no streams also fails with GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> new Crypto.Tcp(null, null, "abc"));
    }

    @Test public void datagramsAreBoundToSessionRoleAndChannelAndNeverAcceptedTwice() throws Exception {
        byte[] key = new byte[32];
        // Sender and receiver share the key and the same three numbers, and the later checks
        // change one number at a time.
        Crypto.Datagram sender = new Crypto.Datagram(key, 7, 2, 1), receiver = new Crypto.Datagram(key, 7, 2, 1);
        byte[][] sent = new byte[5000][];
        // (byte) i keeps only the low eight bits, so payload 4500 becomes 4500 - 17 * 256 = 148 as
        // unsigned. The packets are told apart by index, not by payload.
        for (int i = 0; i < sent.length; i++) sent[i] = sender.protect(new byte[] {(byte) i});
        assertArrayEquals(new byte[] {1}, receiver.unprotect(sent[1]));
        assertThrows(GeneralSecurityException.class, () -> receiver.unprotect(sent[1]));
        byte[] forged = sent[0].clone();
        forged[40] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> receiver.unprotect(forged));
        // sent[0], older than the accepted sent[1], is still accepted once.
        assertArrayEquals(new byte[] {0}, receiver.unprotect(sent[0]));
        assertArrayEquals(new byte[] {(byte) 4500}, receiver.unprotect(sent[4500]));
        // After sent[4500] is accepted, sent[300] is too far behind and is refused, while
        // sent[4499], just behind, is still accepted.
        assertThrows(GeneralSecurityException.class, () -> receiver.unprotect(sent[300]));
        assertArrayEquals(new byte[] {(byte) 4499}, receiver.unprotect(sent[4499]));
        // Changing only the third or only the second constructor number makes a valid packet fail.
        assertThrows(GeneralSecurityException.class, () -> new Crypto.Datagram(key, 7, 1, 1).unprotect(sent[2]));
        assertThrows(GeneralSecurityException.class, () -> new Crypto.Datagram(key, 8, 2, 1).unprotect(sent[2]));
        // The two-argument unprotect with 47 also refuses the packet.
        assertThrows(GeneralSecurityException.class, () -> receiver.unprotect(sent[2], 47));
        // Sets the constructor ranges: 0 in the second place and 4 in the third are both rejected.
        assertThrows(IllegalArgumentException.class, () -> new Crypto.Datagram(key, 0, 2, 1));
        assertThrows(IllegalArgumentException.class, () -> new Crypto.Datagram(key, 7, 4, 1));
    }

    private static void refused(byte[] bytes, String message) {
        // Passes only if parsing fails with GeneralSecurityException and exactly this message.
        assertEquals(message, assertThrows(GeneralSecurityException.class, () -> new Profile(bytes)).getMessage());
    }

    @Test public void profileNeedsItsSignatureScopeAndCanonicalText() throws Exception {
        byte[] bytes = Files.readAllBytes(Stubs.shared().directory.profileFile);
        Profile profile = new Profile(bytes);
        assertEquals("gangnam", profile.site);
        assertEquals("강남점", profile.title);
        assertEquals(Stubs.HUB_PORT, profile.port);
        // bytes() gives back the same 932 bytes that were parsed.
        assertArrayEquals(bytes, profile.bytes());
        refused(Arrays.copyOf(bytes, 931), "Expected a 932-byte PC Remote .profile file");
        // Each case changes one fresh clone of the file, so only that change is under test. The
        // expected message shows which check reports it.
        byte[] changed = bytes.clone();
        changed[153] ^= 1;
        refused(changed, "Profile signature invalid");
        changed = bytes.clone();
        changed[6] = 2;
        refused(changed, "Invalid profile scope/host");
        changed = bytes.clone();
        changed[24 + 20] = 'x';
        refused(changed, "Noncanonical profile text");
        changed = bytes.clone();
        changed[24] = ' ';
        refused(changed, "Invalid profile text");
        changed = bytes.clone();
        Arrays.fill(changed, 8, 24, (byte) 0);
        refused(changed, "Empty bundle identity");
        changed = bytes.clone();
        changed[280] = '_';
        refused(changed, "Invalid profile scope/host");
    }

    @Test public void branchCodesAndLinksAreNormalisedAndTheDirectoryReadIsExact() throws Exception {
        // Codes are trimmed and lower-cased, and a link's prefix is removed.
        assertEquals("gangnam-2", BranchDirectory.code("  GangNam-2 "));
        assertEquals("gangnam", BranchDirectory.code("allevo://branch/GANGNAM"));
        assertEquals("allevo://branch/a_b", BranchDirectory.link("A_b"));
        // Empty input, a leading hyphen, a slash, Hangul and an extra path segment all get the
        // format message.
        for (String bad : new String[] {"-a", "a/b", "", "가나", "allevo://branch/a/b"}) {
            assertEquals("지점 코드는 영문·숫자·-·_로 입력하세요.", assertThrows(IOException.class, () -> BranchDirectory.code(bad)).getMessage());
        }
        // Another scheme, another host or a query string counts as a foreign QR rather than a bad
        // code.
        for (String foreign : new String[] {"https://branch/a", "allevo://shop/a", "allevo://branch/a?x=1"}) {
            assertEquals("지원하지 않는 지점 QR입니다.", assertThrows(IOException.class, () -> BranchDirectory.code(foreign)).getMessage());
        }
        assertThrows(IOException.class, () -> BranchDirectory.code(null));
        assertTrue(BranchDirectory.url("Hongdae").toString().endsWith("/downloads/hongdae/mobile.profile"));
        byte[] bytes = Files.readAllBytes(Stubs.shared().directory.profileFile);
        assertEquals("gangnam", BranchDirectory.read(new ByteArrayInputStream(bytes)).site);
        // read accepts only the exact file length, so both one byte more and 32 bytes fewer fail.
        assertThrows(IOException.class, () -> BranchDirectory.read(new ByteArrayInputStream(Arrays.copyOf(bytes, 933))));
        assertThrows(IOException.class, () -> BranchDirectory.read(new ByteArrayInputStream(Arrays.copyOf(bytes, 900))));
    }
}
