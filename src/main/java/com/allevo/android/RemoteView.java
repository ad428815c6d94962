/*
 * Shows the remote video in a SurfaceView fitted to a zoomable viewport, draws a local pointer
 * over it, and turns touch and mouse events into RemoteSession calls. The pointer position lives
 * in px/py on a 0..65535 grid. Touch moves it relatively through PointerMotion in trackpad mode,
 * or maps it through Viewport otherwise, and every button, move and wheel call reads that shared
 * position. Posted Runnables (hold, dragHold, tapClick, coast, scrollCoast) carry timed behaviour
 * between events. stopMotion, stopScroll and clearTaps cancel them, and run before each new
 * gesture so stale callbacks do not fire. Input is ignored until session() supplies a session.
 */
package com.allevo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.allevo.core.CursorShape;
import com.allevo.core.PointerMotion;
import com.allevo.core.RemoteSession;
import com.allevo.core.TapSequence;
import com.allevo.core.TwoFingerGesture;
import com.allevo.core.Viewport;

// Video surface with touch and mouse input: one-finger pointer and taps, two-finger scroll
// and pinch zoom, and a long press for a right click.
final class RemoteView extends FrameLayout {
    /**
     * One wheel notch as sent to the host. Mouse scroll axes are multiplied by it, and two-finger
     * scrolling emits one notch for every 24 dp of travel (WHEEL * 0.2).
     */
    private static final float WHEEL = 120f;
    /**
     * Long-press delay for the hold timer; at ACTION_UP a touch lasting this long or longer is
     * never treated as a tap.
     */
    private static final long HOLD_MS = 450;

    final SurfaceView surface;
    private final Pointer pointer;

    private RemoteSession session;
    /**
     * A 16:9 aspect until dimensions() reports the real stream size; it is passed to
     * transform.resize on every layout.
     */
    private int videoWidth = 16, videoHeight = 9;

    // Remote pointer in 0..65535 units, centred until the host cursor position is seeded.
    private float px = 32768f, py = 32768f;
    /**
     * Once true, cursor() stops overwriting px/py from host reports. Any local placement (click,
     * absolute, zoom clamp, touch down) sets it.
     */
    private boolean cursorSeeded;
    // Trackpad mode moves the pointer relatively; otherwise a touch maps directly onto the video.
    private boolean trackpad = true;

    /**
     * Per-gesture touch state. startSpan and centerX/centerY are taken at the second finger down.
     * originX/originY are taken at the first down for slop tests. lastY is reused as the centroid
     * y during two-finger scroll, and scroll accumulates wheel travel between notches.
     */
    private float startSpan, centerX, centerY, lastX, lastY, originX, originY, scroll;
    private long began;
    /**
     * moved rules out a tap; dragging means the left button is held on the host; multi means a
     * second finger was seen; longPressed makes later moves of this gesture ignored and blocks the
     * fling; scrollGesture and zoomGesture record which two-finger mode ran.
     */
    private boolean moved, dragging, multi, longPressed, scrollGesture, zoomGesture;
    /**
     * Last mouse button bitmask mirrored to the host, compared in mouseButtons() to send only
     * changes.
     */
    private int mouseButtons;

    /**
     * Touch slop in pixels, used both for tap-versus-move tests and as the two-finger gesture
     * threshold.
     */
    private final int slop;
    private final PointerMotion motion = PointerMotion.mouse();
    /**
     * Velocity tracker for two-finger scroll; only the vertical component is fed in and used.
     */
    private final PointerMotion scrollMotion = new PointerMotion();
    private final Viewport transform = new Viewport();
    private final TwoFingerGesture gesture = new TwoFingerGesture();

