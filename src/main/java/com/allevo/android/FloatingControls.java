/*
 * Shows a two-button dock that the user can drag anywhere inside this layout, and keeps its spot
 * between runs as fractions of the free space, stored in private preferences. Tapping the menu
 * handle opens a borderless dialog holding the action buttons added through addAction. The dialog
 * is placed to line up with the dock's right edge. Both buttons share one touch listener. A short
 * tap runs the button's click listener, and a longer movement drags the dock instead. Layout
 * passes and cancelled gestures re-place the dock from the stored fractions.
 */
package com.allevo.android;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Draggable dock with a menu handle for remote operations and a keyboard toggle. */
final class FloatingControls extends FrameLayout {
    private final SharedPreferences prefs;
    private final LinearLayout rows;
    private final ScrollView popup;
    private final Dialog menu;
    private final Button handle;
    private final Button keyboardButton;
    private final LinearLayout dock;
    /**
     * Dock position as a share of the free range (layout size minus dock size), so 0 is the left
     * or top edge and 1 is the right or bottom edge, and the spot survives size changes.
     */
    private float fractionX;
    private float fractionY;
    /**
     * Raw screen coordinates of the finger and the dock position, both taken at ACTION_DOWN, so
     * each move sets the dock to its start position plus the finger's total offset.
     */
    private float downX;
    private float downY;
    private float startX;
    private float startY;
    /**
     * Set once movement passes the touch slop, and never reset until the next ACTION_DOWN, so a
     * drag that returns to its start still does not count as a tap.
     */
    private boolean dragged;

