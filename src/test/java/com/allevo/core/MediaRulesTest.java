/*
 * Builds video datagrams, cursor chunks and RTP headers by hand and checks how the media classes
 * assemble, recover, drop and time them. Each video frame is 3000 patterned bytes split into
 * fragments of 1400, 1400 and 200, with index 3 used for FrameFec parity shards. The clock value
 * passed to accept and poll drives stall and gap timeouts.
 */
package com.allevo.core;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.*;

/** Video reassembly with parity recovery, cursor shapes, the decode queue and arrival timing. */
public class MediaRulesTest {
    private static final int SHARD = 1400, LENGTH = 3000;

    /**
     * Bytes depend on both frame and position, so a shard from another frame or offset fails the
     * array comparison.
     */
    private static byte[] data(long frame) {
        byte[] data = new byte[LENGTH];
        for (int i = 0; i < LENGTH; i++) data[i] = (byte) (frame * 31 + i * 7);
        return data;
    }

    /**
     * Key frames set flag bit 1 and index 3 sets bit 4; the header ends with the 640 by 360 size
     * frames report.
     */
    private static byte[] datagram(long frame, int epoch, boolean key, int index, int offset, byte[] payload) {
        boolean parity = index == 3;
        return Wire.join(Wire.buffer(60).putInt(0x31524350).putShort((short) 2).putShort((short) 60).putInt(9).putInt(epoch)
                .putInt(0).putLong(frame).putInt(LENGTH).putShort((short) index).putShort((short) 3)
                .putShort((short) payload.length).putShort((short) ((key ? 1 : 0) | (parity ? 4 : 0))).putInt(offset)
                .putShort((short) 640).putShort((short) 360).array(), payload);
    }

    private static byte[] fragment(long frame, boolean key, int index) {
        int length = Math.min(SHARD, LENGTH - index * SHARD);
        return datagram(frame, 1, key, index, index * SHARD, Wire.slice(data(frame), index * SHARD, length));
    }

    /** Parity shard `column` over the frame's one lane, as the PC encodes it. */
    private static byte[] parity(long frame, boolean key, int column) {
        byte[] data = data(frame), shard = new byte[SHARD];
        // Each column's shard sums the data shards times that column's coefficients; the last
        // shard adds only its 200 bytes.
        for (int i = 0; i < 3; i++) FrameFec.add(FrameFec.coefficient(column, i), data, i * SHARD, shard, Math.min(SHARD, LENGTH - i * SHARD));
        return datagram(frame, 1, key, 3, 0x40000000 | column << 28 | 1 << 14, shard);
    }

