/*
 * Rebuilds video frames from datagrams with a fixed 60-byte header, optionally behind a 12-byte
 * RTP header, and hands them out strictly in frame order. accept validates each datagram, files
 * its payload or parity shard into a per-frame Partial kept in pending, tries lane-wise parity
 * recovery, then calls poll. poll delivers the lowest-numbered complete frame, skips ahead to a
 * newer complete keyframe when needed, or declares a loss when the head frame stalls. Frame-count
 * and memory budgets bound what is held, and after any loss only a keyframe can be delivered.
 * Every public method synchronizes on the instance.
 */
package com.allevo.core;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/** Reassembles fragmented video frames from datagrams, recovering missing fragments from parity. */
public final class VideoAssembler {
    /**
     * A completed frame; data is the Partial's own buffer handed over without copying, and
     * timestampUs comes from RTP time or from receive time.
     */
    public static final class Frame {
        public final byte[] data; public final int width, height; public final boolean key;
        public final long timestampUs;
        Frame(byte[] data, int width, int height, boolean key, long timestampUs) {
            this.data = data; this.width = width; this.height = height; this.key = key;
            this.timestampUs = timestampUs;
        }
    }

    private static final int H264 = 96, MAX_FRAME = 8 * 1024 * 1024, MAX_FRAGMENTS = 8192;
    private static final int MAX_FRAMES = 32, MAX_MEMORY = 24 * 1024 * 1024;
    private static final int MAX_PARITY_MEMORY = 8 * 1024 * 1024;
    private static final int MAX_PAYLOAD = 1400, MAX_LANES = 512, LANE_SHARDS = 16;
    private static final long HOLE_MS = 80L, KEY_HOLE_MS = 500L, STALE_MS = 160L;
    private static final long KEY_STALE_MS = 1500L;

    /**
     * Per-frame reassembly state: data is sized to the announced frame length, got, offsets and
     * lengths are indexed by fragment number, and parity is indexed by lane and column once the
     * first parity fragment fixes the lane count and shard size.
     */
    private static final class Partial {
        final byte[] data;
        final boolean[] got;
        int bytes;
        final int[] offsets, lengths; // checked for a regular layout before FEC recovery
        final int count, width, height; final boolean key;
        byte[][][] parity; int lanes, shard, parityBytes;
        // Received byte ranges, start to end: a new fragment may never overlap them.
        final TreeMap<Integer, Integer> ranges = new TreeMap<>();
        long lastPacket; final long start; final long stamp;
        Partial(int length, int count, int width, int height, boolean key, long packetMs, long stamp) {
            data = new byte[length]; got = new boolean[count]; offsets = new int[count];
            lengths = new int[count]; this.count = count; this.width = width;
            this.height = height; this.key = key; this.lastPacket = packetMs;
            start = packetMs; this.stamp = stamp;
        }
        /**
         * Both conditions are required; since stored ranges never overlap, count fragments
         * totalling the frame length cover every byte.
         */
        boolean complete() { return fragments == count && bytes == data.length; }
        int fragments;
    }

    /**
     * Sender identity fixed by the first accepted datagram; later datagrams must match source and
     * carry the same or a newer epoch.
     */
    private int source, epoch;
    private boolean initialized;
    private final TreeMap<Long, Partial> pending = new TreeMap<>();
    private int memory, parityMemory;
    private boolean waitingKey = true; // at start and after a surfaced loss
    /**
     * Index of the last delivered frame, or -1 before any; datagrams for frames at or below it are
     * ignored.
     */
    private long lastFrame = -1;

    /**
     * Returned by counters in this order: delivered, recovered, lostFragments, receivedFragments,
     * gaps.
     */
    private long delivered, recovered, lostFragments, receivedFragments, gaps;
    public synchronized long[] counters() {
        return new long[]{delivered, recovered, lostFragments, receivedFragments, gaps};
    }

    /** Forgets the session and waits for a keyframe again. */
    public synchronized void reset() {
        clear(); initialized = false; waitingKey = true; lastFrame = -1;
    }

    private void clear() { pending.clear(); memory = 0; parityMemory = 0; }

    /** Drops all partial frames and waits for a keyframe, counting a gap. */
    public synchronized void lost() {
        clear(); waitingKey = true; gaps++;
    }

    /** True while the assembler is silent at a loss boundary, waiting for a keyframe. */
    public synchronized boolean needsKey() { return waitingKey; }
    /**
     * Every removal must hand its payload and parity bytes back to both budgets, so removals go
     * through here or through clear.
     */
    private void discard(long frameIndex) { Partial p = pending.remove(frameIndex); if (p != null) {memory -= p.data.length; parityMemory -= p.parityBytes;} }

