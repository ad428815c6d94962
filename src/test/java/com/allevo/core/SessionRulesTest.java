package com.allevo.core;

import com.allevo.stubs.Stubs;

import org.junit.Test;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Direct routes, reconnect delays, PC list order and the session's input queue. */
public class SessionRulesTest {
    /**
     * Times are passed in explicitly, so the test follows a fixed timeline. Confirming at 2500
     * makes the peer the target through 5500 but not at 5501, a window of 3000 ms.
     */
    @Test public void peerRouteIsUsedOnlyWhileItProvesItself() {
        PeerRoute route = new PeerRoute();
        InetSocketAddress relay = new InetSocketAddress("127.0.0.1", 1), peer = new InetSocketAddress("127.0.0.1", 2);
        // With no peer known yet, the relay passed in comes back as the target.
        assertEquals(relay, route.target(relay, 0));
        route.update(peer);
        // After update, allowed accepts the peer address and rejects the relay.
        assertTrue(route.allowed(peer) && !route.allowed(relay));
        // The first challenge is 1. A second probe at 2000, while that challenge is unanswered,
        // returns the same challenge despite a different first argument.
        int challenge = route.probe(0, 1000);
        assertEquals(1, challenge);
        assertEquals(challenge, route.probe(55, 2000));
        // A wrong challenge is refused and the target stays the relay.
        assertFalse(route.confirm(challenge + 1, 2000));
        assertEquals(relay, route.target(relay, 2000));
        assertTrue(route.confirm(challenge, 2500));
        // A challenge confirms only once, so repeating it at 2600 is refused.
        assertFalse(route.confirm(challenge, 2600));
        assertEquals(peer, route.target(relay, 5500));
        assertEquals(relay, route.target(relay, 5501));
        // After payload at 6000 and a fresh update, the peer is the target at once. Fallback
        // returns to the relay at the same instant.
        route.payload(6000);
        route.update(peer);
        assertEquals(peer, route.target(relay, 6000));
        route.fallback();
        assertEquals(relay, route.target(relay, 6000));
        int late = route.probe(9, 7000);
        // An answer arriving 2001 ms after its probe at 7000 is refused.
        assertFalse(route.confirm(late, 9001));
        // Replies are due at 10 000, not 99 ms later, and again at 100 ms later.
        assertTrue(route.replyDue(10_000) && !route.replyDue(10_099) && route.replyDue(10_100));
        route.update(new InetSocketAddress("127.0.0.1", 3));
        route.payload(11_000);
        // Switching to a third address does not make the earlier peer the target again.
        assertNotEquals(peer, route.target(relay, 11_000));
    }

    @Test public void reconnectWaitsOneThreeSevenSecondsForTransientFailuresOnly() {
        ReconnectPolicy policy = new ReconnectPolicy();
        // The delays run 1000, 3000 and 7000 ms, then -1 for every later attempt. Reset starts the
        // sequence again at 1000.
        assertEquals(Arrays.asList(1000L, 3000L, 7000L, -1L, -1L),
                Arrays.asList(policy.nextDelay(), policy.nextDelay(), policy.nextDelay(), policy.nextDelay(), policy.nextDelay()));
        policy.reset();
        assertEquals(1000, policy.nextDelay());
        // Socket, timeout, unknown-host and end-of-stream failures count as transient. A plain
        // IOException carrying a hub message does not.
        for (Exception e : new Exception[] {new SocketException(), new SocketTimeoutException(), new UnknownHostException(), new EOFException()}) {
            assertTrue(ReconnectPolicy.transientFailure(e));
        }
        assertFalse(ReconnectPolicy.transientFailure(new IOException("Hub 1: 아이디")));
    }

    /**
     * Fills the positional arguments the cases do not vary: the fourth and twelfth are "z", B's
     * second text is "b", and the trailing ints are 1 for A and 2 for B. A negative result means A
     * sorts first.
     */
    private static int compare(int sort, String nameA, String site, int statusA, boolean occupiedA, boolean excludedA,
                               String nameB, int statusB, boolean occupiedB, boolean excludedB) {
        return PcListOptions.compare(sort, nameA, site, "z", statusA, occupiedA, excludedA, 1, nameB, "b", "z", statusB, occupiedB, excludedB, 2);
    }

