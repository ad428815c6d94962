/*
 * Turns an invisible multi-line EditText into a soft-keyboard collector that forwards typing to
 * the remote session supplied by Target. onCreateInputConnection wraps the IME connection so that
 * composing edits are sent as live previews through ImeComposition.update and session.replaceText.
 * Commits, editor actions and key presses call finishPending, which sends whatever is pending and
 * then empties the local buffer. When the buffer is empty and nothing is previewed, deletions go
 * straight to session.editKeys. While chords are active, text goes to chords.text instead of the
 * session, and failures are reported with toasts.
 */
package com.allevo.android;

import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.TextAttribute;
import android.widget.EditText;
import android.widget.Toast;

import com.allevo.core.ImeComposition;
import com.allevo.core.KeyboardChords;
import com.allevo.core.RemoteSession;

final class RemoteKeyboard extends EditText {
    /**
     * Supplies the current session, which may be null and is checked on every use, and the hide
     * action run when the back key is released.
     */
    interface Target {
        RemoteSession session();
        void hide();
    }

    private final Target target;
    private final ImeComposition composition = new ImeComposition();
    /**
     * Optional; when null or inactive, text is routed to the session instead of chord handling.
     */
    private KeyboardChords chords;
    /**
     * elapsedRealtime of the last preview-failure toast, used to show that toast at most once per
     * 2000 ms.
     */
    private long lastImeWarning;

