/*
 * Starts the stand-ins together on loopback in one process: the Hub (HubStub), the relay and PC
 * agent (AgentStub) and the branch directory (DirectoryStub), all seeded from stubs/seed.txt.
 * Run alone with `mvn test-compile exec:java@stubs`; tests start the same set in-process.
 */
package com.allevo.stubs;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class Stubs {
    public static final int HUB_PORT = Integer.getInteger("stubs.hub", 17000);
    public static final int RELAY_PORT = Integer.getInteger("stubs.relay", 17001);
    public final AgentStub agent;
    public final HubStub hub;
    public final DirectoryStub directory;
    private static Stubs shared;

    private Stubs() throws Exception {
        List<String> seed = Files.readAllLines(Paths.get("stubs/seed.txt"), StandardCharsets.UTF_8);
        agent = new AgentStub(RELAY_PORT);
        hub = new HubStub(HUB_PORT, agent, seed);
        int directoryPort = URI.create(System.getProperty("allevo.directory", "https://127.0.0.1:18443")).getPort();
        directory = new DirectoryStub(directoryPort, hub, seed, Paths.get("target"));
    }

    /** The one set of stand-ins of this process, started on first use. */
    public static synchronized Stubs shared() throws Exception {
        if (shared == null) shared = new Stubs();
        return shared;
    }

    /** The seed rows of one kind, without their kind field. */
    static List<String[]> rows(List<String> seed, String kind) {
        List<String[]> rows = new ArrayList<>();
        for (String line : seed) {
            String[] fields = line.split("\\|", -1);
            if (!line.startsWith("#") && fields[0].equals(kind)) {
                String[] row = new String[fields.length - 1];
                System.arraycopy(fields, 1, row, 0, row.length);
                rows.add(row);
            }
        }
        return rows;
    }

    public static void main(String[] args) throws Exception {
        Stubs stubs = shared();
        System.out.println("Hub stand-in on 127.0.0.1:" + HUB_PORT + ", relay and PC agent on UDP "
                + RELAY_PORT + " (direct " + stubs.agent.directPort() + "), branch directory on "
                + System.getProperty("allevo.directory", "https://127.0.0.1:18443"));
        System.out.println("Profile file for the file import: " + stubs.directory.profileFile);
        try { Thread.currentThread().join(); } catch (InterruptedException e) { throw new IOException(e); }
    }
}
