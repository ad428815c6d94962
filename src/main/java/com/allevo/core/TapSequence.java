package com.allevo.core;

/** Decides whether a finger tap is a second tap of a sequence or a plain click. */
public final class TapSequence {
    private boolean second, pending;
    private long released;
    private float x, y;

    /** Returns the buffered click that must be sent before the new touch begins. */
    public int down(long time, float x, float y, int timeoutMs, int slopPx) {
        // A second tap needs a buffered click, a touch within timeoutMs of its release, and a
        // position within slopPx.
        second = pending && time - released <= timeoutMs
                && Math.hypot(x - this.x, y - this.y) <= slopPx;
        // Otherwise the buffered click is returned so it is sent before this touch.
        return second ? 0 : flush();
    }

    public boolean second() { return second; }

    /** Returns 2 when this release ends a second tap, otherwise buffers the click. */
    public int up(long time, float x, float y) {
        // A second release returns 2 and clears the sequence.
        if (second) { cancel(); return 2; }
        pending = true; released = time; this.x = x; this.y = y;
        return 0;
    }

    /** Ends the sequence, returning whether a second tap was in progress. */
    public boolean drag() {
        boolean held = second;
        cancel();
        return held;
    }

    /** Returns 1 if a click was buffered, then clears the sequence. */
    public int flush() {
        int button = pending ? 1 : 0;
        cancel();
        return button;
    }

    public void cancel() { second = pending = false; }
}
