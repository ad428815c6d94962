/*
 * Builds the binary frames for administrator requests, checks a caller's role and site before a
 * request goes out, and decodes the matching responses into a Result. A caller first runs
 * authorize on a built frame, sends it, then passes the reply to parse with the same role and
 * allowed site. Both steps reject the call through Administration.allowed, and parse checks every
 * site found in a reply with scope. Role 2 may see every site, while other roles see only their
 * own. Product is the shared 652-byte record that save writes and list, save and top-up replies
 * read back.
 */
package com.allevo.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/** Administrator-management rules, request builders and response parsers. */
public final class Management {
    private Management() {}

    /**
     * Role 2 may only edit products whose site is the literal "__personal__", and role 3 only
     * those of its own allowed site. Both checks ignore case, and every other role gets false.
     */
    public static boolean editable(int role, String allowedSite, String site) {
        if (role == 2) return "__personal__".equalsIgnoreCase(site);
        if (role == 3) return allowedSite.equalsIgnoreCase(site);
        return false;
    }

    /** Maps a management request type to its response type. */
    public static int response(int request) {
        // Each request type pairs with one response type. parse accepts exactly these response
        // types, with the two sales types 69 and 523 sharing one decoder.
        switch (request) {
            case 22: return 23;
            case 24: return 25;
            case 26: return 27;
            case 30: return 31;
            case 43: return 44;
            case 45: return 46;
            case 63: return 64;
            case 68: return 69;
            case 91: return 92;
            case 93: return 94;
            case 522: return 523;
            default: throw new IllegalArgumentException("지원하지 않는 관리 요청");
        }
    }

    public static boolean mutation(byte[] frame) {
        // The request type is the unsigned 16-bit value at offset 6. Type 45 counts as a change
        // only when its 16-bit field at offset 20 equals 2.
        int type = Wire.wrap(frame).getShort(6) & 0xffff;
        return type == 24 || type == 30 || type == 43 || type == 63 || type == 93
                || (type == 45 && Wire.wrap(frame).getShort(20) == 2);
    }

    public static void authorize(int role, String allowedSite, byte[] frame) {
        // The order matters: the role check runs first, then the type check, then the per-type
        // rules, so an unknown type is rejected before any field of it is read.
        if (!Administration.allowed(role)) throw new SecurityException("관리자 권한이 필요합니다.");
        int request = Wire.wrap(frame).getShort(6) & 0xffff;
        // The mapped value is discarded; the call is here only because response throws
        // IllegalArgumentException for any type without a mapping.
        response(request);
        if (request == 45 && role != 3) {
            throw new SecurityException("지점 운영 정책은 지점 관리자만 변경할 수 있습니다.");
        }
        // The product's site is decoded from offset 36 of the outgoing frame, so a save for
        // another site is refused before it is sent.
        if (request == 24 && !editable(role, allowedSite, new Product(frame, 36).site)) {
            throw new SecurityException("자기 지점의 요금제만 수정할 수 있습니다.");
        }
    }

    public static byte[] products(long request) {
        // The request id follows a zeroed long.
        return Wire.hub(22, 156).putLong(0).putLong(request).array();
    }

    public static byte[] topups(long request, boolean filter) {
        // The filter flag is sent as 1 or 0 and is followed by a zero pad short.
        return Wire.hub(26, 32).putLong(0).putLong(request).putShort((short) (filter ? 1 : 0)).putShort((short) 0).array();
    }

    public static byte[] decide(long id, boolean approved, String note) {
        // Ids must be positive. The decision is encoded as 2 for approved and 3 for rejected, and
        // the note goes into a 128-wide text field.
        if (id <= 0) throw new IllegalArgumentException("입금 요청을 선택하세요.");
        ByteBuffer out = Wire.hub(30, 288).putLong(0).putLong(id)
                .putShort((short) (approved ? 2 : 3)).putShort((short) 0);
        Wire.text(out, note, 128);
        return out.array();
    }

    public static byte[] save(Product product) {
        // Each save gets 16 fresh random bytes, placed between the zeroed long and the product
        // record.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        // product.bytes validates the record and throws IllegalArgumentException on bad fields, so
        // no frame is produced for an invalid product.
        return Wire.hub(24, 688).putLong(0).put(nonce).put(product.bytes()).array();
    }

