package com.allevo.core;

import com.allevo.stubs.Stubs;

import org.junit.Test;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import static org.junit.Assert.*;

/** Management and administration requests, their authorisation, parsing and HubClient's matching. */
public class ManagementRulesTest {
    private static Management.Product product(String site) {
        Management.Product p = new Management.Product();
        p.site = site; p.name = "1시간"; p.price = 1000; p.minutes = 60;
        return p;
    }

    @Test public void requestsHaveTheirSizesAndRulesAndAuthorizeByRoleAndSite() {
        ByteBuffer products = Wire.wrap(Management.products(5));
        assertEquals(156, products.capacity());
        assertEquals(5, products.getLong(20));
        assertEquals(1, Wire.wrap(Management.topups(0, true)).getShort(28));
        assertEquals(3, Wire.wrap(Management.decide(4, false, "메모")).getShort(28));
        assertThrows(IllegalArgumentException.class, () -> Management.decide(0, true, ""));
        assertEquals(522, Wire.wrap(Management.sales(0, true, "")).getShort(6));
        assertEquals(152, Management.sales(3, false, "gangnam").length);
        assertThrows(IllegalArgumentException.class, () -> Management.sales(4, false, ""));
        assertThrows(IllegalArgumentException.class, () -> Management.pc(0, 1));
        assertThrows(IllegalArgumentException.class, () -> Management.pc(5, 4));
        assertEquals("C", Wire.text(Management.zone(5, "  C "), 28, 64));
        assertThrows(IllegalArgumentException.class, () -> Management.zone(5, "  "));
        assertThrows(IllegalArgumentException.class, () -> Management.policy(true, false, 1441, 0));
        assertEquals(688, Management.save(product("gangnam")).length);
        Management.Product bad = product("gangnam");
        bad.seats = 1;
        assertThrows(IllegalArgumentException.class, () -> Management.save(bad));
        bad.seats = 0; bad.id = 3;
        assertThrows(IllegalArgumentException.class, () -> Management.save(bad));
        assertThrows(IllegalArgumentException.class, () -> Management.delete(product("gangnam")));
        assertTrue(Management.editable(3, "GangNam", "gangnam") && !Management.editable(3, "gangnam", "hongdae"));
        assertTrue(Management.editable(2, "", "__PERSONAL__") && !Management.editable(2, "", "gangnam") && !Management.editable(1, "a", "a"));
        assertTrue(Management.mutation(Management.policy(true, false, 1, 1)) && !Management.mutation(Management.policy(false, false, 0, 0)));
        assertThrows(SecurityException.class, () -> Management.authorize(1, "gangnam", Management.pcs()));
        assertThrows(SecurityException.class, () -> Management.authorize(2, "", Management.policy(false, false, 0, 0)));
        assertThrows(SecurityException.class, () -> Management.authorize(3, "gangnam", Management.save(product("hongdae"))));
        Management.authorize(3, "gangnam", Management.save(product("gangnam")));
        Management.authorize(2, "", Management.save(product("__personal__")));
        assertThrows(IllegalArgumentException.class, () -> Management.authorize(3, "gangnam", Wire.hub(99, 20).array()));
        assertEquals(94, Management.response(93));
    }

    private static ByteBuffer response(int type, int size) { return Wire.hub(type, size).putLong(12, 8); }

    private static IOException refused(ByteBuffer frame, int role) {
        return assertThrows(IOException.class, () -> Management.parse(frame.array(), role, "gangnam"));
    }

    @Test public void responsesAreParsedByTypeWithExactSizesAndBranchScope() throws Exception {
        ByteBuffer list = response(23, 292 + 652).putLong(20, 3).putInt(28, 1).putShort(32, (short) 1);
        list.position(292);
        list.put(product("GANGNAM").bytes());
        Management.Result result = Management.parse(list.array(), 3, "gangnam");
        assertTrue(result.success);
        assertEquals(3, result.next);
        assertEquals(8, result.request);
        assertEquals("GANGNAM", result.products.get(0).site);
        list.position(292);
        list.put(product("hongdae").bytes());
        assertEquals("다른 지점의 관리 응답을 차단했습니다.", refused(list, 3).getMessage());
        assertEquals(1, Management.parse(list.array(), 2, "").products.size());
        refused(response(23, 292 + 651).putInt(28, 1), 3);
        refused(response(23, 292).putInt(28, 65), 3);
        refused(list, 1);
        ByteBuffer topups = response(27, 292 + 1160).putInt(28, 1).putShort(292 + 24, (short) 4);
        topups.position(292 + 508);
        topups.put(product("gangnam").bytes());
        assertEquals("Invalid topup status", refused(topups, 3).getMessage());
        ByteBuffer saved = response(25, 932);
        saved.position(24);
        saved.put(product("hongdae").bytes());
        assertTrue(Management.parse(saved.array(), 3, "gangnam").products.isEmpty());
        refused(saved.putShort(20, (short) 1), 3);
        Management.Result zone = Management.parse(response(44, 416).putLong(20, 77).putShort(28, (short) 1).array(), 3, "gangnam");
        assertTrue(zone.success);
        assertEquals(77, zone.target);
        ByteBuffer policy = response(46, 416).putInt(24, 10);
        policy.position(32);
        Wire.text(policy, "hongdae", 64);
        assertEquals(10, Management.parse(policy.array(), 3, "gangnam").initial);
        refused(policy.putShort(20, (short) 1), 3);
        ByteBuffer sales = response(69, 460 + 160).putInt(24, 1).putLong(460 + 128, 100).putLong(460 + 136, 200);
        sales.position(460);
        Wire.text(sales, "gangnam", 64);
        assertEquals("gangnam · 온라인 100원 / 입금 200원", Management.parse(sales.array(), 3, "gangnam").sales.get(0));
        refused(response(69, 460).putInt(24, 129), 3);
        ByteBuffer pcs = response(92, 284 + 408).putInt(20, 1).putInt(24, 1).putInt(284 + 400, 7);
        pcs.position(284 + 144);
        Wire.text(pcs, "gangnam", 64);
        Management.Result listed = Management.parse(pcs.array(), 3, "gangnam");
        assertTrue(listed.success && listed.pcs.get(0).excluded && !listed.pcs.get(0).occupied);
        assertTrue(Management.parse(response(94, 356).putLong(20, 5).putInt(28, 1).array(), 3, "gangnam").success);
        refused(response(94, 355), 3);
        refused(response(99, 300), 3);
    }

