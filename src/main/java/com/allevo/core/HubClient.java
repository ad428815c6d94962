/*
 * Keeps one encrypted TCP connection to a hub server. A background thread resolves an IPv4
 * address, sends a fixed-layout login packet built from the profile and a hash of the password,
 * then decodes incoming messages by type until the client is closed. Those messages update shared
 * state (the role and site, the active relay session, pending administration and management
 * requests, and the ids the server last listed) and are reported through the Listener. Outgoing
 * commands are serialized on one executor, while one timer thread sends keep-alives and fails the
 * connection when a reply is overdue; every error ends in fail and close.
 */
package com.allevo.core;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class HubClient implements AutoCloseable {
    /**
     * Callbacks arrive on the reader thread, the command thread or the timer thread, so
     * implementations must not assume any one thread.
     */
    public interface Listener {
        void status(String text);
        default void account(int role) {}
        default void administration(boolean success, String text) {}
        default void management(Management.Result result) {}
        default void managementError(String text) {}
        default void members(List<Administration.Member> members) {}
        void devices(List<Device> devices);
        void session(Session session);
        void ended();
        void failed(String text);
        /**
         * By default a lost connection is reported as a plain failure and the transient flag is
         * dropped.
         */
        default void connectionLost(String text, boolean transientFailure) { failed(text); }
    }

    private final Listener listener;
    /**
     * These three ids go into every login packet, and instance is also copied into each Session.
     */
    private final long entity = randomId();
    private final long entityHigh = randomId();
    private final long instance = randomId();
    /**
     * A single thread, so keep-alives and request timeouts never run at the same time.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * A single thread, so hub packets from requests, releases and admin actions are sent one at a
     * time in the order they were queued.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile Crypto.Tcp secure;
    private volatile Session active;
    private volatile boolean closed;
    private volatile boolean loggedIn;
    private volatile boolean requestPending;
    private volatile long requestOperation;
    private long requestedDevice;
    private int relayPort;

    private volatile boolean adminPending;
    private int adminResponse;
    private String adminTarget = "";
    private long adminOperation;
    /**
     * Filled from the latest member list; mutateAdmin refuses any target not in it. Guarded by
     * this.
     */
    private final Set<String> memberTargets = new HashSet<>();
    /**
     * Increments for each accepted management request; the value is stamped into the packet and
     * kept in managementRequest, which is zero while nothing is in flight.
     */
    private long managementSequence;
    private long managementRequest;
    private int managementResponse;
    private long managementTarget;
    /**
     * Ids learned from successful management replies, mapped to their site (or kept as a set for
     * PCs), and checked before edits are sent in manage.
     */
    private final Map<Long, String> productScopes = new HashMap<>();
    private final Map<Long, String> topupScopes = new HashMap<>();
    private final Set<Long> managedPcs = new HashSet<>();
    private volatile int accountRole;
    private String branchSite;
    private InetAddress serverAddress;

    public HubClient(Listener listener) { this.listener = listener; }
    /**
     * Zero is mapped to 1, so none of the ids is ever zero.
     */
    private static long randomId() {
        long value = new SecureRandom().nextLong();
        return value == 0 ? 1 : value;
    }

    /**
     * Passing true logs in with packet type 102 and false with type 68; otherwise the two entry
     * points are identical.
     */
    public void connect(Profile profile, String username, char[] password) { connect(profile, username, password, true); }
    public void connectScoped(Profile profile, String username, char[] password) { connect(profile, username, password, false); }

    /**
     * All network work runs on a new thread, so this returns at once; the password array is zeroed
     * on every exit path.
     */
    private void connect(Profile profile, String username, char[] password, boolean reportAccount) {
        branchSite = profile.site;
        new Thread(() -> {
            byte[] passwordBytes = null, hash = null;
            try {
                // Usernames must be 3 to 47 characters and passwords 4 to 128; a failure here
                // reaches fail before any network traffic.
                if (username.length() < 3 || username.length() >= 48 || password.length < 4 || password.length > 128) {
                    throw new IOException("아이디 또는 비밀번호 길이를 확인하세요.");
                }
                // Each char takes two bytes, so a 128-char password becomes 256 bytes before it is
                // hashed.
                ByteBuffer raw = Wire.buffer(password.length * 2);
                for (char c : password) raw.putChar(c);
                passwordBytes = raw.array();
                hash = Crypto.hash(passwordBytes);
                listener.status("Hub 보안 연결 중…");
                // The first IPv4 address is used; it is kept in serverAddress as the fallback
                // relay address for session starts.
                for (InetAddress address : InetAddress.getAllByName(profile.host)) {
                    if (address instanceof Inet4Address) {
                        serverAddress = address;
                        break;
                    }
                }
                if (serverAddress == null) throw new IOException("Hub IPv4 주소를 찾을 수 없습니다.");
                // The socket is published before connecting so close on another thread can abort
                // the connect; the closed check covers a close that ran before publication.
                Socket created = new Socket();
                socket = created;
                if (closed) { created.close(); return; }
                // The connect times out after 8 seconds, and any later read that waits 15 seconds
                // with no data throws, ending the receive loop.
                created.connect(new InetSocketAddress(serverAddress, profile.port), 8000);
                created.setSoTimeout(15_000);
                created.setTcpNoDelay(true);
                secure = new Crypto.Tcp(created.getInputStream(), created.getOutputStream(), profile.fingerprint);
                // The login packet is 1712 bytes; its fields are written in a fixed order, each
                // text field padded to the width given.
                ByteBuffer login = Wire.hub(reportAccount ? 102 : 68, 1712);
                login.putShort((short) 2).putShort((short) 1).putLong(entity).putLong(entityHigh).putLong(instance);
                Wire.text(login, "PC Remote Android", 64);
                Wire.text(login, profile.site, 64);
                login.putShort((short) 1).putShort((short) 0x4c01);
                Wire.text(login, username, 48);
                login.put(hash);
                Wire.text(login, profile.site, 64);
                Wire.text(login, "", 64);
                Wire.text(login, "", 32);
                login.put(profile.bytes()).position(login.position() + 32);
                // The packet holds the password hash, so it is zeroed even if sending throws.
                try { secure.send(login.array()); } finally { Arrays.fill(login.array(), (byte) 0); }
                // Secrets are wiped as soon as login is sent, since the loop below can run for the
                // whole session.
                Arrays.fill(passwordBytes, (byte) 0);
                Arrays.fill(hash, (byte) 0);
                Arrays.fill(password, '\0');
                while (!closed) handle(secure.receive());
            } catch (Exception t) {
                fail(t);
            } finally {
                if (passwordBytes != null) Arrays.fill(passwordBytes, (byte) 0);
                if (hash != null) Arrays.fill(hash, (byte) 0);
                Arrays.fill(password, '\0');
                // close runs even after a normal exit, so both executors are always shut down;
                // when closed is already set, fail reports nothing.
                close();
            }
        }, "pcr-hub").start();
    }
    /**
     * Exceptions with no message are reported by their simple class name.
     */
    private static String message(Exception e) { return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }

    /**
     * Any exception thrown here reaches the connect thread's catch, so a malformed or unexpected
     * message ends the whole connection. Unknown types are ignored.
     */
    private void handle(byte[] message) throws Exception {
        int type = Wire.hubType(message);
        ByteBuffer b = Wire.wrap(message);
        switch (type) {
            case 2:
                // Sizes are checked exactly, not as minimums.
                require(message, 256);
                if (loggedIn) throw new IOException("Duplicate login response");
                // Read unsigned; this port is the default relay port when a session start carries
                // port 0.
                relayPort = b.getShort(20) & 0xffff;
                if (relayPort == 0) throw new IOException("Invalid relay port");
                loggedIn = true;
                accountRole = b.getShort(22) & 0xffff;
                // Only roles 1, 2 and 3 are accepted; role 2 is the only one allowed an empty
                // site, and the status line shows a fixed label instead of a site for it.
                if (accountRole != 1 && accountRole != 2 && accountRole != 3) {
                    throw new IOException("회원, 지점 관리자 또는 마스터 계정으로 로그인하세요.");
                }
                // The site returned by the server replaces the one taken from the profile and is
                // then used to check member, refresh and management replies.
                branchSite = Wire.text(message, 128, 64);
                if (accountRole != 2 && branchSite.isEmpty()) {
                    throw new IOException("서버가 소속 지점을 반환하지 않았습니다.");
                }
                listener.account(accountRole);
                listener.status("로그인 완료 · " + (accountRole == 2 ? "마스터" : branchSite));
                // Keep-alives are scheduled only here, and a second login reply is rejected above,
                // so only one schedule can exist.
                send(Wire.hub(3, 12).array());
                timer.scheduleAtFixedRate(() -> {
                    if (closed || !loggedIn) return;
                    try {
                        Session current = active;
                        // Each tick sends type 10 with the active session id, or 0 with no
                        // session, followed by type 3.
                        send(Wire.hub(10, 20).putLong(current == null ? 0 : current.id).array());
                        send(Wire.hub(3, 12).array());
                    } catch (Exception e) { fail(e); }
                }, 2, 2, TimeUnit.SECONDS);
                break;
            case 4: {
                // The list is a 16-byte header plus 400 bytes per device; for example, a count of
                // 2 needs exactly 816 bytes, and a count above 650 is rejected.
                if (message.length < 16) throw new IOException("Invalid device list");
                int count = b.getInt(12);
                if (count < 0 || count > 650 || message.length != 16 + count * 400) throw new IOException("Invalid device count");
                List<Device> devices = new ArrayList<>();
                for (int i = 0; i < count; i++) devices.add(new Device(message, 16 + i * 400));
                listener.devices(Collections.unmodifiableList(devices));
                break;
            }
            case 6:
                require(message, 32);
                // Any status other than 1 clears the pending flag so a new request can be made;
                // status 1 leaves it set until a session start or the timeout.
                if ((b.getShort(12) & 0xffff) != 1) {
                    requestPending = false;
                    listener.status("PC 연결이 거부되었습니다. 코드 " + (b.getShort(12) & 0xffff));
                }
                break;
            case 7: {
                require(message, 68);
                // A start is accepted only for the device being requested and only while no
                // session is active.
                if (!requestPending || active != null || b.getLong(12) != requestedDevice) throw new IOException("Unexpected session start");
                long sessionId = b.getLong(20);
                if (sessionId == 0) throw new IOException("Invalid session");
                // The relay IPv4 address sits at offset 28 and its port at 32; a wildcard address
                // falls back to the hub's address and port 0 to the login's relay port.
                int port = ByteBuffer.wrap(message).getShort(32) & 0xffff;
                InetAddress relayAddress = InetAddress.getByAddress(Wire.slice(message, 28, 4));
                if (relayAddress.isAnyLocalAddress()) relayAddress = serverAddress;
                if (port == 0) port = relayPort;
                // The 32-byte key at offset 36 is copied into the session.
                active = new Session(sessionId, instance, new InetSocketAddress(relayAddress, port), Wire.slice(message, 36, 32));
                requestPending = false;
                listener.session(active);
                break;
            }
            case 9: {
                require(message, 32);
                Session current = active;
                int channel = b.getShort(20) & 0xffff;
                // Hints for another session or for a channel outside 1 to 3 are ignored without
                // failing.
                if (current != null && b.getLong(12) == current.id && channel >= 1 && channel <= 3) {
                    InetAddress hint = InetAddress.getByAddress(Wire.slice(message, 24, 4));
                    int port = ByteBuffer.wrap(message).getShort(28) & 0xffff;
                    // A wildcard address or port 0 clears the channel's route by passing null.
                    current.routes[channel].update(!hint.isAnyLocalAddress() && port != 0 ? new InetSocketAddress(hint, port) : null);
                }
                break;
            }
            case 8:
                if (message.length < 28) throw new IOException("Invalid session end");
                Session stopped = active;
                // An end for any other session id is ignored; a match zeroes the key before
                // listeners are told.
                if (stopped != null && b.getLong(20) == stopped.id) {
                    active = null;
                    stopped.clear();
                    listener.ended();
                }
                break;
            case 12:
                require(message, 208);
                // A hub error message always ends the connection, carrying the code at offset 12
                // and the text at 16.
                throw new IOException("Hub " + b.getInt(12) + ": " + Wire.text(message, 16, 96));
            case 13:
                require(message, 252);
                int refreshedRole = b.getShort(24) & 0xffff;
                String refreshedSite = Wire.text(message, 124, 64);
                // The refreshed role must equal the login role and the site must match
                // case-insensitively; otherwise the connection ends.
                if (refreshedRole != accountRole || !refreshedSite.equalsIgnoreCase(branchSite)) {
                    throw new IOException("소속 지점 또는 권한이 변경되었습니다. 다시 로그인하세요.");
                }
                listener.account(accountRole);
                break;
            case 15:
            case 90:
                // Member lists are ignored for roles that Administration does not allow.
                if (!Administration.allowed(accountRole)) break;
                List<Administration.Member> users = Administration.parseList(message);
                synchronized (this) {
                    memberTargets.clear();
                    for (Administration.Member member : users) {
                        // Outside role 2, a single member from another site aborts the connection.
                        if (accountRole != 2
                                && !member.site.equalsIgnoreCase(branchSite)) {
                            throw new IOException("다른 지점의 회원 응답을 차단했습니다.");
                        }
                        memberTargets.add(member.target());
                    }
                }
                listener.members(users);
                break;
            case 17:
            case 19: {
                require(message, type == 17 ? 312 : 308);
                boolean matches;
                synchronized (this) {
                    // The reply must match the pending type and the target, read at offset 24 for
                    // type 17 and 20 for type 19.
                    matches = adminPending && type == adminResponse
                            && Wire.text(message, type == 17 ? 24 : 20, 48).equals(adminTarget);
                    if (!matches) throw new IOException("Unexpected administration response");
                    adminPending = false;
                }
                int status = b.getShort(12) & 0xffff;
                String text = Wire.text(message, type == 17 ? 120 : 116, 96);
                listener.administration(status == 1, status == 1 ? "처리 완료: " + text : "처리 거부: " + text);
                // The member list is requested again after every matched reply, whether it
                // succeeded or not.
                requestMembers();
                break;
            }
            case 23: case 25: case 27: case 31: case 44: case 46: case 64: case 69:
            case 92: case 94: case 523: {
                Management.Result result = Management.parse(message, accountRole, branchSite);
                synchronized (this) {
                    // A reply must carry the in-flight sequence and expected type, and for types
                    // 31, 44 and 94 also the requested target; anything else ends the connection.
                    if (managementRequest == 0 || result.request != managementRequest || type != managementResponse
                            || ((type == 31 || type == 44 || type == 94) && result.target != managementTarget)) {
                        throw new IOException("Unexpected management response");
                    }
                    // The slot is freed even when the result reports failure, so another request
                    // can be sent.
                    managementRequest = 0;
                    if (result.success) {
                        // An approved deposit leaves the pending set, and a product handled by
                        // type 64 is forgotten until a later list brings it back.
                        if (type == 31) topupScopes.remove(result.target);
                        if (type == 64) productScopes.remove(managementTarget);
                        for (Management.Product product : result.products) productScopes.put(product.id, product.site);
                        for (Management.Topup topup : result.topups) {
                            // 대기 목록 외 이력 ID를 이후 승인 가능 대상으로 기억하지 않습니다.
                            if (topup.status == 1) topupScopes.put(topup.id, topup.product.site);
                            else topupScopes.remove(topup.id);
                        }
                        // PC ids are only added here; the set is emptied only when a type 91
                        // request is sent.
                        for (Management.Pc pc : result.pcs) managedPcs.add(pc.id);
                    }
                }
                listener.management(result);
                break;
            }
            default: break;
        }
    }
    /**
     * Requires an exact length, and the error text includes both sizes.
     */
    private static void require(byte[] message, int size) throws IOException {
        if (message.length != size) throw new IOException("Unexpected Hub message size: " + message.length + " / " + size);
    }

    /**
     * Throws instead of dropping the packet, so callers' catch blocks turn a send after close into
     * fail.
     */
    private void send(byte[] message) throws Exception {
        if (closed || secure == null) throw new IOException("Hub disconnected");
        secure.send(message);
    }
    public void request(long deviceId) {
        if (closed) return;
        commands.execute(() -> {
            try {
                // Only one device request may be outstanding; if no start arrives within 12
                // seconds the whole connection is failed. The operation number keeps an earlier,
                // refused request's timer from failing a later one.
                if (loggedIn && active == null && !requestPending) {
                    requestPending = true;
                    requestedDevice = deviceId;
                    // For example, request one (operation 1) is refused at 3 seconds and request
                    // two (operation 2) is sent at 5; the first timer fires at 12, sees 2, and
                    // does nothing.
                    final long operation = ++requestOperation;
                    send(Wire.hub(5, 20).putLong(deviceId).array());
                    timer.schedule(() -> {
                        if (requestPending && requestOperation == operation && !closed) fail(new IOException("PC 연결 응답 시간이 초과되었습니다."));
                    }, 12, TimeUnit.SECONDS);
                }
            } catch (Exception e) { fail(e); }
        });
    }
    /**
     * Releasing sends type 11 for the active session, then clears it locally; with no session it
     * sends nothing.
     */
    public void release() {
        if (closed) return;
        commands.execute(() -> {
        try {
            Session current = active;
            if (current != null) {
                send(Wire.hub(11, 20).putLong(current.id).array());
                active = null;
                current.clear();
                listener.ended();
            }
        } catch (Exception e) { fail(e); }
        });
    }

    /**
     * True only after a login reply has set the role and before close.
     */
    public boolean canManage() { return loggedIn && !closed && Administration.allowed(accountRole); }
    public boolean connected() { return loggedIn && !closed; }
    public String site() { return branchSite; }
    public synchronized boolean managementBusy() { return managementRequest != 0; }

    /**
     * Runs under the client's lock, so checks and scope updates cannot interleave with reply
     * handling. Errors found before sending go to managementError and leave the connection open.
     */
    public synchronized void manage(byte[] packet) {
        if (!canManage()) { listener.managementError("관리자 로그인 상태를 확인하세요."); return; }
        if (managementRequest != 0) { listener.managementError("이전 관리 요청을 처리 중입니다."); return; }
        // The packet is copied because the sequence is written into it at offset 12.
        final byte[] message = packet.clone();
        final long sequence = ++managementSequence;
        try {
            int type = Wire.hubType(message);
            Management.authorize(accountRole, branchSite, message);
            ByteBuffer owned = Wire.wrap(message);
            // Types 30, 63, 43 and 93 name a target at offset 20, which must be one the server
            // listed earlier; other types use target 0.
            long target = type == 30 || type == 63 || type == 43 || type == 93 ? owned.getLong(20) : 0;
            if (type == 30 && !Management.editable(accountRole, branchSite, topupScopes.getOrDefault(target, "")))
                throw new SecurityException("승인 대기 목록에서 관리 가능한 입금 요청을 선택하세요.");
            if (type == 63 && !Management.editable(accountRole, branchSite, productScopes.getOrDefault(target, "")))
                throw new SecurityException("요금제 목록을 새로고침하세요.");
            if ((type == 43 || type == 93) && !managedPcs.contains(target))
                throw new SecurityException("PC 운영 목록을 새로고침하세요.");
            // A full product or deposit list request (zero at offset 20) and every type 91 request
            // empty the matching set, which the reply then refills.
            if (type == 22 && owned.getLong(20) == 0) productScopes.clear();
            if (type == 26 && owned.getLong(20) == 0) topupScopes.clear();
            if (type == 91) managedPcs.clear();
            owned.putLong(12, sequence);
            managementRequest = sequence;
            managementResponse = Management.response(type);
            managementTarget = target;
        } catch (Exception e) { listener.managementError(message(e)); return; }
        // Sending happens off the lock on the command thread; a send failure ends the connection
        // because the hub may have acted, and nothing is resent.
        commands.execute(() -> {
            try {
                send(message);
                // After 10 seconds with the same request still in flight, the connection is
                // failed.
                timer.schedule(() -> {
                    synchronized (this) {
                        if (!closed && managementRequest == sequence) {
                            fail(new IOException("관리 요청 결과를 확인하지 못했습니다. 자동 재전송하지 않았습니다. 다시 접속한 뒤 처리 내역을 확인하세요."));
                        }
                    }
                }, 10, TimeUnit.SECONDS);
            } catch (Exception e) {
                fail(new IOException("관리 요청 결과가 불확실합니다. 재접속 후 처리 내역을 확인하세요.", e));
            }
        });
    }
    /**
     * A SecurityException from building the request is shown as a rejected administration action;
     * any other error ends the connection.
     */
    public void requestMembers() {
        if (closed) return;
        commands.execute(() -> {
            try {
                send(Administration.listRequest(accountRole));
            } catch (SecurityException e) {
                listener.administration(false, e.getMessage());
            } catch (Exception e) { fail(e); }
        });
    }
    /**
     * The hub answers this with type 17.
     */
    public void addTime(String target, long minutes) {
        mutateAdmin(target, 17, () -> Administration.addTime(accountRole, target, minutes));
    }
    /**
     * Account actions and renames are both answered with type 19.
     */
    public void accountAction(String target, int action) {
        mutateAdmin(target, 19, () -> Administration.accountAction(accountRole, target, action));
    }
    public void rename(String target, String replacement) {
       mutateAdmin(target, 19, () -> Administration.rename(accountRole, target, replacement));
    }
    private interface AdminPacket { byte[] create(); }
    /**
     * Only one administration action may be pending. The packet is built under the lock; a
     * RuntimeException while building is reported and leaves nothing pending.
     */
    private synchronized void mutateAdmin(String target, int response, AdminPacket create) {
        if (closed) return;
        if (adminPending) { listener.administration(false, "이전 작업 응답을 기다리고 있습니다."); return; }
        final byte[] message;
        try {
            // Only targets from the most recent member list can be changed.
            if (!memberTargets.contains(target))
                throw new SecurityException("회원 목록을 새로고침하세요.");
            message = create.create();
        }
        catch (RuntimeException e) { listener.administration(false, e.getMessage()); return; }
        // Pending fields are set before queueing so the reply handler can match them.
        adminPending = true;
        adminTarget = target;
        adminResponse = response;
        final long operation = ++adminOperation;
        commands.execute(() -> {
            try {
                // The role is checked again on the command thread because a refresh may have
                // changed it since queueing.
                if (!Administration.allowed(accountRole))
                    throw new SecurityException("관리자 권한이 변경되었습니다.");
                send(message);
                // After 8 seconds with the same operation still pending, the connection is failed
                // without resending.
                timer.schedule(() -> {
                    synchronized (this) {
                        if (adminPending && adminOperation == operation && !closed) {
                            fail(new IOException("관리 작업 결과를 확인하지 못했습니다. 자동 재전송하지 않았습니다. 다시 로그인하여 회원 잔액/상태를 확인하세요."));
                        }
                    }
                }, 8, TimeUnit.SECONDS);
            } catch (Exception e) {
                fail(new IOException("관리 작업 결과를 확인할 수 없습니다. 다시 로그인하여 잔액/상태를 확인하세요.", e));
            }
        });
    }

    /**
     * Reports the loss only once; the check and close() run under the client's lock, so a second
     * caller finds closed set.
     */
    private synchronized void fail(Exception exception) { if (!closed) { listener.connectionLost(message(exception), ReconnectPolicy.transientFailure(exception)); close(); } }

    /**
     * Any session end is queued behind earlier commands; the timer closes the client after 750
     * milliseconds even if that send hangs.
     */
    public void logout() {
        if (closed) return;
        try {
            timer.schedule(this::close, 750, TimeUnit.MILLISECONDS);
            commands.execute(() -> {
                try {
                    Session current = active;
                    if (current != null) send(Wire.hub(11, 20).putLong(current.id).array());
                } catch (Exception ignored) {
                } finally {
                    close();
                }
            });
        } catch (RejectedExecutionException e) {
            // The executors are already shut down once the client has closed, so the client closes
            // directly.
            close();
        }
    }

    /**
     * Calling this more than once does no harm and it notifies no listener. The flags are set
     * first so timer tasks and the receive loop stop, and closing the socket unblocks a pending
     * read.
     */
    @Override public void close() {
        closed = true;
        loggedIn = false;
        timer.shutdownNow();
        commands.shutdownNow();
        Socket current = socket;
        if (current != null) {
            try { current.close(); } catch (IOException ignored) {}
        }
        // The key is zeroed, so Session objects held elsewhere later return an all-zero key.
        Session stale = active;
        active = null;
        if (stale != null) stale.clear();
    }

    /**
     * Parsed from one 400-byte record; id and status come first, with three 64-byte text fields at
     * offsets 16, 144 and 272.
     */
    public static final class Device {
        public final long id;
        public final int status;
        public final String name, site, zone;
        Device(byte[] all, int offset) {
            ByteBuffer b = Wire.wrap(all);
            id = b.getLong(offset);
            status = b.getShort(offset + 8) & 0xffff;
            name = Wire.text(all, offset + 16, 64);
            site = Wire.text(all, offset + 144, 64);
            zone = Wire.text(all, offset + 272, 64);
        }
        /**
         * Only status 1 is shown as available; every other value gets the same busy or offline
         * label.
         */
        @Override public String toString() { return name + " · " + zone + (status == 1 ? " · 연결 가능" : " · 사용 중 / 오프라인"); }
    }

    public static final class Session {
        public final long id, instance;
        public final InetSocketAddress relay;
        private final byte[] key;
        /**
         * Slot 0 stays null so channel numbers 1 to 3 index the array directly.
         */
        final PeerRoute[] routes = {null, new PeerRoute(), new PeerRoute(), new PeerRoute()};
        /**
         * The key is copied in and handed out only as copies, so clear zeroes just this object's
         * copy.
         */
        Session(long id, long instance, InetSocketAddress relay, byte[] key) {
            this.id = id; this.instance = instance; this.relay = relay; this.key = key.clone();
        }
        public byte[] key() { return key.clone(); }
        void clear() { Arrays.fill(key, (byte) 0); }
    }
}
