/*
 * Covers the screen while the on-screen keyboard is up. A 1x1 editor view takes typing, and a
 * bottom toolbar offers modifier, function and navigation keys that go through KeyboardChords.
 * Each layout pass shrinks the remote view to fit the space above the toolbar, and detaching
 * restores the remote view's saved layout params. Touches that no toolbar view consumes are
 * shifted into the remote view's coordinates and sent to it, once the editor's pending input is
 * finished. Losing window focus releases every modifier and cancels input on a RemoteView child.
 */
package com.allevo.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.allevo.core.KeyboardChords;

import java.util.ArrayList;

/** Bottom keyboard overlay: transparent input surface plus compact chord toolbar. */
final class KeyboardOverlay extends FrameLayout {
    private final KeyboardChords chords;
    private final RemoteKeyboard editor;
    private final View remote;
    private final LinearLayout toolbar;
    private final ArrayList<Button> modifiers = new ArrayList<>();
    /**
     * Copy of the remote view's layout params, made before any resizing. The constructor requires
     * the remote view to have LinearLayout params.
     */
    private final LinearLayout.LayoutParams originalBounds;
    /**
     * True while the current gesture, starting at its ACTION_DOWN, is being passed on to the
     * remote view.
     */
    private boolean forwarding;

    KeyboardOverlay(Context context, View remote, RemoteKeyboard editor, KeyboardChords chords, Runnable close) {
        super(context);
        this.remote = remote;
        this.editor = editor;
        this.chords = chords;
        originalBounds = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) remote.getLayoutParams());
        setBackgroundColor(Color.TRANSPARENT);
        // One pixel is enough for the editor, which only has to hold input focus, not show
        // anything.
        addView(editor, new LayoutParams(1, 1));

        toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.VERTICAL);
        // Being clickable makes the toolbar consume touches on its background, so they are not
        // forwarded to the remote view.
        toolbar.setClickable(true);
        LinearLayout bar = new LinearLayout(context); bar.setBackgroundColor(0xff17252e);
        bar.setPadding(dp(4), dp(3), dp(4), dp(3));
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);
        scroll.setHorizontalFadingEdgeEnabled(true); scroll.setFadingEdgeLength(dp(16));
        LinearLayout row = new LinearLayout(context); scroll.addView(row);
        bar.addView(scroll, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Windows virtual-key codes
        int[] modifierCodes = {91, 16, 17, 18};
        String[] modifierNames = {"Win", "Shift", "Ctrl", "Alt"};
        // Codes and names are paired by index. Each modifier button shows the latched state that
        // chords.toggle returns.
        for (int i = 0; i < modifierCodes.length; i++) {
            final int key = modifierCodes[i];
            final Button button = key(modifierNames[i]);
            modifiers.add(button); row.addView(button, new LinearLayout.LayoutParams(dp(56), dp(48)));
            button.setOnClickListener(v -> { if (editor.finishPending()) paint(button, chords.toggle(key)); });
        }
        String[] functionNames = {"Del", "Esc", "Tab", "←", "↑", "↓", "→", "Home", "End", "PgUp", "PgDn",
                "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12"};
        int[] functionCodes = {46, 27, 9, 37, 38, 40, 39, 36, 35, 33, 34,
                112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123};
        for (int i = 0; i < functionNames.length; i++) {
            final int key = functionCodes[i];
            Button button = key(functionNames[i]);
            row.addView(button, new LinearLayout.LayoutParams(dp(52), dp(48)));
            // Function keys go through chords.press, with whatever modifiers are currently
            // latched. Modifier and function keys act only when editor.finishPending() returns
            // true.
            button.setOnClickListener(v -> { if (editor.finishPending()) chords.press(key); });
        }
        Button hide = key("⌄");
        hide.setContentDescription("키보드 닫기");
        hide.setOnClickListener(v -> close.run());
        bar.addView(hide, new LinearLayout.LayoutParams(dp(48), dp(48)));
        toolbar.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(54)));
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom); updateRemoteBounds();
    }

    /**
     * Sizes the remote view to the overlay's padded area minus the toolbar, in the parent's
     * coordinates, and clamps it to the parent. It is skipped until the parent has a size.
     */
    private void updateRemoteBounds() {
        if (!(remote.getParent() instanceof View)) return;
        View host = (View) remote.getParent(); if (host.getWidth() == 0 || host.getHeight() == 0) return;
        int[] window = new int[2]; int[] hostLocation = new int[2]; int[] toolbarLocation = new int[2];
        getLocationOnScreen(window); host.getLocationOnScreen(hostLocation); toolbar.getLocationOnScreen(toolbarLocation);
        int left = Math.max(0, window[0] + getPaddingLeft() - hostLocation[0]);
        int top = Math.max(0, window[1] + getPaddingTop() - hostLocation[1]);
        int right = Math.min(host.getWidth(),
                window[0] + getWidth() - getPaddingRight() - hostLocation[0]);
        int bottom = Math.min(host.getHeight(), toolbarLocation[1] - hostLocation[1]);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) remote.getLayoutParams();
        int width = Math.max(1, right - left); int height = Math.max(1, bottom - top);
        // Setting params asks for another layout, which calls this method again, so returning when
        // nothing changed stops that loop.
        if (params.width == width && params.height == height && params.weight == 0f &&
                params.leftMargin == left && params.topMargin == top) return;
        params.width = width; params.height = height; params.weight = 0f;
        params.leftMargin = left; params.topMargin = top; params.bottomMargin = params.rightMargin = 0;
        remote.setLayoutParams(params);
    }

    @Override protected void onDetachedFromWindow() {
        // Modifiers are released before the remote view gets back a fresh copy of its first layout
        // params.
        releaseModifiers(); remote.setLayoutParams(new LinearLayout.LayoutParams(originalBounds));
        super.onDetachedFromWindow();
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * The button's tag holds its plain label, so a check mark can be added or removed without
     * piling up on repeated calls.
     */
    private void paint(Button button, boolean active) {
        button.setSelected(active);
        button.setText(button.getTag() + (active ? " ✓" : ""));
        button.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        button.setTextColor(active ? 0xff10251e : 0xffe9f5f3);
        GradientDrawable fill = new GradientDrawable(); fill.setColor(active ? 0xff98eed7 : 0xff203440);
        fill.setCornerRadius(dp(8));
        Drawable body = new InsetDrawable(fill, dp(2));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x4465e0bf), body, null));
        button.setContentDescription(button.getText() + (active ? " 선택됨" : ""));
    }

    private Button key(String label) {
        Button button = new Button(getContext()); button.setTag(label); button.setText(label);
        button.setAllCaps(false); button.setTextSize(13); button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0); button.setMinimumWidth(0);
        // Toolbar keys cannot take focus, so tapping them does not take focus away from where it
        // is.
        button.setFocusable(false); button.setFocusableInTouchMode(false);
        paint(button, false);
        return button;
    }

    void releaseModifiers() {
        chords.clear(); for (Button button : modifiers) paint(button, false);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            releaseModifiers();
            if (remote instanceof ViewGroup) {
                RemoteView input = findRemote((ViewGroup) remote);
                if (input != null) input.cancelInput();
            }
        }
    }

    /**
     * Only looks at direct children of the remote view, and returns the first RemoteView found.
     */
    private RemoteView findRemote(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof RemoteView) return (RemoteView) parent.getChildAt(i);
        }
        return null;
    }

    /**
     * On ACTION_DOWN the toolbar and editor get first pick. If none takes the touch and
     * editor.finishPending() returns true, the whole gesture is forwarded. If finishPending
     * returns false, the gesture is swallowed.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            forwarding = false;
            if (super.dispatchTouchEvent(event)) return true;
            if (!editor.finishPending()) return true; forwarding = true;
        } else if (!forwarding) return super.dispatchTouchEvent(event);
        if (remote != null) {
            MotionEvent delivered = MotionEvent.obtain(event);
            int[] overlay = new int[2]; int[] host = new int[2];
            getLocationOnScreen(overlay); remote.getLocationOnScreen(host);
            // The copy is moved by the gap between the overlay and remote view on screen. For
            // example, an overlay at y 0 and a remote view at y 100 turn y 500 into 400.
            delivered.offsetLocation(overlay[0] - host[0], overlay[1] - host[1]);
            remote.dispatchTouchEvent(delivered); delivered.recycle();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            forwarding = false;
        return true;
    }

    static void configureWindow(Window window, KeyboardOverlay overlay) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The secure flag keeps the window's content out of screenshots and screen recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            // On API 30 and later the window does not resize, so the overlay pads itself by the
            // keyboard, system bar and cutout insets. The toolbar then sits just above the
            // keyboard.
            overlay.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bounds = insets.getInsets(
                        WindowInsets.Type.ime() | WindowInsets.Type.systemBars() |
                                WindowInsets.Type.displayCutout());
                view.setPadding(bounds.left, bounds.top, bounds.right, bounds.bottom);
                return insets;
            });
        } else window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
