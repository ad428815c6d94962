/*
 * Turns text into at most 128 code points, rejecting NUL and lone surrogates and folding CR and
 * CRLF to one LF; events then prices that array, counting two input events for each LF or tab and
 * one for anything else.
 */
package com.allevo.core;

import java.util.ArrayList;

/** Converts text to non-NUL Unicode scalars (CR and CRLF become LF), at most 128 of them. */
public final class TextInput {
    private TextInput() {}

    public static int[] scalars(String text) {
        if (text == null) throw new IllegalArgumentException("Missing text");
        ArrayList<Integer> out = new ArrayList<>();
        int index = 0;
        while (index < text.length()) {
            int code = text.codePointAt(index);
            index += Character.charCount(code);
            // A well-formed surrogate pair arrives as one code point above FFFF, so only a lone
            // surrogate falls in this range.
            if (code == 0 || (code >= 0xD800 && code <= 0xDFFF)) {
                throw new IllegalArgumentException("Invalid Unicode scalar");
            }
            if (code == '\r') {
                if (index < text.length() && text.charAt(index) == '\n') index++;
                code = '\n';
            }
            out.add(code);
            if (out.size() > 128) throw new IllegalArgumentException("Text too long");
        }
        int[] result = new int[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }

    public static int events(int[] scalars) {
        int count = 0;
        for (int code : scalars) count += (code == '\n' || code == '\t') ? 2 : 1;
        return count;
    }
}
