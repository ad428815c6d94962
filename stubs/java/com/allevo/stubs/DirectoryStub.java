/*
 * Stand-in for the branch directory, an HTTPS server: /downloads/<code>/mobile.profile for each
 * seeded branch and /downloads/mobile/login.profile for the unified login, 404 otherwise. Each
 * answer is a 932-byte profile signed with the Hub stand-in's key and pointing at it. Its
 * certificate is self-signed for 127.0.0.1, made with the JDK's keytool into the key store that
 * javax.net.ssl.trustStore names, so the run trusts it. It also writes one .profile file for the
 * file import.
 */
package com.allevo.stubs;

import com.allevo.core.Wire;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DirectoryStub {
    private final HubStub hub;
    private final Map<String, byte[]> served = new HashMap<>();
    /** A branch profile written for the file import. */
    public final Path profileFile;

    DirectoryStub(int port, HubStub hub, List<String> seed, Path folder) throws Exception {
        this.hub = hub;
        for (String[] branch : Stubs.rows(seed, "branch")) {
            served.put("/downloads/" + branch[0] + "/mobile.profile", profile(branch[1], branch[2]));
        }
        for (String[] unified : Stubs.rows(seed, "unified")) {
            served.put("/downloads/mobile/login.profile", profile(unified[1], unified[0]));
        }
        Files.createDirectories(folder);
        profileFile = folder.resolve(Stubs.rows(seed, "branch").get(0)[0] + ".profile");
        Files.write(profileFile, served.get("/downloads/" + Stubs.rows(seed, "branch").get(0)[0] + "/mobile.profile"));

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(folder)));
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
    }

    /** A flags-1 profile for a site, signed over its label, a zero byte and bytes 0..867. */
    byte[] profile(String site, String title) throws Exception {
        ByteBuffer out = Wire.buffer(932).putInt(0x50445250).putShort((short) 1).putShort((short) 1);
        out.put(Wire.ascii("stub-" + site + "-000000000"), 0, 16);
        Wire.text(out, site, 64);
        Wire.text(out, title, 64);
        Wire.text(out, "127.0.0.1", 256);
        out.putShort((short) Stubs.HUB_PORT).putShort((short) 0).put(hub.signingBlob());
        byte[] bytes = out.array();
        byte[] signature = hub.sign(Wire.join(Wire.ascii("AlleVo signed distribution profile v1"), new byte[] {0},
                Wire.slice(bytes, 0, 868)));
        System.arraycopy(signature, 0, bytes, 868, 64);
        return bytes;
    }

    /** The key store the run trusts, made once with keytool: a self-signed certificate for 127.0.0.1. */
    private static SSLContext tls(Path folder) throws Exception {
        Path store = Paths.get(System.getProperty("javax.net.ssl.trustStore", folder.resolve("stubs.p12").toString()));
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        if (!Files.exists(store)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "directory", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", password, "-keypass", password).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
