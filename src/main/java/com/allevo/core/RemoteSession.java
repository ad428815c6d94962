/*
 * Runs an encrypted UDP streaming session over three channels. Channel 1 carries video and
 * receiver feedback, channel 2 carries input events, their acknowledgements and cursor data, and
 * channel 3 carries audio. start() builds the per-channel ciphers and sockets on a background
 * thread, then launches one receive thread per channel and an 8 ms timer tick. Receive threads
 * authenticate and dispatch datagrams, answer direct-route probes and feed video fragments to the
 * assembler, while the tick sends keepalives, probes, statistics and keyframe requests and resends
 * unacknowledged input. Any failure closes the session once and reports a reason to the listener.
 */
package com.allevo.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/** A UDP streaming session with a PC. */
public final class RemoteSession implements AutoCloseable {
    /**
     * Callbacks run on the session's receive, timer or connect threads, never on the thread that
     * calls start().
     */
    public interface Listener {
        void video(VideoAssembler.Frame frame);
        void audio(byte[] packet);
        void cursor(int x, int y, int width, int height, boolean visible);
        default void cursorShape(CursorShape shape) {}
        void failed(String reason);
    }

    private final HubClient.Session session;
    private final Listener listener;
    /**
     * Arrays of size 4 are indexed directly by channel number 1 to 3, so index 0 stays unused.
     */
    private final DatagramSocket[] sockets = new DatagramSocket[4];
    /**
     * tx protects outgoing packets, rx opens peer packets, and hubRx opens kind-3 packets that
     * arrive from the relay; each is built with its own direction argument.
     */
    private final Crypto.Datagram[] tx = new Crypto.Datagram[4], rx = new Crypto.Datagram[4],
            hubRx = new Crypto.Datagram[4];
    /**
     * Set by a receive thread when the relay returns a matching kind-3 reply for that channel.
     */
    private final boolean[] registered = new boolean[4];
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor();
    private final CursorShape.Assembler cursorShapes = new CursorShape.Assembler();
    private final VideoAssembler assembler = new VideoAssembler();
    private final ArrivalTiming arrivalTiming = new ArrivalTiming();
    /**
     * Unacknowledged input packets keyed by event ID. Key order lets an acknowledgement clear
     * every ID up to it with headMap, and firstKey gives the lowest outstanding ID.
     */
    private final TreeMap<Integer, Pending> pending = new TreeMap<>();
    /**
     * OR with 1 makes the ID odd and therefore nonzero; replies that do not echo it are ignored.
     */
    private final int inputId = new SecureRandom().nextInt() | 1;
    private final int inputMode;
    /**
     * eventId is the next ID to assign, starting at 1. packetSeq numbers each built input packet.
     * displayedShape 0 means no cursor shape has been shown yet.
     */
    private int eventId = 1, packetSeq, pendingCursorAck, displayedShape, idrAttempts;
    private long ticks, lastIdr, nextTextProbe;
    /**
     * Written by receive threads and read by the timer, hence volatile.
     */
    private volatile long lastAck, lastVideo;
    private long statsAt, statsBytes, statsLost, statsRecovered, statsReceived, statsGaps;
    private volatile long rxBytes;
    private volatile int rxKbps;
    private volatile long lastPacketAt, maxPacketGap, maxProcessingMs;
    private volatile int playbackQueue;
    private volatile boolean foreground = true, textSupported, textReplaceSupported;
    private volatile boolean receivedVideo;
    private volatile boolean closed;
    private boolean started;
    private boolean inputReady;

    public RemoteSession(HubClient.Session session, Listener listener) throws Exception {
        // Defaults to input mode 1.
        this(session, 1, listener);
    }

    public RemoteSession(HubClient.Session session, int mode, Listener listener)
            throws Exception {
        this.session = session;
        this.listener = listener;
        // Any mode other than 2 becomes 1.
        inputMode = mode == 2 ? 2 : 1;
        lastVideo = lastAck = now();
    }

    public synchronized boolean text(String value) { return replaceText(0, value); }

