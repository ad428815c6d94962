package com.allevo.android;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.allevo.android.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The management panel's pages and the members page. */
@RunWith(AppRunner.class)
public class ManagementJobsTest {
    @After public void stop() { App.stop(); }

    /**
     * Logs into gangnam as the given account and opens the named page from the admin menu. Callers
     * still wait for the page's content themselves.
     */
    private static MainActivity admin(String user, String password, String page) throws Exception {
        MainActivity activity = login("gangnam", user, password);
        click(activity, "관리자");
        click(activity, page);
        return activity;
    }

    /**
     * Clicks the item at this index in the most recently shown AlertDialog, which is how the
     * period and sort pickers are answered.
     */
    private static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test public void productsListMoreSaveAndDelete() throws Exception {
        MainActivity activity = admin("admin1", "admin1234", "요금제 관리");
        // Waiting for "더 보기" makes sure the list has loaded before a product is registered.
        waitForText(activity, "더 보기");
        click(activity, "＋ 요금제 등록");
        fill(activity, "요금제 이름", "3시간 이용권");
        fill(activity, "가격 (원, 1~10,000,000)", "8000");
        fill(activity, "시간 충전: 지급 시간 (분)", "180");
        // Saving asks for confirmation, so "확인" must follow "저장" before the result message
        // appears.
        click(activity, "저장");
        click(activity, "확인");
        waitForText(activity, "3시간 이용권 저장 완료");
        // After a save the list reloads, and the new product is only found after pressing "더 보기".
        waitForText(activity, "더 보기");
        click(activity, "더 보기");
        waitForText(activity, "3시간 이용권 · 판매 중");
        assertTrue(screen(activity).contains("8,000원 · 180분"));
        clickAfter(activity, "3시간 이용권 · 판매 중", "삭제");
        click(activity, "확인");
        waitForText(activity, "3시간 이용권 삭제 완료");
        waitForText(activity, "더 보기");
        click(activity, "더 보기");
        // Waiting for an existing product proves the expanded list has loaded before checking that
        // the deleted one is gone.
        waitForText(activity, "동시접속 월정액");
        assertFalse(screen(activity).contains("3시간 이용권 · 판매 중"));
    }

    @Test public void pendingTopupIsApprovedAndLeavesThePendingList() throws Exception {
        MainActivity activity = admin("admin1", "admin1234", "무통장입금 승인·거절");
        waitForText(activity, "member2 · 승인 대기");
        // member3 is not a gangnam account, so its request does not appear in this branch's
        // pending list.
        assertFalse(screen(activity).contains("member3"));
        clickAfter(activity, "member2 · 승인 대기", "입금 확인 후 승인");
        click(activity, "저장");
        click(activity, "확인");
        waitForText(activity, "승인 완료");
        // Waits both for the approved entry to leave and for the filter toggle to be enabled
        // again, because clicking it while it is disabled would do nothing.
        waitFor("the pending list", () -> !screen(activity).contains("member2 · 승인 대기")
                && find(activity, "승인 대기만 표시 · 전체 내역 보기").isEnabled());
        click(activity, "승인 대기만 표시 · 전체 내역 보기");
        waitForText(activity, "member2 · 승인 완료");
    }

    @Test public void salesFollowThePeriodProviderAndNextSite() throws Exception {
        MainActivity activity = admin("master", "master1234", "매출 현황");
        // The master account's sales page opens on the current month, with Toss as the provider.
        waitForText(activity, "토스 15,000원 · 2건");
        click(activity, "기간: 이번 달");
        // Item 1 of the period picker is another period, confirmed by the Toss total of 3,000 won
        // in one payment.
        choose(1);
        waitForText(activity, "토스 3,000원 · 1건");
        click(activity, "온라인 결제: 토스");
        waitForText(activity, "PayApp 22,000원 · 1건");
        assertTrue(screen(activity).contains("gangnam · 온라인 22000원"));
        click(activity, "다음 지점 보기");
        waitForText(activity, "hongdae · 온라인 0원 / 입금");
        // After "다음 지점 보기" adds hongdae's line, gangnam's line stays on screen.
        assertTrue(screen(activity).contains("gangnam · 온라인 22000원"));
    }

