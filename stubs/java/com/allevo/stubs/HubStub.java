/*
 * Stand-in for the Hub, the branch's sign-in service and the server that commands its PCs. It
 * speaks the server side of Crypto.Tcp's signed ECDH handshake and the Hub messages that
 * HubClient, Management and Administration send and parse, at the sizes they check, over plain
 * in-memory state seeded from stubs/seed.txt that the requests change.
 */
package com.allevo.stubs;

import com.allevo.core.Crypto;
import com.allevo.core.Management;
import com.allevo.core.Wire;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs a loopback server whose accept thread gives each socket a Connection on its own daemon
 * thread; a Connection first completes the handshake, which sets the per-direction AES-GCM keys
 * and nonce prefixes, then decrypts one sequenced envelope at a time and dispatches it by message
 * type. Until a 1712-byte login succeeds, any other message gets error code 3. Dispatch holds the
 * HubStub's monitor, so the account, PC, product, top-up, sale and policy lists change one request
 * at a time. Listings show role 2 every site and other roles only their own, and a granted session
 * is opened on the AgentStub and closed there when it ends.
 */
public final class HubStub {
    private static final long DAY = 86_400_000L;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair signing;
    private final ServerSocket server;
    private final AgentStub agent;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Pc> pcs = new ArrayList<>();
    private final List<Management.Product> products = new ArrayList<>();
    private final List<Topup> topups = new ArrayList<>();
    private final List<String[]> sales = new ArrayList<>();
    private final List<String[]> policies = new ArrayList<>();

    private static final class Account { String username, password, site, name, phone; int role, approval; long balance, used, charged, added; }
    private static final class Pc { long id; String name, site, zone; int status; boolean excluded, occupied; }
    private static final class Topup { long id, created, decided; int status; String username, depositor, note = ""; Management.Product product; }

