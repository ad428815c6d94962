package com.allevo.android;

import android.content.Context;
import android.media.MediaFormat;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.allevo.android.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The remote session, its pointer, keyboard and floating controls. */
@RunWith(AppRunner.class)
public class SessionJobsTest {
    @After public void stop() { App.stop(); }

    /**
     * Returns the first view of the given class in the tree that views collects from root, or null
     * if none matches.
     */
    static <T extends View> T child(View root, Class<T> type) {
        for (View view : views(root, new ArrayList<>())) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    /**
     * The tests treat a non-null result as proof that the session screen is showing.
     */
    static RemoteView remote(MainActivity activity) { return child(activity.getWindow().getDecorView(), RemoteView.class); }

    /**
     * Logs member1 into gangnam, opens PC-01, and hands the RemoteView's surface to Host.
     */
    private static MainActivity session() throws Exception {
        MainActivity activity = login("gangnam", "member1", "pass1234");
        waitForText(activity, "PC-01 · A구역 · 연결 가능");
        click(activity, "PC-01 · A구역 · 연결 가능");
        waitFor("the session screen", () -> remote(activity) != null);
        Host.createSurface(remote(activity).surface);
        return activity;
    }

    /** Waits until the agent has applied inputs starting with these, in this order, after the mark. */
    private static void applied(int mark, String... lines) throws InterruptedException {
        // Worked example: for lines "button 1 down" and "button 1 up", suppose the entries after
        // mark are "move", "button 1 down 5,5", "move", "button 1 up". The scan matches each
        // prefix in turn and reaches at == 2, so unrelated lines in between are allowed.
        waitFor(String.join(", ", lines), () -> {
            List<String> seen = new ArrayList<>(stubs.agent.applied.subList(mark, stubs.agent.applied.size()));
            int at = 0;
            for (String line : seen) if (at < lines.length && line.startsWith(lines[at])) at++;
            return at == lines.length;
        });
    }

    /**
     * Each x, y pair becomes one pointer whose id is its index, so four floats give a two-pointer
     * event. Every pointer carries a vertical scroll value of 1.
     */
    private static MotionEvent touch(long time, int action, int source, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].setAxisValue(MotionEvent.AXIS_VSCROLL, 1f);
        }
        // The down time is 0 and the event time is the given time. The source decides whether the
        // view treats the event as touchscreen or mouse input.
        return MotionEvent.obtain(0, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, source, 0);
    }

    @Test public void sessionPlaysVideoAndAudioInTheForegroundAndEndsFromTheHub() throws Exception {
        // The decoder counts are read first so that the waits below count only this session's
        // frames and packets.
        long video = Host.decoded(MediaFormat.MIMETYPE_VIDEO_AVC), audio = Host.decoded(MediaFormat.MIMETYPE_AUDIO_OPUS);
        int mark = stubs.agent.applied.size();
        MainActivity activity = login("gangnam", "member1", "pass1234");
        waitForText(activity, "PC-01 · A구역 · 연결 가능");
        // Picks the SendInput mode before connecting, and the agent reports it as "input mode 2".
        click(activity, "입력 방식 · SendInput");
        click(activity, "PC-01 · A구역 · 연결 가능");
        waitFor("the session screen", () -> remote(activity) != null);
        Host.createSurface(remote(activity).surface);
        // Opening the session starts SessionService.
        assertEquals(SessionService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        applied(mark, "input mode 2");
        waitFor("video frames decoded", () -> Host.decoded(MediaFormat.MIMETYPE_VIDEO_AVC) > video + 5);
        waitFor("audio packets decoded", () -> Host.decoded(MediaFormat.MIMETYPE_AUDIO_OPUS) > audio + 5);
        // Pausing makes the agent apply background, and resuming then applies foreground, in that
        // order.
        last().pause();
        applied(mark, "background");
        last().resume();
        applied(mark, "background", "foreground");
        // When the Hub ends the session, the app returns to the PC list and stops SessionService.
        stubs.hub.end(stubs.hub.lastSession());
        waitForText(activity, "로그아웃");
        assertEquals(SessionService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void touchAndMouseReachThePc() throws Exception {
        MainActivity activity = session();
        RemoteView view = remote(activity);
        // Marking only after the capabilities line keeps the session's startup entries out of the
        // checks that follow.
        applied(0, "capabilities");
        int mark = stubs.agent.applied.size();
        long t = 1000;
        // A tap, then a second touch held and moved, drags with the left button down.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 100, 100));
        view.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHSCREEN, 100, 100));
        view.dispatchTouchEvent(touch(t + 150, MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 102, 102));
        // Moves happen at t+210 to t+300 ms, with x going from 110 to 200 in steps of 10. They
        // fall between the second down at t+150 and the up at t+320.
        for (int x = 110; x <= 200; x += 10) view.dispatchTouchEvent(touch(t + 100 + x, MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, x, 102));
        view.dispatchTouchEvent(touch(t + 320, MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHSCREEN, 200, 102));
        applied(mark, "button 1 down", "move", "button 1 up");
        mark = stubs.agent.applied.size();
        // Coming two seconds later, this tap cannot pair with the previous gesture.
        t += 2000;
        // A tap clicks once the double-tap timeout passes.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 100, 100));
        view.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHSCREEN, 100, 100));
        applied(mark, "button 1 down", "button 1 up");
        // A long press right-clicks.
        view.dispatchTouchEvent(touch(t += 2000, MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 100, 100));
        // The right click is awaited while the finger is still down, so it comes from holding, not
        // from lifting.
        applied(mark, "button 2 down", "button 2 up");
        view.dispatchTouchEvent(touch(t + 600, MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHSCREEN, 100, 100));
        // Two fingers moving down together scroll.
        view.dispatchTouchEvent(touch(t += 1000, MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 100, 100));
        // ACTION_POINTER_DOWN | 1 << 8 puts pointer index 1 into the action's index bits, which
        // adds the second finger at 150,100.
        view.dispatchTouchEvent(touch(t += 10, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, InputDevice.SOURCE_TOUCHSCREEN, 100, 100, 150, 100));
        // Both pointers move down 10 px every 16 ms, from y 110 to 200.
        for (int y = 110; y <= 200; y += 10) view.dispatchTouchEvent(touch(t += 16, MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 100, y, 150, y));
        applied(mark, "wheel 120");
        // A mouse moves the pointer where it hovers and sends its wheel.
        view.dispatchGenericMotionEvent(touch(t += 500, MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 0, 0));
        view.dispatchGenericMotionEvent(touch(t += 10, MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, 0));
        // mark was not reset, so the first "wheel 120" is the earlier two-finger scroll. The hover
        // move and the mouse wheel must come after it.
        applied(mark, "wheel 120", "move 0,", "wheel 120");
    }

    @Test public void keyboardSendsTextCompositionChordsAndReleasesOnClose() throws Exception {
        MainActivity activity = session();
        applied(0, "capabilities");
        int mark = stubs.agent.applied.size();
        // Opens the phone keyboard dialog through the control's content description.
        described(activity, "휴대폰 키보드 열기 또는 닫기. 끌어서 조작부 이동").performClick();
        RemoteKeyboard editor = child(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RemoteKeyboard.class);
        InputConnection input = editor.onCreateInputConnection(new EditorInfo());
        // Committed text goes out one character per line. Composing "ㄱ" and then "가" sends ㄱ, then
        // replaces one character with 가.
        input.commitText("hi", 1);
        input.setComposingText("ㄱ", 1);
        input.setComposingText("가", 1);
        input.finishComposingText();
        applied(mark, "text h", "text i", "text ㄱ", "replace 1 가");
        // Ctrl stays held through the committed "c" and the F5 button. It is released only when ⌄
        // closes the keyboard, which is why its up comes last.
        click(activity, "Ctrl");
        input.commitText("c", 1);
        click(activity, "F5");
        click(activity, "⌄");
        applied(mark, "key 17 down", "key 67 down", "key 67 up", "key 116 down", "key 116 up", "key 17 up");
        // After the keyboard closes, the toggle's description is the open label again.
        assertNotNull(described(activity, "키보드 열기"));
    }

    @Test public void floatingMenuActionsAndTheDockKeepItsPlace() throws Exception {
        int mark = stubs.agent.applied.size();
        MainActivity activity = session();
        RemoteView view = remote(activity);
        View handle = described(activity, "원격 조작 메뉴. 끌어서 이동하고 탭하여 메뉴 열기");
        // Drags the handle from 300,100 to 10,300. This must store a new x in the remote-controls
        // preferences, away from the default 0.94.
        handle.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 300, 100));
        handle.dispatchTouchEvent(touch(10, MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 10, 300));
        handle.dispatchTouchEvent(touch(20, MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHSCREEN, 10, 300));
        assertNotEquals(0.94f, activity.getSharedPreferences("remote-controls", Context.MODE_PRIVATE).getFloat("x", 0.94f), 0.01f);
        handle.performClick();
        click(activity, "확대");
        // The menu is reopened through the handle before each action.
        assertTrue(view.zoom() > 1);
        handle.performClick();
        click(activity, "화면 맞춤");
        assertEquals(1f, view.zoom(), 0f);
        handle.performClick();
        click(activity, "입력 모드");
        // The input mode changes to direct touch, as the toast confirms.
        assertEquals("직접 터치 모드", ShadowToast.getTextOfLatestToast());
        long video = Host.decoded(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Waits for new frames before checking that the agent reported a direct route.
        waitFor("video", () -> Host.decoded(MediaFormat.MIMETYPE_VIDEO_AVC) > video);
        applied(mark, "direct route");
        handle.performClick();
        click(activity, "진단");
        waitForText(activity, "영상 경로: 직접 P2P");
        // The diagnostics name the direct P2P path and Host's video decoder.
        assertTrue(screen(activity).contains("디코더 host.video/avc"));
        ShadowDialog.getLatestDialog().dismiss();
        handle.performClick();
        // Ending the session from the menu returns to the PC list and stops SessionService.
        click(activity, "연결 종료");
        waitForText(activity, "로그아웃");
        assertEquals(SessionService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }
}