    /**
     * Surface the next frame if it is complete, or declare a loss once its hold
     * ran out (key frames get the longer bound).
     */
    public synchronized Frame poll(long nowMs) {
        if (pending.isEmpty()) return null;
        // Skip ahead to the newest complete keyframe when a key is awaited, the
        // head frame follows a gap, or the head frame is still incomplete.
        Long newerKey = null;
        // pending is ordered by frame index, so the last match is the highest-numbered complete
        // keyframe.
        for (Map.Entry<Long, Partial> entry : pending.entrySet()) {
            if (entry.getValue().key && entry.getValue().complete()) newerKey = entry.getKey();
        }
        long key = pending.firstKey();
        Partial frame = pending.get(key);
        // With lastFrame 7 and head frame 9 this is a gap, so frame 9 is not delivered even when
        // complete.
        boolean gap = !waitingKey && lastFrame >= 0 && key != lastFrame + 1;
        if (newerKey != null && (waitingKey || gap || !frame.complete())) {
            while (pending.firstKey() < newerKey) discard(pending.firstKey());
            key = newerKey;
            frame = pending.get(key);
            gap = false;
        }
        // A loss needs over 160 ms since the first packet plus either over 80 ms idle, a gap, or
        // over 500 ms open (1500 ms for a keyframe); a non-key frame started at 0 and last fed at
        // 150 becomes a hole at 231.
        long elapsed = nowMs - frame.start, idle = nowMs - frame.lastPacket;
        boolean hole = elapsed > STALE_MS && (idle > HOLE_MS || gap
                || elapsed > (frame.key ? KEY_STALE_MS : KEY_HOLE_MS));
        if (frame.complete() && !gap) {
            // While a keyframe is awaited, a complete non-key head frame is held, neither
            // delivered nor dropped.
            if (!waitingKey || frame.key) {
                discard(key);
                lastFrame = key;
                if (frame.key) waitingKey = false;
                delivered++;
                return new Frame(frame.data, frame.width, frame.height, frame.key, frame.stamp);
            }
            return null;
        }
        if (!hole) return null;
        // Missing fragments of every pending frame are counted before lost empties the queue.
        for (Partial p : pending.values()) lostFragments += p.count - p.fragments;
        lost();
        return null;
    }

