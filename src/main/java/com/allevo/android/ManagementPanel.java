/*
 * Builds an Android admin screen in code, and every render rebuilds all its views from the panel's
 * state: the current page, a busy flag, paging cursors and the lists loaded so far. Most menu
 * buttons call open, which resets that state and has refresh send a request frame through the hub.
 * The reply comes back through result or error, which clear the busy flag, merge any data and
 * render again. Edits go through dialog forms that build a frame, ask for confirmation and then
 * send it. PC filter and sort choices persist in the activity's preferences.
 */
package com.allevo.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.allevo.core.HubClient;
import com.allevo.core.Management;
import com.allevo.core.PcListOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/// One management page at a time, drawn into the host layout in place of its
/// previous content.
final class ManagementPanel {
    private final Activity activity;
    private final LinearLayout host;
    private final HubClient hub;
    /**
     * Run as the click action of the member-management button on the menu page.
     */
    private final Runnable members;
    /**
     * Role 2 gets the master caption, a single personal-PC product kind and new products under the
     * "__personal__" site. Only role 3 sees the site policy entry.
     */
    private final int role;
    /**
     * These three views are recreated by every render, so references taken before a render point
     * at detached views; feedback text is therefore set after render.
     */
    private LinearLayout content;
    private ScrollView scroll;
    private TextView feedback;
    /**
     * Index into the title array in render: 0 menu, 1 products, 2 bank deposits, 3 sales, 4 PCs, 5
     * site policy.
     */
    private int page;
    /**
     * True from send until result or error. While it is set, buttons render disabled, clicks and
     * confirmations are ignored, and send and refresh return early, so at most one request is
     * outstanding.
     */
    private boolean busy;
    /**
     * Indexes into the PcListOptions filter and sort labels; restored and clamped in the
     * constructor, saved in pcOptions.
     */
    private int pcFilter;
    private int pcSort;
    /**
     * Scroll offset kept across the render in send on the PC page, because render replaces the
     * scroll view and it would otherwise start at the top.
     */
    private int pcScrollY;
    private boolean pendingOnly = true;
    private boolean payapp;
    private int period = 3; // 0 all,1 today,2 week,3 month
    /**
     * Paging cursor for products and deposits taken from the last reply; 0 means there is no
     * further page and hides the more button.
     */
    private long next;
    /**
     * Next site to fetch sales for; empty means the last site has been reached.
     */
    private String nextSite = "";
    private final List<Management.Product> products = new ArrayList<>();
    private final List<Management.Topup> topups = new ArrayList<>();
    private final List<Management.Pc> pcs = new ArrayList<>();
    /**
     * Preformatted sales lines, appended across site pages.
     */
    private final List<String> sales = new ArrayList<>();
    private Management.Result salesResult;
    private Management.Result policy;

    ManagementPanel(Activity activity, LinearLayout host, HubClient hub, int role, Runnable members) {
        this.activity = activity;
        this.host = host;
        this.hub = hub;
        this.role = role;
        this.members = members;
        // Stored values are clamped, so a saved filter of 9 becomes 5 and both values always index
        // the option arrays; the constructor ends by drawing the menu page.
        pcFilter = Math.max(0, Math.min(5, activity.getPreferences(Context.MODE_PRIVATE).getInt("adminPcFilter", 0)));
        pcSort = Math.max(0, Math.min(3, activity.getPreferences(Context.MODE_PRIVATE).getInt("adminPcSort", 0)));
        render();
    }
    /**
     * Converts dp to pixels with the screen density, e.g. 16 at density 2.75 gives 44.
     */
    private int dp(int v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }

    private TextView label(String v, int sp) {
        TextView t = new TextView(activity); t.setText(v); t.setTextSize(sp); t.setTextColor(0xffe8f0f5); t.setPadding(0, dp(6), 0, dp(6)); return t;
    }

