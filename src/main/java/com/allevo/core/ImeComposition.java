package com.allevo.core;

/** Tracks the text currently shown for an IME composition and sends only the changed tail. */
public final class ImeComposition {
    public interface Sink {
        boolean replace(int replaceCount, String insertedText);
    }

    private String displayed = "";

    /**
     * Compares whole code points, so a surrogate pair is never split. The sink gets the number of
     * trailing code points to delete and the text to add after them. For example, "abc" to "abd"
     * sends replace(1, "d").
     */
    public boolean update(String text, Sink sink) {
        int oldIndex = 0;
        int newIndex = 0;
        while (oldIndex < displayed.length() && newIndex < text.length()) {
            int oldCodepoint = displayed.codePointAt(oldIndex);
            int newCodepoint = text.codePointAt(newIndex);
            if (oldCodepoint != newCodepoint) break;
            oldIndex += Character.charCount(oldCodepoint);
            newIndex += Character.charCount(newCodepoint);
        }
        // Code points after the common prefix are replaced by the rest of the new text.
        int replaceCount = displayed.codePointCount(oldIndex, displayed.length());
        String inserted = text.substring(newIndex);
        // An unchanged composition sends nothing and counts as success.
        if (replaceCount == 0 && inserted.isEmpty()) return true;
        if (!sink.replace(replaceCount, inserted)) return false;
        // Updated only after the sink accepts, so a failed send is diffed against the old text
        // again next time.
        displayed = text;
        return true;
    }

    /** Reports whether composition text is currently shown. */
    public boolean hasPreview() {
        return !displayed.isEmpty();
    }

    /** Ends the drawn region. */
    public void commit() {
        displayed = "";
    }
}