    private static byte[] members(int type, int record, String... sites) {
        ByteBuffer list = Wire.hub(type, 20 + sites.length * record + 272).putInt(sites.length).putInt(1);
        for (int i = 0; i < sites.length; i++) {
            list.position(20 + i * record + 96);
            Wire.text(list, "user" + i, 48);
            list.position(20 + i * record + 192);
            Wire.text(list, sites[i], 64);
            list.putShort(20 + i * record + 526, (short) (i + 1));
        }
        return list.array();
    }

    @Test public void administrationBuildsCheckedRequestsAndParsesExactLists() throws Exception {
        assertThrows(SecurityException.class, () -> Administration.listRequest(1));
        assertEquals(16, Administration.listRequest(3).length);
        assertEquals(1800, Wire.wrap(Administration.addTime(2, "member1", 30)).getLong(108));
        assertThrows(IllegalArgumentException.class, () -> Administration.addTime(3, "member1", 0));
        assertThrows(IllegalArgumentException.class, () -> Administration.addTime(3, "member1", 5_256_001));
        assertThrows(IllegalArgumentException.class, () -> Administration.addTime(3, "ab", 1));
        assertThrows(IllegalArgumentException.class, () -> Administration.accountAction(3, "member1", 3));
        assertEquals(2, Wire.wrap(Administration.accountAction(3, "member1", 2)).getShort(108));
        assertEquals("new-id", Wire.text(Administration.rename(3, "member1", "new-id"), 108, 48));
        for (String bad : new String[] {"ab", "new id", "new\u3000id", "new\u0001id"}) {
            assertThrows(IllegalArgumentException.class, () -> Administration.rename(3, "member1", bad));
        }
        List<Administration.Member> parsed = Administration.parseList(members(90, 560, "gangnam", "hongdae"));
        assertEquals("user0", parsed.get(0).target());
        assertEquals("승인 대기", parsed.get(0).approvalText());
        assertEquals("승인", parsed.get(1).approvalText());
        assertEquals(0, parsed.get(1).adminAdded);
        assertEquals(-1, Administration.parseList(members(15, 552, "gangnam")).get(0).adminAdded);
        byte[] extra = members(15, 560, "gangnam");
        assertThrows(IOException.class, () -> Administration.parseList(extra));
        assertThrows(IOException.class, () -> Administration.parseList(Wire.hub(16, 20).array()));
    }

    @Test public void hubClientMatchesManagementAndMemberResultsToItsOwnRequests() throws Exception {
        HubLink member = HubLink.login("member1", "pass1234");
        member.hub.manage(Management.pcs());
        assertEquals("error 관리자 로그인 상태를 확인하세요.", member.text("error"));
        member.hub.logout();
        HubLink link = HubLink.login("admin1", "admin1234");
        HubClient hub = link.hub;
        hub.manage(Management.decide(1, false, ""));
        assertEquals("error 승인 대기 목록에서 관리 가능한 입금 요청을 선택하세요.", link.text("error"));
        hub.manage(Management.pc(101, 3));
        assertEquals("error PC 운영 목록을 새로고침하세요.", link.text("error"));
        hub.manage(Management.topups(0, true));
        assertEquals(27, link.<Management.Result>next(e -> e instanceof Management.Result).type);
        hub.manage(Management.decide(1, false, "확인 불가"));
        Management.Result decided = link.next(e -> e instanceof Management.Result);
        assertTrue(decided.success);
        assertEquals(1, decided.target);
        hub.manage(Management.decide(1, true, ""));
        assertEquals("error 승인 대기 목록에서 관리 가능한 입금 요청을 선택하세요.", link.text("error"));
        hub.manage(Management.products(0));
        link.next(e -> e instanceof Management.Result);
        Management.Product unlisted = product("gangnam");
        unlisted.id = 4;
        unlisted.revision = 1;
        hub.manage(Management.delete(unlisted));
        assertEquals("error 요금제 목록을 새로고침하세요.", link.text("error"));
        hub.addTime("member1", 30);
        assertEquals("administration 회원 목록을 새로고침하세요.", link.text("administration"));
        hub.requestMembers();
        link.next(e -> e instanceof List);
        hub.addTime("member1", 30);
        assertEquals("administration 처리 완료: member1 시간 추가 30분", link.text("administration"));
        hub.accountAction("member3", 1);
        assertEquals("administration 회원 목록을 새로고침하세요.", link.text("administration"));
        Stubs.shared().hub.inject(Wire.wrap(members(90, 560, "gangnam", "hongdae")));
        assertEquals("lost 다른 지점의 회원 응답을 차단했습니다.", link.text("lost"));
        HubLink again = HubLink.login("admin1", "admin1234");
        Stubs.shared().hub.inject(response(64, 280));
        assertEquals("lost Unexpected management response", again.text("lost"));
    }
}
