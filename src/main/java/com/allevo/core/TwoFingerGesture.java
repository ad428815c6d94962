/*
 * Classifies two-finger motion: begin records the start height and spacing, update is called on
 * every move and stays WAIT until motion decides SCROLL or PINCH, after which that mode holds
 * until begin runs again; scale yields spacing ratios between successive calls.
 */
package com.allevo.core;

/** Classifies a two-pointer gesture as a scroll or a pinch once it moves far enough. */
public final class TwoFingerGesture {
    public static final int WAIT = 0, SCROLL = 1, PINCH = 2;

    private float startSpan, previousSpan, startY, threshold;
    private int mode;

    public void begin(float averageY, float span, float touchSlop) {
        startY = averageY;
        previousSpan = span;
        startSpan = span;
        // The threshold never drops below 8.
        threshold = Math.max(8f, touchSlop);
        mode = WAIT;
    }

    public int update(float averageY, float span) {
        if (mode == WAIT) {
            float spanMotion = Math.abs(span - startSpan);
            float verticalMotion = Math.abs(averageY - startY);
            // With start span 400 and threshold 8, spacing must change by more than 40 and also
            // exceed 1.25 times the vertical drift.
            if (spanMotion > Math.max(threshold * 2f, startSpan * 0.10f)
                    && spanMotion > verticalMotion * 1.25f) mode = PINCH;
            else if (verticalMotion > threshold * 2f) mode = SCROLL;
        }
        return mode;
    }

    public float scale(float span) {
        float factor = previousSpan > 0 ? span / previousSpan : 1f;
        previousSpan = span;
        return factor;
    }
}