    /** Sends value as text events, first replacing {@code before} preceding characters. */
    public synchronized boolean replaceText(int before, String value) {
        // Rejects a replace count outside 0..128 before any work is done.
        if (before < 0 || before > 128) return false;
        final int[] scalars;
        try { scalars = TextInput.scalars(value); }
        catch (IllegalArgumentException e) { return false; }
        // Budgets two events per replaced character plus the events needed for the scalars, for
        // example before 3 with 2 text events gives 8.
        int requested = before * 2 + TextInput.events(scalars);
        // All checks run before anything is queued, so a batch is either fully queued or refused.
        // The 250 limit stays under the 256 hard limit at which event() fails the whole session.
        if (!textSupported || !inputReady || closed
                || pending.size() + requested > 250
                || eventId > Integer.MAX_VALUE - requested) return false;
        if (before > 0 && !textReplaceSupported) return false;
        int start = 0;
        if (before > 0) {
            // The first scalar rides in the replace event unless it is a newline or tab. For
            // example, before 2 and "xy" queue event 21 with 'x' and then event 18 with 'y'. With
            // "\nx", the code queues event 21 with 0 and then a press of key 13.
            int first = scalars.length > 0
                    && scalars[0] != '\n' && scalars[0] != '\t' ? scalars[0] : 0;
            event(21, first, before, 0, 0);
            if (first != 0) start = 1;
        }
        for (int index = start; index < scalars.length; index++) {
            int scalar = scalars[index];
            // Newline and tab go out as key presses 13 and 9, each queuing a down and an up event.
            if (scalar == '\n') keyPress(13);
            else if (scalar == '\t') keyPress(9);
            else event(18, scalar, 0, 0, 0);
        }
        return true;
    }
    public boolean textReplaceSupported() { return textReplaceSupported; }

    /** Sends Backspace and Delete presses. */
    public synchronized boolean editKeys(int backspaces, int deletes) {
        // Each press costs two events, so at most 32 plus 32 presses queue 128 events.
        if (backspaces < 0 || deletes < 0 || backspaces > 32 || deletes > 32 || !inputReady
                || closed || pending.size() + (backspaces + deletes) * 2 > 250
                || eventId > Integer.MAX_VALUE - (backspaces + deletes) * 2) return false;
        for (int i = 0; i < backspaces; i++) keyPress(8);
        for (int i = 0; i < deletes; i++) keyPress(46);
        return true;
    }
    public boolean textSupported() { return textSupported; }

    public void foreground(boolean visible) {
        // Releasing keys avoids keys staying held across a visibility change. Becoming visible
        // restarts the video timeouts and marks the stream lost so a keyframe is requested.
        foreground = visible; releaseKeys();
        if (visible) { lastVideo = now(); requestKeyframe(); }
    }

    public String diagnostics() {
        // The path counts as relayed when channel 1's current route target is the relay address.
        boolean relayed = session.routes[1].target(session.relay, now())
                .equals(session.relay);
        return "영상 경로: " + (relayed ? "중계" : "직접 P2P") + "\n수신 " + rxKbps
                + " kbps · 패킷 공백 최대 " + maxPacketGap + " ms · 현재 "
                + (lastPacketAt != 0 ? now() - lastPacketAt : 0) + " ms\n"
                + arrivalTiming.diagnostics() + "\n수신 처리 최대 " + maxProcessingMs + " ms";
    }
    /**
     * Negative values are stored as 0.
     */
    public void playbackQueue(int millis) { playbackQueue = Math.max(0, millis); }
    public long[] videoCounters() { return assembler.counters(); }