    /**
     * Set by cancelInput so the remainder of a cancelled event stream is swallowed until the next
     * ACTION_DOWN.
     */
    private boolean ignoreUntilDown;
    /**
     * Trackpad fling. On each animation frame it steps the fling and moves the pointer by that
     * step. It stops when the session, mode, drag or finger count changes, when the view is
     * detached, or when the pointer is pinned at an edge.
     */
    private final Runnable coast = new Runnable() {
        @Override
        public void run() {
            if (session == null || !trackpad || dragging || multi || !isAttachedToWindow()) {
                stopMotion();
                stopScroll();
                return;
            }
            // When step reports false nothing is reposted, so the coast simply ends.
            if (motion.step(SystemClock.uptimeMillis())) {
                if (movePointer(motion.dx(), motion.dy())) {
                    // Button 0 with false is the plain move that every pointer update in this
                    // class sends.
                    session.absolute((int) px, (int) py, 0, false);
                    showPointer();
                    postOnAnimation(this);
                } else stopMotion();
            }
        }
    };
    // Tap counting for single taps, double taps and tap-drag.
    private final TapSequence taps = new TapSequence();
    /**
     * Runs after the double-tap timeout; flush returns the number of pending taps and each becomes
     * one left click.
     */
    private final Runnable tapClick = () -> { if (session != null) for (int i = taps.flush(); i > 0; i--) click(1); };
    private final Runnable dragHold = () -> {
        // Holding the second tap starts a left-button drag.
        if (session == null || multi || moved || !taps.drag()) return;
        // Presses the left button at the current pointer; ACTION_UP, ACTION_POINTER_DOWN or
        // ACTION_POINTER_UP later send the matching release.
        dragging = true; session.absolute((int) px, (int) py, 1, true);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    };

    /**
     * The surface is added before the pointer view, so the overlay draws above the video. The
     * surface's position is set in onLayout, not here.
     */
    RemoteView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setClipChildren(true);
        surface = new SurfaceView(context);
        addView(surface);
        pointer = new Pointer(context);
        addView(pointer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFocusableInTouchMode(true);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setContentDescription("원격 PC 화면. 두 손가락으로 확대 축소. 두 손가락을 나란히 이동하면 스크롤.");
    }

    /**
     * Drops both pending tap callbacks and any tap count held in TapSequence.
     */
    private void clearTaps() { removeCallbacks(tapClick); removeCallbacks(dragHold); taps.cancel(); }

    /**
     * Accumulates vertical travel in dp and emits whole notches, keeping the remainder. Example:
     * delta 30 gives scroll 30 ≥ 24, which sends +120 and leaves 6; a following delta 20 makes 26,
     * which sends another +120 and leaves 2. Callers must have a non-null session.
     */
    private void wheel(float delta) {
        scroll += delta;
        while (Math.abs(scroll) >= WHEEL * 0.2f) {
            // Each loop pass sends exactly one notch of ±120, so a large delta turns into several
            // events, not one scaled event.
            int notches = scroll > 0 ? 1 : -1;
            session.event(6, notches * 120, 0, 0, 0);
            scroll -= notches * WHEEL * 0.2f;
        }
    }

    /**
     * Also clears scrollGesture and the wheel remainder, so a later gesture starts from zero.
     */
    private void stopScroll() {
        removeCallbacks(scrollCoast);
        scrollMotion.stop();
        scrollGesture = false;
        scroll = 0;
    }

    private void stopMotion() {
        removeCallbacks(coast);
        motion.stop();
    }

    /**
     * dx/dy are in dp. They are converted to pixels by density, then to grid units per viewport
     * pixel, and the result is clamped to 0..65535. Example: density 2, viewport 1000 px wide, dx
     * 10 gives 20 px, about 1311 units. Returns false when clamping left the pointer unchanged,
     * which stops a coast at the edge.
     */
    private boolean movePointer(float dx, float dy) {
        float scale = getResources().getDisplayMetrics().density;
        Rect viewport = viewport();
        float oldX = px, oldY = py;
        px = Math.max(0, Math.min(65535, px + dx * scale * 65535f / Math.max(1, viewport.width())));
        py = Math.max(0, Math.min(65535, py + dy * scale * 65535f / Math.max(1, viewport.height())));
        // Only a one-finger trackpad move may pan the zoomed viewport to follow the pointer;
        // relayout then repositions the surface.
        if (trackpad && !multi && !zoomGesture && transform.followPointer(px, py)) requestLayout();
        return px != oldX || py != oldY;
    }

    // Switching sessions releases anything still held on the previous one.
    void session(RemoteSession s) {
        // Every timer is cancelled before the session changes, so no callback can act on the new
        // session with old gesture state.
        stopMotion();
        stopScroll();
        clearTaps();
        removeCallbacks(hold);
        if (session != null) session.releaseKeys();
        session = s; multi = false; dragging = false; mouseButtons = 0;
    }