    /** Accepts one validated datagram; returns a frame only when complete. */
    public synchronized Frame accept(byte[] udp, long receiveMs) {
        // Without an RTP header the timestamp is the receive time in microseconds.
        long stamp = receiveMs * 1000L; int offset = 0;
        // An RTP header is recognised by version bits 10; it must have no padding, extension or
        // CSRC bits and the H264 payload type, ignoring the marker bit.
        if (udp.length >= 12 && (udp[0] & 0xC0) == 0x80) {
            if ((udp[0] & 0x3F) != 0 || (udp[1] & 0x7F) != H264) return null;
            // RTP timestamps are big-endian at 90 kHz.
            stamp = Integer.toUnsignedLong(ByteBuffer.wrap(udp).getInt(4)) * 1000L / 90L;
            offset = 12;
        }
        // Datagrams too short for the 60-byte header are ignored.
        if (udp.length - offset < 60) return null;
        ByteBuffer b = Wire.wrap(udp); b.position(offset);
        // After the magic value, version 2 and a header size of 60 are required.
        if (b.getInt() != 0x31524350 || b.getShort() != 2 || b.getShort() != 60) return null;
        // The field after the epoch is read only to advance past it.
        int src = b.getInt(), ep = b.getInt(); b.getInt();
        long frame = b.getLong(); int length = b.getInt(), index = Short.toUnsignedInt(b.getShort());
        int count = Short.toUnsignedInt(b.getShort()), payload = Short.toUnsignedInt(b.getShort());
        int flags = Short.toUnsignedInt(b.getShort()), fragOffset = b.getInt();
        int width = Short.toUnsignedInt(b.getShort()), height = Short.toUnsignedInt(b.getShort());
        boolean parity = (flags & 0x0004) != 0, key = (flags & 0x0001) != 0;
        // Any failing check drops only this datagram and leaves state untouched; the payload must
        // exactly fill the rest of the datagram, and both dimensions run 1 to 4096.
        if ((flags & 0x22) != 0 || frame < 0 || length < 1 || length > MAX_FRAME
                || count < 1 || count > MAX_FRAGMENTS || payload < 1
                || udp.length != offset + 60 + payload
                || width < 1 || height < 1 || width > 0x1000 || height > 0x1000) return null;

        // Parity fragments pack column, lane count and lane index into the offset field.
        int column = (fragOffset >>> 28) & 3, laneCount = (fragOffset >>> 14) & 0x3fff;
        // For example an offset field of 0x50010002 gives column 1, 4 lanes and lane 2.
        int lane = fragOffset & 0x3fff;
        // A parity fragment must use index equal to count, a shard of at most 1400 bytes and top
        // bits 01, and the frame length must imply exactly count shards of this size, the last
        // possibly short.
        if (parity) {
            if (index != count || payload > MAX_PAYLOAD || (fragOffset & 0xC0000000) != 0x40000000
                    || laneCount < 1 || laneCount > MAX_LANES || lane >= laneCount
                    || lane >= count || count > laneCount * LANE_SHARDS
                    || length <= (long) (count - 1) * payload
                    || length > (long) count * payload) return null;
        } else if (index >= count || fragOffset < 0 || fragOffset > length - payload) return null;
        // The first datagram after construction or reset fixes source and epoch.
        if (!initialized) { source = src; epoch = ep; initialized = true; }
        else if (src != source || ep != epoch) {
            // A different source is refused; epochs are compared by their difference, so a newer
            // one restarts assembly and awaits a keyframe while an older one is refused.
            if (src != source || ep - epoch <= 0) return null;
            clear(); waitingKey = true; lastFrame = -1; epoch = ep;
        }
        if (frame <= lastFrame) return null;
        // While a keyframe is awaited, non-key fragments are kept only if some keyframe is already
        // pending.
        if (waitingKey && !key) {
            boolean hasKey = false;
            for (Partial p : pending.values()) hasKey |= p.key;
            if (!hasKey) return null;
        }

        Partial state = pending.get(frame);
        if (state == null) {
            // When the frame or memory budget is full, everything pending is dropped as a loss; a
            // keyframe fragment then starts fresh, anything else is discarded.
            if (pending.size() >= MAX_FRAMES || memory + length > MAX_MEMORY) {
                lost(); if (!key) return null;
            }
            state = new Partial(length, count, width, height, key, receiveMs, stamp);
            pending.put(frame, state); memory += length;
        }
        // A fragment whose size, count, dimensions or key flag disagree with the first one seen
        // for that frame drops everything pending.
        if (state.data.length != length || state.count != count || state.width != width
                || state.height != height || state.key != key) {
            lost(); return null;
        }

        if (!parity) {
            // A repeat stores nothing but still gives poll a chance to deliver.
            if (state.got[index]) return poll(receiveMs); // ordinary reorder duplicate
            // With bytes 0 to 1000 already held, a fragment at offset 900 finds that range ending
            // past 900 and counts as an overlap.
            Map.Entry<Integer, Integer> before = state.ranges.floorEntry(fragOffset);
            Map.Entry<Integer, Integer> after = state.ranges.ceilingEntry(fragOffset);
            if ((before != null && before.getValue() > fragOffset)
                    || (after != null && after.getKey() < fragOffset + payload)) {
                lost(); return null; // overlapping fragment
            }
            System.arraycopy(udp, offset + 60, state.data, fragOffset, payload);
            state.offsets[index] = fragOffset; state.lengths[index] = payload;
            state.got[index] = true; state.ranges.put(fragOffset, fragOffset + payload);
            state.bytes += payload; state.fragments++; receivedFragments++;
            state.lastPacket = receiveMs; // a partial that keeps receiving fragments stays alive
        } else {
            // The first parity fragment fixes the lane count and shard size; later ones that
            // disagree are dropped.
            if (state.parity == null) {
                state.lanes = laneCount; state.shard = payload; state.parity = new byte[laneCount][4][];
            }
            if (state.lanes != laneCount || state.shard != payload) return null;
            // Duplicate shards and shards beyond the parity budget are dropped without error; a
            // kept shard is copied out of the datagram.
            if (state.parity[lane][column] == null
                    && parityMemory + payload <= MAX_PARITY_MEMORY) {
                state.parity[lane][column] = Wire.slice(udp, offset + 60, payload);
                state.parityBytes += payload; parityMemory += payload; state.lastPacket = receiveMs;
            }
        }

        // Missing shards are filled per FEC lane, only when every received
        // fragment sits at its regular shard offset and length.
        if (state.parity != null && !state.complete()) {
            // Fragment i must sit at i times shard with a full shard length, the last possibly
            // shorter; shard 1400 and length 3000 put fragment 2 at 2800 with 200 bytes.
            boolean regularPartials = true;
            for (int i = 0; i < count; i++) {
                if (state.got[i] && (state.offsets[i] != i * state.shard
                        || state.lengths[i] != Math.min(state.shard, length - i * state.shard))) {
                    regularPartials = false; break;
                }
            }
            if (regularPartials) {
                // Only the lane touched by this datagram is retried: a parity shard names its
                // lane, and data fragment i belongs to lane i modulo lanes.
                int touchedLane = parity ? lane : index % state.lanes;
                // A null result leaves the frame as it is; otherwise rows are consumed one per
                // missing fragment of this lane, in ascending fragment order.
                byte[][] recoveredRows = FrameFec.recover(state.data, length, state.shard, count,
                        touchedLane, state.lanes, state.got, state.parity[touchedLane]);
                if (recoveredRows != null) {
                    int row = 0;
                    for (int i = touchedLane; i < count; i += state.lanes) if (!state.got[i]) {
                        int ownLength = Math.min(state.shard, length - i * state.shard);
                        // Each row is copied only up to its fragment's own length, trimming a
                        // short final fragment.
                        System.arraycopy(recoveredRows[row], 0, state.data, i * state.shard, ownLength);
                        state.got[i] = true; state.offsets[i] = i * state.shard;
                        state.lengths[i] = ownLength; state.ranges.put(i * state.shard, i * state.shard + ownLength);
                        state.bytes += ownLength; state.fragments++; recovered++;
                        row++;
                    }
                }
            }
        }
        // All fragments present but a byte total differing from the length is inconsistent input
        // and counted as a loss.
        if (state.fragments == count && state.bytes != length) { lost(); return null; }
        return poll(receiveMs);
    }
}