    public synchronized void start() {
        // Calling start() again, or after close, does nothing.
        if (started || closed) return;
        started = true;
        new Thread(() -> {
            // relayKey is zeroed in the finally block once the three ciphers per channel are
            // built.
            byte[] relayKey = session.key();
            try {
                for (int channel = 1; channel <= 3; channel++) {
                    if (closed) return;
                    tx[channel] = new Crypto.Datagram(relayKey, session.id, 2, channel);
                    rx[channel] = new Crypto.Datagram(relayKey, session.id, 1, channel);
                    hubRx[channel] = new Crypto.Datagram(relayKey, session.id, 3, channel);
                    DatagramSocket socket = new DatagramSocket();
                    // Taken under the same monitor as close(), so a socket created while close()
                    // ran is closed here instead of left open.
                    synchronized (this) {
                        if (closed) { socket.close(); return; }
                        sockets[channel] = socket;
                    }
                    // Channel 1 gets a 4 MiB buffer and a 20 ms timeout so its loop wakes often to
                    // poll the assembler; other channels get 256 KiB and 1 s.
                    socket.setReceiveBufferSize(channel == 1 ? 4_194_304 : 262_144);
                    socket.setSoTimeout(channel == 1 ? 20 : 1000);
                }
                if (closed) return;
                long now = now();
                // Restarts both timeouts so setup time does not count toward them.
                lastVideo = lastAck = now;
                for (int channel = 1; channel <= 3; channel++) {
                    final int current = channel;
                    new Thread(() -> receive(current), "pcr-udp-" + channel).start();
                }
                statsAt = now();
                // At 8 ms per tick, ticks % 31 is about 248 ms, % 62 about 496 ms and % 93 about
                // 744 ms.
                timer.scheduleAtFixedRate(this::tick, 0, 8, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                if (!closed) fail(e);
            } finally { Arrays.fill(relayKey, (byte) 0); }
        }, "pcr-udp-connect").start();
    }

    /**
     * Monotonic milliseconds, used only for differences.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }

    private void send(int channel, byte[] clear) throws Exception {
        InetSocketAddress target = session.routes[channel].target(session.relay, now());
        try {
            sendTo(channel, clear, target);
        } catch (IOException error) {
            // A failure on the relay path is rethrown. A failed direct send switches the route to
            // fallback and retries once through the relay.
            if (target.equals(session.relay)) throw error;
            // Fall back to the relay when the direct route fails.
            session.routes[channel].fallback();
            sendTo(channel, clear, session.relay);
        }
    }

    private void sendTo(int channel, byte[] clear, InetSocketAddress target) throws Exception {
        // Sends are skipped once closed, since sockets may already be closed.
        if (closed) return;
        byte[] encrypted = tx[channel].protect(clear);
        sockets[channel].send(new DatagramPacket(encrypted, encrypted.length, target));
    }

    /**
     * Builds a 36-byte route packet. receive() reads the nonce at offset 28 and the message at
     * offset 34, where 0x5051 marks a probe and 0x5052 its reply.
     */
    private byte[] routePacket(int channel, int kind, int nonce, int message) {
        return Wire.buffer(36).putInt(0x55435250).putShort((short) 0x11)
                .putShort((short) kind).putShort((short) 2)
                .putShort((short) channel).putLong(session.id)
                .putLong(session.instance).putInt(nonce)
                .putShort((short) 0).putShort((short) message).array();
    }

    private void receive(int channel) {
        // 65507 bytes is the largest UDP payload over IPv4.
        byte[] buffer = new byte[65507];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!closed) {
            try {
                packet.setLength(buffer.length); // receive() truncates the length each time
                sockets[channel].receive(packet);
                InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                final boolean fromRelay = session.relay.equals(from);
                // Datagrams from neither the relay nor an address the route allows are dropped
                // before decryption.
                if (!fromRelay && !session.routes[channel].allowed(from)) continue;
                byte[] clear;
                long received = now();
                try {
                    // The kind is read from the raw header at offset 6 to choose the cipher. Kind
                    // 3 is accepted only from the relay and never reaches payload handling.
                    if (packet.getLength() < 48) continue;
                    int kind = Short.toUnsignedInt(Wire.wrap(buffer).getShort(6));
                    if (kind == 3 && !fromRelay) continue;
                    clear = (kind == 3 ? hubRx[channel] : rx[channel])
                            .unprotect(buffer, packet.getLength());
                    if (kind == 3) {
                        if (clear.length == 36) {
                            var auth = Wire.wrap(clear);
                            if (auth.getInt(0) == 0x55435250 && auth.getShort(4) == 0x11
                                    && auth.getShort(6) == 2
                                    && auth.getLong(12) == session.id) {
                                synchronized (this) { registered[channel] = true; }
                            }
                        }
                        continue;
                    }
                } catch (GeneralSecurityException dropped) { continue; } // unauthenticated packet
                // A decrypted route packet is honored only on a direct path from an allowed
                // address with matching channel, session and a nonzero instance. A reply confirms
                // our probe, and a probe with a nonzero nonce is answered only when replyDue
                // allows it.
                if (clear.length == 36 && Wire.wrap(clear).getInt(0) == 0x55435250) {
                    var control = Wire.wrap(clear);
                    if (!fromRelay && session.routes[channel].allowed(from)
                            && control.getShort(4) == 0x11 && control.getShort(6) == 3
                            && control.getShort(8) == 1 && control.getShort(10) == channel
                            && control.getLong(12) == session.id
                            && control.getLong(20) != 0) {
                        int message = Short.toUnsignedInt(control.getShort(34));
                        int nonce = control.getInt(28);
                        if (message == 0x5052) session.routes[channel].confirm(nonce, received);
                        else if (message == 0x5051 && nonce != 0
                                && session.routes[channel].replyDue(received)) {
                            sendTo(channel, routePacket(channel, 3, nonce, 0x5052), from);
                        }
                    }
                    continue;
                }
                // Only direct arrivals are reported to the route.
                if (!fromRelay) session.routes[channel].payload(received);
                switch (channel) {
                    case 1 -> {
                        if (lastPacketAt != 0) maxPacketGap =
                                Math.max(maxPacketGap, received - lastPacketAt);
                        lastPacketAt = received; rxBytes += packet.getLength();
                        arrivalTiming.accept(clear, received);
                        // The assembler may complete a frame here, and deliver() then drains any
                        // others that are ready.
                        deliver(assembler.accept(clear, received));
                        maxProcessingMs = Math.max(maxProcessingMs, now() - received);
                    }
                    case 2 -> input(clear);
                    default -> listener.audio(clear);
                }
            } catch (SocketTimeoutException timeout) {
                // With no packet for 20 ms, polling still releases frames that are waiting on
                // time.
                if (channel == 1) deliver(assembler.poll(now()));
            } catch (Exception failure) { if (!closed) fail(failure); }
        }
    }

