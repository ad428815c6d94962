/*
 * Drives the input helpers through scripted sequences and checks their exact outputs. It covers
 * Wire's fixed fields and reads, text scalars, key codes and chords, IME deltas, tap and
 * two-finger decisions, fling coasting and viewport mapping. Each test builds its own objects and
 * feeds in times and coordinates directly.
 */
package com.allevo.core;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Wire's fields and the rules that turn touches, keys and text into input. */
public class InputRulesTest {
    @Test public void wireTextFieldsExactReadsAndHubHeader() throws Exception {
        ByteBuffer out = Wire.buffer(8);
        // A 4-character field takes 8 bytes, two per character, so "abc" is padded and reads back
        // without the padding.
        Wire.text(out, "abc", 4);
        assertEquals(8, out.position());
        assertEquals("abc", Wire.text(out.array(), 0, 4));
        assertThrows(IllegalArgumentException.class, () -> Wire.text(Wire.buffer(8), "abcd", 4));
        assertThrows(IllegalArgumentException.class, () -> Wire.text(Wire.buffer(8), "a\0", 4));
        byte[] full = "wxyz".getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        assertEquals("wxyz", Wire.text(full, 0, 4));
        assertThrows(IllegalArgumentException.class, () -> Wire.slice(new byte[4], 2, 3));
        // A stream that hands out one byte per read is read until the count is met.
        InputStream trickle = new ByteArrayInputStream(new byte[] {1, 2, 3}) {
            @Override public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(1, len)); }
        };
        assertArrayEquals(new byte[] {1, 2, 3}, Wire.read(trickle, 3));
        assertThrows(EOFException.class, () -> Wire.read(new ByteArrayInputStream(new byte[2]), 3));
        // A count of 512 KiB plus one must fail with an IOException even though the stream holds
        // nothing.
        assertThrows(IOException.class, () -> Wire.read(new ByteArrayInputStream(new byte[0]), 512 * 1024 + 1));
        byte[] hub = Wire.hub(0xfffe, 20).array();
        assertEquals(0xfffe, Wire.hubType(hub));
        assertThrows(IOException.class, () -> Wire.hubType(Arrays.copyOf(hub, 21)));
        byte[] version = hub.clone();
        version[4] = 16;
        assertThrows(IOException.class, () -> Wire.hubType(version));
        assertEquals("00ff", Wire.hex(new byte[] {0, -1}));
    }

    @Test public void textBecomesScalarsWithFoldedLineEndsAndPricedEvents() {
        // Both CRLF and the lone CR fold to LF, and the surrogate pair becomes the single scalar
        // 0x1F600.
        assertArrayEquals(new int[] {'a', '\n', 'b', '\n', 0x1F600}, TextInput.scalars("a\r\nb\r\uD83D\uDE00"));
        // Five scalars price at seven events, so the tab and newline together cost four.
        assertEquals(7, TextInput.events(TextInput.scalars("a\tb\nc")));
        assertThrows(IllegalArgumentException.class, () -> TextInput.scalars("a\uD800"));
        assertThrows(IllegalArgumentException.class, () -> TextInput.scalars("a\0"));
        char[] many = new char[129];
        Arrays.fill(many, 'x');
        assertEquals(128, TextInput.scalars(new String(many, 0, 128)).length);
        assertThrows(IllegalArgumentException.class, () -> TextInput.scalars(new String(many)));
    }

    @Test public void keyboardMapAndChordsHoldShiftOnlyWhereNeeded() {
        // Plain letters map to their key code and shifted characters add 0x100, so '!' comes out
        // as the '1' key with that bit.
        assertEquals(65, KeyboardMap.ascii('a'));
        assertEquals(65 | 0x100, KeyboardMap.ascii('A'));
        assertEquals(186, KeyboardMap.ascii(';'));
        assertEquals(186 | 0x100, KeyboardMap.ascii(':'));
        assertEquals('1' | 0x100, KeyboardMap.ascii('!'));
        assertEquals(0, KeyboardMap.ascii('가'));
        List<String> sent = new ArrayList<>();
        KeyboardChords chords = new KeyboardChords((key, down) -> sent.add(key + (down ? "+" : "-")));
        // The whole string is checked first: because '가' has no key, not even 'a' is sent.
        assertFalse(chords.text("a가"));
        assertTrue(sent.isEmpty());
        assertTrue(chords.text("A:"));
        assertEquals(Arrays.asList("16+", "65+", "65-", "16-", "16+", "186+", "186-", "16-"), sent);
        sent.clear();
        assertTrue(chords.toggle(17));
        assertTrue(chords.toggle(16));
        // With 16 already latched, 'C' is sent without another 16 press, and clear releases the
        // latched keys in the order they were toggled.
        chords.text("C");
        chords.clear();
        assertEquals(Arrays.asList("17+", "16+", "67+", "67-", "17-", "16-"), sent);
        assertFalse(chords.active());
        sent.clear();
        chords.toggle(17);
        chords.text("C");
        assertEquals(Arrays.asList("17+", "67+", "67-"), sent);
        assertFalse(chords.toggle(17));
    }

    @Test public void imeCompositionSendsOnlyTheChangedTailAndRetriesAfterAFailure() {
        ImeComposition composition = new ImeComposition();
        List<String> sent = new ArrayList<>();
        boolean[] accept = {true};
        ImeComposition.Sink sink = (count, text) -> { sent.add(count + ":" + text); return accept[0]; };
        // The sink gets how many characters to delete and what to append: "ㄱ" to "가" replaces one
        // character, and the repeated "가" sends nothing.
        assertTrue(composition.update("ㄱ", sink));
        assertTrue(composition.update("가", sink));
        assertTrue(composition.update("가", sink));
        assertTrue(composition.update("가\uD83D\uDE00", sink));
        // Dropping the emoji sends a delete count of 1, so the count is in code points, not UTF-16
        // units.
        assertTrue(composition.update("가", sink));
        accept[0] = false;
        assertFalse(composition.update("각", sink));
        accept[0] = true;
        // The failed update did not advance the state, so the retry sends the same 1:각.
        assertTrue(composition.update("각", sink));
        assertEquals(Arrays.asList("0:ㄱ", "1:가", "0:\uD83D\uDE00", "1:", "1:각", "1:각"), sent);
        assertTrue(composition.hasPreview());
        composition.commit();
        assertFalse(composition.hasPreview());
    }

    @Test public void tapSequenceBuffersOneClickAndRecognisesTheSecondTap() {
        TapSequence taps = new TapSequence();
        assertEquals(0, taps.down(0, 10, 10, 300, 20));
        assertEquals(0, taps.up(50, 10, 10));
        // This down comes 150 ms after the up and 5 px off on each axis, so it is a second tap and
        // its up returns 2.
        assertEquals(0, taps.down(200, 15, 15, 300, 20));
        assertTrue(taps.second());
        assertEquals(2, taps.up(250, 15, 15));
        taps.up(300, 10, 10);
        // Too late, or too far away, the buffered click goes first.
        assertEquals(1, taps.down(700, 10, 10, 300, 20));
        taps.up(750, 10, 10);
        // Only 50 ms late but 90 px off, so the buffered click is again released as 1.
        assertEquals(1, taps.down(800, 100, 100, 300, 20));
        taps.up(850, 100, 100);
        taps.down(900, 100, 100, 300, 20);
        assertTrue(taps.drag());
        assertEquals(0, taps.flush());
    }

    @Test public void twoFingerGestureDecidesScrollOrPinchOnceAndHoldsIt() {
        TwoFingerGesture gesture = new TwoFingerGesture();
        // Moves of 10 in either value stay undecided; a further 10 in the first value decides
        // scroll, and a later change of 190 in the second does not switch it.
        gesture.begin(100, 400, 4);
        assertEquals(TwoFingerGesture.WAIT, gesture.update(110, 410));
        assertEquals(TwoFingerGesture.SCROLL, gesture.update(120, 410));
        assertEquals(TwoFingerGesture.SCROLL, gesture.update(120, 600));
        gesture.begin(100, 400, 4);
        assertEquals(TwoFingerGesture.WAIT, gesture.update(100, 440));
        assertEquals(TwoFingerGesture.PINCH, gesture.update(110, 460));
        // Scale is the second value over the 400 given to begin: 460 / 400 = 1.15, while 920 / 400
        // = 2.3 comes out as 2.
        assertEquals(1.15f, gesture.scale(460), 1e-4);
        assertEquals(2f, gesture.scale(920), 1e-4);
    }

    @Test public void pointerMotionFlingsOnlyAfterAFastRecentMoveAndCoastsToAStop() {
        PointerMotion motion = new PointerMotion();
        motion.begin(0);
        for (int t = 16; t <= 160; t += 16) motion.move(10, 0, t, false);
        // Fast moves of 10 every 16 ms, released 140 ms after the last one, do not fling; slow
        // moves of 1 do not either.
        assertFalse(motion.release(300));
        motion.begin(0);
        for (int t = 16; t <= 160; t += 16) motion.move(1, 0, t, false);
        assertFalse(motion.release(170));
        motion.begin(0);
        for (int t = 16; t <= 160; t += 16) motion.move(10, 0, t, false);
        assertTrue(motion.release(170));
        float travelled = 0;
        int steps = 0;
        for (long t = 186; motion.step(t); t += 16) { travelled += motion.dx(); steps++; }
        assertTrue(steps > 3 && steps < 40);
        assertTrue(travelled > 10 && travelled < 400);
        assertFalse(motion.step(2000));
        motion.begin(0);
        for (int t = 16; t <= 160; t += 16) motion.move(10, 0, t, false);
        motion.release(170);
        // A first step 130 ms after release already ends the coast.
        assertFalse(motion.step(300));
    }

    @Test public void viewportLetterboxesZoomsAboutTheFocusAndMapsToTheDesktop() {
        // The 1920 by 1080 desktop fits the 1000 by 1000 view at 562.5 px tall, from 218.75 to
        // 781.25, cut to 218 and 781.
        assertArrayEquals(new int[] {0, 218, 1000, 781}, DisplayLayout.fit(1000, 1000, 1920, 1080));
        assertArrayEquals(new int[] {0, 0, 0, 0}, DisplayLayout.fit(0, 1000, 1920, 1080));
        assertEquals(65535, DisplayLayout.normalize(2000, 0, 1000));
        assertEquals(0, DisplayLayout.normalize(5, 0, 1));
        assertTrue(DisplayLayout.sideControls(840, 2000) && DisplayLayout.sideControls(700, 500) && !DisplayLayout.sideControls(700, 600));
        Viewport view = new Viewport();
        view.resize(1000, 1000, 1920, 1080);
        assertEquals(0, view.x(0));
        assertEquals(65535, view.x(999));
        assertEquals(0, view.y(100));
        // Zooming 2x about screen x 1000 keeps that point fixed, so left moves to -1000 and x(999)
        // is still 65535.
        view.scale(2, 1000, 500);
        assertEquals(2, view.zoom(), 0);
        assertEquals(-1000, view.left(), 0.5);
        assertEquals(65535, view.x(999));
        view.scale(100, 500, 500);
        assertEquals(4, view.zoom(), 0);
        view.pan(10_000, 0);
        assertEquals(0, view.left(), 0);
        assertTrue(view.followPointer(65535, 32768));
        assertTrue(view.left() < 0);
        float inside = view.visiblePointerX(0);
        assertTrue(view.x(1000 * 0.15f) <= inside + 20);
        view.reset();
        assertEquals(1, view.zoom(), 0);
        assertEquals(0, view.x(0));
        assertFalse(view.followPointer(0, 0));
    }
}
