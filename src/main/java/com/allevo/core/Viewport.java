/*
 * Maps screen positions to desktop coordinates from 0 to 65535 for a video fitted into the view
 * and zoomable from 1x to 4x. size derives the content rectangle from DisplayLayout.fit and the
 * zoom, left and top place that rectangle on screen, and every mutator ends in clamp, so content
 * smaller than the screen is centered and larger content always covers it. resize and scale keep
 * one point fixed as a fraction of the content while sizes change.
 */
package com.allevo.core;

/** Pure screen-to-desktop transform with content-relative zoom. */
public final class Viewport {
    /**
     * Until resize supplies real sizes the video is assumed 16 by 9; width and height are the
     * screen size in pixels.
     */
    private int width, height, videoWidth = 16, videoHeight = 9;
    private float contentWidth, contentHeight, zoom = 1;
    private float left, top;

    public float zoom() { return zoom; }
    public float left() { return left; }
    public float top() { return top; }
    public float width() { return contentWidth; }
    public float height() { return contentHeight; }

    public void resize(int width, int height, int videoWidth, int videoHeight) {
        // The content fraction under the screen center survives the resize; 0.5 is used before any
        // content exists.
        float ratioX = contentWidth > 0 ? (this.width * 0.5f - left) / contentWidth : 0.5f;
        float ratioY = contentHeight > 0 ? (this.height * 0.5f - top) / contentHeight : 0.5f;
        this.width = width; this.height = height;
        this.videoWidth = videoWidth; this.videoHeight = videoHeight;
        size(); left = width * 0.5f - ratioX * contentWidth;
        top = height * 0.5f - ratioY * contentHeight; clamp();
    }

    private void size() {
        int[] fit = DisplayLayout.fit(width, height, videoWidth, videoHeight);
        contentWidth = (fit[2] - fit[0]) * zoom;
        contentHeight = (fit[3] - fit[1]) * zoom;
    }

    private void clamp() {
        float slackX = width - contentWidth;
        // Width 1000 with content 2000 gives slack -1000, so left stays between -1000 and 0 and
        // the content covers the screen.
        left = contentWidth <= width ? slackX / 2 : Math.max(slackX, Math.min(0, left));
        float slackY = height - contentHeight;
        top = contentHeight <= height ? slackY / 2 : Math.max(slackY, Math.min(0, top));
    }

    public void scale(float factor, float focusX, float focusY) {
        if (contentWidth <= 0 || contentHeight <= 0 || !Float.isFinite(factor) || factor <= 0) return;
        // The focus point's fraction of the content stays fixed while the zoom changes.
        float ratioX = (focusX - left) / contentWidth;
        float ratioY = (focusY - top) / contentHeight;
        zoom = Math.max(1, Math.min(4, zoom * factor));
        size(); left = focusX - ratioX * contentWidth; top = focusY - ratioY * contentHeight;
        clamp();
    }

    public void pan(float dx, float dy) { left += dx; top += dy; clamp(); }

    /** Keep the host pointer visibly inside a zoomed view by scrolling only when forced. */
    public boolean followPointer(float pointerX, float pointerY) {
        if (zoom <= 1 || !Float.isFinite(pointerX) || !Float.isFinite(pointerY)) return false;
        float beforeLeft = left, beforeTop = top;
        // The pointer is mapped from desktop units back to screen pixels, then the view shifts
        // just enough to bring it between 15% and 85% of the screen.
        float x = left + Math.max(0, Math.min(65535, pointerX)) * (contentWidth - 1) / 65535f;
        float y = top + Math.max(0, Math.min(65535, pointerY)) * (contentHeight - 1) / 65535f;
        if (contentWidth > width) left += Math.max(width * 0.15f,
                Math.min(width * 0.85f, x)) - x;
        if (contentHeight > height) top += Math.max(height * 0.15f,
                Math.min(height * 0.85f, y)) - y;
        clamp();
        return left != beforeLeft || top != beforeTop;
    }

    // In a zoomed view, clamp a desktop pointer coordinate so that it lands
    // inside the central 15%-85% band of the visible screen.
    public float visiblePointerX(float pointer) {
        return visiblePointer(pointer, left, contentWidth, width);
    }

    public float visiblePointerY(float pointer) {
        return visiblePointer(pointer, top, contentHeight, height);
    }

    private float visiblePointer(float pointer, float origin, float content, int viewport) {
        // Unzoomed or fully visible content needs no clamping, and content of 1 pixel or less
        // would divide by zero or less.
        if (zoom <= 1 || content <= viewport || content <= 1) return pointer;
        float min = viewport * 0.15f + 1f, max = viewport * 0.85f - 1f;
        float desktopMin = (min - origin) * 65535f / (content - 1f);
        float desktopMax = (max - origin) * 65535f / (content - 1f);
        return Math.max(0, Math.min(65535, Math.max(desktopMin, Math.min(desktopMax, pointer))));
    }

    public void reset() {
        zoom = 1; size(); left = (width - contentWidth) / 2;
        top = (height - contentHeight) / 2; clamp();
    }

    public int x(float screenX) { return normalize(screenX, left, contentWidth); }
    public int y(float screenY) { return normalize(screenY, top, contentHeight); }

    private static int normalize(float screen, float origin, float content) {
        // Content 1001 wide at origin 0 maps screen 500 to 500 times 65535 over 1000, 32767.5,
        // rounded to 32768.
        if (content <= 1) return 0;
        return Math.max(0, Math.min(65535, Math.round(
                (screen - origin) * 65535 / (content - 1))));
    }
}