    /**
     * Drains the assembler until it returns null, and updates the video timestamps the tick
     * checks.
     */
    private void deliver(VideoAssembler.Frame next) {
        while (next != null && !closed) {
            lastVideo = now(); receivedVideo = true;
            listener.video(next);
            next = assembler.poll(now());
        }
    }

    /**
     * Synchronized because it shares pending, eventId and the input flags with event() and tick().
     */
    private synchronized void input(byte[] value) {
        CursorShape shape;
        // Cursor-shape packets are at least 52 bytes. The listener hears only of a changed shape
        // ID, and pendingCursorAck makes the next tick acknowledge it.
        if (value.length >= 52 && Wire.wrap(value).getInt(0) == 0x43524350
                && (shape = cursorShapes.accept(value, inputId)) != null) {
            if (shape.id != displayedShape) { displayedShape = shape.id; listener.cursorShape(shape); }
            pendingCursorAck = shape.id; return;
        }
        if (value.length != 36) return;
        var data = Wire.wrap(value);
        // Other input replies must be exactly 36 bytes, version 2, and carry our inputId.
        if (data.getInt(0) != 0x49524350 || data.getShort(4) != 2
                || data.getInt(8) != inputId) return;
        int type = Short.toUnsignedInt(data.getShort(6));
        if (type == 2) {
            // The first valid acknowledgement enables input. For example, with pending IDs 5, 6
            // and 7, an acknowledgement of 6 leaves only 7.
            int acknowledged = data.getInt(16);
            if (acknowledged < 0 || acknowledged >= eventId) return; // reject adversarial IDs
            inputReady = true; lastAck = now();
            pending.headMap(acknowledged, true).clear();
        } else if (type == 20 && data.getInt(20) == inputId) {
            // Capabilities count only when offset 20 echoes inputId, as the event 19 probe sends
            // it. Bit 0 enables text and bit 1 enables replacement.
            textSupported = (data.getInt(24) & 1) != 0;
            textReplaceSupported = (data.getInt(24) & 2) != 0;
        } else if (type == 10) listener.cursor(data.getInt(20), data.getInt(24),
                data.getInt(28), data.getInt(32), (data.getInt(16) & 1) != 0);
        else if (type == 9) fail(new IllegalStateException(inputError(data.getInt(20),
                data.getInt(24))));
    }

    public static String inputError(int code, int detail) {
        // Codes 1 to 3 get a specific message, and any other code gets a generic one; the detail
        // is always appended.
        String reason = code == 3
                ? "가상 HID 드라이버 설치 후 PC 재부팅이 필요합니다." : code == 2
                ? "가상 HID를 시작하지 못했습니다. PC Agent의 관리자 권한과 드라이버 상태를 확인하거나 SendInput으로 다시 연결하세요."
                : code == 1 ? "PC에서 입력이 차단되었습니다. Agent 관리자 권한을 확인하세요."
                : "PC 입력 오류: " + code;
        return reason + " (상세 " + detail + ")";
    }

