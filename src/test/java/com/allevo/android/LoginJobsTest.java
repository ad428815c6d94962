package com.allevo.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.allevo.android.App.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    @Test public void memberLogsInAndSeesBranchPcs() throws Exception {
        MainActivity activity = login("gangnam", "member1", "pass1234");
        waitForText(activity, "PC-01 · A구역 · 연결 가능");
        assertTrue(screen(activity).contains("PC-02 · A구역 · 사용 중 / 오프라인"));
        assertFalse(screen(activity).contains("PC-H1"));
    }
}