    public static byte[] delete(Product product) {
        // Only a stored product can be deleted: both id and revision must be positive, and the
        // revision is sent with the id.
        if (product.id <= 0 || product.revision <= 0) throw new IllegalArgumentException("저장된 요금제를 선택하세요.");
        return Wire.hub(63, 32).putLong(0).putLong(product.id).putInt(product.revision).array();
    }

    public static byte[] sales(int range, boolean all, String site) {
        // The range must be 0 to 3. Setting all switches the request type from 68 to 522 with the
        // same layout, and the site fills a 64-wide text field.
        if (range < 0 || range > 3) throw new IllegalArgumentException("조회 기간을 확인하세요.");
        ByteBuffer out = Wire.hub(all ? 522 : 68, 152).putLong(0)
                .putShort((short) range).putShort((short) 0);
        Wire.text(out, site, 64);
        return out.array();
    }

    public static byte[] pcs() {
        return Wire.hub(91, 20).putLong(0).array();
    }

    public static byte[] pc(long pc, int action) {
        // The PC id only has to be non-zero, and the action must be 1, 2 or 3; a zero int pads the
        // frame.
        if (pc == 0 || action < 1 || action > 3) {
            throw new IllegalArgumentException("PC 작업을 확인하세요.");
        }
        return Wire.hub(93, 36).putLong(0)
                .putLong(pc).putInt(action).putInt(0).array();
    }

    public static byte[] zone(long product, String zone) {
        // The zone is trimmed both for the emptiness check and for the value written, so
        // surrounding spaces never reach the frame.
        if (product == 0 || zone.trim().isEmpty()) throw new IllegalArgumentException("구역을 입력하세요.");
        ByteBuffer out = Wire.hub(43, 156).putLong(0).putLong(product);
        Wire.text(out, zone.trim(), 64);
        return out.array();
    }

    public static byte[] policy(boolean adultExcluded, boolean reset, int idle, int confirm) {
        // Both times are minutes from 0 to 1440 inclusive. The adult flag is encoded as 2 or 1,
        // not 1 or 0, and the reset flag as 1 or 0.
        if (idle < 0 || idle > 1440 || confirm < 0 || confirm > 1440) {
            throw new IllegalArgumentException("시간은 0~1,440분으로 입력하세요.");
        }
        return Wire.hub(45, 32).putLong(0)
                .putShort((short) (adultExcluded ? 2 : 1)).putShort((short) (reset ? 1 : 0))
                .putInt(idle).putInt(confirm).array();
    }

    private static void size(byte[] frame, int size) throws IOException {
        // Lengths must match exactly, so trailing bytes are rejected as firmly as truncation.
        if (frame.length != size) throw new IOException("Invalid management response length");
    }

    private static void scope(int role, String allowedSite, String site) throws IOException {
        // The check throws instead of filtering, so a single foreign row makes the whole parse
        // fail and no partial Result is returned.
        if (role != 2 && !allowedSite.equalsIgnoreCase(site)) {
            throw new IOException("다른 지점의 관리 응답을 차단했습니다.");
        }
    }