    private synchronized void tick() {
        if (closed) return;
        try {
        // A new shape is acknowledged on the next tick, and the acknowledgement is repeated about
        // every 496 ms.
        if (inputReady && displayedShape != 0
                && (pendingCursorAck != 0 || ticks % 62 == 0)) {
            // Acknowledge the displayed cursor shape.
            send(2, packet(8, 0, displayedShape, 0, 0, 0));
            pendingCursorAck = 0;
        }
        // Probes for text support every 1.5 s until a reply sets the flag.
        if (inputReady && !textSupported && now() >= nextTextProbe) {
            nextTextProbe = now() + 1500; event(19, inputId, 0, 0, 0);
        }
        // Relay keepalives go straight to the relay whatever the route.
        if (ticks % 93 == 0) for (int channel = 1; channel <= 3; channel++)
            sendTo(channel, routePacket(channel, 1, 0, 0), session.relay);
        if (ticks % 62 == 0) for (int channel = 1; channel <= 3; channel++) {
            // probe() records the nonce and returns the value to send. IOException is ignored so a
            // bad direct address does not end the session.
            InetSocketAddress target = session.routes[channel].candidate();
            if (target != null) try {
                int nonce = ThreadLocalRandom.current().nextInt();
                sendTo(channel, routePacket(channel, 3,
                        session.routes[channel].probe(nonce, now()), 0x5051), target);
            } catch (IOException ignored) { }
        }
        // Heartbeat with a counter that starts at 1 and a foreground flag of 0 or -1.
        if (ticks % 31 == 0) send(1, Wire.buffer(16).putInt(0x43524350).putShort((short) 1)
                .putShort((short) 5).putInt((int) (ticks / 31 + 1))
                .putInt(foreground ? 0 : -1).array());
        if (ticks % 62 == 0) {
            // Requests the stream, control type 1, until the first frame arrives or after 2 s
            // without video.
            if (!receivedVideo || now() - lastVideo > 2000) send(1, control(1));
            // Reports the lowest pending ID, or eventId when nothing is pending.
            int acknowledged = pending.isEmpty() ? eventId : pending.firstKey();
            send(2, packet(1, 0, acknowledged, 0, inputMode, 0));
            send(3, Wire.buffer(20).putInt(0x41524350).putShort((short) 2)
                    .putShort((short) 1).putInt(inputId).putInt(48_000)
                    .putShort((short) 240).put((byte) 2).put((byte) 0).array());
        }
        // While a key is needed and the view is visible, requests are spaced by more than 250 ms
        // for the first two attempts, 500 ms for the third and 750 ms after that; the count resets
        // once no key is needed.
        if (!assembler.needsKey()) idrAttempts = 0;
        else if (foreground) { // keyframes are only requested while visible
            long wait = now() - lastIdr;
            long delay = idrAttempts < 2 ? 250 : idrAttempts == 2 ? 500 : 750;
            if (wait > delay) { lastIdr = now(); idrAttempts++; send(1, control(2)); }
        }
        if (now() - statsAt >= 1000) {
            long now = now(), received = rxBytes;
            long[] video = assembler.counters();
            // Loss per mille covers the last second. For example, 3 lost, 2 recovered and 95
            // completed give 5 * 1000 / 100 = 50. A new gap raises the value to at least 50.
            long lost = video[2] - statsLost, recovered = video[1] - statsRecovered;
            long completed = video[3] - statsReceived;
            long missing = lost + recovered;
            int permille = (int) Math.min(1000, missing * 1000 / Math.max(1, missing + completed));
            if (video[4] > statsGaps) permille = Math.max(permille, 50);
            // Bytes * 8 / ms equals kbit/s; for example, 250000 bytes in 1000 ms gives 2000.
            rxKbps = (int) Math.min(Integer.MAX_VALUE, (received - statsBytes) * 8
                    / Math.max(1, now - statsAt));
            send(1, Wire.buffer(48).putInt(0x43524350).putShort((short) 1)
                    .putShort((short) 4).putInt(inputId)
                    .putInt(playbackQueue * 16)
                    .putInt(playbackQueue).putInt(permille).putInt(arrivalTiming.feedback())
                    .putInt(rxKbps).putInt(playbackQueue).putInt(0).putInt(0)
                    .putInt(0).array());
            statsAt = now; statsBytes = received;
            statsLost = video[2]; statsRecovered = video[1]; statsReceived = video[3];
            statsGaps = video[4];
        }
        // New events have nextSend 0, so they are sent on the next tick and then every 100 ms
        // until acknowledged.
        if (inputReady) for (Pending event : pending.values()) if (now() >= event.nextSend) {
            send(2, event.packet); event.nextSend = now() + 100;
        }
        // The exceptions thrown here are caught below and passed to fail(), which closes the
        // session.
        if (foreground && !receivedVideo && now() - lastVideo > 15_000) {
            throw new IllegalStateException("15초 동안 첫 화면을 수신하지 못했습니다. 연결을 종료합니다.");
        }
        if (now() - lastAck > 10_000) {
            throw new IllegalStateException("입력 응답이 없습니다. 연결을 종료합니다.");
        }
        // Counts only ticks that completed without an exception.
        ticks++;
        } catch (Exception e) { fail(e); }
    }

