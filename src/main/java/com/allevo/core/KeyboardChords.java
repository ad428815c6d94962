package com.allevo.core;

import java.util.LinkedHashSet;

/** Sends a toggleable key alone or as a held-key chord. */
public final class KeyboardChords {
    public interface Sink { void key(int virtualKey, boolean down); }

    private final Sink sink;
    private final LinkedHashSet<Integer> held = new LinkedHashSet<>();

    public KeyboardChords(Sink sink) { this.sink = sink; }
    public boolean active() { return !held.isEmpty(); }

    public boolean toggle(int virtualKey) {
        // remove returns true when the key was held, so a second toggle sends the key up.
        boolean down = !held.remove(virtualKey);
        if (down) held.add(virtualKey);
        sink.key(virtualKey, down);
        return down;
    }

    public void press(int virtualKey) {
        // One tap sends a down and an up without changing held keys.
        sink.key(virtualKey, true);
        sink.key(virtualKey, false);
    }

    /**
     * Releases keys in the order they were first toggled down.
     */
    public void clear() {
        for (int key : held) sink.key(key, false);
        held.clear();
    }

    /** Sends the text only if every character maps to a key; returns false otherwise. */
    public boolean text(CharSequence text) {
        // Checks every character first, so text with any unmapped character sends no keys at all.
        for (int i = 0; i < text.length(); i++) if (KeyboardMap.ascii(text.charAt(i)) == 0) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int key = KeyboardMap.ascii(c);
            // 16 = Shift, 17 = Control, 18 = Alt, 91 = Windows
            boolean syntheticShift = (key & 0x100) != 0 && !held.contains(16)
                    && (c < 'A' || c > 'Z' || (!held.contains(17) && !held.contains(18) && !held.contains(91)));
            // Shift is added only when it is not already held. For uppercase letters it is also
            // skipped while Control, Alt or Windows is held, so such a chord gets the bare letter.
            if (syntheticShift) sink.key(16, true);
            // A toggled modifier is already down. Press its printable key alone.
            press(key & 0xff);
            if (syntheticShift) sink.key(16, false);
        }
        return true;
    }
}