    public static Result parse(byte[] frame, int role, String allowedSite) throws IOException {
        if (!Administration.allowed(role)) throw new IOException("관리자 권한이 없습니다.");
        Result result = new Result();
        result.type = Wire.hubType(frame);
        if (frame.length < 24) throw new IOException("Truncated management response");
        ByteBuffer data = Wire.wrap(frame);
        // The request id at 12 and the success short at 20 are common defaults; several cases
        // below read success again from their own offsets.
        result.request = data.getLong(12);
        result.success = data.getShort(20) == 1;
        switch (result.type) {
            case 23:
            case 27: {
                // A list frame is a 292-byte header plus count rows of 652 bytes for products or
                // 1160 for top-ups, with count from 0 to 64. For example, 3 products make 292 + 3
                // × 652 = 2248 bytes.
                if (frame.length < 292) throw new IOException("Truncated list");
                int count = data.getInt(28);
                boolean product = result.type == 23;
                int expected = product ? 652 : 1160;
                if (count < 0 || count > 64) throw new IOException("Invalid count");
                size(frame, 292 + count * expected);
                // This reply holds a long at offset 20, overlapping the default success field, so
                // success is taken from offset 32 instead.
                result.next = data.getLong(20);
                result.success = data.getShort(32) == 1;
                result.message = Wire.text(frame, 36, 128);
                for (int i = 0; i < count; i++) {
                    int offset = 292 + i * expected;
                    if (product) {
                        Product row = new Product(frame, offset);
                        scope(role, allowedSite, row.site);
                        result.products.add(row);
                    } else {
                        Topup row = new Topup(frame, offset);
                        scope(role, allowedSite, row.product.site);
                        // Only top-up statuses 1 to 3 are accepted.
                        if (row.status < 1 || row.status > 3) throw new IOException("Invalid topup status");
                        result.topups.add(row);
                    }
                }
                break;
            }
            case 25:
                // The saved product occupies 652 bytes from offset 24, so the message starts right
                // after it at 676.
                size(frame, 932);
                result.message = Wire.text(frame, 676, 128);
                if (result.success) {
                    Product saved = new Product(frame, 24);
                    // The product is decoded and scope-checked only on success, so a failed save
                    // adds nothing to products.
                    scope(role, allowedSite, saved.site);
                    result.products.add(saved);
                }
                break;
            case 31:
                size(frame, 288);
                result.target = data.getLong(24);
                result.message = Wire.text(frame, 32, 128);
                break;
            case 44:
                size(frame, 416);
                result.target = data.getLong(20);
                // This reply reports success at offset 28, replacing the default.
                result.success = data.getShort(28) == 1;
                result.message = Wire.text(frame, 160, 128);
                break;
            case 46:
                size(frame, 416);
                result.reboot = data.getShort(22) == 1;
                result.initial = data.getInt(24);
                result.hold = data.getInt(28);
                result.site = Wire.text(frame, 32, 64);
                result.message = Wire.text(frame, 160, 128);
                // The site is scope-checked only on success, so a failure reply with another site
                // still parses.
                if (result.success) scope(role, allowedSite, result.site);
                break;
            case 64:
                size(frame, 280);
                result.message = Wire.text(frame, 24, 128);
                break;
            case 69:
            case 523: {
                // The frame is 460 bytes plus 160 per site row, with count from 0 to 128; for
                // example, 2 rows make 780 bytes.
                if (frame.length < 460) throw new IOException("Truncated sales");
                int count = data.getInt(24);
                if (count < 0 || count > 128) throw new IOException("Invalid sales count");
                size(frame, 460 + count * 160);
                result.cardWon = data.getLong(44);
                result.bankWon = data.getLong(52);
                result.cardCount = data.getLong(60);
                result.bankCount = data.getLong(68);
                result.nextSite = Wire.text(frame, 76, 64);
                result.message = Wire.text(frame, 204, 128);
                for (int i = 0; i < count; i++) {
                    int offset = 460 + i * 160;
                    String site = Wire.text(frame, offset, 64);
                    scope(role, allowedSite, site);
                    // Each row becomes display text from its site, the online amount at +128 and
                    // the deposit amount at +136.
                    result.sales.add(site + " · 온라인 " + data.getLong(offset + 128)
                            + "원 / 입금 " + data.getLong(offset + 136) + "원");
                }
                break;
            }
            case 92:
                if (frame.length < 284) throw new IOException("Truncated PC list");
                int count = data.getInt(24);
                // The frame is 284 bytes plus 408 per PC, with up to 641 rows; here success is a
                // 32-bit int at 20 that must equal 1.
                if (count < 0 || count > 641) throw new IOException("Invalid PC count");
                size(frame, 284 + count * 408);
                result.success = data.getInt(20) == 1;
                result.message = Wire.text(frame, 28, 128);
                for (int i = 0; i < count; i++) {
                    Pc pc = new Pc(frame, 284 + i * 408);
                    scope(role, allowedSite, pc.site);
                    result.pcs.add(pc);
                }
                break;
            case 94:
                size(frame, 356);
                result.target = data.getLong(20);
                result.success = data.getInt(28) == 1;
                // This reply carries a 160-wide message field at 36.
                result.message = Wire.text(frame, 36, 160);
                break;
            default:
                throw new IOException("Unexpected management response");
        }
        return result;
    }

    /**
     * Fields that a response type does not fill keep their defaults: zero, false, empty strings
     * and empty lists.
     */
    public static final class Result {
        public int type;
        public long request;
        public long target;
        public long next;
        public boolean success;
        public long cardWon;
        public long bankWon;
        public long cardCount;
        public long bankCount;
        public String message = "";
        public String site = "";
        public String nextSite = "";
        public final List<Product> products = new ArrayList<>();
        public final List<Topup> topups = new ArrayList<>();
        public final List<String> sales = new ArrayList<>();
        public final List<Pc> pcs = new ArrayList<>();
        public boolean reboot;
        public int initial;
        public int hold;
    }

