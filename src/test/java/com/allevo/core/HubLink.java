/*
 * Signs a HubClient in to the shared stubs and records each listener callback in one queue, so a
 * test can send a request and then wait for the callback it expects. Most callbacks become strings
 * that start with their kind, such as "error ..."; results, member lists and sessions go in as
 * objects, and device lists not at all.
 */
package com.allevo.core;

import com.allevo.stubs.Stubs;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** A HubClient signed in to the Hub stand-in, its callbacks kept in order (device lists aside). */
final class HubLink implements HubClient.Listener {
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Declared after events, so the queue already exists when the client is built with this link
     * as its listener.
     */
    final HubClient hub = new HubClient(this);

    static HubLink login(String user, String password) throws Exception {
        Stubs.shared();
        HubLink link = new HubLink();
        link.hub.connect(BranchDirectory.unified(), user, password.toCharArray());
        // Anything queued before the account entry, such as status text, is consumed and lost
        // here.
        link.next("account"::equals);
        return link;
    }

    /** The next callback that matches, skipping the others; fails after ten seconds. */
    @SuppressWarnings("unchecked")
    <T> T next(Predicate<Object> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Each poll waits only for the time left before the deadline; entries that do not match
        // are removed for good.
        for (Object event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (wanted.test(event)) return (T) event;
        }
        throw new AssertionError("no such callback");
    }

    String text(String prefix) throws InterruptedException { return next(e -> e instanceof String && ((String) e).startsWith(prefix)); }

    @Override public void status(String text) { events.add("status " + text); }
    @Override public void account(int role) { events.add("account"); }
    @Override public void administration(boolean success, String text) { events.add("administration " + text); }
    @Override public void management(Management.Result result) { events.add(result); }
    @Override public void managementError(String text) { events.add("error " + text); }
    @Override public void members(List<Administration.Member> members) { events.add(members); }
    @Override public void devices(List<HubClient.Device> devices) { }
    @Override public void session(HubClient.Session session) { events.add(session); }
    @Override public void ended() { events.add("ended"); }
    @Override public void failed(String text) { events.add("failed " + text); }
    @Override public void connectionLost(String text, boolean transientFailure) { events.add("lost " + text); }
}