    @Test public void pcListFiltersAndSortsNaturally() {
        assertTrue(PcListOptions.matches(1, 1, false, false));
        // Filter 1 rejects status 1 as soon as either boolean is set.
        assertFalse(PcListOptions.matches(1, 1, true, false) || PcListOptions.matches(1, 1, false, true));
        assertTrue(PcListOptions.matches(3, 1, false, true) && PcListOptions.matches(3, 2, false, false));
        // Filters 4, 5 and 9 accept status 0, but filter 2 does not.
        assertTrue(PcListOptions.matches(4, 0, false, false) && !PcListOptions.matches(2, 0, false, false));
        assertTrue(PcListOptions.matches(5, 0, true, false) && PcListOptions.matches(9, 0, false, false));
        // Under sort 1, with equal status, the row without the last flag comes first despite its
        // later name. Status 1 precedes status 0 even when flagged, and a status-0 row precedes an
        // occupied status-1 row.
        assertTrue(compare(1, "z", "a", 1, false, false, "a", 1, false, true) < 0);
        assertTrue(compare(1, "a", "a", 1, false, true, "z", 0, false, false) < 0);
        assertTrue(compare(1, "a", "a", 0, false, false, "z", 1, true, false) < 0);
        // Sort 2 puts status 2 ahead of status 0 regardless of name.
        assertTrue(compare(2, "z", "a", 2, false, false, "a", 0, false, false) < 0);
        assertTrue(compare(3, "z", "a", 1, false, false, "a", 1, false, false) < 0);
        // Under sort 0, with equal names and status, A still comes first although its second text
        // is "z" against "b".
        assertTrue(compare(0, "a", "z", 1, false, false, "a", 1, false, false) < 0);
        // Digit runs compare by value and letters ignore case. PC2 comes before pc10, a prefix
        // before a longer name, leading zeros do not matter, and "b" follows "a10".
        assertTrue(PcListOptions.natural("PC2", "pc10") < 0);
        assertTrue(PcListOptions.natural("pc", "pc1") < 0);
        assertEquals(0, PcListOptions.natural("pc007", "PC7"));
        assertTrue(PcListOptions.natural("b", "a10") > 0);
    }

    @Test public void inputQueueBudgetsTextAndKeysAndCoalescesMoves() throws Exception {
        HubLink link = HubLink.login("member3", "pass9012");
        link.hub.request(201);
        HubClient.Session session = link.next(e -> e instanceof HubClient.Session);
        List<String> failures = new ArrayList<>();
        RemoteSession remote = new RemoteSession(session, new RemoteSession.Listener() {
            @Override public void video(VideoAssembler.Frame frame) { }
            @Override public void audio(byte[] packet) { }
            @Override public void cursor(int x, int y, int w, int h, boolean visible) { }
            @Override public void failed(String reason) { failures.add(reason); }
        });
        // Text is refused before start.
        assertFalse(remote.text("a"));
        List<String> applied = Stubs.shared().agent.applied;
        int mark = applied.size();
        remote.start();
        // One ten-second deadline bounds both waits, first for text support and later for the
        // final move.
        long end = System.currentTimeMillis() + 10_000;
        while (!remote.textSupported() && System.currentTimeMillis() < end) Thread.sleep(20);
        char[] long129 = new char[129];
        Arrays.fill(long129, 'x');
        // Over-budget requests are refused whole: 129 characters of text, 129 deletions, 100
        // deletions with 100 characters, and 33 edit keys.
        assertFalse(remote.text(new String(long129)));
        assertFalse(remote.replaceText(129, "x"));
        assertFalse(remote.replaceText(100, new String(long129, 0, 100)));
        assertFalse(remote.editKeys(33, 0));
        assertTrue(remote.text("a\tb"));
        assertTrue(remote.replaceText(2, "xy"));
        assertTrue(remote.editKeys(1, 1));
        // Sends 101 absolute moves ending at x 10 000. The y value of 70 000 is expected to arrive
        // as 65535.
        for (int i = 0; i <= 100; i++) remote.absolute(i * 100, 70_000, 0, false);
        // Trace: "a\tb" becomes text a, key 9 down and up, then text b. replaceText(2, "xy")
        // becomes replace 2 with x, then text y. editKeys(1, 1) becomes keys 8 and 46.
        List<String> expected = Arrays.asList("text a", "key 9 down", "key 9 up", "text b", "replace 2 x", "text y",
                "key 8 down", "key 8 up", "key 46 down", "key 46 up");
        while (!applied.contains("move 10000,65535") && System.currentTimeMillis() < end) Thread.sleep(20);
        List<String> seen = new ArrayList<>(applied.subList(mark, applied.size()));
        // Keeps only input lines and drops status lines such as input mode, foreground or
        // capabilities.
        seen.removeIf(line -> !line.startsWith("text") && !line.startsWith("key") && !line.startsWith("replace") && !line.startsWith("move"));
        assertEquals(expected, seen.subList(0, expected.size()));
        // Fewer than 50 further lines may follow, so the 101 moves must be coalesced instead of
        // each applied.
        assertTrue(seen.size() - expected.size() < 50);
        assertTrue(failures.isEmpty());
        // The second argument, 5, appears as the number at the end of the message.
        assertEquals("가상 HID 드라이버 설치 후 PC 재부팅이 필요합니다. (상세 5)", RemoteSession.inputError(3, 5));
        remote.close();
        link.hub.logout();
    }
}