    /**
     * A top-up row is 1160 bytes, and its embedded product starts at +508, so the product's 652
     * bytes end exactly at the row's end.
     */
    public static final class Topup {
        public final long id;
        public final long created;
        public final long decided;
        public final int status;
        public final String username;
        public final String depositor;
        public final String note;
        public final Product product;

        Topup(byte[] frame, int offset) {
            ByteBuffer data = Wire.wrap(frame);
            id = data.getLong(offset);
            created = data.getLong(offset + 8);
            decided = data.getLong(offset + 16);
            status = Short.toUnsignedInt(data.getShort(offset + 24));
            username = Wire.text(frame, offset + 28, 48);
            depositor = Wire.text(frame, offset + 124, 64);
            note = Wire.text(frame, offset + 252, 128);
            product = new Product(frame, offset + 508);
        }
    }

    /**
     * A PC row is 408 bytes. The status is read unsigned, and the excluded and occupied ints at
     * 400 and 404 count as true for any non-zero value.
     */
    public static final class Pc {
        public final long id;
        public final int status;
        public final String name;
        public final String site;
        public final String zone;
        public final boolean excluded;
        public final boolean occupied;

        Pc(byte[] frame, int offset) {
            ByteBuffer data = Wire.wrap(frame);
            id = data.getLong(offset);
            status = Short.toUnsignedInt(data.getShort(offset + 8));
            name = Wire.text(frame, offset + 16, 64);
            site = Wire.text(frame, offset + 144, 64);
            zone = Wire.text(frame, offset + 272, 64);
            excluded = data.getInt(offset + 400) != 0;
            occupied = data.getInt(offset + 404) != 0;
        }
    }

    /**
     * The 652-byte record layout is shared by the decoding constructor and bytes(). enabled
     * defaults to true, but a decoded record is enabled only when its short equals 1.
     */
    public static final class Product {
        public long id;
        public int revision;
        public boolean enabled = true;
        public long price;
        public long minutes;
        public String site = "";
        public String name = "";
        public String bank = "";
        public int kind;
        public int seats;
        public int days;

        public Product() {}

        public Product(byte[] frame, int offset) {
            ByteBuffer data = Wire.wrap(frame);
            id = data.getLong(offset);
            revision = data.getInt(offset + 8);
            enabled = data.getShort(offset + 12) == 1;
            price = data.getLong(offset + 16);
            minutes = data.getLong(offset + 24);
            site = Wire.text(frame, offset + 32, 64);
            name = Wire.text(frame, offset + 160, 80);
            bank = Wire.text(frame, offset + 320, 160);
            kind = data.getInt(offset + 640);
            seats = data.getInt(offset + 644);
            days = data.getInt(offset + 648);
        }

        /**
         * Kind 0 shows minutes, and any other kind shows seats and days.
         */
        public String terms() {
            return kind == 0 ? minutes + "분" : seats + "대 · " + days + "일";
        }

        /**
         * Id and revision are both zero for a new record or both positive for a stored one. The
         * price must be 1 to 10,000,000 and the minutes at most 525,600. Kind 0 needs non-zero
         * minutes with no seats or days, and other kinds need zero minutes, 1 to 1000 seats and 1
         * to 366 days.
         */
        byte[] bytes() {
            // Kind 0 is time-based; other kinds use seats and days instead of minutes.
            boolean invalid = id < 0 || id == 0 != (revision == 0) || revision < 0
                    || name.trim().isEmpty() || site.isEmpty() || price < 1 || price > 10_000_000
                    || kind < 0 || kind > 3 || minutes < 0 || minutes > 525_600
                    || (kind == 0 && (minutes == 0 || seats != 0 || days != 0))
                    || (kind != 0 && (minutes != 0 || seats < 1 || seats > 1000 || days < 1 || days > 366));
            if (invalid) throw new IllegalArgumentException("요금제 이름·금액·시간·대수·기간을 확인하세요.");
            // The write order must stay in step with the offsets the constructor reads: site at
            // 32, name at 160, bank at 320, and kind, seats and days at 640, 644 and 648.
            ByteBuffer out = Wire.buffer(652).putLong(id).putInt(revision)
                    .putShort((short) (enabled ? 1 : 0)).putShort((short) 0).putLong(price).putLong(minutes);
            Wire.text(out, site, 64);
            Wire.text(out, name, 80);
            Wire.text(out, bank, 160);
            return out.putInt(kind).putInt(seats).putInt(days).array();
        }
    }
}
