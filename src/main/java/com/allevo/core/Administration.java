/*
 * Builds administrator request packets and decodes the member list reply. Each builder first
 * checks the caller's role with authorize, then validates the target username with target, starts
 * a buffer from Wire.hub and writes fixed-width strings with Wire.text before returning the
 * backing array. parseList accepts reply type 15 or the extended type 90 and checks that the whole
 * payload length matches the counts. It then decodes each member record at fixed offsets.
 */
package com.allevo.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Administration {
    private Administration() {}

    /**
     * Only roles 2 and 3 pass; every other value, including 0 and 1, is refused.
     */
    public static boolean allowed(int role) { return role == 2 || role == 3; }

    private static void authorize(int role) {
        if (!allowed(role)) throw new SecurityException("관리자 권한이 필요합니다.");
    }

    /**
     * A username of 48 characters is rejected, so accepted names are 3 to 47 characters, below the
     * 48 passed to Wire.text, and contain no NUL.
     */
    private static void target(String username) {
        if (username == null || username.length() < 3 || username.length() >= 48 || username.indexOf('\0') >= 0)
            throw new IllegalArgumentException("회원 식별자가 올바르지 않습니다.");
    }

    public static byte[] listRequest(int role) {
        authorize(role);
        return Wire.hub(14, 16).putShort((short) 0).putShort((short) 1).array();
    }

    public static byte[] rename(int role, String username, String replacement) {
        authorize(role); target(username);
        // Requiring equality with trim() rejects any leading or trailing character at or below
        // U+0020.
        if (replacement == null || replacement.length() < 3 || replacement.length() >= 48 ||
                !replacement.equals(replacement.trim()))
            throw new IllegalArgumentException("아이디는 공백 없이 3~47자로 입력하세요.");
        // The loop also rejects interior spaces and control characters, and Unicode whitespace
        // above 0x20 such as U+3000.
        for (char value : replacement.toCharArray()) {
            // 제어 문자와 공백 문자는 아이디에 허용하지 않습니다.
            if (value < 0x21 || Character.isWhitespace(value))
                throw new IllegalArgumentException("아이디에 공백을 사용할 수 없습니다.");
        }
        ByteBuffer out = Wire.hub(103, 204); Wire.text(out, username, 48);
        Wire.text(out, replacement, 48); return out.array();
    }

    public static byte[] addTime(int role, String username, long minutes) {
        authorize(role); target(username);
        // 5,256,000 minutes is 3,650 days, which converts to at most 315,360,000 seconds, so
        // multiplyExact cannot overflow for accepted input.
        if (minutes < 1 || minutes > 5_256_000) throw new IllegalArgumentException("추가 시간은 1~5,256,000분으로 입력하세요.");
        ByteBuffer out = Wire.hub(16, 116); Wire.text(out, username, 48);
        return out.putLong(Math.multiplyExact(minutes, 60L)).array();
    }

    public static byte[] accountAction(int role, String username, int action) {
        authorize(role); target(username);
        // Only actions 1 and 2 are encoded, each followed by a zero short.
        if (action != 1 && action != 2)
            throw new IllegalArgumentException("지원하지 않는 회원관리 작업입니다.");
        ByteBuffer out = Wire.hub(18, 112); Wire.text(out, username, 48);
        return out.putShort((short) action).putShort((short) 0).array();
    }

    /**
     * Text fields sit at offsets 0, 96, 192, 320 and 448 within a record and numbers from 512.
     * adminAdded exists only in 560-byte extended records and is -1 in 552-byte ones.
     */
    public static final class Member {
        public final String key, username, site, name, phone;
        public final long balance, used, deducted, charged, adminAdded;
        public final int active, role, approval;
        Member(byte[] p, int offset, boolean extended) {
            ByteBuffer data = Wire.wrap(p); key = Wire.text(p, offset, 48);
            username = Wire.text(p, offset + 96, 48);
            site = Wire.text(p, offset + 192, 64);
            name = Wire.text(p, offset + 320, 64);
            phone = Wire.text(p, offset + 448, 32);
            balance = data.getLong(offset + 512); active = data.getInt(offset + 520);
            role = Short.toUnsignedInt(data.getShort(offset + 524));
            approval = Short.toUnsignedInt(data.getShort(offset + 526));
            used = data.getLong(offset + 528); deducted = data.getLong(offset + 536);
            charged = data.getLong(offset + 544); adminAdded = extended ? data.getLong(offset + 552) : -1;
        }
        /**
         * Falls back to the username when the record's key is empty.
         */
        public String target() { return key.isEmpty() ? username : key; }
        public String approvalText() {
            // Approval 1 is pending and 2 is approved; any other value is shown as blocked.
            return approval == 1 ? "승인 대기" : approval == 2 ? "승인" : "이용 차단";
        }
    }

    public static List<Member> parseList(byte[] payload) throws IOException {
        int type = Wire.hubType(payload);
        boolean extended = type == 90;
        // At least 20 bytes are required before the counts at offsets 12 and 16 are read.
        if ((type != 15 && !extended) || payload.length < 20)
            throw new IOException("Invalid member list");
        ByteBuffer data = Wire.wrap(payload); int members = data.getInt(12), archived = data.getInt(16);
        int recordBytes = extended ? 560 : 552;
        // Lengths are computed in long to avoid int overflow. For example, 2 extended members plus
        // 1 archived entry need 20 + 1120 + 272 = 1412 bytes. Archived entries are counted but not
        // decoded.
        if (members < 0 || archived < 0 || members > 474 || archived > 963 ||
                20L + (long) members * recordBytes + (long) archived * 272 != payload.length)
            throw new IOException("Invalid member list length");
        ArrayList<Member> result = new ArrayList<>();
        for (int i = 0; i < members; i++) result.add(new Member(payload, 20 + i * recordBytes, extended));
        return Collections.unmodifiableList(result);
    }
}
