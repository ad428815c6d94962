/*
 * Keeps only RTP packets whose first byte is 0x80 and whose payload type is 96, ignoring the
 * marker bit. For each one it compares the 90 kHz timestamp step, in ms, with the wall-clock
 * arrival step and smooths their difference into jitter at 0.75/0.25. feedback hands out and
 * resets the peak since the last call. All methods synchronize on one instance.
 */
package com.allevo.core;

import java.nio.ByteBuffer;

/** 네트워크 도착 시각과 RTP의 원본 시간축을 함께 추적합니다. */
final class ArrivalTiming {
    private long stamp = -1, arrival;
    private double jitter;
    private int intervalPeak;
    private long sourceGap, arrivalGap;
    private long maxArrivalGap, sourceAtMax, stalls;

    synchronized void accept(byte[] p, long time) {
        if (p.length < 12 || (p[0] & 255) != 128 || (p[1] & 127) != 96) return;
        long value = Integer.toUnsignedLong(ByteBuffer.wrap(p).getInt(4));
        if (stamp >= 0) {
            long ticks = (value - stamp) & 0xffff_ffffL;
            // A repeated timestamp or a backward step wider than 2^31 ticks is skipped, and the
            // stored stamp is left unchanged.
            if (ticks == 0 || ticks > 0x8000_0000L) return;
            // At 90 ticks per ms, a step of 3000 ticks counts as 33 ms.
            long source = ticks / 90, network = Math.max(0, time - arrival);
            if (network > maxArrivalGap) { maxArrivalGap = network; sourceAtMax = source; }
            if (network >= 250) stalls++;
            // A gap of 10 s or more on either clock resets jitter instead of folding it in.
            if (source < 10000 && network < 10000) {
                sourceGap = source; arrivalGap = network;
                jitter = jitter * .75 + Math.abs(network - source) * .25;
            } else jitter = 0;
        }
        intervalPeak = Math.max(intervalPeak, jitterMs());
        stamp = value; arrival = time;
    }

    synchronized int jitterMs() { return (int) Math.min(2000, Math.round(jitter)); }
    synchronized int feedback() { int peak = intervalPeak; intervalPeak = 0; return peak; }
    synchronized String diagnostics() {
        return "도착 변동 " + jitterMs() + " ms · 최근 원본 시각 간격 " +
                sourceGap + " ms / 도착 간격 " + arrivalGap +
                " ms\n최대 프레임 도착 공백 " + maxArrivalGap + " ms · 당시 원본 시각 간격 " +
                sourceAtMax + " ms · 250ms 이상 공백 " + stalls + "회";
    }
}
