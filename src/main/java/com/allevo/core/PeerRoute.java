/*
 * Holds one candidate peer address for direct UDP traffic, along with a challenge, a confirmed
 * flag and timestamps in millisecond units that every method reads and writes under the object's
 * lock. A caller sets the candidate with update, sends the value from probe, and passes an echoed
 * value to confirm; receiving payload also confirms the peer. target then returns the peer only
 * while confirmed and recently active, and otherwise the caller's fallback.
 */
package com.allevo.core;

import java.net.InetSocketAddress;
import java.util.Objects;

/** Tracks a candidate UDP peer address that is only used once it has echoed a challenge or sent payload. */
final class PeerRoute {
    private InetSocketAddress peer;
    private int challenge;
    private boolean confirmed;
    private long sent;
    private long lastReply;
    private long lastDirect;

    synchronized void update(InetSocketAddress candidate) {
        // Re-reporting the same address keeps a pending challenge and an existing confirmation.
        if (Objects.equals(peer, candidate)) return;
        peer = candidate;
        // A new address must prove itself again, so all verification state is cleared.
        challenge = 0;
        confirmed = false;
        lastReply = 0;
        lastDirect = 0;
    }

    synchronized InetSocketAddress candidate() {
        return peer;
    }

    synchronized boolean allowed(InetSocketAddress source) {
        return peer != null && peer.equals(source);
    }

    synchronized int probe(int requested, long now) {
        if (challenge == 0 || now - sent > 2000L) {
            // Zero means no challenge is pending, so a requested zero becomes 1.
            challenge = requested == 0 ? 1 : requested;
            sent = now;
        }
        return challenge;
    }

    synchronized boolean confirm(int echoed, long now) {
        if (peer == null || challenge == 0 || echoed != challenge
                || now < sent || now - sent > 2000L) return false;
        // Clearing the challenge lets each probe value confirm only once.
        challenge = 0;
        confirmed = true;
        lastDirect = now;
        return true;
    }

    synchronized boolean replyDue(long now) {
        // Rate-limits replies to one per 100 ms; lastReply of 0 means no reply has been sent yet.
        if (lastReply != 0 && now - lastReply < 100L) return false;
        lastReply = now;
        return true;
    }

    synchronized void payload(long now) {
        if (peer != null) {
            confirmed = true;
            lastDirect = now;
        }
    }

    synchronized void fallback() {
        confirmed = false;
    }

    synchronized InetSocketAddress target(InetSocketAddress fallback, long now) {
        // A confirmed peer silent for more than 3000 ms drops back to the fallback and must
        // confirm again.
        if (confirmed && now - lastDirect <= 3000L) return peer;
        confirmed = false;
        return fallback;
    }
}
