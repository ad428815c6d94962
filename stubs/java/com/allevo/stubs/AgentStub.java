/*
 * Stand-in for the relay and the PC agent (a device). One UDP port takes the sessions' relay
 * registrations and datagrams (Crypto.Datagram with the key the Hub stand-in hands over); a second
 * socket is the agent's direct address, answering PeerRoute's probes. The agent acknowledges and
 * answers input, prints each input it applies, reports its cursor and one cursor shape, and on
 * request streams generated video frames (60-byte header, fragments, key flag, FEC parity) and
 * audio packets (48-byte header) in the formats VideoAssembler and MediaPlayer check.
 */
package com.allevo.stubs;

import com.allevo.core.Crypto;
import com.allevo.core.Wire;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two daemon threads, one per socket, read datagrams and look up sessions in a shared map, so
 * `open` must run before a session's packets arrive, or they are silently dropped. The `input`
 * method is synchronized because both threads can reach it. A control message of type 1 starts one
 * video thread per session, which keeps sending until `close` clears the session's `open` flag or
 * the relay socket closes.
 */
public final class AgentStub {
    private static final int WIDTH = 640, HEIGHT = 360, FRAME_BYTES = 3000, SHARD = 1400, SHAPE = 7;
    private final DatagramSocket relay, direct;
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    /** Every input the agent applied, in order, as it printed it. */
    public final List<String> applied = Collections.synchronizedList(new ArrayList<>());

    AgentStub(int port) throws IOException {
        relay = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        direct = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        for (DatagramSocket socket : new DatagramSocket[] {relay, direct}) {
            Thread thread = new Thread(() -> receive(socket), "agent-stub");
            thread.setDaemon(true);
            thread.start();
        }
    }

    int directPort() { return direct.getLocalPort(); }

    void open(long id, byte[] key) throws Exception { sessions.put(id, new Session(id, key)); }

    void close(long id) { Session s = sessions.remove(id); if (s != null) s.open = false; }

    private final class Session {
        final long id;
        final Crypto.Datagram[] in = new Crypto.Datagram[4], out = new Crypto.Datagram[4], hub = new Crypto.Datagram[4];
        final SocketAddress[] client = new SocketAddress[4];
        volatile boolean open = true, keyframe = true, streaming, shapeAcknowledged, foreground = true, direct;
        int inputId, applied, audioSequence, packetSequence, mode;

        Session(long id, byte[] key) throws Exception {
            this.id = id;
            for (int channel = 1; channel <= 3; channel++) {
                in[channel] = new Crypto.Datagram(key, id, 2, channel);
                out[channel] = new Crypto.Datagram(key, id, 1, channel);
                hub[channel] = new Crypto.Datagram(key, id, 3, channel);
            }
        }