    @Test public void framesWaitForAKeyframeAndCompleteInAnyFragmentOrder() {
        VideoAssembler video = new VideoAssembler();
        // Frame 1 is no keyframe, so nothing plays before frame 2, which completes on its third
        // fragment though they arrive 2, 0, 1.
        for (int i = 0; i < 3; i++) assertNull(video.accept(fragment(1, false, i), 0));
        assertNull(video.accept(fragment(2, true, 2), 10));
        assertNull(video.accept(fragment(2, true, 0), 11));
        VideoAssembler.Frame key = video.accept(fragment(2, true, 1), 12);
        assertArrayEquals(data(2), key.data);
        assertTrue(key.key);
        assertEquals(640, key.width);
        assertNull(video.accept(fragment(2, true, 1), 13));
        assertNull(video.accept(fragment(3, false, 0), 20));
        assertNull(video.accept(fragment(3, false, 1), 21));
        assertFalse(video.accept(fragment(3, false, 2), 22).key);
        // An RTP header in front carries the timestamp at 90 kHz.
        byte[] rtp = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).put((byte) 0x80).put((byte) 96).putShort((short) 1)
                .putInt(90_000).putInt(5).array();
        assertNull(video.accept(Wire.join(rtp, fragment(4, false, 0)), 30));
        assertNull(video.accept(Wire.join(rtp, fragment(4, false, 1)), 30));
        // 90000 ticks at 90 kHz is one second, 1000000 µs; counters()[0] reads 3 after frames 2, 3
        // and 4.
        assertEquals(1_000_000L, video.accept(Wire.join(rtp, fragment(4, false, 2)), 30).timestampUs);
        assertEquals(3, video.counters()[0]);
    }

    @Test public void parityRecoversUpToItsShardCountAndAStalledFrameBecomesALoss() {
        VideoAssembler video = new VideoAssembler();
        assertNull(video.accept(fragment(1, true, 1), 0));
        assertNull(video.accept(parity(1, true, 0), 1));
        // One data fragment plus two parity shards solve the two missing ones, and counters()[1]
        // counts 2.
        VideoAssembler.Frame recovered = video.accept(parity(1, true, 1), 2);
        assertArrayEquals(data(1), recovered.data);
        assertEquals(2, video.counters()[1]);
        // Two lost fragments and one parity shard cannot be solved; the frame stalls into a loss.
        assertNull(video.accept(fragment(2, false, 1), 100));
        assertNull(video.accept(parity(2, false, 0), 101));
        // 100 ms after the last arrival the frame still waits; at 200 ms it is declared lost and
        // needsKey turns on.
        assertNull(video.poll(200));
        assertFalse(video.needsKey());
        assertNull(video.poll(300));
        assertTrue(video.needsKey());
        assertEquals(2, video.counters()[2]);
        assertNull(video.accept(fragment(3, false, 0), 310));
        for (int i = 0; i < 3; i++) video.accept(fragment(4, true, i), 320);
        assertFalse(video.needsKey());
    }

    @Test public void aGapHoldsLaterFramesUntilTheHoleIsDeclaredThenOnlyAKeyframePlays() {
        VideoAssembler video = new VideoAssembler();
        for (int i = 0; i < 3; i++) video.accept(fragment(1, true, i), 0);
        for (int i = 0; i < 2; i++) video.accept(fragment(3, false, i), 10);
        assertNull(video.accept(fragment(3, false, 2), 10));
        assertNull(video.poll(100));
        // Frame 2 never arrives, so these polls declare the hole, raising needsKey and
        // counters()[4]; delta frame 4 is then dropped and only keyframe 5 plays.
        assertNull(video.poll(200));
        assertTrue(video.needsKey());
        assertEquals(1, video.counters()[4]);
        for (int i = 0; i < 3; i++) assertNull(video.accept(fragment(4, false, i), 210));
        assertNull(video.accept(fragment(5, true, 0), 220));
        assertNull(video.accept(fragment(5, true, 1), 220));
        assertTrue(video.accept(fragment(5, true, 2), 220).key);
    }

    @Test public void budgetsOverlapsAndEpochsDropWhatIsPending() {
        VideoAssembler video = new VideoAssembler();
        // 33 keyframes each left with one fragment of three push counters()[4] to 1.
        for (long frame = 1; frame <= 33; frame++) video.accept(fragment(frame, true, 0), frame);
        assertEquals(1, video.counters()[4]);
        video = new VideoAssembler();
        video.accept(fragment(1, true, 0), 0);
        // A fragment at byte 1000 overlaps fragment 0's range 0 to 1399, so the pending frame is
        // dropped and its later fragments complete nothing.
        assertNull(video.accept(datagram(1, 1, true, 1, 1000, new byte[SHARD]), 1));
        assertEquals(1, video.counters()[4]);
        assertNull(video.accept(fragment(1, true, 1), 2));
        assertNull(video.accept(fragment(1, true, 2), 2));
        // A newer epoch restarts assembly; an older one is refused.
        assertNull(video.accept(datagram(2, 2, true, 0, 0, Wire.slice(data(2), 0, SHARD)), 3));
        // Epoch 1 is older than the epoch 2 seen just before, so this fragment is refused and the
        // frame completes only from its epoch 2 parts.
        assertNull(video.accept(datagram(2, 1, true, 1, SHARD, Wire.slice(data(2), SHARD, SHARD)), 4));
        assertNull(video.accept(datagram(2, 2, true, 1, SHARD, Wire.slice(data(2), SHARD, SHARD)), 5));
        assertNotNull(video.accept(datagram(2, 2, true, 2, 2 * SHARD, Wire.slice(data(2), 2 * SHARD, 200)), 6));
        // 1459 bytes is one short of the 60-byte header plus a 1400-byte payload.
        assertNull(video.accept(Arrays.copyOf(fragment(3, true, 0), 1459), 7));
    }

    private static byte[] chunk(int id, int index, int total, int length, int size, byte[] pixels) {
        return Wire.join(Wire.buffer(52).putInt(0x43524350).putShort((short) 2).putShort((short) 2).putInt(77).putInt(0)
                .putInt(id).putShort((short) index).putShort((short) total).position(40).putShort((short) size)
                .putShort((short) size).putShort((short) 1).putShort((short) 1).putShort((short) 0).putShort((short) length)
                .array(), Wire.slice(pixels, index * 1100, length));
    }

    @Test public void cursorShapeCompletesFromItsChunksAndUnpremultipliesAlpha() {
        byte[] pixels = new byte[32 * 32 * 4];
        pixels[0] = 64;
        pixels[3] = (byte) 128;
        CursorShape.Assembler shapes = new CursorShape.Assembler();
        int[] lengths = {1100, 1100, 1100, 796};
        assertNull(shapes.accept(chunk(5, 0, 4, 1100, 32, pixels), 78));
        assertNull(shapes.accept(chunk(5, 2, 4, 1000, 32, pixels), 77));
        for (int i = 0; i < 3; i++) assertNull(shapes.accept(chunk(5, i, 4, lengths[i], 32, pixels), 77));
        // Only the final chunk carrying id 5 completes the shape; chunk 3 with id 4 does not.
        assertNull(shapes.accept(chunk(4, 3, 4, 796, 32, pixels), 77));
        CursorShape shape = shapes.accept(chunk(5, 3, 4, 796, 32, pixels), 77);
        // Bytes 64, 0, 0, 128 unpremultiply to 64 × 255 / 128 ≈ 127, giving 0x8000007F.
        assertEquals(0x8000007F, shape.argb[0]);
        assertEquals(0, shape.argb[1]);
        assertEquals(1, shape.hotX);
        assertNull(shapes.accept(chunk(5, 3, 4, 796, 32, pixels), 77));
        assertNull(shapes.accept(chunk(6, 0, 3, 1100, 32, pixels), 77));
    }

    private static VideoAssembler.Frame frame(boolean key, int bytes) { return new VideoAssembler.Frame(new byte[bytes], 640, 360, key, 0); }

    @Test public void decodeQueueStartsOnAKeyframeAndRestartsWhenFull() {
        DecodeQueue queue = new DecodeQueue();
        queue.offer(frame(false, 10));
        assertEquals(0, queue.size());
        queue.offer(frame(true, 10));
        for (int i = 0; i < 31; i++) queue.offer(frame(false, 10));
        assertEquals(32, queue.size());
        assertFalse(queue.recovery());
        // The 33rd frame overflows the 32 held, so the queue empties and recovery reads true
        // exactly once.
        queue.offer(frame(false, 10));
        assertEquals(0, queue.size());
        assertTrue(queue.recovery());
        assertFalse(queue.recovery());
        // A 32 MiB keyframe also resets the queue, leaving only the 1-byte keyframe after it;
        // resets counts 2 while recovery stays false.
        queue.offer(frame(true, 32 << 20));
        queue.offer(frame(true, 1));
        assertEquals(1, queue.size());
        assertEquals(2, queue.resets());
        assertFalse(queue.recovery());
        assertEquals(1, queue.poll().data.length);
    }

    private static byte[] rtp(long timestamp) {
        return ByteBuffer.allocate(12).put((byte) 0x80).put((byte) 96).putShort((short) 0).putInt((int) timestamp).array();
    }

    @Test public void arrivalTimingFollowsJitterAcrossTheWrapAndReportsItsPeakOnce() {
        ArrivalTiming timing = new ArrivalTiming();
        // The third stamp crosses the 32-bit wrap; 3000 ticks at 90 kHz is 33.3 ms, matching 33 ms
        // arrivals, so jitter is 0.
        long stamp = 0xffff_ffffL - 3000;
        timing.accept(rtp(stamp), 1000);
        timing.accept(rtp(stamp += 3000), 1033);
        timing.accept(rtp(stamp += 3000), 1066);
        assertEquals(0, timing.jitterMs());
        // This arrival is 283 ms after the last instead of about 33, some 250 ms late, which lifts
        // jitter to 63.
        timing.accept(rtp(stamp += 3000), 1349);
        assertEquals(63, timing.jitterMs());
        timing.accept(rtp(stamp - 6000), 1400);
        timing.accept(new byte[] {0x40, 96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 1500);
        assertEquals(63, timing.jitterMs());
        // feedback hands out the peak once, then 0; the 283 ms silence counts as one gap of 250 ms
        // or more.
        assertEquals(63, timing.feedback());
        assertEquals(0, timing.feedback());
        assertTrue(timing.diagnostics().contains("250ms 이상 공백 1회"));
    }
}
