/*
 * Turns pointer moves into a smoothed velocity, then coasts after a fast lift. begin starts a
 * gesture, move updates the velocity, release decides whether to coast, and each step call
 * produces one frame's decayed offset, read back through dx and dy.
 */
package com.allevo.core;

/** Finger-lift inertia plus bounded final-frame carry decay. */
public final class PointerMotion {
    private final float decaySeconds;
    private final float maxSeconds;
    private final float stopSpeed;
    /**
     * Velocity in move units per second.
     */
    private float vx;
    private float vy;
    /**
     * Offset for the latest move or coast frame.
     */
    private float dx;
    private float dy;
    private float age;
    private long frame;
    private long last;
    private boolean active;

    public PointerMotion() {
        // Decay time constant 0.11 s, coasting for at most 0.55 s, stopping below 12 units/s.
        this(0.11f, 0.55f, 12f);
    }

    private PointerMotion(float decaySeconds, float maxSeconds, float stopSpeed) {
        this.decaySeconds = decaySeconds;
        this.maxSeconds = maxSeconds;
        this.stopSpeed = stopSpeed;
    }

    /** Slower decay and a longer coast than the default. */
    public static PointerMotion mouse() {
        return new PointerMotion(0.2f, 1.1f, 8f);
    }

    public void begin(long eventTime) {
        stop();
        last = eventTime;
    }

    public void move(float moveX, float moveY, long eventTime, boolean dragging) {
        // The gap is clamped to at least 1 ms so the per-second division can't blow up on equal
        // timestamps.
        float seconds = Math.max(1, eventTime - last) / 1000f;
        last = eventTime;
        dx = moveX;
        dy = moveY;
        // Exponential smoothing with a 35 ms time constant: a 16 ms gap gives blend ≈ 1 −
        // e^(−0.457) ≈ 0.37.
        float blend = 1f - (float) Math.exp(-seconds / 0.035f);
        vx += (dx / seconds - vx) * blend;
        vy += (dy / seconds - vy) * blend;
    }

    public boolean release(long eventTime) {
        float speed = (float) Math.hypot(vx, vy);
        // Coasting needs a move within the last 65 ms and a speed of at least 180 units/s.
        if (eventTime - last > 65 || speed < 180f) {
            stop();
            return false;
        }
        // Caps speed at 1600 without changing direction: a speed of 3200 gives scale 0.5.
        float scale = Math.min(1f, 1600f / speed);
        vx *= scale;
        vy *= scale;
        frame = eventTime;
        age = 0;
        active = true;
        return true;
    }

    public boolean step(long eventTime) {
        long elapsed = eventTime - frame;
        frame = eventTime;
        // A gap over 80 ms or a time going backwards ends the coast rather than jumping.
        if (!active || elapsed > 80 || elapsed < 0) {
            stop();
            return false;
        }
        float seconds = elapsed / 1000f;
        age += seconds;
        float remaining = (float) Math.exp(-seconds / decaySeconds);
        // Distance is the integral of the decaying velocity over the frame: with τ 0.11 s and 16
        // ms, remaining ≈ 0.865 and coast ≈ 0.0149 s.
        float coast = decaySeconds * (1f - remaining);
        dx = vx * coast;
        dy = vy * coast;
        vx *= remaining;
        vy *= remaining;
        if (!(age > maxSeconds) && !(Math.hypot(vx, vy) < stopSpeed)) return true;
        stop();
        return false;
    }

    public float dx() {
        return dx;
    }

    public float dy() {
        return dy;
    }

    public void stop() {
        active = false;
        vx = vy = dx = dy = 0f;
    }
}