    FloatingControls(Context context) {
        super(context);
        prefs = context.getSharedPreferences("remote-controls", Context.MODE_PRIVATE);
        // Defaults put a dock that has never been moved near the right edge, about a quarter of
        // the way down.
        fractionX = prefs.getFloat("x", 0.94f);
        fractionY = prefs.getFloat("y", 0.28f);
        // The dock has its own elevation, so its shadow is allowed to draw past the bounds of this
        // layout.
        setClipChildren(false);

        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.HORIZONTAL);
        rows.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xf0213440);
        panel.setCornerRadius(dp(36));
        rows.setBackground(panel);
        setElevation(dp(24));

        // The action buttons live in this dialog, not in the view tree, so they float above the
        // layout while the dock itself stays small.
        menu = new Dialog(context);
        menu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup = new ScrollView(context);
        popup.setFillViewport(false);
        popup.addView(rows);
        menu.setContentView(popup);
        menu.setCanceledOnTouchOutside(true);

        handle = new ControlButton(context, false);
        handle.setText("");
        handle.setTextSize(24);
        handle.setTextColor(Color.WHITE);
        handle.setPadding(0, 0, 0, 0);
        handle.setMinWidth(0);
        handle.setMinimumWidth(0);
        handle.setMinHeight(0);
        handle.setMinimumHeight(0);
        handle.setContentDescription("원격 조작 메뉴. 끌어서 이동하고 탭하여 메뉴 열기");

        dock = new LinearLayout(context);
        dock.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable dockBackground = new GradientDrawable();
        dockBackground.setColor(0xee20343e);
        dockBackground.setCornerRadius(dp(26));
        dockBackground.setStroke(dp(1), 0xff578a83);
        dock.setBackground(dockBackground);
        dock.setElevation(dp(12));
        handle.setBackgroundColor(Color.TRANSPARENT);
        dock.addView(handle, new LinearLayout.LayoutParams(dp(52), dp(52)));
        keyboardButton = new ControlButton(context, true);
        keyboardButton.setText("");
        keyboardButton.setTextSize(24);
        keyboardButton.setTextColor(0xff98eed7);
        keyboardButton.setPadding(0, 0, 0, 0);
        keyboardButton.setMinWidth(0);
        keyboardButton.setMinimumWidth(0);
        keyboardButton.setBackgroundColor(Color.TRANSPARENT);
        keyboardButton.setContentDescription("휴대폰 키보드 열기 또는 닫기. 끌어서 조작부 이동");
        dock.addView(keyboardButton, new LinearLayout.LayoutParams(dp(52), dp(52)));
        addView(dock, new LayoutParams(dp(104), dp(52)));
        // The toggle runs only when the touch listener calls performClick for a tap that did not
        // become a drag.
        handle.setOnClickListener(v -> {
            if (menu.isShowing()) {
                closeMenu();
            } else {
                menu.show();
                // Called after show so the dialog window exists and can be placed beside the
                // dock's current position.
                sizeMenu();
            }
        });
        // Returns true for every event, so the buttons' own press handling never runs, and pressed
        // state and clicks are driven by hand here.
        View.OnTouchListener drag = (v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = dock.getX();
                    startY = dock.getY();
                    dragged = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
                    // Compares the straight-line distance with the scaled slop, so small finger
                    // jitter during a tap is not taken as a drag.
                    if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop) dragged = true;
                    if (dragged) {
                        dock.setX(clamp(startX + event.getRawX() - downX, 0f, getWidth() - dock.getWidth()));
                        dock.setY(clamp(startY + event.getRawY() - downY, 0f, getHeight() - dock.getHeight()));
                        // Recomputed on each move so that a relayout in the middle of a drag keeps
                        // the dock under the finger. For example, a 1000 px layout with a 300 px
                        // dock at x 350 gives 350 / 700 = 0.5. Math.max(1, ...) keeps the divisor
                        // positive when the dock fills the layout.
                        fractionX = dock.getX() / Math.max(1, getWidth() - dock.getWidth());
                        fractionY = dock.getY() / Math.max(1, getHeight() - dock.getHeight());
                        placePopup();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    if (!dragged) v.performClick();
                    else {
                        fractionX = dock.getX() / Math.max(1, getWidth() - dock.getWidth());
                        fractionY = dock.getY() / Math.max(1, getHeight() - dock.getHeight());
                        // Preferences are written only when a drag ends, not on each move, and
                        // apply() saves them in the background.
                        prefs.edit().putFloat("x", fractionX).putFloat("y", fractionY).apply();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    // The fractions already hold the last dragged spot, so place() puts the dock
                    // back there, inside the current bounds.
                    place();
                    return true;
            }
            return true;
        };
        handle.setOnTouchListener(drag);
        keyboardButton.setOnTouchListener(drag);
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * The upper bound is raised to the lower one first, so a container smaller than the dock pins
     * it at 0. For example, clamp(v, 0, -10) returns 0.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(Math.max(minimum, maximum), value));
    }

    /**
     * Each action takes an equal share of the menu row through a layout weight of 1. Tapping it
     * closes the menu before running the action.
     */
    void addAction(String label, Runnable action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTextColor(0xffe9f5f3);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setMinHeight(dp(48));
        rows.addView(button, new LinearLayout.LayoutParams(0, dp(64), 1));
        button.setOnClickListener(v -> { closeMenu(); action.run(); });
    }

    /**
     * The selected state makes ControlButton draw its filled circle, and invalidate forces a
     * redraw with the new look.
     */
    void keyboardState(boolean shown) {
        keyboardButton.setSelected(shown);
        keyboardButton.setContentDescription(shown ? "키보드 닫기" : "키보드 열기");
        keyboardButton.invalidate();
    }

    void keyboardAction(Runnable action) {
        keyboardButton.setOnClickListener(v -> { closeMenu(); action.run(); });
    }

    void closeMenu() { menu.dismiss(); }

    /**
     * Opens the dialog without dimming and lets it take focus and touches. It is at most 360 dp
     * wide and at least 52 dp wide, 80 dp tall, and right-aligned with the dock. For example, at
     * density 1 in a 400 px layout with the dock at x 200: width = min(360, 384) = 360, and x =
     * max(0, min(40, 200 + 104 - 360)) = 0 from the layout's left edge on screen.
     */
    private void sizeMenu() {
        Window window = menu.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        int width = Math.min(dp(360), Math.max(dp(52), getWidth() - dp(16)));
        int[] location = new int[2];
        getLocationOnScreen(location);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.TOP | Gravity.LEFT;
        attributes.x = location[0] + Math.max(0, Math.min(getWidth() - width, (int) dock.getX() + dock.getWidth() - width));
        // The top edge follows the dock's top but stays at least 80 dp above the layout's bottom,
        // so the menu fits inside the layout.
        attributes.y = location[1] + Math.max(0, Math.min(getHeight() - dp(80), (int) dock.getY()));
        window.setAttributes(attributes);
        window.setLayout(width, dp(80));
    }

    /**
     * Keeps an open menu following the dock while it is dragged or re-placed.
     */
    private void placePopup() { if (menu.isShowing()) sizeMenu(); }

    /**
     * Turns the stored fractions back into pixels for the current size. The fractions are clamped
     * to 0..1 first, so stored values outside that range cannot push the dock off-layout.
     */
    private void place() {
        dock.setX(clamp(fractionX, 0f, 1f) * Math.max(0, getWidth() - dock.getWidth()));
        dock.setY(clamp(fractionY, 0f, 1f) * Math.max(0, getHeight() - dock.getHeight()));
        placePopup();
    }

    /**
     * Dismisses the dialog so it does not outlive the view that owns it.
     */
    @Override protected void onDetachedFromWindow() { closeMenu(); super.onDetachedFromWindow(); }
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    /**
     * Button that draws its own icon: a keyboard outline with key dots and a space bar, or three
     * menu bars.
     */
    private static final class ControlButton extends Button {
        private final boolean keyboard;
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

        ControlButton(Context context, boolean keyboard) {
            super(context);
            this.keyboard = keyboard;
        }

        @Override protected void onDraw(Canvas canvas) {
            float scale = getResources().getDisplayMetrics().density;
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            // Scaling by density lets the icon's fixed coordinates act as dp around the button
            // centre, so the 21-unit circle is 42 dp across on any screen.
            canvas.scale(scale, scale);
            if (isPressed() || isSelected()) {
                pen.setStyle(Paint.Style.FILL);
                pen.setColor(isSelected() ? 0xff31594e : 0xff344c58);
                canvas.drawCircle(0, 0, 21, pen);
            }
            pen.setColor(keyboard ? 0xff98eed7 : 0xffecf6f4);
            pen.setStrokeWidth(1.7f);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStyle(Paint.Style.STROKE);
            if (keyboard) {
                canvas.drawRoundRect(-12, -8, 12, 8, 3, 3, pen);
                for (int y = -4; y <= 0; y += 4) for (int x = -8; x <= 8; x += 4) canvas.drawPoint(x, y, pen);
                canvas.drawLine(-6, 4, 6, 4, pen);
            } else {
                for (int y = -6; y <= 6; y += 6) canvas.drawLine(-9, y, 9, y, pen);
            }
            canvas.restore();
        }
    }
}
