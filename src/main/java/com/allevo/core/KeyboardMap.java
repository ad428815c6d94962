package com.allevo.core;

/** Maps remotely entered ASCII text to ordinary Windows virtual-key chords. */
public final class KeyboardMap {
    private KeyboardMap() {}

    /** Low byte is the virtual key; 0x100 asks the sender to hold shift while it is pressed. */
    public static int ascii(char c) {
        // Letter keys use the uppercase code, so 'a' (97) gives 65.
        if (c >= 'a' && c <= 'z') return c - 32;
        if (c >= 'A' && c <= 'Z') return c | 0x100;
        if (c >= '0' && c <= '9') return c;
        if (c == '\n') return 13;
        if (c == '\t') return 9;
        if (c == ' ') return 32;

        int[] base = {186, 187, 188, 189, 190, 191, 192, 219, 220, 221, 222};
        int index = ";=,-./`[\\]'".indexOf(c);
        if (index >= 0) return base[index];
        // Lines up index for index with the unshifted string above, so both share base. For
        // example, ':' and ';' both give 186.
        index = ":+<_>?~{|}\"".indexOf(c);
        if (index >= 0) return base[index] | 0x100;
        // ')' is index 0, so '!' gives '1' | 0x100 = 305. Unmapped characters give 0.
        index = ")!@#$%^&*(".indexOf(c);
        return index >= 0 ? ('0' + index) | 0x100 : 0;
    }
}
