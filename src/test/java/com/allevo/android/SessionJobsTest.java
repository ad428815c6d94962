package com.allevo.android;

import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;

import static com.allevo.android.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    static RemoteView remote(MainActivity activity) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) if (view instanceof RemoteView) return (RemoteView) view;
        return null;
    }

    static MainActivity session() throws Exception {
        MainActivity activity = login("gangnam", "member1", "pass1234");
        waitForText(activity, "PC-01 · A구역 · 연결 가능");
        click(activity, "PC-01 · A구역 · 연결 가능");
        waitFor("the session screen", () -> remote(activity) != null);
        Host.createSurface(remote(activity).surface);
        return activity;
    }

    @Test public void sessionPlaysVideoAndAudioInTheForegroundService() throws Exception {
        long video = Host.decoded(MediaFormat.MIMETYPE_VIDEO_AVC), audio = Host.decoded(MediaFormat.MIMETYPE_AUDIO_OPUS);
        MainActivity activity = session();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(SessionService.class.getName(), service.getComponent().getClassName());
        waitFor("video frames decoded", () -> Host.decoded(MediaFormat.MIMETYPE_VIDEO_AVC) > video + 5);
        waitFor("audio packets decoded", () -> Host.decoded(MediaFormat.MIMETYPE_AUDIO_OPUS) > audio + 5);
    }
}