        void send(DatagramSocket socket, int channel, byte[] clear, boolean fromHub) throws Exception {
            SocketAddress target = client[channel];
            if (target == null) return;
            byte[] sealed = (fromHub ? hub : out)[channel].protect(clear);
            socket.send(new DatagramPacket(sealed, sealed.length, target));
        }
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[65507];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                ByteBuffer header = Wire.wrap(buffer);
                if (packet.getLength() < 48 || header.getInt(0) != 0x44435250) continue;
                int channel = header.getShort(8);
                Session s = sessions.get(header.getLong(12));
                if (s == null || channel < 1 || channel > 3) continue;
                byte[] clear = s.in[channel].unprotect(buffer, packet.getLength());
                s.client[channel] = packet.getSocketAddress();
                handle(socket, s, channel, clear);
            } catch (Exception e) {
                if (!socket.isClosed() && !(e instanceof java.security.GeneralSecurityException)) e.printStackTrace();
            }
        }
    }

    private void handle(DatagramSocket socket, Session s, int channel, byte[] clear) throws Exception {
        ByteBuffer b = Wire.wrap(clear);
        if (clear.length == 36 && b.getInt(0) == 0x55435250) {
            // Relay registration (kind 1) is answered by the relay; a route probe (kind 3, 0x5051) by the agent.
            int kind = b.getShort(6);
            if (kind == 1) {
                s.send(socket, channel, route(channel, s.id, 2, 3, 0, 0, 0), true);
            } else if (kind == 3 && (b.getShort(34) & 0xffff) == 0x5051) {
                s.send(socket, channel, route(channel, s.id, 3, 1, 0x41474e54L, b.getInt(28), 0x5052), false);
                if (!s.direct) log("direct route");
                s.direct = true;
            }
            return;
        }
        if (channel == 1 && clear.length >= 16 && b.getInt(0) == 0x43524350) {
            int type = b.getShort(6);
            if (type == 2) s.keyframe = true;
            // The keepalive (type 5) says whether the app is in the foreground (0) or not (-1).
            if (type == 5 && clear.length == 16 && (b.getInt(12) == 0) != s.foreground) {
                s.foreground = !s.foreground;
                log(s.foreground ? "foreground" : "background");
            }
            if (type == 1 && !s.streaming) {
                s.streaming = true;
                Thread stream = new Thread(() -> stream(s), "agent-stub-video");
                stream.setDaemon(true);
                stream.start();
            }
        } else if (channel == 2 && clear.length == 36 && b.getInt(0) == 0x49524350) {
            input(socket, s, b);
        } else if (channel == 3 && clear.length == 20 && b.getInt(0) == 0x41524350) {
            // Each audio request is answered with a short burst of 5 ms packets.
            for (int i = 0; i < 10; i++) {
                ByteBuffer audio = Wire.buffer(48 + 40).putInt(0x41524350).putShort((short) 2).putShort((short) 2)
                        .putShort((short) 48).putShort((short) 40).putLong(s.id).putInt(++s.audioSequence)
                        .putInt(48_000).putShort((short) 240).put((byte) 2);
                for (int j = 48; j < 88; j++) audio.put(j, (byte) (s.audioSequence + j));
                s.send(socket, 3, audio.array(), false);
            }
        }
    }

    private static byte[] route(int channel, long session, int kind, int role, long instance, int nonce, int message) {
        return Wire.buffer(36).putInt(0x55435250).putShort((short) 0x11).putShort((short) kind).putShort((short) role)
                .putShort((short) channel).putLong(session).putLong(instance).putInt(nonce).putShort((short) 0)
                .putShort((short) message).array();
    }

    private byte[] inputPacket(Session s, int type, int at16, int at20, int at24, int at28, int at32) {
        return Wire.buffer(36).putInt(0x49524350).putShort((short) 2).putShort((short) type).putInt(s.inputId)
                .putInt(++s.packetSequence).putInt(at16).putInt(at20).putInt(at24).putInt(at28).putInt(at32).array();
    }

    private synchronized void input(DatagramSocket socket, Session s, ByteBuffer b) throws Exception {
        int type = b.getShort(6), id = b.getInt(16), keycode = b.getInt(20), value = b.getInt(24);
        int flags = b.getInt(28), modifiers = b.getInt(32);
        s.inputId = b.getInt(8);
        if (type == 1) {
            // The hello carries the input mode; it is answered with the acknowledgement, the cursor
            // position and, until acknowledged, the cursor shape.
            if (flags != s.mode) log("input mode " + (s.mode = flags));
            s.send(socket, 2, inputPacket(s, 2, s.applied, 0, 0, 0, 0), false);
            s.send(socket, 2, inputPacket(s, 10, 1, 960, 540, 1920, 1080), false);
            if (!s.shapeAcknowledged) for (byte[] chunk : shape(s.inputId)) s.send(socket, 2, chunk, false);
            return;
        }
        if (type == 8) { s.shapeAcknowledged = keycode == SHAPE; return; }
        // Events are applied once, in id order; every event is answered with the cumulative ack.
        if (id == s.applied + 1) {
            s.applied = id;
            String line;
            switch (type) {
                case 13: line = flags == 0 ? "move " + keycode + "," + value
                        : "button " + flags + (modifiers == 1 ? " down " : " up ") + keycode + "," + value; break;
                case 3: line = "key " + value + (flags == 1 ? " down" : " up"); break;
                case 6: line = "wheel " + keycode; break;
                case 7: line = "release keys"; break;
                case 18: line = "text " + new String(Character.toChars(keycode)); break;
                case 21: line = "replace " + value + " " + (keycode == 0 ? "" : new String(Character.toChars(keycode))); break;
                case 19:
                    line = "capabilities";
                    s.send(socket, 2, inputPacket(s, 20, 0, keycode, 3, 0, 0), false);
                    break;
                default: line = "event " + type;
            }
            log(line);
        }
        s.send(socket, 2, inputPacket(s, 2, s.applied, 0, 0, 0, 0), false);
    }

    private void log(String line) {
        applied.add(line);
        System.out.println("[agent] " + line);
    }

    /** A 32x32 premultiplied BGRA square in 1100-byte chunks. */
    private static List<byte[]> shape(int inputId) {
        byte[] pixels = new byte[32 * 32 * 4];
        for (int i = 0; i < pixels.length; i += 4) { pixels[i] = (byte) 200; pixels[i + 1] = (byte) 80; pixels[i + 3] = (byte) 255; }
        List<byte[]> chunks = new ArrayList<>();
        for (int index = 0; index < 4; index++) {
            int length = Math.min(1100, pixels.length - index * 1100);
            chunks.add(Wire.buffer(52 + length).putInt(0x43524350).putShort((short) 2).putShort((short) 2)
                    .putInt(inputId).putInt(0).putInt(SHAPE).putShort((short) index).putShort((short) 4)
                    .position(40).putShort((short) 32).putShort((short) 32).putShort((short) 0).putShort((short) 0)
                    .putShort((short) 0).putShort((short) length).put(pixels, index * 1100, length).array());
        }
        return chunks;
    }

    /** Sends about 30 frames a second while the session is open. */
    private void stream(Session s) {
        long frame = 0;
        try {
            while (s.open && !relay.isClosed()) {
                frame++;
                boolean key = s.keyframe || frame % 60 == 1;
                s.keyframe = false;
                byte[] data = new byte[FRAME_BYTES];
                for (int i = 0; i < data.length; i++) data[i] = (byte) (frame * 7 + i);
                int count = (FRAME_BYTES + SHARD - 1) / SHARD;
                for (int index = 0; index < count; index++) {
                    int length = Math.min(SHARD, FRAME_BYTES - index * SHARD);
                    s.send(relay, 1, video(frame, key, index, count, index * SHARD, data, index * SHARD, length), false);
                }
                // Two parity shards over the one lane: parity[p] = sum of coefficient(p, i) * shard i.
                for (int column = 0; column < 2; column++) {
                    byte[] parity = new byte[SHARD];
                    for (int index = 0; index < count; index++) {
                        int c = inverse(column ^ (index + 32));
                        for (int i = 0; i < SHARD && index * SHARD + i < FRAME_BYTES; i++) {
                            parity[i] ^= (byte) multiply(c, data[index * SHARD + i] & 0xff);
                        }
                    }
                    int offset = 0x40000000 | column << 28 | 1 << 14;
                    s.send(relay, 1, video(frame, key, count, count, offset, parity, 0, SHARD), false);
                }
                Thread.sleep(33);
            }
        } catch (Exception e) {
            if (s.open) e.printStackTrace();
        }
    }

    private static byte[] video(long frame, boolean key, int index, int count, int offset, byte[] data, int from, int length) {
        ByteBuffer rtp = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).put((byte) 0x80).put((byte) 96)
                .putShort((short) (frame * 8 + index)).putInt((int) (frame * 3000)).putInt(0x41474e54);
        ByteBuffer header = Wire.buffer(60).putInt(0x31524350).putShort((short) 2).putShort((short) 60)
                .putInt(0x41474e54).putInt(1).putInt(0).putLong(frame).putInt(FRAME_BYTES).putShort((short) index)
                .putShort((short) count).putShort((short) length).putShort((short) ((key ? 1 : 0) | (index == count ? 4 : 0)))
                .putInt(offset).putShort((short) WIDTH).putShort((short) HEIGHT);
        return Wire.join(rtp.array(), header.array(), Wire.slice(data, from, length));
    }

    /** GF(256) with the reducing polynomial 0x11d, as the client's erasure decoder uses. */
    private static int multiply(int a, int b) {
        int product = 0;
        while (b != 0) {
            if ((b & 1) != 0) product ^= a;
            a <<= 1;
            if ((a & 0x100) != 0) a ^= 0x11d;
            b >>= 1;
        }
        return product;
    }

    private static int inverse(int a) {
        for (int candidate = 1; candidate < 256; candidate++) if (multiply(a, candidate) == 1) return candidate;
        return 0;
    }
}
