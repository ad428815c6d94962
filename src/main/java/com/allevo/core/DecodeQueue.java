/*
 * Buffers assembled video frames for the decoder, starting and restarting only at a key frame.
 * When 32 frames or 32 MiB are queued, it drops everything, counts a reset and raises a recovery
 * flag that recovery() returns once and then clears.
 */
package com.allevo.core;

import java.util.ArrayDeque;

public final class DecodeQueue {
    private final ArrayDeque<VideoAssembler.Frame> frames = new ArrayDeque<>();
    private int bytes;
    private boolean waitingKey = true;
    private boolean recovery;
    private long resets;

    public synchronized long resets() {
        return resets;
    }

    public synchronized void offer(VideoAssembler.Frame frame) {
        if (waitingKey && !frame.key) return;
        if (frames.size() >= 32 || bytes + frame.data.length > 32 << 20) {
            frames.clear();
            bytes = 0;
            waitingKey = true;
            recovery = true;
            resets++;
            // A non-key frame that overflows the queue is dropped as well, since decoding must
            // resume from a key frame.
            if (!frame.key) return;
        }
        if (frame.key) {
            waitingKey = false;
            recovery = false;
        }
        frames.add(frame);
        bytes += frame.data.length;
    }

    public synchronized VideoAssembler.Frame poll() {
        VideoAssembler.Frame frame = frames.poll();
        if (frame != null) bytes -= frame.data.length;
        return frame;
    }

    public synchronized int size() {
        return frames.size();
    }

    public synchronized boolean recovery() {
        boolean required = recovery;
        recovery = false;
        return required;
    }

    public synchronized void reset() {
        frames.clear();
        bytes = 0;
        waitingKey = true;
        recovery = true;
        resets++;
    }
}