    /**
     * Shared by ACTION_CANCEL, mode toggling and detach. It cancels all timers and flings and
     * clears the button and drag state before releasing keys on the host.
     */
    void cancelInput() {
        ignoreUntilDown = true;
        stopMotion();
        stopScroll();
        removeCallbacks(hold);
        clearTaps();
        multi = false; dragging = false; mouseButtons = 0;
        // Release anything still held on the host.
        if (session != null) session.releaseKeys();
    }

    // Returns true when trackpad mode is now on.
    boolean toggleMode() { cancelInput(); return trackpad ^= true; }

    /**
     * Sends press then release at px/py. This class uses 1 for a left click and 2 for the right
     * click sent by a long press or a two-finger tap. Clicking also takes ownership of the pointer
     * position.
     */
    void click(int button) {
        cursorSeeded = true;
        if (session != null) {
            session.absolute((int) px, (int) py, button, true);
            session.absolute((int) px, (int) py, button, false);
        }
    }

    /**
     * Works only on a real size change. setFixedSize makes the surface buffer match the stream,
     * and the relayout refits the viewport to the new aspect.
     */
    void dimensions(int width, int height) {
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width; videoHeight = height;
            stopMotion();
            stopScroll();
            surface.getHolder().setFixedSize(width, height);
            requestLayout();
        }
    }

    /**
     * Returns the viewport to its unzoomed fit.
     */
    void fit() { transform.reset(); requestLayout(); }

    float zoom() { return transform.zoom(); }

    /**
     * Zooms about the centre of the view.
     */
    void zoom(float factor) {
        scaleViewport(factor, getWidth() / 2f, getHeight() / 2f);
    }

    private void scaleViewport(float factor, float focalX, float focalY) {
        // Scale about the focal point.
        transform.scale(factor, focalX, focalY);
        // Keep the pointer inside the visible area after scaling.
        float x = transform.visiblePointerX(px), y = transform.visiblePointerY(py);
        // The host is told of the clamped position so that the local and remote pointers stay in
        // the same place.
        if (x != px || y != py) {
            px = x; py = y; cursorSeeded = true;
            if (session != null) session.absolute((int) x, (int) y, 0, false);
        }
        pointer.invalidate(); requestLayout();
    }

    // Video rectangle within this view.
    private Rect viewport() {
        // Rounds the transform's float edges to whole pixels. Touch hit tests, pointer scaling and
        // drawing all use this same rectangle.
        return new Rect(Math.round(transform.left()), Math.round(transform.top()), Math.round(transform.left() + transform.width()), Math.round(transform.top() + transform.height()));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A size change stops any pointer or scroll fling in progress.
        if (changed) { stopMotion(); stopScroll(); }
        // Must run before viewport() is read, so the surface is placed from the current view and
        // video sizes.
        transform.resize(right - left, bottom - top, videoWidth, videoHeight);
        Rect viewport = viewport();
        surface.layout(viewport.left, viewport.top, viewport.right, viewport.bottom);
        // The overlay covers the whole view, so the pointer can be drawn anywhere the viewport
        // reaches.
        pointer.layout(0, 0, right - left, bottom - top);
        pointer.invalidate();
    }

    /**
     * Maps view coordinates through the transform onto the 0..65535 grid.
     */
    private void absolute(float x, float y) { cursorSeeded = true; px = transform.x(x); py = transform.y(y); }

    private void showPointer() { pointer.invalidate(); }

    // Seeds the pointer once from a host cursor position the host vouches for, unless the
    // user has already placed the pointer.
    void cursor(int x, int y, int width, int height, boolean seed) {
        // Needs width and height above 1, since it divides by width - 1 and height - 1, and a
        // position inside the reported screen. Example: x 1919 of width 1920 gives 65535; x 960
        // gives about 32784.
        if (!cursorSeeded && seed && width > 1 && height > 1 && x >= 0 && y >= 0 && x < width && y < height) {
            px = x * 65535f / (width - 1); py = y * 65535f / (height - 1); cursorSeeded = true;
        }
        // Any report makes the pointer visible, even when the position is not seeded.
        pointer.visible = true; pointer.invalidate();
    }

    void cursorShape(CursorShape shape) {
        // createBitmap copies the pixels, so the shape's array is not kept.
        pointer.bitmap = Bitmap.createBitmap(shape.argb, shape.width, shape.height, Bitmap.Config.ARGB_8888);
        pointer.bitmap.setDensity(Bitmap.DENSITY_NONE);
        pointer.hotX = shape.hotX; pointer.hotY = shape.hotY;
        pointer.invalidate();
    }

    /**
     * The XOR picks out the bits that changed, and the array index plus one gives host buttons 1,
     * 2 and 3. Example: from 0 to PRIMARY|SECONDARY it sends button 1 down, then button 2 down. A
     * session must be set.
     */
    private void mouseButtons(int buttons) {
        final int[] masks = {MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_SECONDARY, MotionEvent.BUTTON_TERTIARY};
        for (int button = 0; button < masks.length; button++) {
            if (((mouseButtons ^ buttons) & masks[button]) != 0)
                session.absolute((int) px, (int) py, button + 1, (masks[button] & buttons) != 0);
        }
        mouseButtons = buttons;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false without a session lets the touch go to other handlers.
        if (session == null) return false;
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) ignoreUntilDown = false;
        // After cancelInput, events up to the next down are consumed but do nothing.
        if (ignoreUntilDown && event.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        // Mouse: map its position directly onto the video and mirror its buttons.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            stopMotion();
            stopScroll();
            clearTaps();
            // Every mouse event first places the pointer where the mouse is, so button changes
            // land at that spot.
            absolute(x, y);
            // Cancel releases every button.
            mouseButtons(event.getActionMasked() == MotionEvent.ACTION_CANCEL ? 0 : event.getButtonState());
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
                session.absolute((int) px, (int) py, 0, false);
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ignoreUntilDown = false;
                stopMotion();
                stopScroll();
                // Starts velocity tracking for a possible fling from this touch.
                motion.begin(event.getEventTime());
                // The user now owns the pointer position; the touch is a tap unless it moves.
                cursorSeeded = true;
                // In direct mode a touch outside the video returns false, so the rest of that
                // gesture is not delivered here.
                if (trackpad || viewport().contains((int) x, (int) y)) {
                    lastX = originX = x; lastY = originY = y; began = event.getEventTime();
                    zoomGesture = moved = multi = dragging = longPressed = false; scroll = 0;
                    if (!trackpad) absolute(x, y);
                    if (trackpad) {
                        removeCallbacks(tapClick);
                        // Any count taps.down returns is sent at once as left clicks, before the
                        // new tap is tracked.
                        for (int tap = taps.down(event.getEventTime(), x, y, ViewConfiguration.getDoubleTapTimeout(), ViewConfiguration.get(getContext()).getScaledDoubleTapSlop()); tap > 0; tap--) click(1);
                        // A second tap gets 180 ms before dragHold starts a held drag. Any other
                        // touch gets the long-press timer.
                        if (taps.second()) postDelayed(dragHold, 180L);
                        else postDelayed(hold, HOLD_MS);
                    } else postDelayed(hold, HOLD_MS);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                stopMotion();
                stopScroll();
                removeCallbacks(hold);
                clearTaps();
                // A third finger, or a repeated second-finger down, marks moved and longPressed.
                // Later moves are then ignored, and ACTION_UP sends neither a click nor a fling.
                if (multi || event.getPointerCount() > 2) {
                    // Further fingers end tap handling for this gesture.
                    moved = true;
                    longPressed = true;
                    return true;
                }
                multi = true;
                centerX = (event.getX(0) + event.getX(1)) / 2f;
                centerY = lastY = (event.getY(0) + event.getY(1)) / 2f;
                // The starting finger distance, compared against later spans both for the slop
                // test and by TwoFingerGesture.
                startSpan = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                gesture.begin(centerY, startSpan, slop);
                // Scroll fling tracking starts fresh with the second finger.
                scrollMotion.begin(event.getEventTime());
                // Release a one-finger drag; two fingers scroll or zoom instead.
                if (dragging) { session.absolute((int) px, (int) py, 1, false); dragging = false; moved = true; }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (longPressed) return true;
                if (multi) {
                    // Needs both pointers.
                    if (event.getPointerCount() < 2) return true;
                    float cx = (event.getX(0) + event.getX(1)) / 2f, cy = (event.getY(0) + event.getY(1)) / 2f;
                    // A centroid or span change past the slop rules out a tap.
                    float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    if (Math.hypot(cx - centerX, cy - centerY) > slop || Math.abs(span - startSpan) > slop)
                        moved = true;
                    // 0 means the gesture is still undecided and nothing is sent. 2 means pinch
                    // zoom about the centroid. Any other value means vertical scroll.
                    int mode = gesture.update(cy, span);
                    if (mode == 0) return true;
                    moved = true;
                    if (mode == 2) {
                        zoomGesture = true;
                        scaleViewport(gesture.scale(span), cx, cy);
                    } else {
                        // The centroid's vertical step in dp. lastY holds the previous centroid
                        // here, not a single finger.
                        float delta = (cy - lastY) / getResources().getDisplayMetrics().density;
                        lastY = cy;
                        scrollGesture = true;
                        scrollMotion.move(0, delta, event.getEventTime(), false);
                        wheel(delta);
                    }
                    return true;
                }
                // Leaving the slop circle cancels the long-press timer, so a moving finger never
                // right-clicks.
                if (Math.hypot(x - originX, y - originY) > slop) { moved = true; removeCallbacks(hold); }
                if (trackpad) {
                    if (taps.second()) {
                        if (!moved) return true;   // keep the second-tap hold timer alive
                        // The held drag has started; further motion is ordinary left-drag movement.
                        removeCallbacks(dragHold); taps.drag();
                        dragging = true; session.absolute((int) px, (int) py, 1, true);
                    }
                    float scale = getResources().getDisplayMetrics().density;
                    // The raw step is converted to dp. movePointer then applies whatever dx/dy
                    // PointerMotion reports for this move.
                    motion.move((x - lastX) / scale, (y - lastY) / scale, event.getEventTime(), dragging);
                    movePointer(motion.dx(), motion.dy());
                } else {
                    // In direct mode the first move past the slop presses the left button at the
                    // original touch point, so the drag starts where the finger landed.
                    if (moved && !dragging) { absolute(originX, originY); session.absolute((int) px, (int) py, 1, true); dragging = true; }
                    absolute(x, y);
                }
                lastX = x; lastY = y;
                // The host gets moves only after the slop is passed or during a drag, so jitter
                // within a tap is not sent.
                if (moved || dragging) session.absolute((int) px, (int) py, 0, false);
                pointer.visible = true; pointer.localAt = System.currentTimeMillis(); showPointer();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                removeCallbacks(hold);
                clearTaps();
                // After a finger lifts, the remaining finger no longer moves the pointer, and the
                // gesture ends without a fling or a one-finger click.
                longPressed = true;
                if (dragging) { session.absolute((int) px, (int) py, 1, false); dragging = false; }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(hold); removeCallbacks(dragHold);
                // A tap needs no movement, no zoom, and less than HOLD_MS of contact. Example: 200
                // ms still is a tap; 500 ms is not, and hold has already right-clicked.
                if (dragging) session.absolute((int) px, (int) py, 1, false);
                else if (!moved && !zoomGesture && event.getEventTime() - began < HOLD_MS) {
                    // In trackpad mode one-finger taps go through TapSequence; a two-finger tap
                    // sends a right click, and a direct-mode tap sends a left click.
                    if (trackpad && !multi) {
                        // taps.up returns the clicks to send now. Zero defers the decision to
                        // tapClick after the double-tap timeout.
                        int released = taps.up(event.getEventTime(), x, y);
                        for (int tap = 0; tap < released; tap++) click(1);
                        if (released == 0) postDelayed(tapClick, ViewConfiguration.getDoubleTapTimeout());
                    }
                    else click(multi ? 2 : 1);
                }
                // Let the trackpad pointer coast after a flick.
                if (trackpad && moved && !dragging && !multi && !longPressed && motion.release(event.getEventTime())) postOnAnimation(coast);
                else stopMotion();
                // A two-finger scroll may fling; a pinch does not.
                if (scrollGesture && multi && !zoomGesture && scrollMotion.release(event.getEventTime())) postOnAnimation(scrollCoast);
                else stopScroll();
                // Cleared only after the fling checks above, which read it.
                dragging = false;
                // Reports the gesture as a click to accessibility services.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelInput();
                return true;
            default:
                return true;
        }
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Handles hovering and buttons of a mouse with no contact, plus its wheel. Other sources fall
     * through to the default handling.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if (session != null && (event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            stopMotion();
            stopScroll();
            clearTaps();
            if (event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                absolute(event.getX(), event.getY());
                mouseButtons(event.getButtonState());
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                absolute(event.getX(), event.getY()); session.absolute((int) px, (int) py, 0, false);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                // Only the vertical axis is sent. The scaled value is truncated, so 1.0 becomes
                // 120 and 0.5 becomes 60.
                session.event(6, (int) (event.getAxisValue(MotionEvent.AXIS_VSCROLL) * WHEEL), 0, 0, 0);
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override protected void onDetachedFromWindow() {
        // Releases host buttons and keys and stops timers before the view leaves the window.
        cancelInput();
        super.onDetachedFromWindow();
    }

    // Local pointer overlay: the host's cursor shape, or a drawn arrow until one arrives.
    private final class Pointer extends View {
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        /**
         * The bitmap is in host pixels; hotX/hotY is the point drawn at the pointer position.
         */
        Bitmap bitmap; int hotX, hotY;
        long localAt; boolean visible = true;

        /**
         * setWillNotDraw(false) lets onDraw run; the overlay is hidden from accessibility, since
         * the parent carries the description.
         */
        Pointer(Context context) { super(context); setWillNotDraw(false); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

        @Override protected void onDraw(Canvas canvas) {
            if (!visible) return;
            Rect viewport = viewport();
            // Maps 0..65535 onto the viewport's pixel range, so 65535 lands on the last pixel
            // (width - 1). Example: left 100, width 1001, px 32767.5 gives x 600.
            float x = viewport.left + px * (viewport.width() - 1) / 65535f;
            float y = viewport.top + py * (viewport.height() - 1) / 65535f;
            if (bitmap != null) {
                // Drawn in remote pixels, scaled with the zoom.
                canvas.save(); canvas.translate(x, y); canvas.scale(transform.zoom(), transform.zoom());
                canvas.drawBitmap(bitmap, -hotX, -hotY, paint);
                canvas.restore();
                return;
            }
            // The fallback arrow is sized in dp, reduced by 0.64, and scaled with the zoom.
            float scale = getResources().getDisplayMetrics().density * 0.64f;
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(scale * transform.zoom(), scale * transform.zoom());
            Path arrow = new Path();
            arrow.moveTo(0, 0); arrow.lineTo(0, 21); arrow.lineTo(5.2f, 16.2f);
            arrow.lineTo(9, 24); arrow.lineTo(12.5f, 22.3f); arrow.lineTo(8.8f, 14.8f); arrow.lineTo(16, 14.8f);
            arrow.close();
            paint.setStyle(android.graphics.Paint.Style.FILL); paint.setColor(Color.WHITE);
            canvas.drawPath(arrow, paint);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            // A thin dark outline is drawn over the white fill, so the arrow stays visible on
            // light video.
            paint.setStrokeWidth(1.3f); paint.setColor(0xFF101820);
            canvas.drawPath(arrow, paint);
            canvas.restore();
        }
    }

    /**
     * Fires after HOLD_MS if the touch is still one finger and unmoved. Setting longPressed and
     * moved makes the rest of the gesture ignore motion and send no tap click or fling.
     */
    private final Runnable hold = () -> { if (session != null && !multi && !moved) {
        longPressed = true; moved = true; click(2);
        // Long press sends a right click.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    } };
    // Continues a two-finger scroll fling.
    private final Runnable scrollCoast = new Runnable() {
        @Override public void run() {
            if (session == null || !isAttachedToWindow()) { stopScroll(); return; }
            // Each frame feeds the step's vertical amount into wheel(), and the fling reposts
            // until step returns false.
            if (scrollMotion.step(SystemClock.uptimeMillis())) { wheel(scrollMotion.dy()); postOnAnimation(this); }
        }
    };
}