    RemoteKeyboard(Context context, Target target) {
        super(context);
        this.target = target;
        // Transparent field that only collects soft keyboard input for the remote session.
        setSingleLine(false); setMaxLines(3); setHint(""); setTextColor(0); setHintTextColor(0);
        setBackground(null); setCursorVisible(false); setPadding(0,0,0,0); setMinimumHeight(0); setMinimumWidth(0); setTextSize(16);
        setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    void chords(KeyboardChords value) {
        chords = value;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is consumed on both down and up so the platform does not act on it, but hide runs
        // only on up, so one press hides once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) target.hide();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Posting defers the focus request and soft-input request; hasWindowFocus is checked again
        // because focus may be lost before the runnable runs.
        if (hasWindowFocus)
            post(() -> {
                if (hasWindowFocus()) {
                    requestFocus();
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
                }
            });
    }

    /**
     * Empty text counts as sent without contacting anything. In chord mode chords.text must accept
     * the text, otherwise session.text must; on refusal a toast is shown and false is returned so
     * callers keep their buffer.
     */
    private boolean transmit(CharSequence value) {
        var session = target.session();
        if (value.length() == 0) return true;

        String message;
        int duration;
        if (chords != null && chords.active()) {
            if (chords.text(value)) return true;
            message = "\ubcf4\uc870\ud0a4 \uc870\ud569\uc740 \uc601\ubb38 \uc790\ud310\uc73c\ub85c \uc785\ub825\ud574 \uc8fc\uc138\uc694.";
            duration = Toast.LENGTH_SHORT;
        } else {
            if (session != null && session.text(value.toString())) return true;
            // One message is used when a session exists but reports no text support; a null
            // session or a refused send gets the other.
            message = session != null && !session.textSupported()
                    ? "\ud734\ub300\ud3f0 \ud55c\uae00 \uc785\ub825\uc5d0\ub294 \uc0c8 PC Agent\uac00 \ud544\uc694\ud569\ub2c8\ub2e4."
                    : "\uc785\ub825\uc744 \ubcf4\ub0b4\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc5f0\uacb0 \uc0c1\ud0dc\ub97c \ud655\uc778\ud558\uc138\uc694.";
            duration = Toast.LENGTH_LONG;
        }
        Toast.makeText(getContext(), message, duration).show();
        return false;
    }

    /**
     * Returns true without sending in chord mode while no preview has been sent, or when the
     * session cannot replace text. That text then waits for finishPending to send it whole.
     */
    private boolean preview() {
        if (chords != null && chords.active() && !composition.hasPreview()) return true;
        var session = target.session();
        if (session != null && !session.textReplaceSupported()) return true;
        // Passes the whole buffer and replaceText as the sender; sent stays false when there is no
        // session.
        boolean sent = session != null && composition.update(
                getText().toString(), session::replaceText);
        // lastImeWarning starts at 0, so a first failure warns once the clock passes 2000 ms;
        // failures at 5000 and 6500 would toast only at 5000, because 1500 is not over 2000.
        if (!sent && SystemClock.elapsedRealtime() - lastImeWarning > 2000) {
            lastImeWarning = SystemClock.elapsedRealtime();
            Toast.makeText(getContext(),
                    "\ubb38\uc790 \uc785\ub825 \uc804\uc1a1\uc744 \uae30\ub2e4\ub9ac\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc5f0\uacb0\uacfc PC Agent \ubc84\uc804\uc744 \ud655\uc778\ud558\uc138\uc694.",
                    Toast.LENGTH_SHORT).show();
        }
        return sent;
    }

    /**
     * Returns true at once when the buffer is empty and no preview is outstanding. Chord mode
     * without a preview, or a session that cannot replace text, sends the buffer whole through
     * transmit; otherwise preview sends the final replacement. Only on success is the composition
     * committed and the buffer cleared, so a failed send keeps the text for the next attempt.
     */
    boolean finishPending() {
        var value = getText();
        if (value.length() == 0 && !composition.hasPreview()) return true;

        var session = target.session();
        boolean chording = chords != null && chords.active() && !composition.hasPreview();
        boolean sent = (chording || (session != null && !session.textReplaceSupported()))
                ? transmit(value.toString())
                : preview();
        if (!sent) return false;

        composition.commit();
        // Composing spans are stripped before clearing so no composing markup is left on the
        // emptied buffer.
        BaseInputConnection.removeComposingSpans(value);
        value.clear();
        Selection.setSelection(value, 0);
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        var base = super.onCreateInputConnection(outAttrs);
        if (base == null) return null;
        return new InputConnectionWrapper(base, false) {
            @Override public boolean setComposingText(CharSequence text, int newCursorPosition) {
                // The local edit happens first; preview runs only if the base connection accepted
                // it, because && short-circuits.
                return text != null && super.setComposingText(text, newCursorPosition) && preview();
            }
            @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                // A commit ends composition, so the buffer is flushed to the remote side right
                // after the local commit.
                return text != null && super.commitText(text, newCursorPosition) && finishPending();
            }
            @Override public boolean commitText(CharSequence text, int newCursorPosition, TextAttribute textAttribute) {
                // The TextAttribute overloads drop the attribute and reuse the two-argument logic
                // so both paths behave the same.
                return commitText(text, newCursorPosition);
            }
            @Override public boolean setComposingText(CharSequence text, int newCursorPosition, TextAttribute textAttribute) {
                return setComposingText(text, newCursorPosition);
            }
            @Override public boolean setComposingRegion(int start, int end, TextAttribute textAttribute) {
                return setComposingRegion(start, end);
            }
            @Override public boolean finishComposingText() {
                // Flushing runs before the base finishes composing; if the send fails, the local
                // composing state is left untouched.
                return finishPending() && super.finishComposingText();
            }
            @Override public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Negative lengths are refused before any local or remote edit.
                if (beforeLength < 0 || afterLength < 0) return false;
                // With nothing local to delete, the counts are applied to the remote text through
                // editKeys.
                if (getText().length() <= 0 && !composition.hasPreview()) {
                    var session = target.session();
                    return session != null && session.editKeys(beforeLength, afterLength);
                }
                // Otherwise the deletion edits the local buffer, and the result is re-sent as a
                // preview.
                return super.deleteSurroundingText(beforeLength, afterLength) && preview();
            }
            @Override public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
                if (beforeLength < 0 || afterLength < 0) return false;
                if (getText().length() <= 0 && !composition.hasPreview()) {
                    var session = target.session();
                    return session != null && session.editKeys(beforeLength, afterLength);
                }
                return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength) && preview();
            }
            @Override public boolean performEditorAction(int actionCode) {
                // Only these actions are accepted; any other code returns false without flushing.
                if (actionCode != EditorInfo.IME_ACTION_UNSPECIFIED
                        && actionCode != EditorInfo.IME_ACTION_NONE
                        && actionCode != EditorInfo.IME_ACTION_GO
                        && actionCode != EditorInfo.IME_ACTION_SEARCH
                        && actionCode != EditorInfo.IME_ACTION_SEND
                        && actionCode != EditorInfo.IME_ACTION_DONE
                        && actionCode != EditorInfo.IME_ACTION_NEXT) return false;
                // Pending text is flushed first so it arrives before the separator; NEXT sends a
                // tab, every other accepted action sends a newline.
                return finishPending() && transmit(actionCode == EditorInfo.IME_ACTION_NEXT ? "\t" : "\n");
            }
            @Override public boolean commitCompletion(CompletionInfo text) {
                return text != null && commitText(text.getText(), 1);
            }
            @Override public boolean replaceText(int start, int end, CharSequence text, int newCursorPosition, TextAttribute textAttribute) {
                // Only a whole-buffer replacement is supported: with buffer "abc", start 0 and end
                // 3 pass. It selects everything and commits, so the commit replaces the selection
                // and flushes.
                if (start != 0 || end != getText().length()) return false;
                super.setSelection(0, getText().length());
                return commitText(text, newCursorPosition);
            }
            @Override public boolean commitCorrection(CorrectionInfo correctionInfo) {
                // Corrections are always refused.
                return false;
            }
            @Override public boolean sendKeyEvent(KeyEvent event) {
                int code = event.getKeyCode();
                if (code == KeyEvent.KEYCODE_DEL || code == KeyEvent.KEYCODE_FORWARD_DEL) {
                    // With an empty buffer, a DEL down sends editKeys(1, 0) and a FORWARD_DEL down
                    // sends editKeys(0, 1); the matching up events are consumed without sending.
                    if (getText().length() <= 0 && !composition.hasPreview()) {
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                        var session = target.session();
                        return session != null && session.editKeys(code == KeyEvent.KEYCODE_DEL ? 1 : 0,
                                code == KeyEvent.KEYCODE_FORWARD_DEL ? 1 : 0);
                    }
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                    var editable = getText();
                    // Selection offsets are clamped to 0 because getSelectionStart and
                    // getSelectionEnd return -1 when there is no selection.
                    int selectionStart = Math.max(0, getSelectionStart()), selectionEnd = Math.max(0, getSelectionEnd());
                    int start = Math.min(selectionStart, selectionEnd);
                    int end = Math.max(selectionStart, selectionEnd);
                    if (start == end) {
                        // Stepping by code points deletes a surrogate pair whole: with "a"
                        // followed by an emoji (length 3) and the cursor at 3, DEL moves start to
                        // 1 and removes both chars.
                        if (code == KeyEvent.KEYCODE_DEL && start > 0) start = Character.offsetByCodePoints(editable, start, -1);
                        else if (code == KeyEvent.KEYCODE_FORWARD_DEL && end < editable.length()) end = Character.offsetByCodePoints(editable, end, 1);
                    }
                    editable.delete(start, end);
                    Selection.setSelection(editable, start);
                    return preview();
                }
                // Enter and Tab consume their up events; on down, pending text is flushed before
                // the separator is sent.
                if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_TAB) {
                    return event.getAction() != KeyEvent.ACTION_DOWN
                            || (finishPending()
                            && transmit(code == KeyEvent.KEYCODE_TAB ? "\t" : "\n"));
                }
                int unicode = event.getUnicodeChar();
                // Modified keys, keys with no character and dead-key accents go to the base
                // connection unchanged.
                if (event.isCtrlPressed() || event.isAltPressed() || event.isMetaPressed()
                        || unicode == 0 || (unicode & KeyCharacterMap.COMBINING_ACCENT) != 0) return super.sendKeyEvent(event);
                // Printable keys flush pending text on down and then send the code point; toChars
                // builds a surrogate pair for supplementary characters.
                return event.getAction() != KeyEvent.ACTION_DOWN
                        || (finishPending() && transmit(new String(Character.toChars(unicode))));
            }
        };
    }
}