    @Test public void pcsSortExcludeAllowAndZone() throws Exception {
        MainActivity activity = admin("admin1", "admin1234", "PC 운영 관리");
        // All four gangnam PCs are shown before sorting.
        waitForText(activity, "표시 4 / 전체 4");
        click(activity, "정렬 · 이름순");
        // Item 1 of the sort picker is the order described by the comment below.
        choose(1);
        String sorted = screen(activity);
        // Available first, then other online or excluded, then offline, occupied last.
        assertTrue(sorted.indexOf("PC-01") < sorted.indexOf("PC-04") && sorted.indexOf("PC-04") < sorted.indexOf("PC-03")
                && sorted.indexOf("PC-03") < sorted.indexOf("PC-02"));
        // Allow and exclude each need a confirmation before the card's status line changes.
        clickAfter(activity, "PC-04", "원격 사용 허용");
        click(activity, "확인");
        waitForText(activity, "PC-04 원격 사용 허용");
        // A card's text puts the name, the state, and the site with its zone on separate lines.
        waitForText(activity, "PC-04\n온라인\ngangnam · B구역");
        clickAfter(activity, "PC-04", "원격 목록에서 제외");
        click(activity, "확인");
        waitForText(activity, "PC-04\n원격 목록에서 제외\ngangnam · B구역");
        clickAfter(activity, "PC-04", "구역 변경");
        // The spaces around the zone name are trimmed, as the result message and the card show C구역
        // alone.
        fill(activity, "구역 이름", " C구역 ");
        click(activity, "저장");
        waitForText(activity, "PC-04 구역: C구역");
        waitForText(activity, "gangnam · C구역");
    }

    @Test public void branchPolicyIsChangedByTheBranchAdminOnly() throws Exception {
        MainActivity activity = admin("admin1", "admin1234", "지점 운영 정책");
        waitForText(activity, "운영 정책 변경");
        click(activity, "운영 정책 변경");
        // Sets the first-connection deduction to 15 minutes, inside the field's 0 to 1,440 range.
        fill(activity, "첫 접속 차감 (0~1,440분)", "15");
        click(activity, "저장");
        click(activity, "확인");
        waitForText(activity, "첫 접속 차감 15분");
        assertTrue(screen(activity).contains("운영 정책 저장 완료"));
        MainActivity master = login("gangnam", "master", "master1234");
        click(master, "관리자");
        // The master account's admin menu does not offer the branch policy page, even though it
        // logged into gangnam.
        assertFalse(screen(master).contains("지점 운영 정책"));
    }

    /**
     * Reads member1's remaining minutes from the screen. The regex matches the "member1 · " line,
     * skips one line, and takes the number from the "잔여 N분" line. It returns -1 when no such card
     * is shown.
     */
    private static int minutesLeft(MainActivity activity) {
        Matcher left = Pattern.compile("member1 · .*\n.*\n잔여 (\\d+)분").matcher(screen(activity));
        return left.find() ? Integer.parseInt(left.group(1)) : -1;
    }

    @Test public void membersAreListedAndGetTimeApprovalBlockAndRename() throws Exception {
        MainActivity activity = admin("admin1", "admin1234", "회원 관리하기");
        waitForText(activity, "이대기 · member2");
        assertFalse(screen(activity).contains("member3"));
        // Worked example: if the card shows 120 minutes before, adding 30 makes the test wait
        // until it shows 150.
        int before = minutesLeft(activity);
        clickAfter(activity, "김회원 · member1", "시간 추가");
        ((EditText) find(activity, "")).setText("30");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText(activity, "처리 완료: member1 시간 추가 30분");
        waitFor("the new balance", () -> minutesLeft(activity) == before + 30);
        clickAfter(activity, "이대기 · member2", "승인");
        // The trailing newline requires the status to be exactly 승인, not the start of a longer
        // status such as 승인 대기.
        waitForText(activity, "이대기 · member2 · 승인\n");
        clickAfter(activity, "이대기 · member2", "이용 차단");
        waitForText(activity, "이대기 · member2 · 이용 차단");
        clickAfter(activity, "이대기 · member2", "아이디 변경");
        ((EditText) find(activity, "")).setText("member9");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the rename, the blocked state still belongs to the same member.
        waitForText(activity, "이대기 · member9 · 이용 차단");
    }
}