    HubStub(int port, AgentStub agent, List<String> seed) throws Exception {
        this.agent = agent;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        signing = generator.generateKeyPair();
        for (String[] r : Stubs.rows(seed, "account")) {
            Account a = new Account();
            a.username = r[0]; a.password = r[1]; a.role = Integer.parseInt(r[2]); a.site = r[3]; a.name = r[4];
            a.phone = r[5]; a.balance = Long.parseLong(r[6]); a.approval = Integer.parseInt(r[7]);
            accounts.add(a);
        }
        for (String[] r : Stubs.rows(seed, "pc")) {
            Pc pc = new Pc();
            pc.id = Long.parseLong(r[0]); pc.name = r[1]; pc.site = r[2]; pc.zone = r[3];
            pc.status = Integer.parseInt(r[4]); pc.excluded = r[5].equals("1"); pc.occupied = r[6].equals("1");
            pcs.add(pc);
        }
        for (String[] r : Stubs.rows(seed, "product")) {
            Management.Product p = new Management.Product();
            p.id = Long.parseLong(r[0]); p.revision = Integer.parseInt(r[1]); p.site = r[2]; p.name = r[3];
            p.price = Long.parseLong(r[4]); p.minutes = Long.parseLong(r[5]); p.kind = Integer.parseInt(r[6]);
            p.seats = Integer.parseInt(r[7]); p.days = Integer.parseInt(r[8]); p.bank = r[9];
            products.add(p);
        }
        for (String[] r : Stubs.rows(seed, "topup")) {
            Topup t = new Topup();
            t.id = Long.parseLong(r[0]); t.username = r[1]; t.depositor = r[2]; t.status = Integer.parseInt(r[3]);
            t.product = product(Long.parseLong(r[4]));
            t.created = System.currentTimeMillis() - Long.parseLong(r[5]) * DAY;
            if (t.status != 1) t.decided = t.created + 3_600_000L;
            topups.add(t);
        }
        sales.addAll(Stubs.rows(seed, "sale"));
        policies.addAll(Stubs.rows(seed, "policy"));
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "hub-stub");
        accept.setDaemon(true);
        accept.start();
    }

    /** The signing key as the 72-byte blob whose SHA-256 is the profiles' fingerprint. */
    byte[] signingBlob() { return blob((ECPublicKey) signing.getPublic(), 0x31534345); }

    /** Signs with the Hub's key as raw r||s, the form Crypto.verify takes. */
    byte[] sign(byte[] message) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(signing.getPrivate());
        signer.update(message);
        return signer.sign();
    }

    /** The Hub ends a running session itself, as when the PC is taken back. */
    public void end(long session) throws Exception {
        for (Connection c : connections) if (c.session == session) c.endSession(true);
    }

    /** The session id held by the first connection that has one, or 0. */
    public long lastSession() {
        for (Connection c : connections) if (c.session != 0) return c.session;
        return 0;
    }

    /** While set, new connections are closed at once, as when the Hub is down. */
    public volatile boolean refusing;

    /** While set, PC requests get no answer, as when a PC is slow to respond. */
    public volatile boolean holdingRequests;

    /** Sends a raw message to every signed-in client, for the client's message checks. */
    public void inject(ByteBuffer message) throws Exception {
        for (Connection c : connections) if (c.account != null) c.send(message);
    }

    /** Drops every client connection, as a network loss would. */
    public void disconnect() { for (Connection c : connections) c.close(); }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                if (refusing) { socket.close(); continue; }
                Connection connection = new Connection(socket);
                connections.add(connection);
                Thread thread = new Thread(connection, "hub-stub-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) { if (!server.isClosed()) e.printStackTrace(); }
        }
    }

    private static byte[] blob(ECPublicKey key, int magic) {
        return Wire.buffer(72).putInt(magic).putInt(32).put(fixed(key.getW().getAffineX()))
                .put(fixed(key.getW().getAffineY())).array();
    }

    private static byte[] fixed(BigInteger value) {
        byte[] raw = value.toByteArray(), out = new byte[32];
        int length = Math.min(32, raw.length);
        System.arraycopy(raw, raw.length - length, out, 32 - length, length);
        return out;
    }

    private static byte[] hkdf(byte[] secret, byte[] salt, String info) throws GeneralSecurityException {
        return Crypto.hmac(Crypto.hmac(salt, secret), Wire.join(Wire.ascii(info), new byte[] {1}));
    }

    private static void text(ByteBuffer out, int offset, String value, int capacity) {
        out.position(offset);
        Wire.text(out, value, capacity);
    }

    private Management.Product product(long id) {
        for (Management.Product p : products) if (p.id == id) return p;
        return null;
    }

    private static void putProduct(ByteBuffer out, int offset, Management.Product p) {
        out.putLong(offset, p.id).putInt(offset + 8, p.revision).putShort(offset + 12, (short) (p.enabled ? 1 : 0))
                .putLong(offset + 16, p.price).putLong(offset + 24, p.minutes);
        text(out, offset + 32, p.site, 64);
        text(out, offset + 160, p.name, 80);
        text(out, offset + 320, p.bank, 160);
        out.putInt(offset + 640, p.kind).putInt(offset + 644, p.seats).putInt(offset + 648, p.days);
    }

    /** One client: the handshake, then its messages in order; replies go out on the same link. */
    private final class Connection implements Runnable {
        private final Socket socket;
        private InputStream in;
        private OutputStream out;
        private byte[] sendKey, receiveKey, sendPrefix, receivePrefix;
        private long sent, received;
        private Account account;
        private volatile long session;
        private Pc used;

        Connection(Socket socket) { this.socket = socket; }

        @Override public void run() {
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
                handshake();
                while (!socket.isClosed()) handle(receive());
            } catch (Exception e) {
                if (!socket.isClosed()) System.out.println("[hub] connection ended: " + e);
            } finally {
                close();
            }
        }

        void close() {
            try { endSession(false); } catch (Exception ignored) { }
            connections.remove(this);
            try { socket.close(); } catch (IOException ignored) { }
        }

        private void handshake() throws Exception {
            byte[] hello = Wire.read(in, 112);
            ByteBuffer h = Wire.wrap(hello);
            if (h.getInt() != 0x53435250 || h.getShort() != 2 || h.getShort() != 2) throw new IOException("Bad client hello");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair agreement = generator.generateKeyPair();
            byte[] nonce = new byte[32];
            random.nextBytes(nonce);
            ByteBuffer reply = Wire.buffer(248).putInt(0x53435250).putShort((short) 2).putShort((short) 1).put(nonce)
                    .put(signingBlob()).put(blob((ECPublicKey) agreement.getPublic(), 0x314B4345));
            reply.put(sign(Wire.join(Wire.ascii("AlleVo signed ECDH handshake v2"), hello, Arrays.copyOf(reply.array(), 184))));
            byte[] serverHello = reply.array();
            out.write(serverHello);
            out.flush();
            ECPublicKey own = (ECPublicKey) agreement.getPublic();
            PublicKey client = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                    new BigInteger(1, Wire.slice(hello, 48, 32)), new BigInteger(1, Wire.slice(hello, 80, 32))), own.getParams()));
            KeyAgreement exchange = KeyAgreement.getInstance("ECDH");
            exchange.init(agreement.getPrivate());
            exchange.doPhase(client, true);
            byte[] shared = exchange.generateSecret();
            for (int i = 0; i < shared.length / 2; i++) {
                byte swap = shared[i];
                shared[i] = shared[shared.length - 1 - i];
                shared[shared.length - 1 - i] = swap;
            }
            byte[] label = Wire.ascii("AlleVo handshake confirmation v2");
            byte[] confirm = Wire.read(in, 40);
            if (!MessageDigest.isEqual(Wire.slice(confirm, 8, 32),
                    Crypto.hmac(shared, Wire.join(label, new byte[] {1, 0}, hello, serverHello)))) {
                throw new GeneralSecurityException("Client confirmation failed");
            }
            out.write(Wire.buffer(40).putInt(0x53435250).putShort((short) 2).putShort((short) 2)
                    .put(Crypto.hmac(shared, Wire.join(label, new byte[] {2, 0}, hello, serverHello))).array());
            out.flush();
            byte[] salt = Wire.join(Wire.slice(hello, 8, 32), nonce);
            sendKey = hkdf(shared, salt, "AlleVo TCP server-to-client v2");
            receiveKey = hkdf(shared, salt, "AlleVo TCP client-to-server v2");
            sendPrefix = Crypto.hmac(shared, Wire.ascii("AlleVo TCP server nonce"));
            receivePrefix = Crypto.hmac(shared, Wire.ascii("AlleVo TCP client nonce"));
        }

        private byte[] gcm(int mode, byte[] key, byte[] prefix, long sequence, byte[] header, byte[] data)
                throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] nonce = ByteBuffer.allocate(12).put(prefix, 0, 4).putLong(sequence).array();
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(header);
            return cipher.doFinal(data);
        }

        private byte[] receive() throws Exception {
            byte[] header = Wire.read(in, 20);
            ByteBuffer b = Wire.wrap(header);
            if (b.getInt() != 0x45435250 || b.getShort() != 2 || b.getShort() != 0) throw new IOException("Bad envelope");
            int length = b.getInt();
            long sequence = b.getLong();
            if (sequence != received + 1) throw new IOException("Bad sequence");
            received = sequence;
            return gcm(Cipher.DECRYPT_MODE, receiveKey, receivePrefix, sequence, header, Wire.read(in, length + 16));
        }

        synchronized void send(ByteBuffer message) throws Exception {
            byte[] plain = message.array();
            byte[] header = Wire.buffer(20).putInt(0x45435250).putShort((short) 2).putShort((short) 0)
                    .putInt(plain.length).putLong(++sent).array();
            out.write(Wire.join(header, gcm(Cipher.ENCRYPT_MODE, sendKey, sendPrefix, sent, header, plain)));
            out.flush();
        }

        private void error(int code, String text) throws Exception {
            ByteBuffer reply = Wire.hub(12, 208).putInt(code);
            text(reply, 16, text, 96);
            send(reply);
        }

        private boolean visible(String site) { return account.role == 2 || account.site.equalsIgnoreCase(site); }

        private void handle(byte[] message) throws Exception {
            int type = Wire.hubType(message);
            ByteBuffer b = Wire.wrap(message);
            // Type 68 is both the scoped login and the sales request; the login is the 1712-byte one.
            if ((type == 102 || type == 68) && message.length == 1712) { login(message, type == 68); return; }
            if (account == null) { error(3, "로그인이 필요합니다."); return; }
            synchronized (HubStub.this) {
                switch (type) {
                    case 3: devices(); break;
                    case 5: request(b.getLong(12)); break;
                    case 11: if (b.getLong(12) == session) endSession(true); break;
                    case 14: members(); break;
                    case 16: case 18: case 103: administer(type, message); break;
                    case 22: case 24: case 26: case 30: case 43: case 45: case 63: case 68: case 91: case 93: case 522:
                        if (account.role == 2 || account.role == 3) manage(type, message);
                        break;
                    default: break;
                }
            }
        }

        private void login(byte[] message, boolean scoped) throws Exception {
            String site = Wire.text(message, 168, 64), username = Wire.text(message, 300, 48);
            byte[] hash = Wire.slice(message, 396, 32);
            Account found = null;
            synchronized (HubStub.this) {
                for (Account a : accounts) if (a.username.equals(username)) found = a;
            }
            if (found == null || !MessageDigest.isEqual(hash, Crypto.hash(found.password.getBytes(StandardCharsets.UTF_16LE)))) {
                error(1, "아이디 또는 비밀번호가 올바르지 않습니다.");
            } else if (scoped && found.role != 2 && !found.site.equalsIgnoreCase(site)) {
                error(2, "이 지점의 계정이 아닙니다.");
            } else if (found.role == 1 && found.approval != 2) {
                error(4, found.approval == 1 ? "관리자 승인을 기다리는 계정입니다." : "이용이 차단된 계정입니다.");
            } else {
                account = found;
                ByteBuffer reply = Wire.hub(2, 256).putShort(20, (short) Stubs.RELAY_PORT).putShort(22, (short) found.role);
                text(reply, 128, found.site, 64);
                send(reply);
                System.out.println("[hub] " + username + " logged in (role " + found.role + ")");
            }
        }

        private void devices() throws Exception {
            List<Pc> shown = new ArrayList<>();
            for (Pc pc : pcs) if (visible(pc.site) && !pc.excluded) shown.add(pc);
            ByteBuffer reply = Wire.hub(4, 16 + shown.size() * 400).putInt(shown.size());
            for (int i = 0; i < shown.size(); i++) {
                Pc pc = shown.get(i);
                int offset = 16 + i * 400;
                reply.putLong(offset, pc.id).putShort(offset + 8, (short) (pc.status == 0 ? 0 : pc.occupied ? 2 : 1));
                text(reply, offset + 16, pc.name, 64);
                text(reply, offset + 144, pc.site, 64);
                text(reply, offset + 272, pc.zone, 64);
            }
            send(reply);
        }

        private void request(long id) throws Exception {
            if (holdingRequests) return;
            Pc pc = null;
            for (Pc candidate : pcs) if (candidate.id == id && visible(candidate.site)) pc = candidate;
            if (pc == null || pc.status == 0 || pc.occupied || pc.excluded || session != 0) {
                send(Wire.hub(6, 32).putShort((short) (pc == null ? 4 : 2)));
                return;
            }
            byte[] key = new byte[32];
            random.nextBytes(key);
            long granted = random.nextLong() & Long.MAX_VALUE | 1;
            session = granted;
            used = pc;
            pc.occupied = true;
            agent.open(granted, key);
            // Relay 0.0.0.0 and port 0: the client uses the Hub's address and the login's relay port.
            send(Wire.hub(7, 68).putLong(12, id).putLong(20, granted).position(36).put(key));
            System.out.println("[hub] session " + granted + " on " + pc.name);
            byte[] loopback = InetAddress.getLoopbackAddress().getAddress();
            for (int channel = 1; channel <= 3; channel++) {
                ByteBuffer hint = Wire.hub(9, 32).putLong(12, granted).putShort(20, (short) channel);
                hint.position(24);
                hint.put(loopback).order(ByteOrder.BIG_ENDIAN).putShort(28, (short) agent.directPort());
                send(hint);
            }
        }

        void endSession(boolean tell) throws Exception {
            long ended;
            synchronized (HubStub.this) {
                ended = session;
                if (ended == 0) return;
                session = 0;
                used.occupied = false;
                agent.close(ended);
            }
            System.out.println("[hub] session " + ended + " ended");
            if (tell) send(Wire.hub(8, 28).putLong(12, used.id).putLong(20, ended));
        }

        private List<Account> memberAccounts() {
            List<Account> shown = new ArrayList<>();
            for (Account a : accounts) if (a.role == 1 && visible(a.site)) shown.add(a);
            return shown;
        }

        private void members() throws Exception {
            List<Account> shown = memberAccounts();
            ByteBuffer reply = Wire.hub(90, 20 + shown.size() * 560).putInt(shown.size()).putInt(0);
            for (int i = 0; i < shown.size(); i++) {
                Account a = shown.get(i);
                int offset = 20 + i * 560;
                text(reply, offset + 96, a.username, 48);
                text(reply, offset + 192, a.site, 64);
                text(reply, offset + 320, a.name, 64);
                text(reply, offset + 448, a.phone, 32);
                reply.putLong(offset + 512, a.balance).putInt(offset + 520, a.approval == 3 ? 0 : 1)
                        .putShort(offset + 524, (short) a.role).putShort(offset + 526, (short) a.approval)
                        .putLong(offset + 528, a.used).putLong(offset + 536, a.used).putLong(offset + 544, a.charged)
                        .putLong(offset + 552, a.added);
            }
            send(reply);
        }

        private void administer(int type, byte[] message) throws Exception {
            String target = Wire.text(message, 12, 48);
            ByteBuffer b = Wire.wrap(message);
            Account member = null;
            for (Account a : memberAccounts()) if (a.username.equals(target)) member = a;
            String text;
            boolean done = member != null;
            if (member == null) text = "회원을 찾을 수 없습니다.";
            else if (type == 16) {
                member.balance += b.getLong(108);
                member.added += b.getLong(108);
                text = member.username + " 시간 추가 " + b.getLong(108) / 60 + "분";
            } else if (type == 18) {
                member.approval = b.getShort(108) == 1 ? 2 : 3;
                text = member.username + (member.approval == 2 ? " 승인" : " 이용 차단");
            } else {
                String renamed = Wire.text(message, 108, 48);
                for (Account a : accounts) if (a.username.equals(renamed)) done = false;
                if (done) member.username = renamed;
                text = done ? renamed + " 아이디 변경" : "이미 사용 중인 아이디입니다.";
            }
            int response = type == 16 ? 17 : 19, targetAt = type == 16 ? 24 : 20;
            ByteBuffer reply = Wire.hub(response, type == 16 ? 312 : 308).putShort(12, (short) (done ? 1 : 2));
            text(reply, targetAt, target, 48);
            text(reply, targetAt + 96, text, 96);
            send(reply);
        }

        private boolean editable(String site) { return Management.editable(account.role, account.site, site); }

        private String[] policy() {
            for (String[] p : policies) if (p[0].equalsIgnoreCase(account.site)) return p;
            String[] created = {account.site, "0", "0", "0"};
            policies.add(created);
            return created;
        }

        private boolean within(long daysAgo, int range) {
            return range == 0 || (range == 1 && daysAgo == 0) || (range == 2 && daysAgo < 7) || (range == 3 && daysAgo < 30);
        }

        private void manage(int type, byte[] message) throws Exception {
            ByteBuffer b = Wire.wrap(message);
            long sequence = b.getLong(12);
            ByteBuffer reply;
            switch (type) {
                case 22: case 26: {
                    boolean product = type == 22, pendingOnly = !product && b.getShort(28) == 1;
                    List<Object> rows = new ArrayList<>();
                    if (product) { for (Management.Product p : products) if (visible(p.site)) rows.add(p); }
                    else for (Topup t : topups) if (visible(t.product.site) && (!pendingOnly || t.status == 1)) rows.add(t);
                    int from = (int) Math.min(rows.size(), b.getLong(20)), count = Math.min(3, rows.size() - from);
                    int size = product ? 652 : 1160;
                    reply = Wire.hub(type + 1, 292 + count * size).putLong(12, sequence)
                            .putLong(20, from + count < rows.size() ? from + count : 0).putInt(28, count).putShort(32, (short) 1);
                    text(reply, 36, (product ? "요금제 " : "입금 요청 ") + rows.size() + "건", 128);
                    for (int i = 0; i < count; i++) {
                        int offset = 292 + i * size;
                        if (product) { putProduct(reply, offset, (Management.Product) rows.get(from + i)); continue; }
                        Topup t = (Topup) rows.get(from + i);
                        reply.putLong(offset, t.id).putLong(offset + 8, t.created).putLong(offset + 16, t.decided)
                                .putShort(offset + 24, (short) t.status);
                        text(reply, offset + 28, t.username, 48);
                        text(reply, offset + 124, t.depositor, 64);
                        text(reply, offset + 252, t.note, 128);
                        putProduct(reply, offset + 508, t.product);
                    }
                    break;
                }
                case 24: {
                    Management.Product p = new Management.Product(message, 36), stored = product(p.id);
                    boolean ok = editable(p.site) && (p.id == 0 || stored != null && stored.revision == p.revision
                            && editable(stored.site));
                    if (ok) {
                        if (p.id == 0) {
                            for (Management.Product q : products) p.id = Math.max(p.id, q.id);
                            p.id++;
                        } else products.remove(stored);
                        p.revision++;
                        products.add(p);
                    }
                    reply = Wire.hub(25, 932).putLong(12, sequence).putShort(20, (short) (ok ? 1 : 0));
                    putProduct(reply, 24, p);
                    text(reply, 676, ok ? p.name + " 저장 완료" : "저장할 수 없는 요금제입니다.", 128);
                    break;
                }
                case 63: {
                    Management.Product stored = product(b.getLong(20));
                    boolean ok = stored != null && editable(stored.site) && stored.revision == b.getInt(28);
                    if (ok) products.remove(stored);
                    reply = Wire.hub(64, 280).putLong(12, sequence).putShort(20, (short) (ok ? 1 : 0));
                    text(reply, 24, ok ? stored.name + " 삭제 완료" : "삭제할 수 없는 요금제입니다.", 128);
                    break;
                }
                case 30: {
                    Topup topup = null;
                    for (Topup t : topups) if (t.id == b.getLong(20)) topup = t;
                    boolean ok = topup != null && topup.status == 1 && editable(topup.product.site);
                    if (ok) {
                        topup.status = b.getShort(28) == 2 ? 2 : 3;
                        topup.decided = System.currentTimeMillis();
                        topup.note = Wire.text(message, 32, 128);
                        for (Account a : accounts) if (topup.status == 2 && a.username.equals(topup.username)) {
                            a.balance += topup.product.minutes * 60;
                            a.charged += topup.product.minutes * 60;
                            sales.add(new String[] {topup.product.site, "bank", String.valueOf(topup.product.price), "0"});
                        }
                    }
                    reply = Wire.hub(31, 288).putLong(12, sequence).putShort(20, (short) (ok ? 1 : 0)).putLong(24, b.getLong(20));
                    text(reply, 32, ok ? (topup.status == 2 ? "승인 완료" : "거절 완료") : "처리할 수 없는 입금 요청입니다.", 128);
                    break;
                }
                case 68: case 522: {
                    Set<String> sites = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    for (String[] s : sales) if (visible(s[0])) sites.add(s[0]);
                    List<String> ordered = new ArrayList<>(sites);
                    String site = Wire.text(message, 24, 64);
                    int index = site.isEmpty() ? 0 : ordered.indexOf(site);
                    String provider = type == 68 ? "toss" : "payapp";
                    long card = 0, bank = 0, cards = 0, banks = 0;
                    boolean found = index >= 0 && index < ordered.size();
                    for (String[] s : sales) {
                        if (!found || !s[0].equalsIgnoreCase(ordered.get(index)) || !within(Long.parseLong(s[3]), b.getShort(20))) continue;
                        if (s[1].equals(provider)) { card += Long.parseLong(s[2]); cards++; }
                        if (s[1].equals("bank")) { bank += Long.parseLong(s[2]); banks++; }
                    }
                    reply = Wire.hub(type + 1, 460 + (found ? 160 : 0)).putLong(12, sequence).putShort(20, (short) 1)
                            .putInt(24, found ? 1 : 0).putLong(44, card).putLong(52, bank).putLong(60, cards).putLong(68, banks);
                    text(reply, 76, found && index + 1 < ordered.size() ? ordered.get(index + 1) : "", 64);
                    text(reply, 204, found ? ordered.get(index) + " 매출" : "매출이 없습니다.", 128);
                    if (found) {
                        text(reply, 460, ordered.get(index), 64);
                        reply.putLong(460 + 128, card).putLong(460 + 136, bank);
                    }
                    break;
                }
                case 91: {
                    List<Pc> shown = new ArrayList<>();
                    for (Pc pc : pcs) if (visible(pc.site)) shown.add(pc);
                    reply = Wire.hub(92, 284 + shown.size() * 408).putLong(12, sequence).putInt(20, 1).putInt(24, shown.size());
                    text(reply, 28, "PC " + shown.size() + "대", 128);
                    for (int i = 0; i < shown.size(); i++) {
                        Pc pc = shown.get(i);
                        int offset = 284 + i * 408;
                        reply.putLong(offset, pc.id).putShort(offset + 8, (short) pc.status)
                                .putInt(offset + 400, pc.excluded ? 1 : 0).putInt(offset + 404, pc.occupied ? 1 : 0);
                        text(reply, offset + 16, pc.name, 64);
                        text(reply, offset + 144, pc.site, 64);
                        text(reply, offset + 272, pc.zone, 64);
                    }
                    break;
                }
                case 93: case 43: {
                    Pc pc = null;
                    for (Pc candidate : pcs) if (candidate.id == b.getLong(20) && visible(candidate.site)) pc = candidate;
                    int action = type == 93 ? b.getInt(28) : 0;
                    boolean ok = pc != null && !(action == 2 && pc.occupied);
                    String text = "처리할 수 없는 PC입니다.";
                    if (ok && type == 43) { pc.zone = Wire.text(message, 28, 64); text = pc.name + " 구역: " + pc.zone; }
                    else if (ok && action == 3) text = pc.name + " 재부팅을 요청했습니다.";
                    else if (ok) { pc.excluded = action == 2; text = pc.name + (pc.excluded ? " 원격 목록에서 제외" : " 원격 사용 허용"); }
                    if (type == 93) {
                        reply = Wire.hub(94, 356).putLong(12, sequence).putLong(20, b.getLong(20)).putInt(28, ok ? 1 : 0);
                        text(reply, 36, text, 160);
                    } else {
                        reply = Wire.hub(44, 416).putLong(12, sequence).putLong(20, b.getLong(20)).putShort(28, (short) (ok ? 1 : 0));
                        text(reply, 160, text, 128);
                    }
                    break;
                }
                default: {
                    String[] policy = policy();
                    boolean write = b.getShort(20) == 2, ok = !write || account.role == 3;
                    if (write && ok) {
                        policy[3] = String.valueOf(b.getShort(22));
                        policy[1] = String.valueOf(b.getInt(24));
                        policy[2] = String.valueOf(b.getInt(28));
                    }
                    reply = Wire.hub(46, 416).putLong(12, sequence).putShort(20, (short) (ok ? 1 : 0))
                            .putShort(22, (short) Integer.parseInt(policy[3])).putInt(24, Integer.parseInt(policy[1]))
                            .putInt(28, Integer.parseInt(policy[2]));
                    text(reply, 32, policy[0], 64);
                    text(reply, 160, write ? "운영 정책 저장 완료" : "운영 정책", 128);
                    break;
                }
            }
            send(reply);
        }
    }
}
