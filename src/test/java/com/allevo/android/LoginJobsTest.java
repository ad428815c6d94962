package com.allevo.android;

import android.widget.TextView;

import com.allevo.core.Wire;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.allevo.android.App.*;
import static org.junit.Assert.*;

/** Login and logout, the PC list, reconnect; and HubClient's message checks. */
@RunWith(AppRunner.class)
public class LoginJobsTest {
    @After public void stop() { App.stop(); }

    /**
     * Enters the gangnam code and fetches its profile, then returns once the login form is on
     * screen, recognised by its save-login checkbox text.
     */
    private static MainActivity loginScreen() throws Exception {
        MainActivity activity = start();
        type(activity, "지점 코드 또는 allevo://branch/ 링크", "gangnam");
        click(activity, "지점 연결 정보 받기");
        waitForText(activity, "로그인 정보 저장");
        return activity;
    }

    @Test public void loginShowsErrorsThenTheBranchPcsAndLogoutReturns() throws Exception {
        MainActivity activity = loginScreen();
        // "ab" fails the app's own length check, so this error has no Hub prefix, unlike the two
        // Hub-reported errors that follow.
        enter(activity, "ab", "pass1234");
        waitForText(activity, "아이디 또는 비밀번호 길이를 확인하세요.");
        enter(activity, "member1", "wrong-password");
        waitForText(activity, "Hub 1: 아이디 또는 비밀번호가 올바르지 않습니다.");
        enter(activity, "member3", "pass9012");
        waitForText(activity, "Hub 2: 이 지점의 계정이 아닙니다.");
        enter(activity, "member1", "pass1234");
        waitForText(activity, "PC-01 · A구역 · 연결 가능");
        String pcs = screen(activity);
        assertTrue(pcs.contains("PC-02 · A구역 · 사용 중 / 오프라인"));
        // member1's list leaves out PC-04 and the other branch's PC-H1, and a member gets no admin
        // button.
        assertFalse(pcs.contains("PC-04") || pcs.contains("PC-H1") || pcs.contains("관리자"));
        // A PC that is busy or offline is listed but cannot be clicked.
        assertFalse(find(activity, "PC-02 · A구역 · 사용 중 / 오프라인").isEnabled());
        click(activity, "로그아웃");
        waitForText(activity, "로그인 정보 저장");
    }

    @Test public void aRefusedPcRequestShowsTheHubsCode() throws Exception {
        MainActivity member = login("gangnam", "member1", "pass1234");
        waitForText(member, "PC-01 · A구역 · 연결 가능");
        // Keeps this row from member1's list, which still offers PC-01 after the admin has taken
        // it.
        TextView stale = find(member, "PC-01 · A구역 · 연결 가능");
        MainActivity admin = login("gangnam", "admin1", "admin1234");
        waitForText(admin, "PC-01 · A구역 · 연결 가능");
        click(admin, "PC-01 · A구역 · 연결 가능");
        waitFor("the admin's session", () -> SessionJobsTest.remote(admin) != null);
        // The stale row requests a PC that is now in use, and the Hub refuses it with code 2.
        stale.performClick();
        long refused = System.currentTimeMillis();
        waitForText(member, "PC 연결이 거부되었습니다. 코드 2");
        // A later request still unanswered when the refused one's 12 s end times out only at its own.
        stubs.hub.holdingRequests = true;
        try {
            Thread.sleep(4000);
            stale.performClick();
            // Worked timing: the refusal comes at r and the second click at about r + 4 s, so that
            // request's own 12 s end falls near r + 16 s. At r + 12.5 s the timeout must not show
            // yet.
            waitFor("the refused request's 12 s", () -> System.currentTimeMillis() > refused + 12_500);
            assertFalse(screen(member).contains("PC 연결 응답 시간이 초과되었습니다."));
            waitForText(member, "PC 연결 응답 시간이 초과되었습니다.");
        } finally {
            stubs.hub.holdingRequests = false;
        }
    }

    @Test public void transientLossReconnectsAndGivesUpAfterThePolicysDelays() throws Exception {
        MainActivity activity = login("gangnam", "member1", "pass1234");
        // After the first drop the app reconnects in 1 s and lands back on the PC list with its
        // logout button.
        stubs.hub.disconnect();
        waitForText(activity, "1초 후 다시 연결합니다…");
        waitForText(activity, "로그아웃");
        // With the Hub refusing, reconnect attempts fail until the screen reaches the 7 s delay.
        // After that the app gives up and shows the login form.
        stubs.hub.refusing = true;
        try {
            stubs.hub.disconnect();
            waitForText(activity, "7초 후 다시 연결합니다…");
            waitFor("giving up", () -> !screen(activity).contains("다시 연결합니다"));
            assertTrue(screen(activity).contains("로그인 정보 저장"));
        } finally {
            stubs.hub.refusing = false;
        }
    }

    @Test public void malformedOrForeignHubMessagesEndTheConnectionWithTheirReason() throws Exception {
        MainActivity activity = login("gangnam", "member1", "pass1234");
        // The client must reject each injected message, and the rejection ends the connection, so
        // the test logs in again before each new one.
        stubs.hub.inject(Wire.hub(4, 20).putInt(12, 1));
        waitForText(activity, "Invalid device count");
        activity = login("gangnam", "member1", "pass1234");
        stubs.hub.inject(Wire.hub(7, 68).putLong(12, 101).putLong(20, 5));
        waitForText(activity, "Unexpected session start");
        activity = login("gangnam", "member1", "pass1234");
        java.nio.ByteBuffer refresh = Wire.hub(13, 252).putShort(24, (short) 3);
        // Moves to offset 124 so the branch code is written into the message as text there.
        refresh.position(124);
        Wire.text(refresh, "gangnam", 64);
        stubs.hub.inject(refresh);
        waitForText(activity, "소속 지점 또는 권한이 변경되었습니다. 다시 로그인하세요.");
    }
}
