package com.allevo.core;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Fixed backoff schedule for automatic reconnect attempts. */
public final class ReconnectPolicy {
    private int attempts;

    public void reset() {
        attempts = 0;
    }

    /** @return delay before the next automatic attempt, or -1 once all three delays have been used. */
    public long nextDelay() {
        // The delays are 1 s, 3 s and 7 s. Any later call returns -1 until reset().
        long[] backoff = {1_000, 3_000, 7_000};
        if (attempts >= backoff.length) return -1;
        return backoff[attempts++];
    }

    /**
     * SocketTimeoutException is not a SocketException, so it is listed separately. Every other
     * exception returns false.
     */
    public static boolean transientFailure(Exception error) {
        return error instanceof SocketException || error instanceof SocketTimeoutException
                || error instanceof UnknownHostException || error instanceof EOFException;
    }
}