    private GradientDrawable background(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(16)); return d;
    }

    private Button button(String value, Runnable click) {
        Button b = new Button(activity); b.setText(value); b.setTextSize(14); b.setAllCaps(false);
        b.setTextColor(0xff7ee4c7);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x447ee4c7), background(0xff203440), null));
        // Enabled state is fixed from busy when the button is built. The click handler checks busy
        // again and also requires hub.canManage, so a button left from an earlier render does
        // nothing.
        b.setMinHeight(dp(48)); b.setEnabled(!busy);
        b.setOnClickListener(v -> { if (!busy && hub.canManage()) click.run(); });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.topMargin = dp(8); b.setLayoutParams(p); return b;
    }

    private LinearLayout card(String title, String detail) {
        LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(16), dp(12), dp(16), dp(16)); c.setBackground(background(0xff17252e));
        // The card adds itself to content before returning, so callers only attach buttons to it.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.topMargin = dp(12); content.addView(c, p);
        TextView t = label(title, 18); t.setTypeface(null, Typeface.BOLD); c.addView(t);
        TextView d = label(detail, 13); d.setTextColor(0xffa8bec8); c.addView(d); return c;
    }

    /**
     * Clears every list and cursor before the first render, so the new page never shows another
     * page's data, then starts the load.
     */
    private void open(int value) { page = value; next = 0; nextSite = ""; products.clear(); topups.clear(); pcs.clear(); sales.clear(); policy = null; salesResult = null; render(); refresh(false); }
    private void send(byte[] frame) {
        if (busy) return;
        // Saving the offset and restoring it through post keeps the PC list in place, because the
        // scroll runs only after the new views are laid out.
        if (page == 4 && scroll != null) pcScrollY = scroll.getScrollY();
        busy = true; render();
        if (page == 4 && scroll != null) scroll.post(() -> scroll.scrollTo(0, pcScrollY));
        // The caption is set after render because render replaces the feedback view.
        feedback.setText("서버에서 처리 중…"); hub.manage(frame);
    }
    private void attempt(Callable<byte[]> frame) {
        // Frame builders can throw on bad input; the message, or a generic hint when there is
        // none, goes to the caption and nothing is sent.
        try { send(frame.call()); } catch (Exception error) { error(error.getMessage() == null ? "입력값을 확인하세요." : error.getMessage()); }
    }
    /**
     * render comes first because it replaces the feedback view that the message must land on.
     */
    void error(String value) { busy = false; render(); feedback.setText(value); }
    void result(Management.Result r) {
        busy = false;
        if (!r.success) { error(r.message); return; }
        // Products and deposits are appended, so a more request extends the list, while the PC
        // list is replaced whole. Any successful type not named here takes the toast branch, which
        // reloads the current page with refresh(false); that call can go ahead because busy was
        // cleared above.
        if (r.type == 23) { products.addAll(r.products); next = r.next; }
        else if (r.type == 27) { topups.addAll(r.topups); next = r.next; }
        else if (r.type == 92) { pcs.clear(); pcs.addAll(r.pcs); }
        else if (r.type == 46) policy = r;
        else if (r.type == 69 || r.type == 523) { salesResult = r; sales.addAll(r.sales); nextSite = r.nextSite; }
        else { Toast.makeText(activity, r.message, Toast.LENGTH_LONG).show(); refresh(false); return; }
        // The offset is read before render replaces the scroll view, then restored once the new
        // content is laid out.
        int keep = scroll == null ? 0 : scroll.getScrollY(); render(); feedback.setText(r.message);
        if (scroll != null) scroll.post(() -> scroll.scrollTo(0, keep));
    }
    private void refresh(boolean more) {
        if (busy) return;
        // A fresh load clears cursors and lists. The PC list is kept because its reply replaces it
        // anyway, so the cards stay visible while reloading.
        if (!more) { next = 0; nextSite = ""; products.clear(); topups.clear(); if (page != 4) pcs.clear(); sales.clear(); }
        // Page 0 sends nothing; pages 1 and 2 pass the numeric cursor and page 3 passes the site
        // cursor.
        if (page == 1) send(Management.products(next));
        else if (page == 2) send(Management.topups(next, pendingOnly));
        else if (page == 3) send(Management.sales(period, payapp, nextSite));
        else if (page == 4) send(Management.pcs());
        else if (page == 5) send(Management.policy(false, false, 0, 0));
    }

    private void render() {
        // Because every call rebuilds the whole panel from the fields, a state change shows only
        // after the next render.
        host.removeAllViews();
        String[] names = {"관리자", "요금제", "무통장입금", "매출 현황", "PC 운영", "지점 운영 정책"};
        TextView title = label(names[page], 26); title.setTypeface(null, Typeface.BOLD); host.addView(title);
        feedback = label(role == 2 ? "마스터 · 기존 PC 관리 권한 적용" : hub.site() + " · 소속 지점 관리", 12);
        feedback.setTextColor(0xff9fb4be); host.addView(feedback);
        if (page != 0) {
            LinearLayout navigation = new LinearLayout(activity);
            // Back only switches to the menu and keeps the loaded lists; reopening a page through
            // open clears them.
            Button back = button("‹ 관리자", () -> { page = 0; render(); }); Button reload = button("새로고침", () -> refresh(false));
            navigation.addView(back, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); navigation.addView(reload, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); host.addView(navigation);
        }
        scroll = new ScrollView(activity); content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dp(20)); scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take the space left under the header.
        host.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        if (page == 0) {
            card("회원관리", "승인 · 이용 차단 · 시간 추가 · 회원 상세").addView(button("회원 관리하기", members));
            card("요금·결제", "요금제와 입금 요청을 관리하고 승인 매출을 확인하세요.").addView(button("요금제 관리", () -> open(1)));
            content.addView(button("무통장입금 승인·거절", () -> open(2)));
            content.addView(button("매출 현황", () -> open(3)));
            card("PC 운영", "등록된 PC의 허용·제외·재부팅·구역 관리").addView(button("PC 운영 관리", () -> open(4)));
            // Only role 3 gets the policy entry.
            if (role == 3) content.addView(button("지점 운영 정책", () -> open(5)));
            return;
        }
        if (page == 1) {
            content.addView(button("＋ 요금제 등록", () -> editProduct(null)));
            for (Management.Product p : products) {
                LinearLayout card = card(p.name + (p.enabled ? " · 판매 중" : " · 판매 중지"), p.site + "\n" + money(p.price) + " · " + p.terms() + "\n" + p.bank);
                // Edit and delete appear only when Management.editable allows this role and the
                // hub's site to change the product's site.
                if (Management.editable(role, hub.site(), p.site)) {
                    card.addView(button("수정", () -> editProduct(p)));
                    // Delete builds its frame inside attempt after confirmation, so a builder
                    // exception is shown in the caption.
                    card.addView(button("삭제", () -> confirm("요금제 삭제", p.name + "\n기존 구매·충전 내역은 유지됩니다.", () -> attempt(() -> Management.delete(p)))));
                }
            }
            // While a load is pending and the list is empty, a loading message replaces the empty
            // message.
            if (products.isEmpty()) content.addView(label(busy ? "요금제를 불러오는 중…" : "등록된 요금제가 없습니다.", 14));
            if (next != 0) content.addView(button("더 보기", () -> refresh(true)));
        }
        if (page == 2) {
            content.addView(button(pendingOnly ? "승인 대기만 표시 · 전체 내역 보기" : "전체 내역 표시 · 승인 대기 보기", () -> { pendingOnly = !pendingOnly; refresh(false); }));
            for (Management.Topup t : topups) {
                // Status 1 reads as pending and 2 as approved; any other value is shown as
                // rejected. The processed-time and note lines appear only when set.
                LinearLayout card = card(t.username + " · " + (t.status == 1 ? "승인 대기" : t.status == 2 ? "승인 완료" : "거절"), "입금자: " + t.depositor + "\n" + t.product.site + " · " + t.product.name + "\n" + money(t.product.price) + " · " + t.product.terms() + "\n요청: " + date(t.created) + (t.decided > 0 ? "\n처리: " + date(t.decided) : "") + (t.note.isEmpty() ? "" : "\n메모: " + t.note));
                // Approve and reject buttons appear only on pending requests that this role may
                // edit.
                if (t.status == 1 && Management.editable(role, hub.site(), t.product.site)) {
                    card.addView(button("입금 확인 후 승인", () -> decide(t, true))); card.addView(button("거절", () -> decide(t, false)));
                }
            }
            if (topups.isEmpty()) content.addView(label(busy ? "입금 요청을 불러오는 중…" : "표시할 입금 요청이 없습니다.", 14));
            if (next != 0) content.addView(button("더 보기", () -> refresh(true)));
        }
        if (page == 3) {
            String[] ranges = {"전체", "오늘", "이번 주", "이번 달"};
            // Picking a range stores its index in period and reloads from the first site.
            content.addView(button("기간: " + ranges[period], () -> new AlertDialog.Builder(activity).setTitle("매출 조회 기간").setItems(ranges, (d, i) -> { period = i; refresh(false); }).show()));
            content.addView(button("온라인 결제: " + (payapp ? "PayApp" : "토스"), () -> { payapp = !payapp; refresh(false); }));
            if (salesResult != null) {
                // The totals card appears only once a sales reply has arrived.
                card("승인 매출", (payapp ? "PayApp" : "토스") + " " + money(salesResult.cardWon) + " · " + salesResult.cardCount + "건\n무통장입금 " + money(salesResult.bankWon) + " · " + salesResult.bankCount + "건\n입금 매출은 두 결제사 화면에서 동일하며 합산하지 않습니다.");
                for (String s : sales) content.addView(label(s, 14));
                // More sites remain while nextSite is non-empty; refresh(true) keeps the lines
                // already shown and asks for the next site.
                if (!nextSite.isEmpty()) content.addView(button("다음 지점 보기", () -> refresh(true)));
            }
        }
        if (page == 4) {
            content.addView(button("상태 · " + PcListOptions.FILTERS[pcFilter], () -> pcOptions(false)));
            content.addView(button("정렬 · " + PcListOptions.SORTS[pcSort], () -> pcOptions(true)));
            // Sorting a copy leaves pcs in reply order, and filtering happens in the loop, so
            // changing filter or sort needs no request.
            List<Management.Pc> shown = new ArrayList<>(pcs);
            Collections.sort(shown, (a, b) -> PcListOptions.compare(pcSort, a.name, a.site, a.zone, a.status, a.occupied, a.excluded, a.id, b.name, b.site, b.zone, b.status, b.occupied, b.excluded, b.id));
            int visible = 0;
            for (Management.Pc pc : shown) {
                if (!PcListOptions.matches(pcFilter, pc.status, pc.excluded, pc.occupied)) continue;
                visible++;
                // The status text checks exclusion first, then offline (status 0), then occupancy.
                LinearLayout card = card(pc.name, (pc.excluded ? "원격 목록에서 제외" : pc.status == 0 ? "오프라인" : pc.occupied ? "사용·예약 중" : "온라인") + "\n" + pc.site + " · " + pc.zone);
                // Occupied PCs get no exclude or reboot action, and offline PCs get neither reboot
                // nor zone change.
                if (!pc.occupied) {
                    // An excluded PC's allow button sends action 1, the exclude button sends 2,
                    // and reboot sends 3.
                    card.addView(button(pc.excluded ? "원격 사용 허용" : "원격 목록에서 제외", () -> confirm("PC 운영 변경", pc.name + "\n" + (pc.excluded ? "원격 사용을 허용합니다." : "원격 연결 목록에서 제외합니다."), () -> send(Management.pc(pc.id, pc.excluded ? 1 : 2)))));
                    if (pc.status != 0) card.addView(button("재부팅", () -> confirm("PC 재부팅", pc.name + "\n15초 뒤 재부팅을 요청합니다. 저장하지 않은 작업을 확인하세요.", () -> send(Management.pc(pc.id, 3)))));
                }
                if (pc.status != 0) card.addView(button("구역 변경", () -> zone(pc)));
            }
            // Shows the filtered count against the full list, e.g. 3 of 10 when a filter hides
            // seven PCs.
            content.addView(label("표시 " + visible + " / 전체 " + pcs.size(), 12));
            if (visible == 0) content.addView(label(busy ? "PC를 불러오는 중…" : "조건에 맞는 PC가 없습니다. 상태 필터를 확인하세요.", 14));
        }
        // Nothing is drawn until the policy reply arrives, because the card reads its fields.
        if (page == 5 && policy != null) {
            card("현재 운영 정책", "첫 접속 차감 " + policy.initial + "분\n최소 점유 " + policy.hold + "분\n회원 연결 종료 후 재부팅 " + (policy.reboot ? "사용" : "사용 안 함") + "\n관리자 연결에는 기존 서버 예외 정책이 적용됩니다.").addView(button("운영 정책 변경", this::editPolicy));
        }
    }

    private void pcOptions(boolean sort) {
        new AlertDialog.Builder(activity).setTitle(sort ? "PC 정렬" : "PC 상태 필터")
            .setSingleChoiceItems(sort ? PcListOptions.SORTS : PcListOptions.FILTERS, sort ? pcSort : pcFilter, (d, i) -> {
                if (sort) pcSort = i; else pcFilter = i;
                // Both values are written on every change, so the stored pair always matches the
                // panel.
                activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("adminPcFilter", pcFilter).putInt("adminPcSort", pcSort).apply();
                // Resets the kept offset and redraws locally; no request is sent.
                pcScrollY = 0;
                d.dismiss(); render();
            }).setNegativeButton("취소", null).show();
    }

    private String money(long won) {
        // Groups thousands with commas, e.g. 15000 becomes "15,000원".
        return String.format(Locale.KOREA, "%,d원", won);
    }

    private String date(long millis) {
        // A new formatter for each call, pinned to Asia/Seoul so times read the same in any device
        // zone; millis 0 gives 1970.01.01 09:00.
        SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.KOREA);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return f.format(new Date(millis));
    }

    private void confirm(String title, String detail, Runnable run) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(detail).setNegativeButton("취소", null)
            .setPositiveButton("확인", (d, i) -> { if (!busy && hub.canManage()) run.run(); }).show();
    }
    private LinearLayout form() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(20), dp(8), dp(20), dp(16)); return l; }
    private EditText field(LinearLayout parent, String hint, String value, boolean number) {
        // A caption TextView is added directly before the EditText; fieldVisible depends on that
        // pairing.
        TextView label = new TextView(activity); label.setText(hint); parent.addView(label);
        EditText e = new EditText(activity); e.setSingleLine(true); e.setText(value); e.setInputType(number ? android.text.InputType.TYPE_CLASS_NUMBER : android.text.InputType.TYPE_CLASS_TEXT); parent.addView(e); return e;
    }
    private void editor(String title, LinearLayout body, Runnable save) {
        ScrollView sv = new ScrollView(activity); sv.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(sv).setNegativeButton("취소", null).setPositiveButton("저장", null).create();
        // Setting the positive listener after show keeps the dialog open when save throws, e.g. a
        // NumberFormatException from an empty number field, and shows the message as a toast. The
        // dialog closes only after save returns, and stays open without action while busy.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try { if (!busy && hub.canManage()) { save.run(); dialog.dismiss(); } }
            catch (Exception error) { Toast.makeText(activity, error.getMessage() == null ? "입력값을 확인하세요." : error.getMessage(), Toast.LENGTH_LONG).show(); }
        }));
        dialog.show();
    }

    private void fieldVisible(LinearLayout parent, EditText editor, boolean visible) {
        int index = parent.indexOfChild(editor);
        editor.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Hides the caption that field placed just before the editor; index 0 has no caption
        // before it.
        if (index > 0) parent.getChildAt(index - 1).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void editProduct(Management.Product value) {
        Management.Product p = new Management.Product();
        // A new object is filled from the form, and only id and revision are copied from the
        // edited product.
        if (value != null) { p.id = value.id; p.revision = value.revision; }
        // An existing product keeps its site; a new one goes to the personal site for role 2 and
        // to the hub's site otherwise.
        p.site = value == null ? (role == 2 ? "__personal__" : hub.site()) : value.site;
        LinearLayout body = form();
        EditText name = field(body, "요금제 이름", value == null ? "" : value.name, false);
        EditText price = field(body, "가격 (원, 1~10,000,000)", value == null ? "" : String.valueOf(value.price), true);
        TextView kindLabel = new TextView(activity); kindLabel.setText("요금제 종류"); body.addView(kindLabel);
        Spinner kind = new Spinner(activity);
        String[] kinds = role == 2 ? new String[]{"개인 PC 이용권"}
            : new String[]{"시간 충전", "동시접속 월정액", "전용 PC 월정액"};
        kind.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, kinds));
        // For other roles kind 3 clamps to the last entry, 2; role 2 always starts at its single
        // entry.
        kind.setSelection(value == null || role == 2 ? 0 : Math.min(2, value.kind)); body.addView(kind);
        EditText minutes = field(body, "시간 충전: 지급 시간 (분)", value == null ? "60" : String.valueOf(value.minutes), true);
        EditText seats = field(body, "월정액·개인 PC: 대수 (1~1,000)", value == null ? "1" : String.valueOf(value.seats), true);
        EditText days = field(body, "월정액·개인 PC: 기간 (1~366일)", value == null ? "30" : String.valueOf(value.days), true);
        EditText bank = field(body, "무통장입금 안내 (은행·계좌·예금주)", value == null ? "" : value.bank, false);
        CheckBox enabled = new CheckBox(activity); enabled.setText("판매 중"); enabled.setChecked(value == null || value.enabled); body.addView(enabled);
        kind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Time credit uses minutes; flat-rate kinds use seats and days.
                boolean credit = role != 2 && position == 0;
                fieldVisible(body, minutes, credit); fieldVisible(body, seats, !credit); fieldVisible(body, days, !credit);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        editor(value == null ? "요금제 등록" : "요금제 수정", body, () -> {
            // Role 2 always saves kind 3 whatever the spinner shows. An empty or non-numeric field
            // throws here, and the editor keeps the dialog open.
            p.name = name.getText().toString().trim(); p.price = Long.parseLong(price.getText().toString()); p.kind = role == 2 ? 3 : kind.getSelectedItemPosition();
            // Kind 0 keeps minutes and zeroes seats and days, while other kinds do the opposite,
            // so values from hidden fields are never saved.
            p.minutes = p.kind == 0 ? Long.parseLong(minutes.getText().toString()) : 0;
            p.seats = p.kind == 0 ? 0 : Integer.parseInt(seats.getText().toString());
            p.days = p.kind == 0 ? 0 : Integer.parseInt(days.getText().toString());
            p.bank = bank.getText().toString().trim(); p.enabled = enabled.isChecked();
            // The frame is built before confirmation, so builder errors stay in the editor, and
            // sending waits for the second confirmation.
            byte[] frame = Management.save(p);
            confirm("요금제 저장", p.name + "\n" + money(p.price) + " · " + p.terms() + "\n기존 구매 조건은 유지됩니다.", () -> send(frame));
        });
    }

    private void decide(Management.Topup t, boolean approve) {
        LinearLayout body = form(); EditText note = field(body, "처리 메모 (선택)", "", false);
        TextView summary = new TextView(activity); summary.setText(t.username + " / 입금자 " + t.depositor + "\n" + money(t.product.price) + " · " + t.product.terms() + "\n" + (approve ? "실제 입금을 확인한 뒤 승인하세요. 승인 시 이용권이 지급됩니다." : "이 요청을 거절하며 이용권은 지급하지 않습니다.")); body.addView(summary);
        editor(approve ? "입금 승인" : "입금 거절", body, () -> {
            // The note may be empty; it is passed as typed.
            byte[] frame = Management.decide(t.id, approve, note.getText().toString());
            confirm(approve ? "입금 승인 확인" : "입금 거절 확인", t.username + " · " + t.depositor + " · " + money(t.product.price), () -> send(frame));
        });
    }

    private void zone(Management.Pc pc) {
        LinearLayout body = form(); EditText value = field(body, "구역 이름", pc.zone, false);
        // A zone change is sent straight from the editor, with no confirmation step.
        editor(pc.name + " · 구역 변경", body, () -> send(Management.zone(pc.id, value.getText().toString())));
    }

    private void editPolicy() {
        LinearLayout body = form();
        EditText initial = field(body, "첫 접속 차감 (0~1,440분)", String.valueOf(policy.initial), true);
        EditText hold = field(body, "최소 점유 (0~1,440분)", String.valueOf(policy.hold), true);
        CheckBox reboot = new CheckBox(activity); reboot.setText("회원 연결 종료 후 PC 재부팅"); reboot.setChecked(policy.reboot); body.addView(reboot);
        editor("지점 운영 정책", body, () -> {
            int first = Integer.parseInt(initial.getText().toString()), occupied = Integer.parseInt(hold.getText().toString());
            // Passes true with the entered values, whereas the page 5 load in refresh passes false
            // and zeros.
            byte[] frame = Management.policy(true, reboot.isChecked(), first, occupied);
            confirm("지점 정책 저장", hub.site() + "\n첫 차감 " + first + "분 · 최소 점유 " + occupied + "분\n종료 후 재부팅 " + (reboot.isChecked() ? "사용" : "사용 안 함"), () -> send(frame));
        });
    }
}