    /**
     * Builds a 16-byte control packet; tick() uses type 1 to request the stream and type 2 to
     * request a keyframe.
     */
    private byte[] control(int type) {
        return Wire.buffer(16).putInt(0x43524350).putShort((short) 1)
                .putShort((short) type).putInt(inputId).putInt(0).array();
    }

    /**
     * Resends reuse the built bytes, so packetSeq advances once per queued event. The flags field
     * sits at offset 28, which coalescing reads.
     */
    private byte[] packet(int type, int id, int keycode, int value, int flags, int modifiers) {
        return Wire.buffer(36).putInt(0x49524350).putShort((short) 2)
                .putShort((short) type).putInt(inputId).putInt(++packetSeq)
                .putInt(id).putInt(keycode).putInt(value).putInt(flags)
                .putInt(modifiers).array();
    }

    public synchronized void event(int type, int keycode, int value, int flags, int modifiers) {
        if (closed || !inputReady) return;
        // Coalesce movement while still unsent; stable IDs are resent until acknowledged.
        if (type == 13 && flags == 0 && !pending.isEmpty()) {
            var last = pending.lastEntry(); var data = Wire.wrap(last.getValue().packet);
            if (last.getValue().nextSend == 0 && data.getShort(6) == 13 && data.getInt(28) == 0) {
                pending.put(last.getKey(), new Pending(packet(type, last.getKey(), keycode, value,
                        flags, modifiers))); return;
            }
        }
        // The hard limit fails the whole session rather than dropping input.
        if (pending.size() >= 256 || eventId == Integer.MAX_VALUE) {
            fail(new IllegalStateException("입력 전송 대기열이 가득 찼습니다.")); return;
        }
        int id = eventId;
        pending.put(id, new Pending(packet(type, id, keycode, value, flags, modifiers)));
        eventId++;
    }

    public void absolute(int x, int y, int button, boolean down) {
        // Coordinates are clamped to 0..65535. button travels in the flags field, so only moves
        // with button 0 coalesce.
        event(13, Math.max(0, Math.min(65535, x)), Math.max(0, Math.min(65535, y)),
                button, down ? 1 : 0);
    }
    /**
     * The keycode travels in the value field and the down state in flags.
     */
    public void key(int keycode, boolean down) { event(3, 0, keycode, down ? 1 : 0, 0); }
    public void keyPress(int keycode) { key(keycode, true); key(keycode, false); }
    public void releaseKeys() { event(7, 0, 0, 0, 0); }
    public void requestKeyframe() { assembler.lost(); }
    /**
     * Reports only the first failure, using the message or else the class name.
     */
    private void fail(Exception e) { if (!closed) { close(); listener.failed(e.getMessage() == null
            ? e.getClass().getSimpleName() : e.getMessage()); } }

    @Override public synchronized void close() {
        // closed is set first so errors raised by threads woken by closing the sockets are ignored
        // by fail().
        closed = true;
        timer.shutdownNow();
        for (DatagramSocket socket : sockets) if (socket != null) socket.close();
    }

    private static final class Pending {
        /**
         * nextSend 0 means the packet has never been sent.
         */
        final byte[] packet; long nextSend;
        Pending(byte[] packet) { this.packet = packet; }
    }
}
