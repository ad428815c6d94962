/*
 * Checks every way the app obtains a branch profile: a typed code, a branch link, unified login, a
 * picked .profile file, and a link Intent at launch or while running. It also checks the saved
 * login for each profile. Tests can call App.start again to see what a fresh start shows, and
 * App.stop runs after each test.
 */
package com.allevo.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static com.allevo.android.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Getting a branch profile and the saved login. */
@RunWith(AppRunner.class)
public class ProfileJobsTest {
    @After public void stop() { App.stop(); }

    /**
     * The hint text of the branch code field, used to find that field.
     */
    private static final String CODE = "지점 코드 또는 allevo://branch/ 링크";

    @Test public void branchCodeOrLinkFetchesTheProfileAndBadCodesShowTheirMessages() throws Exception {
        MainActivity activity = start();
        // The space and "!" are outside the allowed letters, digits, hyphen and underscore, so the
        // app refuses the input before any lookup.
        type(activity, CODE, "no such!");
        click(activity, "지점 연결 정보 받기");
        waitForText(activity, "지점 코드는 영문·숫자·-·_로 입력하세요.");
        type(activity, CODE, "nowhere");
        click(activity, "지점 연결 정보 받기");
        waitForText(activity, "등록되지 않은 지점 코드입니다.");
        // The link's mixed-case code HongDae resolves to the hongdae profile.
        type(activity, CODE, "allevo://branch/HongDae");
        click(activity, "지점 연결 정보 받기");
        waitForText(activity, "홍대점");
        // The chosen profile is kept, so the next start opens its login.
        assertTrue(screen(start()).contains("홍대점"));
    }

    @Test public void unifiedLoginUsesTheUnifiedProfileAndReportsTheAccount() throws Exception {
        MainActivity activity = start();
        // Unified login skips the branch code and shows the login form of its own profile.
        click(activity, "통합 로그인");
        waitForText(activity, "로그인 정보 저장");
        assertTrue(screen(activity).contains("통합 로그인"));
        enter(activity, "member3", "pass9012");
        waitForText(activity, "PC-H1");
        // member3 belongs to the branch with PC-H1, so gangnam's PC-01 is not listed.
        assertFalse(screen(activity).contains("PC-01"));
    }

    @Test public void profileFileIsVerifiedAndABadFileShowsTheError() throws Exception {
        MainActivity activity = start();
        click(activity, "프로필 파일 열기");
        // The file button starts an ACTION_OPEN_DOCUMENT picker for a result, which the shadow
        // answers below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // pom.xml is not 932 bytes long, so the profile's size check reports this message.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("pom.xml"))));
        waitForText(activity, "Expected a 932-byte PC Remote .profile file");
        click(activity, "프로필 파일 열기");
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(stubs.directory.profileFile.toFile())));
        waitForText(activity, "강남점");
    }

    @Test public void linkOpensTheBranchOnLaunchAndWhileRunning() throws Exception {
        ActivityController<MainActivity> app = start(new Intent(Intent.ACTION_VIEW, Uri.parse("allevo://branch/hongdae")));
        waitForText(app.get(), "홍대점");
        // A new Intent sent to the running activity switches it to gangnam.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("allevo://branch/gangnam")));
        waitForText(app.get(), "강남점");
    }

    @Test public void savedLoginFillsTheFormPerProfileUntilUnticked() throws Exception {
        MainActivity activity = start();
        type(activity, CODE, "gangnam");
        click(activity, "지점 연결 정보 받기");
        waitForText(activity, "로그인 정보 저장");
        type(activity, "아이디", "member1");
        type(activity, "비밀번호", "pass1234");
        // Ticks saving so that this login is kept for the gangnam profile.
        click(activity, "로그인 정보 저장");
        click(activity, "로그인");
        waitForText(activity, "로그아웃");
        MainActivity again = start();
        // A fresh start restores the gangnam profile with both fields filled.
        assertTrue(screen(again).contains("member1\npass1234\n"));
        click(again, "다른 지점 선택");
        type(again, CODE, "hongdae");
        click(again, "지점 연결 정보 받기");
        waitForText(again, "홍대점");
        // Saved logins belong to one profile, so hongdae's form stays empty.
        assertFalse(screen(again).contains("member1"));
        click(again, "다른 지점 선택");
        type(again, CODE, "gangnam");
        click(again, "지점 연결 정보 받기");
        waitForText(again, "member1");
        // This click unticks the restored checkbox. The login then drops the saved entry, and the
        // next start shows no member1.
        click(again, "로그인 정보 저장");
        click(again, "로그인");
        waitForText(again, "로그아웃");
        assertFalse(screen(start()).contains("member1"));
    }
}
