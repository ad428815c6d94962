package com.allevo.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.allevo.stubs.Stubs;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a user would, against the stand-ins, with the host's part installed. */
final class App {
    static final Stubs stubs = stubs();

    private static Stubs stubs() {
        try { return Stubs.shared(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    static ActivityController<MainActivity> start(Intent intent) throws Exception {
        Host.install();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(app);
        return app;
    }

    static ActivityController<MainActivity> last() { return started.get(started.size() - 1); }

    static View described(Activity activity, String description) {
        for (View view : views(root(activity), new ArrayList<>())) {
            if (view.isShown() && description.equals(String.valueOf(view.getContentDescription()))) return view;
        }
        throw new AssertionError("nothing described as " + description);
    }

    /** Destroys every activity a test started, which logs out and ends its session. */
    static void stop() {
        for (ActivityController<MainActivity> app : started) if (!app.get().isDestroyed()) app.pause().stop().destroy();
        started.clear();
    }

    static MainActivity start() throws Exception { return start(null).get(); }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // The looper's clock advances with real time, so delayed posts run when due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    static void waitForText(Activity activity, String text) throws InterruptedException {
        try { waitFor(text, () -> screen(activity).contains(text)); }
        catch (AssertionError e) { throw new AssertionError(e.getMessage() + " on screen:\n" + screen(activity)); }
    }

    private static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    static List<View> views(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    /** The text on screen, the open dialog's if one shows, after the latest toast's. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast() + "\n" : "");
        for (View view : views(root(activity), new ArrayList<>())) {
            if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        }
        return out.toString();
    }

    /** The view showing exactly this text or hint, else the first one containing it. */
    static TextView find(Activity activity, String text) {
        TextView partial = null;
        for (View view : views(root(activity), new ArrayList<>())) {
            if (!(view instanceof TextView) || !view.isShown()) continue;
            String shown = ((TextView) view).getText().toString();
            if (shown.equals(text) || text.equals(String.valueOf(((TextView) view).getHint()))) return (TextView) view;
            if (partial == null && shown.contains(text)) partial = (TextView) view;
        }
        if (partial != null) return partial;
        throw new AssertionError("no " + text + " on screen:\n" + screen(activity));
    }

    static void click(Activity activity, String text) {
        assertTrue(text + " is disabled", find(activity, text).isEnabled());
        find(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the first view showing exactly this text after the first one containing the anchor. */
    static void clickAfter(Activity activity, String anchor, String text) {
        boolean seen = false;
        for (View view : views(root(activity), new ArrayList<>())) {
            if (!(view instanceof TextView) || !view.isShown()) continue;
            String shown = ((TextView) view).getText().toString();
            if (seen && shown.equals(text)) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            seen |= shown.contains(anchor);
        }
        throw new AssertionError("no " + text + " after " + anchor + " on screen:\n" + screen(activity));
    }

    /** Types into the field that follows its label. */
    static void fill(Activity activity, String label, String value) {
        View shown = find(activity, label);
        ViewGroup parent = (ViewGroup) shown.getParent();
        ((EditText) parent.getChildAt(parent.indexOfChild(shown) + 1)).setText(value);
    }

    static void type(Activity activity, String hint, String value) { ((EditText) find(activity, hint)).setText(value); }

    /** Types the credentials into the login form and logs in. */
    static void enter(Activity activity, String user, String password) {
        type(activity, "아이디", user);
        type(activity, "비밀번호", password);
        click(activity, "로그인");
    }

    /** Fetches a branch by code and logs in, ending on the PC list. */
    static MainActivity login(String code, String user, String password) throws Exception {
        MainActivity activity = start();
        // A later start in the same test opens the saved branch's login.
        if (screen(activity).contains("다른 지점 선택")) click(activity, "다른 지점 선택");
        type(activity, "지점 코드 또는 allevo://branch/ 링크", code);
        click(activity, "지점 연결 정보 받기");
        waitForText(activity, "로그인 정보 저장");
        enter(activity, user, password);
        waitForText(activity, "로그아웃");
        return activity;
    }
}
